/*
 * Fetches a single screen definition by key from the data service and stores it in Realm.
 * addHeaders builds a GET URL for the screen data path with an optional timestamp query. A success
 * hands the stream reader to a synchronous Realm transaction that parses and upserts the screen,
 * while errors go to the overridable onRequestDone hook. Unlike the app data request, no event is
 * posted after saving.
 */
package app.fetch;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.app.BelsatroScreenData;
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

import com.google.gson.stream.JsonReader;

import okhttp3.Response;
import okhttp3.Request;

public class FetchScreenRequest extends BelsatroApiRequest {

    private final String screenKey;
    private final Date timestamp;

    public FetchScreenRequest(String screenKey) {
        this(screenKey, null);
    }

    public FetchScreenRequest(String screenKey, Date timestamp) {
        // The request name embeds the screen key, for example FetchSingleScreen[home].
        super(String.format("FetchSingleScreen[%s]", screenKey), new StreamResponseParser(), new RawResponseParser());
        this.screenKey = screenKey;
        this.timestamp = timestamp;
        setSkipIfOngoing(true);
        setIncludeUser(false);
    }

    @Override
    protected void addHeaders(Request.Builder rb) {
        // The query stays empty unless a timestamp was given; when one is present it is sent in
        // the server time format.
        final Map<String, String> query = new HashMap<>();
        if (timestamp != null) {
            query.put("timestamp", BelsatroUtil.time().timeServerFormat(timestamp));
        }
        final String url = BelsatroUtil.api().makeDataServiceUrl(
            BelsatroSettings.getResourceString(R.string.screenDataPath, screenKey),
            query
        );
        rb.url(
            url
        ).get();
    }

    @Override
    protected void onSuccessResult(int requestCode, Object result) {
        saveScreenAsync(requestCode, (JsonReader) result);
    }

    @Override
    protected void onErrorResult(int requestCode, Object result) {
        onRequestDone(requestCode, (Response) result);
    }

    protected void onRequestDone(int requestCode, Response requestResult) {
        // Extend this to handle request completion
    }

    protected void saveScreenAsync(int requestCode, JsonReader result) {
        // A null reader skips the transaction entirely, leaving any stored screen unchanged.
        if (result == null) {
            return;
        }
        BelsatroRealmHelper.transaction(
                realm -> { saveScreenData(result, realm); }
        ).runTransactionSync();
    }

    /**
     * copyToRealmOrUpdate inserts the screen or replaces the stored object with the same primary
     * key. A null result from readScreenData stores nothing.
     */
    private static void saveScreenData(JsonReader result, Realm realm) {
        BelsatroScreenData screenData = BelsatroScreenData.readScreenData(realm, result);
        if (screenData != null) {
            realm.copyToRealmOrUpdate(screenData);
        }
    }
}
