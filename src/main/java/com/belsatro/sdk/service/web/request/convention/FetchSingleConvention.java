/*
 * Fetches a single convention by id and stores it in Realm. addHeaders builds a GET URL from the
 * convention_url resource, with a "timestamp" query parameter when updatedSince is set. A
 * successful body is mapped whole to BelsatroConventionData inside a Realm transaction. Error
 * responses go unread to the onResponseReceived hook.
 */
package com.belsatro.sdk.service.web.request.convention;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealm;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.convention.BelsatroConventionData;
import com.belsatro.sdk.service.web.request.BelsatroApiRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import io.realm.Realm;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import app.core.BelsatroSettings;

import com.google.gson.Gson;

import app.request.RawResponseParser;
import app.request.StreamResponseParser;

import app.resources2.StringRes;

import com.google.gson.stream.JsonReader;

import okhttp3.Request;
import okhttp3.Response;

public class FetchSingleConvention extends BelsatroApiRequest {

    private final String conventionId;
    private final Date updatedSince;

    public FetchSingleConvention(String conventionId) {
        this(conventionId, null);
    }

    public FetchSingleConvention(String conventionId, Date updatedSince) {
        super(String.format("FetchSingleConvention[%s]", conventionId),
                new StreamResponseParser(),
                new RawResponseParser());
        this.conventionId = conventionId;
        this.updatedSince = updatedSince;
        this.setSkipIfOngoing(true);
        this.setIncludeUser(false);
    }

    private static void saveConvention(JsonReader stream, Realm realm) {
        Gson gson = BelsatroRealm.getExposeGsonParser();
        // The body is read as one convention object, with no wrapper key as in the timeslot
        // response.
        BelsatroConventionData conventionData = gson.fromJson(stream, BelsatroConventionData.class);
        if(conventionData != null) {
            // Stamped with the local time of saving, then inserted or updated by primary key.
            conventionData.setInternalUpdateTime(new Date());

            realm.copyToRealmOrUpdate(conventionData);
        }
    }

    @Override
    protected void onErrorResult(int returnCode, Object result) {
        onResponseReceived(returnCode, (Response) result);
    }

    @Override
    protected void onSuccessResult(int returnCode, Object result) {
        onBodyReceived(returnCode, (JsonReader) result);
    }

    @Override
    protected void addHeaders(Request.Builder builder) {
        Map<String, String> params = new HashMap<>();
        // Without updatedSince the parameter map stays empty and no timestamp is sent.
        if (updatedSince != null) {
            String timestamp = BelsatroUtil.time().timeServerFormat(updatedSince);
            params.put("timestamp", timestamp);
        }
        builder.url(BelsatroUtil.api().makeDataServiceUrl(BelsatroSettings.getResourceString(R.string.convention_url, conventionId), params)).get();
    }

    protected void onResponseReceived(int returnCode, Response response) {
        // Override me
    }

    protected void onBodyReceived(int returnCode, JsonReader stream) {
        // A null stream returns before a transaction is opened, so nothing is written.
        if(stream == null) {
            return;
        }
        // The stream is read inside the transaction lambda, so parsing and writing happen in the
        // same transaction run by runTransactionSync.
        BelsatroRealmHelper.transaction((Realm realm) -> {
            saveConvention(stream, realm);
        }).runTransactionSync();
    }
}
