/*
 * addHeaders turns the page key and the optional timestamp into a GET on a data-service URL. A
 * successful answer arrives as a JsonReader and passes from savePage through a Realm transaction
 * into savePageData, which parses the page and upserts it. A failed answer goes as a Response to
 * onRequestDone, an empty hook that subclasses may override.
 */
package feed;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.feed.BelsatroFeedPageData;
import com.belsatro.sdk.service.web.request.BelsatroApiRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import io.realm.Realm;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import app.core.BelsatroSettings;

import app.request.RawResponseParser;
import app.request.StreamResponseParser;

import com.google.gson.stream.JsonReader;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Fetches one feed page by key from the data service, with thumbnails only, and stores it in Realm.
 */
public class FeedPageRequest extends BelsatroApiRequest {

    /**
     * Passed as the argument of the api_get_feed_page resource string, which yields the URL path.
     */
    private final String pageKey;
    /**
     * Optional; null leaves the timestamp parameter out of the query.
     */
    private final Date timestamp;

    public FeedPageRequest(String pageKey, Date timestamp) {
        // The request name embeds the key, e.g. "FetchSingleFeedPage[abc]".
        super(String.format("FetchSingleFeedPage[%s]", pageKey), new StreamResponseParser(), new RawResponseParser());
        this.pageKey = pageKey;
        this.timestamp = timestamp;
        setSkipIfOngoing(true);
        setIncludeUser(false);
    }

    @Override
    protected void addHeaders(Request.Builder builder) {
        // The query always holds thumb_only=true; a timestamp adds its server-format time, so a
        // null timestamp yields just thumb_only=true.
        Map<String, String> query = new HashMap<>();
        query.put("thumb_only", "true");
        if (timestamp != null) {
            query.put("timestamp", BelsatroUtil.time().timeServerFormat(timestamp));
        }
        String url = BelsatroUtil.api().makeDataServiceUrl(
                BelsatroSettings.getResourceString(R.string.api_get_feed_page, pageKey),
                query
        );
        // A plain GET without a body; only the URL is set on the builder.
        builder.url(url).get();
    }

    @Override
    protected void onSuccessResult(int requestCode, Object result) {
        // The cast needs the success result to be a JsonReader; any other type throws
        // ClassCastException here.
        savePage(requestCode, (JsonReader) result);
    }

    @Override
    protected void onErrorResult(int requestCode, Object result) {
        onRequestDone(requestCode, (Response) result);
    }

    /**
     * Reached only from onErrorResult, with the failed Response unread.
     */
    protected void onRequestDone(int requestCode, Response response) {
        // Extend this to handle request completion
    }

    protected void savePage(int requestCode, JsonReader result) {
        // A null reader ends here, before any Realm transaction is opened.
        if (result == null) {
            return;
        }
        // The reader is parsed inside the transaction lambda, so it is consumed while the Realm is
        // writable.
        BelsatroRealmHelper.transaction((Realm realm) -> {
            savePageData(result, realm);
        }).runTransactionSync();
    }

    private static void savePageData(JsonReader result, Realm realm) {
        // Null from the parser means nothing is written.
        BelsatroFeedPageData pageData = BelsatroFeedPageData.parseSinglePage(realm, result);
        if (pageData != null) {
            // Inserts the page, or overwrites the stored page with the same primary key.
            realm.copyToRealmOrUpdate(pageData);
        }
    }
}
