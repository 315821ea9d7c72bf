/*
 * Fetches a single article by key and upserts it into Realm. The primary request goes to the data
 * service with an optional active-data timestamp, and a plain API URL on the same path is the
 * fallback. A null response body is ignored, and errors are ignored as well.
 */
package com.belsatro.sdk.service.web.request.article;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.article.BelsatroArticleData;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkJsonReaderHandler;
import com.belsatro.sdk.service.web.ok.OkSimpleResponseHandler;
import com.belsatro.sdk.service.web.request.dynamic.DataServiceHandler;
import com.belsatro.sdk.service.web.request.dynamic.DynamicRequest;
import com.belsatro.sdk.service.web.request.dynamic.SimpleBelsatroRequestHandler;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import com.google.gson.stream.JsonReader;

import java.util.Date;

import okhttp3.Response;

public class FetchSingleArticle extends DynamicRequest<JsonReader, Response> {

    public FetchSingleArticle(final String articleKey) {
        this(articleKey, null);
    }

    /**
     * The timestamp may be null; the one-argument constructor passes null.
     */
    public FetchSingleArticle(final String articleKey, Date serverDataActiveTimestamp) {
        super(String.format("FetchSingleArticle[%s]", articleKey), new OkJsonReaderHandler(), new OkSimpleResponseHandler());

        // A second fetch for the same article is skipped while the first is still running.
        setShouldSkipIfAlreadyOngoing(true);

        setRequestHandler(
                DataServiceHandler.request(requestBuilder -> {
                    String url = BelsatroUtil.api().makeDataServiceUrl(BelsatroSettings.getString(R.string.api_get_article, articleKey));
                    requestBuilder.url(url).get();
                })
                        .setTimestamp(serverDataActiveTimestamp)
                        .setFallbackRequestHandler(
                                SimpleBelsatroRequestHandler.request(requestBuilder-> {
                                    String url = BelsatroUtil.api().makeApiUrl(BelsatroSettings.getString(R.string.api_get_article, articleKey));
                                    requestBuilder.url(url).get();
                                })
                        )
        );

        setSuccessHandler((code, jsonData) -> {
            if (jsonData == null) return;
            // Parsing and storing share one synchronous transaction, so the article is persisted
            // by the time the success handler returns.
            BelsatroRealmHelper.transaction(realm -> {
                BelsatroArticleData articleData = BelsatroArticleData.readSingleArticle(realm, jsonData);
                if (articleData != null) {
                    realm.copyToRealmOrUpdate(articleData);
                }
            }).runTransactionSync();
        });

        setErrorHandler((code, data) -> {

        });
    }
}
