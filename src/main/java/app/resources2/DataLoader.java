/*
 * Loads one value from Realm through an async transaction, decides from stored update times
 * whether it is stale, and if so fires the server request. A successful server request triggers a
 * second Realm load. refresh starts with staleness checks on, while the reload after a server
 * success runs with them off, so one refresh leads to at most one fetch. Values that report active
 * data can set off a second request with its own interval, and the reload after it skips the
 * active check. Data and stale callbacks are posted to the main thread through WorkService, while
 * error callbacks are invoked directly. realmHelper must be set before refresh or getData; a null
 * request just skips the server fetch.
 */
package app.resources2;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.DataUpdateInterface;
import com.belsatro.sdk.service.web.request.BelsatroApiRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import app.log.TaggedLogger;
import events.WorkService;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Caches one value read through realmHelper and decides from updateInterval whether to refetch
 * with request. Every server result is reread from Realm, so listeners only ever get local
 * data, posted on the main thread.
 */
final public class DataLoader extends TaggedLogger {
/**
 * Appears only in the server error messages built by onServerError and onActiveDataServerError.
 */
String loaderKey;

    // This is the data given to the user
    @Nullable
    private Object cachedData;

    /**
     * Optional callbacks, each null-checked before use; stale and data callbacks run on the main
     * thread, error callbacks on whichever thread reports the failure.
     */
    private StaleListener staleListener;
    private DataListener dataListener;
    private ErrorListener errorListener;

    /** After this time we should try and refresh the data from server */
    private long updateInterval;
    /** After this time we should try and refresh the active data from server */
    private long activeUpdateInterval;

    /** Server fetch request */
    BelsatroApiRequest request;
    /** Server fetch active data request */
    BelsatroApiRequest activeDataRequest;

/**
 * Reused for every load: loadFromRealm re-registers its result, after-transaction and error
 * callbacks each time, and getData swaps in its own error callback before a synchronous read.
 */
BelsatroRealmHelper realmHelper;

    /**
     * Defaults are 15 minutes (900000 ms) for the main data and 5 minutes (300000 ms) for active
     * data; each shop factory method overrides the main one.
     */
    DataLoader() {
        updateInterval = TimeUnit.MINUTES.toMillis(15); // 15 min
        activeUpdateInterval = TimeUnit.MINUTES.toMillis(5); // 5 min
    }

    /**
     * True only for a DataUpdateInterface that reports active data and whose active update time is
     * stale under activeUpdateInterval, keyed by the tag plus "-active" so it is tracked apart
     * from the main check.
     */
    private boolean isActiveDataUpdateRequired(Object data) {
        boolean required = false;
        if (data instanceof DataUpdateInterface) {
            DataUpdateInterface dui = (DataUpdateInterface) data;
            if (dui.hasActiveData()) {
                // Check if we need to refresh active data
                required = BelsatroUtil.time().shouldUpdate(tag +"-active",
                        dui.getInternalActiveUpdateTime(), activeUpdateInterval);
            }
        }
        logDebug("isActiveDataUpdateRequired: %s", required);
        return required;
    }

    /**
     * Judges a whole list by its first element only; an empty list or any non-list yields false.
     */
    private boolean isListWithActiveDataUpdateRequired(Object data) {
        boolean required = false;
        if (data instanceof List) {
            List list = (List) data;
            if (!list.isEmpty()) {
                Object o = list.get(0);
                required = isActiveDataUpdateRequired(o);
            }
        }
        logDebug("isListWithActiveDataUpdateRequired: %s", required);
        return required;
    }

    /** @return false if refresh was not required */
    private boolean refreshIfActive(Object data) {
        // A null activeDataRequest disables this path entirely, which is what
        // setActiveRefreshEnabled(false) does.
        if (activeDataRequest != null && (
                isActiveDataUpdateRequired(data) ||
                isListWithActiveDataUpdateRequired(data))) {
            // On success the reload passes refreshActive false, so a refresh chain runs the active
            // request at most once.
            activeDataRequest.setStatusListener(this::onActiveDataResult)
                    .setErrorListener(this::onActiveDataServerError)
                    .onFinish();
            // Returning true makes handleLocalData skip delivery; the data listener instead hears
            // from the reload after a successful active fetch.
            return true;
        }
        return false;
    }

    /**
     * True as soon as one DataUpdateInterface item is stale under updateInterval; other items are
     * ignored and an empty collection yields false.
     */
    private boolean anyNeedsUpdate(Collection collection) {
        for (Object item : collection)
            if (item instanceof DataUpdateInterface)
                if (BelsatroUtil.time().shouldUpdate(tag, ((DataUpdateInterface) item).getInternalUpdateTime(), updateInterval))
                    return true;
        return false;
    }

    /**
     * Called with refreshActive false after an active fetch, so that reload always delivers
     * instead of starting another request.
     */
    private void handleLocalData(@NonNull Object data, boolean refreshActive) {
        // Need to update active data?
        if (refreshActive) {
            if (refreshIfActive(data)) {
                logDebug("Updating active data");
                return;
            }
        }

        if (dataListener != null)
            WorkService.runOnMain(() -> deliverData(data));
    }

