/*
 * addHeaders builds a GET on a data-service URL from the feed key and the optional timestamp. A
 * successful answer comes in as a JsonReader and runs from saveFeed through a Realm transaction
 * into saveFeedData, which parses the feed and upserts it. A failed answer is passed as a Response
 * to onRequestDone, an empty hook for subclasses.
 */
package feed;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.feed.BelsatroFeedData;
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
 * Fetches one feed by key from the data service, with thumbnails only, and stores it in Realm.
 */
public class FetchFeedRequest extends BelsatroApiRequest {

    /**
     * Argument of the api_get_feed resource string that forms the URL path.
     */
    private final String feedKey;
    private final Date timestamp;

    /**
     * Same as passing a null timestamp, so the query then holds only thumb_only=true.
     */
    public FetchFeedRequest(String feedKey) {
        this(feedKey, null);
    }

    public FetchFeedRequest(String feedKey, Date timestamp) {
        // The request name embeds the key, e.g. "FetchSingleFeed[abc]".
        super(String.format("FetchSingleFeed[%s]", feedKey), new StreamResponseParser(), new RawResponseParser());
        this.feedKey = feedKey;
        this.timestamp = timestamp;
        setSkipIfOngoing(true);
        setIncludeUser(false);
    }

    @Override
    protected void addHeaders(Request.Builder builder) {
        // thumb_only=true is always sent; the timestamp parameter only when a timestamp was given,
        // formatted as the server expects.
        Map<String, String> query = new HashMap<>();
        query.put("thumb_only", "true");
        if (timestamp != null) {
            query.put("timestamp", BelsatroUtil.time().timeServerFormat(timestamp));
        }
        String url = BelsatroUtil.api().makeDataServiceUrl(
                BelsatroSettings.getResourceString(R.string.api_get_feed, feedKey),
                query
        );
        // GET without a body; the builder only gets the URL.
        builder.url(url).get();
    }

    @Override
    protected void onSuccessResult(int requestCode, Object result) {
        // Needs a JsonReader as the success result; another type throws ClassCastException.
        saveFeed(requestCode, (JsonReader) result);
    }

    @Override
    protected void onErrorResult(int requestCode, Object result) {
        // The error result must be an OkHttp Response; it is passed on without being read.
        onRequestDone(requestCode, (Response) result);
    }

    /**
     * Only onErrorResult calls this.
     */
    protected void onRequestDone(int requestCode, Response response) {
        // Extend this to handle request completion
    }

    protected void saveFeed(int requestCode, JsonReader result) {
        // Without a reader no transaction is started.
        if (result == null) {
            return;
        }
        // Parsing and writing share one transaction, so a parsed feed is stored in the same step.
        BelsatroRealmHelper.transaction((Realm realm) -> {
            saveFeedData(result, realm);
        }).runTransactionSync();
    }

    private static void saveFeedData(JsonReader result, Realm realm) {
        // parseSingleFeed may return null; nothing is stored then.
        BelsatroFeedData feedData = BelsatroFeedData.parseSingleFeed(realm, result);
        if (feedData != null) {
            // Adds the feed or overwrites the stored one with the same primary key.
            realm.copyToRealmOrUpdate(feedData);
        }
    }
}
