package app.web.request;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.BelsatroImageData;
import com.belsatro.sdk.service.web.request.BelsatroApiRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import io.realm.Realm;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import app.core.BelsatroSettings;

import app.request.RawResponseParser;
import app.request.StreamResponseParser;

import app.resources2.StringRes;

import okhttp3.Request;
import okhttp3.Response;

/**
 * The parser order must match the casts: a stream source on success, a raw response on error.
 */
public class FetchMyImagesRequest extends BelsatroApiRequest {

    protected final String sessionToken;
    protected final String cursor;
    private final Date sinceDate;

    /**
     * Fetches the current user's images, starting from the given cursor.
     * @param cursor cursor of the next page, or null for the first page
     */
    public FetchMyImagesRequest(String cursor) {
        this(cursor, null);
    }

    /**
     * Fetches the current user's images, starting from the given cursor.
     * @param cursor cursor of the next page, or null for the first page
     * @param sinceDate timestamp to send with the request, or null
     */
    public FetchMyImagesRequest(String cursor, Date sinceDate) {
        // The name embeds the cursor, so the first page is named with "null".
        super(String.format("FetchMyImages[%s]", cursor), new StreamResponseParser(), new RawResponseParser());
        // Captured once and used for the path, the hashCode image scope and the cache key. It must
        // be non-null, because hashCode is called on it.
        this.sessionToken = BelsatroSettings.getDataStore().getUserId();
        this.cursor = cursor;
        this.sinceDate = sinceDate;
        this.setSkipIfOngoing(true);
    }

    @Override
    protected void onErrorResult(int statusCode, Object o) {
        handleErrorResult(statusCode, (Response) o);
    }

    @Override
    protected void onSuccessResult(int statusCode, Object o) {
        storeImagesResponse(statusCode, (com.google.gson.stream.JsonReader) o);
    }

    @Override
    protected void addHeaders(Request.Builder builder) {
        String path = BelsatroSettings.getResourceString(R.string.api_my_images, sessionToken);
        String url = BelsatroUtil.api().makeApiUrl(path, buildQueryParams());
        builder.url(url).get();
    }

    protected void handleErrorResult(int statusCode, Response response) {
        // Not in use
    }

    /**
     * Stores the received images to Realm and saves the returned cursor to cache.
     *
     * @param statusCode HTTP status code of web request response
     * @param jsonSource Streaming json source
     */
    protected void storeImagesResponse(int statusCode, com.google.gson.stream.JsonReader jsonSource) {
        // A null source stores nothing and leaves the cached cursor unchanged.
        if (jsonSource == null)
            return;
        // The transaction result carries the cursor returned by readImagesInTransaction. It is
        // saved only after the transaction returns.
        String resultCursor = (String) BelsatroRealmHelper.transaction(realm -> {
            return readImagesInTransaction(jsonSource, realm);
        }).getData();
        // Save next cursor to local storage for the next request.
        BelsatroSettings.getCache().putNextTokenForList(sessionToken, resultCursor);
    }

    /**
     * Reads all images into Realm.
     * @return Response cursor that should be saved
     */
    private String readImagesInTransaction(com.google.gson.stream.JsonReader jsonSource, Realm realm) {
        return BelsatroImageData.readImages(realm, sessionToken.hashCode(), jsonSource);
    }

    /**
     * simple and mini are always sent. next is sent only with a cursor, and timestamp only with
     * sinceDate, in server time format.
     */
    private Map buildQueryParams() {
        Map queryParams = new HashMap();
        queryParams.put("simple", "true");
        queryParams.put("mini", "true");
        if (cursor != null) {
            queryParams.put("next", cursor);
        }
        if (sinceDate != null) {
            String sinceDateString = BelsatroUtil.time().timeServerFormat(sinceDate);
            queryParams.put("timestamp", sinceDateString);
        }
        return queryParams;
    }

}
