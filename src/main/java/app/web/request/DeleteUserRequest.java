package app.web.request;

import com.belsatro.sdk.R;

import com.belsatro.sdk.service.web.request.BelsatroApiRequest;
import com.belsatro.sdk.service.web.request.ProviderError;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import app.core.BelsatroSettings;

import app.request.AbstractCallbackCommand;
import app.request.RawResponseParser;
import app.request.StreamResponseParser;

import com.google.gson.stream.JsonReader;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Deletes the logged-in user's account on the server. The Firebase ID token proves the user signed
 * in lately; when it is too old the server refuses with the error code "credential_too_old".
 */
public class DeleteUserRequest extends BelsatroApiRequest {

    private static final String CREDENTIAL_TOO_OLD = "credential_too_old";

    private final String token;
    private ProviderError providerError;

    public DeleteUserRequest(String token) {
        super("DeleteUser", new RawResponseParser(), new StreamResponseParser());
        this.token = token;
    }

    /**
     * true when the server refused because the user must sign in again first.
     */
    public boolean isCredentialTooOld() {
        return providerError != null && CREDENTIAL_TOO_OLD.equals(providerError.getCode());
    }

    @Override
    protected void addHeaders(Request.Builder builder) {
        String url = BelsatroUtil.api().makeApiUrl(BelsatroSettings.getResourceString(R.string.api_my_profile));
        JSONObject json = new JSONObject();
        try {
            json.put("token", token);
        } catch (JSONException e) {
            logError("Error making delete JSON: %s", e);
        }
        RequestBody body = RequestBody.create(json.toString(), AbstractCallbackCommand.JSON_MEDIA_TYPE);
        builder.url(url).delete(body);
    }

    @Override
    public void onSuccessResult(int statusCode, Object o) {
    }

    /**
     * Kept for isCredentialTooOld, which the error listener asks on the main thread.
     */
    @Override
    public void onErrorResult(int statusCode, Object o) {
        providerError = ProviderError.parse((JsonReader) o);
    }
}
