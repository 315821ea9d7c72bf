/*
 * Requests one feed page by ID and upserts the parsed page into Realm. The two-argument
 * constructor installs a DataServiceHandler that builds the data-service URL and carries the
 * timestamp. A SimpleBelsatroRequestHandler that builds the API URL is registered as its fallback.
 * Both URLs ask for thumbnails only. A successful response is parsed with parseSinglePage inside a
 * synchronous Realm transaction, and errors are ignored.
 */
package com.belsatro.sdk.service.web.request.feed;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.feed.BelsatroFeedPageData;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkJsonReaderHandler;
import com.belsatro.sdk.service.web.ok.OkSimpleResponseHandler;
import com.belsatro.sdk.service.web.request.dynamic.DataServiceHandler;
import com.belsatro.sdk.service.web.request.dynamic.DynamicRequest;
import com.belsatro.sdk.service.web.request.dynamic.SimpleBelsatroRequestHandler;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import com.google.gson.stream.JsonReader;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Fetches a single feed page and stores it in database
 */
public class FetchSingleFeedPage extends DynamicRequest<JsonReader, Response> {

    public FetchSingleFeedPage(String pageID) {
        // A null timestamp is passed through unchanged to the data-service handler.
        this(pageID, null);
    }

    private void buildDataServiceRequest(String pageID, Request.Builder builder) {
        Map<String, String> params = new HashMap<String, String>() {{
            put("thumb_only", "true");
        }};
        // Uses the same page path and query as buildApiRequest; only the base URL builder differs.
        builder.url(BelsatroUtil.api().makeDataServiceUrl(BelsatroSettings.getString(R.string.api_get_feed_page, pageID), params)).get();
    }

    private void buildApiRequest(String pageID, Request.Builder builder) {
        Map<String, String> params = new HashMap<String, String>() {{
            put("thumb_only", "true");
        }};
        builder.url(BelsatroUtil.api().makeApiUrl(BelsatroSettings.getString(R.string.api_get_feed_page, pageID), params)).get();
    }

    public FetchSingleFeedPage(String pageID, Date timestamp) {
        // The request name contains the page ID, so fetches for different pages get different
        // names.
        super(String.format("FetchSingleFeedPage[%s]", pageID), new OkJsonReaderHandler(), new OkSimpleResponseHandler());
        setShouldSkipIfAlreadyOngoing(true);
        setRequestHandler(
                DataServiceHandler.request(builder -> buildDataServiceRequest(pageID, builder))
                        .setTimestamp(timestamp)
                        .setFallbackRequestHandler(SimpleBelsatroRequestHandler.request(builder -> buildApiRequest(pageID, builder)))
        );
        setSuccessHandler((code, result) -> {
            // A null reader skips the transaction, so no Realm write is opened.
            if (result != null) {
                BelsatroRealmHelper.transaction(realm -> {
                    BelsatroFeedPageData data = BelsatroFeedPageData.parseSinglePage(realm, result);
                    // The parser may yield null, in which case the transaction commits with
                    // nothing written.
                    if (data != null) {
                        // Inserts the page or overwrites the stored object that has the same
                        // primary key.
                        realm.copyToRealmOrUpdate(data);
                    }
                }).runTransactionSync();
            }
        });
        // Failures leave any page already stored in Realm untouched.
        setErrorHandler((code, result) -> {
            // No-op
        });
    }
}
