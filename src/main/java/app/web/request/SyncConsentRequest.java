/*
 * Reads all stored consents while the request adds its headers, serializes them with the Realm
 * Gson parser and posts the JSON. Both results are read raw, and neither handler does anything
 * with them.
 */
package app.web.request;

import com.belsatro.sdk.R;

import com.belsatro.sdk.db.realm.BelsatroRealm;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.consent.BelsatroUserConsentData;
import com.belsatro.sdk.service.web.request.BelsatroApiRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import app.core.BelsatroSettings;

import app.request.AbstractCallbackCommand;
import app.request.RawResponseParser;

import com.google.gson.JsonElement;

import java.util.List;

import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Sends every consent the user has given or refused, as stored in Realm, to the server.
 */
public class SyncConsentRequest extends BelsatroApiRequest {

    public SyncConsentRequest() {
        super("SyncConsent", new RawResponseParser(), new RawResponseParser());
        setSkipIfOngoing(true);
    }

    @Override
    protected void addHeaders(Request.Builder builder) {
        List<BelsatroUserConsentData> consents = BelsatroRealmHelper.<List<BelsatroUserConsentData>>read(
                realm -> realm.copyFromRealm(realm.where(BelsatroUserConsentData.class).findAll())
        ).getData();
        // An empty list gives the body [] and a null list gives null.
        JsonElement json = BelsatroRealm.getGsonParser().toJsonTree(consents);
        // Logs 0 when the list is null.
        logDebug("Sending %d consents", consents != null ? consents.size() : 0);

        String url = BelsatroUtil.api().makeApiUrl(BelsatroSettings.getResourceString(R.string.api_user_consents));
        RequestBody body = RequestBody.create(json.toString(), AbstractCallbackCommand.JSON_MEDIA_TYPE);
        builder.url(url).post(body);
    }

    @Override
    public void onSuccessResult(int statusCode, Object o) {
    }

    /**
     * Nothing is retried or recorded on failure.
     */
    @Override
    public void onErrorResult(int statusCode, Object o) {
    }
}