    /**
     * On success onServerResult reloads Realm with staleness checks off; on failure onServerError
     * reports the request's code.
     */
    private void fetchFromServer() {
        if (request != null) {
            request.setStatusListener(this::onServerResult)
                    .setErrorListener(this::onServerError)
                    .onFinish();
        }
    }

    /**
     * The async transaction hands the read value to setCachedData, then calls
     * onTransactionFinished; the two flags travel in the lambda to say whether to check staleness
     * and whether active data may be refreshed.
     */
    private void loadFromRealm(boolean checkUpdateStatus, boolean refreshActive) {
        realmHelper
                .onResult(this::setCachedData)
                .onAfterTransaction((shouldUpdate) -> onTransactionFinished(checkUpdateStatus, refreshActive, shouldUpdate))
                .onError(this::onRealmLoadError);
        realmHelper.runTransactionAsync();
    }

    private void setCachedData(@Nullable Object data) { cachedData = data; }

    /**
     * A fetch is needed when nothing was read, when a single DataUpdateInterface value is stale,
     * or when a Collection holds any stale item. Example: refresh() with a null read fires the
     * stale callback and the request; the reload after success passes checkUpdated false and
     * delivers whatever Realm then holds, even null.
     */
    private void onTransactionFinished(boolean checkUpdated, boolean refreshActive, boolean shouldUpdate) {
        boolean refresh = cachedData == null || (cachedData instanceof DataUpdateInterface &&
                shouldUpdate(((DataUpdateInterface) cachedData).getInternalUpdateTime()));

        // Do we have a list of data objects and at least one of them is outdated data
    if (!refresh && cachedData instanceof Collection)
        refresh = anyNeedsUpdate((Collection) cachedData);

        if (checkUpdated && refresh) {
            if (staleListener != null)
                WorkService.runOnMain(this::notifyStale);

            fetchFromServer();
        }
        else {
            //noinspection ConstantConditions
            handleLocalData(cachedData, refreshActive);
        }
    }

    private boolean shouldUpdate(Date updateTime) {
        return BelsatroUtil.time().shouldUpdate(tag, updateTime, updateInterval);
    }

    /**
     * Local load failures use code -1, while server failures pass the request's own code.
     */
    private void onRealmLoadError(Throwable throwable) {
        logInfoThrowable(throwable, "Error");
        notifyError(-1, "Error loading local data");
    }

    private void onServerResult(boolean data) {
        if (data) // Load local data
            loadFromRealm(false, true);
    }

    private void onServerError(int errorCode) {
        notifyError(errorCode, String.format("Error getting for key[%s] from server", loaderKey));
    }

    private void onActiveDataResult(boolean data) {
        if (data) // Load local data - Don't refresh active data
            loadFromRealm(false, false);
    }

    private void onActiveDataServerError(int errorCode) {
        notifyError(errorCode, String.format("Error getting for key[%s] from server", loaderKey));
    }

    /// Notify
    private void notifyStale() { staleListener.onStale(); }
    private void deliverData(Object data) { dataListener.onData(data); }
    /**
     * Reads cachedData when the posted task runs, not when it was posted, so a load finishing in
     * between changes what is delivered.
     */
    private void deliverCachedData() { dataListener.onData(cachedData); }
    /**
     * The only notification that is not posted to the main thread.
     */
    private void notifyError(int errorCode, String msg) { if (errorListener != null) errorListener.onError(errorCode, msg); }


    private void onRealmReadError(Throwable throwable) {
        notifyError(-1, "Error reading data from local database");
    }

    /**
     * Reads synchronously, returns the value at once and also posts it to the data listener. Only
     * a null read triggers a server fetch; a stale value is returned without the staleness check
     * that refresh performs.
     */
    public @Nullable Object getData() {
        cachedData = realmHelper.onError(this::onRealmReadError).getData();

        if (dataListener != null)
            WorkService.runOnMain(this::deliverCachedData);

        if (cachedData == null)
            fetchFromServer();
        return cachedData;
    }

    public long getUpdateInterval() { return updateInterval; }

    /** Refresh the data */
    public void refresh() {
        // Runs the first load with staleness checks and active refresh enabled; its outcome
        // decides between delivering local data and fetching.
        loadFromRealm(true, true);
    }

    public DataLoader setDataListener(DataListener data) { this.dataListener = data; return this; }
    public DataLoader setErrorListener(ErrorListener error) { this.errorListener = error; return this; }
    public DataLoader setStaleListener(StaleListener stale) { this.staleListener = stale; return this; }
    public DataLoader setActiveUpdateInterval(long activeUpdateInterval) { this.activeUpdateInterval = activeUpdateInterval; return this; }
    /**
     * Only disabling has an effect: false clears activeDataRequest, true leaves it unchanged.
     */
    public DataLoader setActiveRefreshEnabled(boolean enable) { if (!enable) { this.activeDataRequest = null; } return this; }
    public DataLoader setUpdateInterval(long updateInterval) { this.updateInterval = updateInterval; return this; }

    public interface DataListener { void onData(@Nullable Object data); }
    public interface StaleListener { void onStale(); }
    public interface ErrorListener { void onError(int errorCode, String msg); }
}
