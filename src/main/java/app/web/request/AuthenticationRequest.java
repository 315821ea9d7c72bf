package app.web.request;

import com.belsatro.sdk.R;
import android.os.Message;

import events.WorkService;

import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.user.BelsatroMyProfile;
import com.belsatro.sdk.service.web.request.BelsatroApiRequest;
import com.belsatro.sdk.service.web.request.ProviderError;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import io.realm.Realm;

import java.util.Date;

import app.core.BelsatroSettings;

import app.request.JsonResponseParser;
import app.request.StreamResponseParser;

import org.json.JSONObject;

import app.resources2.StringRes;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The parser order is JSON on success, stream on error, matching the casts in onSuccessResult and
 * onErrorResult.
 */
public abstract class AuthenticationRequest extends BelsatroApiRequest {

    private final String providerId;
    private ProviderError providerError;

    public AuthenticationRequest(String providerId) {
        super(new JsonResponseParser(), new StreamResponseParser());
        this.providerId = providerId;
        this.setSkipIfOngoing(true);
    }

    private void notifyError(int statusCode) {
        handleError(statusCode, providerError);
    }

    /**
     * Missing keys become empty strings through optString. is_anonymous defaults to true when
     * absent. The user id fills both the id and the name.
     */
    private static void saveLoginProfile(JSONObject json, Realm realm) {
        BelsatroMyProfile profile = new BelsatroMyProfile();
        Date nowTime = new Date();
        profile.setInternalUpdateTime(nowTime);
        String userId = json.optString("user_id");
        profile.setUserID(userId);
        profile.setUserName(userId);
        profile.setPass(json.optString("login_token"));
        profile.setAnonymous(json.optBoolean("is_anonymous", true));
        profile.setUserToken(json.optString("user_token"));

        // Written to Realm and the data store inside the same transaction call.
        realm.copyToRealmOrUpdate(profile);
        BelsatroSettings.getDataStore().applyMyProfile(profile);
    }

    @Override
    public void onErrorResult(int statusCode, Object o) {
        handleErrorResponse(statusCode, (com.google.gson.stream.JsonReader) o);
    }

    @Override
    public void onSuccessResult(int statusCode, Object o) {
        handleLoginResponse(statusCode, (JSONObject) o);
    }

    /**
     * obj is the last parsed ProviderError, or null if no error body has been parsed yet.
     */
    @Override
    public void onError(int statusCode, Response apiResponse) {
        Message message = Message.obtain();
        message.what = 3;
        message.obj = providerError;
        message.arg1 = statusCode;
        dataStore.sendMessage(message);
    }

    @Override
    public void onSuccess2(int statusCode, Response apiResponse) {
        //unused
    }

    @Override
    protected void addHeaders(Request.Builder builder) {
        String request = BelsatroSettings.getResourceString(R.string.api_provider_login, providerId);
        String url = BelsatroUtil.api().makeApiUrl(request);

        // Empty body with no content type; the provider id is only in the URL.
        byte[] postBytes = new byte[0]; // Empty payload
        RequestBody body = RequestBody.create(postBytes, null); // Without content type
        builder.url(url).post(body);
    }

    /**
     * Handle response in case request contained an error, no HTTP OK on the status code.
     *
     * @param statusCode  HTTP status code
     * @param jsonSource  Raw JsonSource to be parsed
     */
    public void handleErrorResponse(int statusCode, com.google.gson.stream.JsonReader jsonSource) {
        // Stored in the field before the main-thread post. notifyError reads the field when it
        // runs, so a later parse can replace it.
        providerError = ProviderError.parse(jsonSource);
        WorkService.runOnMain(() -> {
            notifyError(statusCode);
        });
    }

    /**
     * Handles error case ProviderError and status code.
     *
     * @param statusCode   Http Status code of failure
     * @param providerError ProviderError
     */
    public void handleError(int statusCode, ProviderError providerError) { }

    /**
     * Parse login response and store profile data to realm and dataStore, update memory cache.
     *
     * @param statusCode HTTP status code
     * @param root  Parsed JSON response
     */
    public void handleLoginResponse(int statusCode, JSONObject root) {
        // A null response leaves the stored profile untouched.
        if (root == null)
            return;
        BelsatroRealmHelper.transaction(realm -> {
            saveLoginProfile(root, realm);
        }).runTransactionSync();
    }
}
