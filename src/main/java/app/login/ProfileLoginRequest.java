/*
 * Exchanges a sign-in token for the user's profile through a POST to the profile-login endpoint.
 * Success and error bodies both arrive as JSON streams. Errors accumulate in a list, while a
 * successful body is parsed into a profile that is saved to Realm and handed to the data store.
 * isSignedIn reports whether the server answered 201.
 */
package app.login;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.app.BelsatroAppData;
import com.belsatro.sdk.db.realm.model.user.BelsatroMyProfile;
import com.belsatro.sdk.service.web.request.BelsatroApiRequest;
import com.belsatro.sdk.service.web.request.ErrorData;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import app.core.BelsatroSettings;
import app.request.AbstractCallbackCommand;
import app.request.StreamResponseParser;
import app.resources2.CacheHelpers;

import okhttp3.RequestBody;
import okhttp3.Request;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.stream.JsonReader;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileLoginRequest extends BelsatroApiRequest {

    private final String token;
    private boolean signedIn = false;
    /**
     * Accumulates across responses, and getErrors returns this list itself rather than a copy.
     */
    private final List errors = new ArrayList();

    public ProfileLoginRequest(String token) {
        // Both success and error bodies are parsed as streams, which is why the callbacks cast obj
        // to JsonReader.
        super(new StreamResponseParser(), new StreamResponseParser());
        this.token = token;
    }

    @Override
    protected void addHeaders(Request.Builder builder) {
        // Besides headers, this also sets the URL and the POST body. The path is the
        // profile_login_path resource formatted with the studio profile's alternate provider id
        // and Firebase project key. With no app or profile, neither the URL nor the body is set.
        final BelsatroAppData app = (BelsatroAppData) CacheHelpers.appLoader(CacheHelpers.getCurrentAppId()).getData();

        if (app == null || app.getStudio_app_profile() == null)
            return;

        final String alt = app.getStudio_app_profile().getAlt_provider_id();
        final String fs = app.getStudio_app_profile().getFirebase_project_key();
        final String url = BelsatroUtil.api().makeApiUrl(BelsatroSettings.getResourceString(R.string.profile_login_path, alt, fs));

        final JSONObject json = new JSONObject();
        try {
            json.put("token", token);
            logDebug("POST: %s", url);
        } catch (JSONException e) {
            logInfoThrowable(e, "Error making JSON");
        }

        // The body is a single JSON object of the form {"token": token}.
        RequestBody jsonBody = RequestBody.create(json.toString(), AbstractCallbackCommand.JSON_MEDIA_TYPE);

        builder
            .url(url)
            .post(jsonBody);
    }

    @Override
    public void onErrorResult(int responseCode, Object obj) {
        addErrors(responseCode, (JsonReader) obj);
    }

    @Override
    public void onSuccessResult(int responseCode, Object obj) {
        handleSuccess(responseCode, (JsonReader) obj);
    }

    public List getErrors() {
        return errors;
    }

    public void addErrors(int responseCode, JsonReader jsonSource) {
        if (jsonSource != null) {
            errors.addAll(ErrorData.parseErrors(jsonSource));
        }
    }

    public void handleSuccess(int responseCode, JsonReader jsonSource) {
        if (jsonSource == null) return;

        // Only 201 counts as signed in. A 200 with a profile body still leaves signedIn false,
        // though the profile is saved.
        signedIn = responseCode == 201;

        // runTransactionSync finishes the save before handleSuccess returns, so callers can read
        // the stored profile right afterwards.
        BelsatroRealmHelper.transaction(asyncRealm -> {
            saveProfile(jsonSource, asyncRealm);
        }).runTransactionSync();
    }

    private static void saveProfile(JsonReader jsonSource, Realm asyncRealm) {
        BelsatroMyProfile parsed = BelsatroMyProfile.readSingleProfile(asyncRealm, jsonSource);
        if (parsed != null) {
            asyncRealm.copyToRealmOrUpdate(parsed);
        }
        // Runs even when parsing returns null, so the data store always receives the parse result.
        BelsatroSettings.getDataStore().applyMyProfile(parsed);
    }

    public boolean isSignedIn() {
        return signedIn;
    }
}
