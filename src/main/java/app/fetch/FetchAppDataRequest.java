/*
 * Fetches the app configuration from the data service and stores it in Realm. The request GETs the
 * app data path for the key, with an optional timestamp query. A successful response is read as a
 * stream inside a synchronous Realm transaction that stores the data, records the default
 * navigation screen as the start screen and updates the settings cache; event 49 is then posted on
 * the EventBus. Errors go to onRequestDone, which subclasses can override, and successes never
 * reach that hook.
 */
package app.fetch;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.app.BelsatroAppData;
import com.belsatro.sdk.db.realm.model.app.BelsatroNavigationData;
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

import events.EventBus;

import com.google.gson.stream.JsonReader;

import okhttp3.Response;
import okhttp3.Request;

public class FetchAppDataRequest extends BelsatroApiRequest {

    private final String appKey;
    private final Date timestamp;


    public FetchAppDataRequest(String appKey) {
        this(appKey, null);
    }

    public FetchAppDataRequest(String appKey, Date timestamp) {
        // The request name embeds the app key, for example FetchAppData[abc]. Success results are
        // later cast to JsonReader and error results to an okhttp Response.
        super(String.format("FetchAppData[%s]", appKey), new StreamResponseParser(), new RawResponseParser());
        this.appKey = appKey;
        this.timestamp = timestamp;
        setSkipIfOngoing(true);
        setIncludeUser(false);
    }

    @Override
    protected void addHeaders(Request.Builder rb) {
        Map<String, String> query = new HashMap<>();
        // The timestamp query is added only when a timestamp was given, in the server time format;
        // otherwise the query map stays empty.
        if (timestamp != null) {
            query.put("timestamp", BelsatroUtil.time().timeServerFormat(timestamp));
        }
        String url = BelsatroUtil.api().makeDataServiceUrl(
            BelsatroSettings.getResourceString(R.string.appDataPath, appKey),
            query
        );
        rb.url(url)
            .get();
    }

    @Override
    protected void onSuccessResult(int requestCode, Object result) {
        saveAppDataAsync(requestCode, (JsonReader) result);
    }

    @Override
    protected void onErrorResult(int requestCode, Object result) {
        onRequestDone(requestCode, (Response) result);
    }

    protected void onRequestDone(int requestCode, Response requestResult) {
        // Extend this to handle request completion
    }


    /**
     * Runs a Realm transaction to save the app data.
     */
    protected void saveAppDataAsync(int requestCode, JsonReader result) {
        // A null reader means there is nothing to parse, so neither the transaction nor the event
        // happens.
        if (result == null) {
            return;
        }
        // runTransactionSync runs the save on the calling thread, and onSaveFinished is registered
        // to run only when the transaction succeeds.
        BelsatroRealmHelper.transaction(
                r -> { saveAppData(result, r); }
        ).onSuccess(
                this::onSaveFinished
        ).runTransactionSync();
    }

    private static void saveAppData(JsonReader result, Realm r) {
        // When readAppData yields null, nothing is stored and the start screen and cache are left
        // as they were. The start screen key is overwritten only when the data names a default
        // navigation item.
        BelsatroAppData appData = BelsatroAppData.readAppData(r, result);
        if (appData != null) {
            r.copyToRealmOrUpdate(appData);
            BelsatroNavigationData defaultNavItem = appData.getDefault_nav_item();
            if (defaultNavItem != null) {
                String key = defaultNavItem.getScreen_key();
                BelsatroSettings.getStartSettings().setStartScreenKey(key);
            }

            BelsatroSettings.getCache().applyAppData(appData);
        }
    }

    private void onSaveFinished() {
        EventBus.getInstance().sendWhat(49);
    }
}
