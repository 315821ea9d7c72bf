package com.belsatro.sdk.service.web.request.convention;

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

import df.e_2;

import app.request.RawResponseParser;
import app.request.StreamResponseParser;

import app.resources2.StringRes;

import kf.a_2;

import sg.a0_2;
import sg.c0_2;

/**
 * Fetches one convention by id and stores it in Realm. When updatedSince is given, it is sent as a
 * "timestamp" query parameter.
 */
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

    /**
     * Parsing reads straight from the stream inside the Realm transaction. A null parse stores
     * nothing. Otherwise the convention is stamped with the local save time and then inserted or
     * updated.
     */
    private static void saveConvention(a_2 stream, Realm realm) {
        e_2 gson = BelsatroRealm.getExposeGsonParser();
        BelsatroConventionData conventionData = gson.n(stream, BelsatroConventionData.class);
        if(conventionData != null) {
            conventionData.setInternalUpdateTime(new Date());

            realm.copyToRealmOrUpdate(conventionData);
        }
    }

    @Override
    protected void onErrorResult(int returnCode, Object result) {
        onResponseReceived(returnCode, (c0_2) result);
    }

    @Override
    protected void onSuccessResult(int returnCode, Object result) {
        onBodyReceived(returnCode, (a_2) result);
    }

    @Override
    protected void addHeaders(a0_2.a_2 builder) {
        Map<String, String> params = new HashMap<>();
        if (updatedSince != null) {
            String timestamp = BelsatroUtil.time().timeServerFormat(updatedSince);
            params.put("timestamp", timestamp);
        }
        builder.r(BelsatroUtil.api().makeDataServiceUrl(BelsatroSettings.getResourceString(StringRes.convention_url, conventionId), params)).f();
    }

    protected void onResponseReceived(int returnCode, c0_2 response) {
        // Override me
    }

    protected void onBodyReceived(int returnCode, a_2 stream) {
        // A null body stores nothing.
        if(stream == null) {
            return;
        }
        // Synchronous, so the convention is saved before this method returns.
        BelsatroRealmHelper.transaction((Realm realm) -> {
            saveConvention(stream, realm);
        }).runTransactionSync();
    }
}
