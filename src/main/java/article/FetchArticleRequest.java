/*
 * Builds a GET to the data-service article URL, adding a timestamp parameter when one was given.
 * On success the response stream is parsed straight into one article, which a synchronous Realm
 * transaction writes over any stored copy. An error goes to onRequestDone, an empty hook a
 * subclass can override.
 */
package article;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.article.BelsatroArticleData;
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
 * Fetches one article by key from the data service and stores it in Realm.
 */
public class FetchArticleRequest extends BelsatroApiRequest {

    private final String articleKey;
    private final Date timestamp;

    public FetchArticleRequest(String articleKey) {
        // No timestamp: the URL carries no timestamp query.
        this(articleKey, null);
    }

    public FetchArticleRequest(String articleKey, Date timestamp) {
        // The request name embeds the key, e.g. "FetchSingleArticle[abc]".
        super(String.format("FetchSingleArticle[%s]", articleKey), new StreamResponseParser(), new RawResponseParser());
        this.articleKey = articleKey;
        this.timestamp = timestamp;
        setSkipIfOngoing(true);
        setIncludeUser(false);
    }

    @Override
    protected void addHeaders(Request.Builder builder) {
        Map<String, String> query = new HashMap<>();
        // Without a timestamp no timestamp parameter is sent.
        if (timestamp != null) {
            // The date is written in the server's time format.
            query.put("timestamp", BelsatroUtil.time().timeServerFormat(timestamp));
        }
        // The query map is passed even when empty.
        String url = BelsatroUtil.api().makeDataServiceUrl(
                BelsatroSettings.getResourceString(R.string.api_get_article, articleKey),
                query
        );
        builder.url(url).get();
    }

    @Override
    protected void onSuccessResult(int requestCode, Object result) {
        // The success result is taken as the JsonReader that the stream parser gives.
        saveArticle(requestCode, (JsonReader) result);
    }

    @Override
    protected void onErrorResult(int requestCode, Object result) {
        // The error result is taken as the raw Response.
        onRequestDone(requestCode, (Response) result);
    }

    protected void onRequestDone(int requestCode, Response response) {
        // Extend this to handle request completion
    }

    /**
     * Runs the save synchronously. A null result saves nothing.
     */
    protected void saveArticle(int requestCode, JsonReader result) {
        if (result == null) {
            return;
        }
        // The reader is consumed inside the transaction on the calling thread, so Realm holds the
        // article when this returns.
        BelsatroRealmHelper.transaction((Realm realm) -> {
            saveArticleData(result, realm);
        }).runTransactionSync();
    }

    private static void saveArticleData(JsonReader result, Realm realm) {
        // Reads the article straight from the stream, without building a JSON object first.
        BelsatroArticleData articleData = BelsatroArticleData.readSingleArticle(realm, result);
        // Unreadable data leaves Realm unchanged.
        if (articleData != null) {
            // copyToRealmOrUpdate replaces a stored article with the same primary key instead of
            // adding another.
            realm.copyToRealmOrUpdate(articleData);
        }
    }
}
