/*
 * Fetches one ad by key and stores it in Realm. The request first targets the data service URL and
 * keeps a plain API request on the same resource path as its fallback. A non-null JSON reader is
 * parsed into an ad record and upserted in a synchronous transaction. Failures are ignored.
 */
package com.belsatro.sdk.service.web.request.ad;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.article.BelsatroAdData;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkJsonReaderHandler;
import com.belsatro.sdk.service.web.ok.OkSimpleResponseHandler;
import com.belsatro.sdk.service.web.request.dynamic.DataServiceHandler;
import com.belsatro.sdk.service.web.request.dynamic.DynamicRequest;
import com.belsatro.sdk.service.web.request.dynamic.SimpleBelsatroRequestHandler;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import com.google.gson.stream.JsonReader;

import okhttp3.Response;

public class FetchAdData extends DynamicRequest<JsonReader, Response> {

    public FetchAdData(final String adKey) {
        // The request name embeds the key, so key "x" gives "FetchAdData[x]".
        super(String.format("FetchAdData[%s]", adKey), new OkJsonReaderHandler(), new OkSimpleResponseHandler());

        // A second fetch for the same ad is skipped while the first is still running.
        setShouldSkipIfAlreadyOngoing(true);

        // Both handlers format the same resource path and differ only in the host helper:
        // makeDataServiceUrl for the primary, makeApiUrl for the fallback.
        setRequestHandler(DataServiceHandler.request(requestBuilder -> {
                    String url = BelsatroUtil.api().makeDataServiceUrl(BelsatroSettings.getString(R.string.api_get_ad, adKey));
                    requestBuilder.url(url).get();
                }).setFallbackRequestHandler(
                        SimpleBelsatroRequestHandler.request(requestBuilder -> {
                            String url = BelsatroUtil.api().makeApiUrl(BelsatroSettings.getString(R.string.api_get_ad, adKey));
                            requestBuilder.url(url).get();
                        })
                )
        );

        setSuccessHandler((code, jsonData) -> {
            // A null body leaves the database untouched.
            if (jsonData == null) return;
            BelsatroRealmHelper.transaction(realm -> {
                BelsatroAdData adData = BelsatroAdData.readAdData(realm, jsonData);
                if (adData != null) {
                    // The record is written only when parsing produced one, and
                    // copyToRealmOrUpdate replaces any stored row with the same primary key.
                    realm.copyToRealmOrUpdate(adData);
                }
            }).runTransactionSync();
        });

        setErrorHandler((code, jsonData) -> {
            // do nothing atm
        });
    }
}
