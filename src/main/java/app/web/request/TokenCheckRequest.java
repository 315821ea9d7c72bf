/*
 * Posts a token to the token-check endpoint for the current user and records whether the server
 * answered with a credential-too-old error code. Callers read that result through
 * isCredentialTooOld after the request has run.
 */
package app.web.request;

import com.belsatro.sdk.R;
import com.belsatro.sdk.service.web.request.BelsatroApiRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import app.core.BelsatroSettings;

import app.request.JsonResponseParser;
import app.request.AbstractCallbackCommand;
import app.request.StreamResponseParser;

import org.json.JSONException;
import org.json.JSONObject;

import app.resources2.StringRes;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import app.log.Logger2;
import util.StringUtils;

/**
 * The parser order is success first, then error. onSuccessResult casts to com.google.gson.stream.JsonReader and onErrorResult
 * casts to JSONObject, so both must change together.
 */
public class TokenCheckRequest extends BelsatroApiRequest {


    private final String token;
    /**
     * User id read from the data store at construction time and placed in the request path; a
     * later login change does not affect this request.
     */
    private final String sessionToken;

    //parser results
    private boolean credentialTooOld;


    public TokenCheckRequest(String token) {
        super(new StreamResponseParser(), new JsonResponseParser());
        this.credentialTooOld = false;
        this.sessionToken = BelsatroSettings.getDataStore().getUserId();
        this.token = token;
    }

    @Override
    public void onErrorResult(int statusCode, Object o) {
        handleErrorResult(statusCode, (JSONObject) o);
    }

    @Override
    public void onSuccessResult(int statusCode, Object o) {
        handleSuccessResult(statusCode, (com.google.gson.stream.JsonReader) o);
    }

    @Override
    public void onError(int statusCode, Response apiResponse) {
    }

    @Override
    public void onSuccess2(int statusCode, Response apiResponse) {
    }

    @Override
    protected void addHeaders(Request.Builder builder) {
        String url = BelsatroUtil.api().makeApiUrl(BelsatroSettings.getResourceString(R.string.api_token_check, sessionToken));

        builder.addHeader("Content-Type", "application/json");

        JSONObject postJSON = new JSONObject();
        try {
            // A null or empty token leaves the body as an empty JSON object, which is still
            // posted.
            if (!StringUtils.isNullOrEmpty(token)) {
                postJSON.put("token", token);
            }
        } catch (JSONException e) {
            // A JSON error is only logged, and the request continues with whatever keys were
            // added.
            Logger2.logDebugThrowable(e, tag, "Error making JSON");
        }
        // Only the keys are logged, the payload carries the token
        logDebug("Payload keys: %s", postJSON.names());
        RequestBody body = RequestBody.create(postJSON.toString(), AbstractCallbackCommand.JSON_MEDIA_TYPE);
        builder.url(url).post(body);
    }

    public void handleErrorResult(int statusCode, JSONObject jsonObject){
        if(jsonObject != null){
            logDebug("errorResult: %s", jsonObject.toString());
            String code = jsonObject.optString("code");
            // optString returns an empty string when code is missing, so the flag becomes false;
            // each error result overwrites the previous value.
            this.credentialTooOld = "CREDENTIAL_TOO_OLD_LOGIN_AGAIN".equals(code);
        }
    }

    public void handleSuccessResult(int statusCode, com.google.gson.stream.JsonReader jsonSource){
    }

    /**
     * Stays false unless an error body carrying that exact code was handled.
     */
    public boolean isCredentialTooOld() {
        return credentialTooOld;
    }




}
