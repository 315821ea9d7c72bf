/*
 * addHeaders builds a GET on a data-service URL from the web data key alone, with no query. A
 * successful JsonReader goes from saveWebContent into a Realm transaction, where
 * saveWebContentData reads it whole into a JsonObject, turns that into a web content object and
 * upserts it. A failed answer reaches the empty onRequestDone hook as a Response.
 */
package web;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.article.BelsatroWebContent;
import com.belsatro.sdk.service.web.request.BelsatroApiRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import io.realm.Realm;

import app.core.BelsatroSettings;

import app.request.RawResponseParser;
import app.request.StreamResponseParser;

import com.google.gson.JsonObject;
import com.google.gson.stream.JsonReader;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Fetches the web content stored under one web data key from the data service and stores it in
 * Realm.
 */
public class WebContentRequest extends BelsatroApiRequest {

    /**
     * Argument of the api_get_web_data resource string that forms the URL path.
     */
    private final String webDataKey;

    public WebContentRequest(String webDataKey) {
        // The request name embeds the key, e.g. "FetchWebContent[abc]".
        super(String.format("FetchWebContent[%s]", webDataKey), new StreamResponseParser(), new RawResponseParser());
        this.webDataKey = webDataKey;
        setSkipIfOngoing(true);
        setIncludeUser(false);
    }

    @Override
    protected void addHeaders(Request.Builder builder) {
        // Unlike the feed requests, no query parameters are added.
        String url = BelsatroUtil.api().makeDataServiceUrl(
                BelsatroSettings.getResourceString(R.string.api_get_web_data, webDataKey)
        );
        builder.url(url).get();
    }

    @Override
    protected void onSuccessResult(int requestCode, Object result) {
        // Needs a JsonReader; any other success result throws ClassCastException.
        saveWebContent(requestCode, (JsonReader) result);
    }

    @Override
    protected void onErrorResult(int requestCode, Object result) {
        // Only error results reach onRequestDone, as an unread Response.
        onRequestDone(requestCode, (Response) result);
    }

    protected void onRequestDone(int requestCode, Response response) {
        // Extend this to handle request completion
    }

    protected void saveWebContent(int requestCode, JsonReader result) {
        // A null reader returns before a transaction opens.
        if (result == null) {
            return;
        }
        BelsatroRealmHelper.transaction((Realm realm) -> {
            saveWebContentData(result, realm);
        }).runTransactionSync();
    }

    private static void saveWebContentData(JsonReader result, Realm realm) {
        // The whole reader is read into one JsonObject before readWebContent sees it.
        JsonObject json = BelsatroUtil.api().readJsonObject(result);
        BelsatroWebContent webContent = BelsatroWebContent.readWebContent(realm, json);
        // Null from readWebContent stores nothing; otherwise the object is added or overwrites the
        // one with its primary key.
        if (webContent != null) {
            realm.copyToRealmOrUpdate(webContent);
        }
    }
}
