package app.web.request;

import com.belsatro.sdk.R;
import android.os.Message;

import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.user.BelsatroMyProfile;
import com.belsatro.sdk.service.web.request.BelsatroApiRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import io.realm.Realm;

import app.core.BelsatroSettings;

import app.request.RawResponseParser;
import app.request.StreamResponseParser;

import app.resources2.StringRes;

import okhttp3.Request;
import okhttp3.Response;

public class FetchMyProfileRequest extends BelsatroApiRequest {


    public FetchMyProfileRequest() {
        super(new StreamResponseParser(), new RawResponseParser());
    }

    /**
     * Parse a JSON profile and save to Realm database. Also apply profile to DataStore.
     *
     * @param jsonSource        Data source
     * @param useRealm          realm instance
     */
    private static void saveProfile(com.google.gson.stream.JsonReader jsonSource, Realm useRealm) {
        // A null profile writes nothing to Realm, but the null is still passed to the data store
        // below.
        BelsatroMyProfile profile = BelsatroMyProfile.readSingleProfile(useRealm, BelsatroUtil.api().readJsonObject(jsonSource));
        if (profile != null) {
            useRealm.copyToRealmOrUpdate(profile);
        }
        // Copy to memory-cache
        BelsatroSettings.getDataStore().applyMyProfile(profile);
    }

    @Override
    public void onErrorResult(int statusCode, Object o) {
        handleErrorResponse(statusCode, (Response) o);
    }

    @Override
    public void onSuccessResult(int statusCode, Object o) {
        handleProfileResponse(statusCode, (com.google.gson.stream.JsonReader) o);
    }

    @Override
    public void onError(int statusCode, Response apiResponse) {
        // A 403 logs out only when getStartSettings() is true.
        if (statusCode == 403 && BelsatroSettings.getDataStore().isLoggedIn()) {
            BelsatroSettings.getDataStore().logout();
        }
        // what 3 with the status in arg1. The session token is read after any logout, and obj
        // stays null when there is no token.
        Message msg = Message.obtain();
        msg.what = 3;
        msg.arg1 = statusCode;
        String sessionToken = BelsatroSettings.getDataStore().getUserId();
        if (sessionToken != null) {
            msg.obj = sessionToken;
        }
        dataStore.sendMessage(msg);
    }

    @Override
    protected void addHeaders(Request.Builder builder) {
        String request = BelsatroSettings.getResourceString(R.string.api_my_profile);
        String url = BelsatroUtil.api().makeApiUrl(request);
        builder.url(url).get();
    }

    /**
     * Handle response in case request contained an error, no HTTP OK on the status code.
     *
     * @param statusCode HTTP status code
     * @param response   Raw response
     */
    public void handleErrorResponse(int statusCode, Response response) {
    }

    /**
     * Handle response that contains my profile and store it to Realm and Settings.dataStore.
     *
     * @param statusCode HTTP status code
     * @param jsonSource Raw JsonSource to be parsed
     */
    public void handleProfileResponse(int statusCode, com.google.gson.stream.JsonReader jsonSource) {
        // Runs synchronously, so Realm and the data store hold the profile when this returns.
        BelsatroRealmHelper.transaction(realm -> { saveProfile(jsonSource, realm); })
                .runTransactionSync();
    }
}
