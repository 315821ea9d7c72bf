/*
 * Loads one piece of data from the local database and refreshes it from the server when it is
 * stale, reporting through data, loading and error callbacks. load or loadOnUiThread runs
 * dataTransaction, which stores its result through setData and then calls resolveData. Missing or
 * stale data fires request; its success reloads local data without a further refresh. Fresh data
 * may first fire activeDataRequest for its faster-changing part before delivery. The data field is
 * shared by these async steps, so listeners set through the fluent setters should be in place
 * before load; getData instead reads synchronously on the caller's thread.
 */
package com.belsatro.sdk;

import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.DataUpdateInterface;
import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.service.log.BelsatroLogService;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Helper class to easily get data from local database and
 * refresh it from server if the interval of update has been past.
 *
 * Basic usage:
 *      ( LIVE DATA #1 && LIVE DATA #2 ) == TRUE -> REQUEST DATA
 * Active data(Live data)
 *      #1a Data is active
 *      #2a Interval of update in active data big enough to require an update
 */
public final class BelsatroSdkHelper<T> extends BelsatroLogService {

    /**
     * Last value read locally, overwritten by every transaction result and by getData.
     */
    private T data;
    /**
     * Defaults are 15 minutes (900000 ms) for full refresh and 5 minutes (300000 ms) for active
     * data.
     */
    private long updateInterval, activeDataUpdateInterval;
    private OnDataListener<T> onDataListener;
    private OnLoadingStarted onLoadingStarted;
    private OnErrorListener onErrorListener;

    /**
     * Package-private and left null by the constructor, so they are assigned from within this
     * package. dataTransaction must be set before load or getData; key only feeds error messages.
     */
    String key;
    BaseBelsatroRequest request, activeDataRequest;
    BelsatroRealmHelper<T> dataTransaction;

    BelsatroSdkHelper() {
        updateInterval = TimeUnit.MINUTES.toMillis( 15 );
        activeDataUpdateInterval = TimeUnit.MINUTES.toMillis( 5 );
    }

    /* -------------------------------------------------------------------------------------------
     * Private
     * ------------------------------------------------------------------------------------------*/
    private void resolveData( boolean update, boolean needsRequest, boolean result ) {
        // Data counts as stale when it is null, when a single DataUpdateInterface item is due
        // against updateInterval, or when any element of a collection is due. The result argument
        // is not read; this.data is checked instead.
        if ( this.data == null || ( this.data instanceof DataUpdateInterface && BelsatroUtil.time().shouldUpdate(
                TAG, ( (DataUpdateInterface)this.data ).getInternalUpdateTime(), updateInterval ) ) ||
                ( this.data instanceof Collection && shouldUpdateCollection( (Collection)this.data ) ) ) {
            // update is false on reloads after a request, so stale data is then delivered instead
            // of requested again. This breaks the request, reload, request loop.
            if ( update ) {
                if ( this.onLoadingStarted != null ) {
                    // The loading callback is posted to the UI thread before the request starts.
                    // If request is null, makeRequest does nothing and this pass ends without an
                    // onData call.
                    BelsatroWorkService.runOnUiThread( () -> notifyLoadingStarted() );
                }
                makeRequest();
            } else {
                internalOnDataReady( this.data, needsRequest );
            }
        } else {
            internalOnDataReady( this.data, needsRequest );
        }
    }

    /**
     * Returns true after starting the active-data fetch, so the caller withholds the data callback
     * until reloadAfterActiveDataFetch reloads.
     */
    private boolean isUpdatingActiveDataNeeded( T data) {
        if ( this.activeDataRequest == null ) { return false; }

        if ( isActiveDataUpdateRequired( data ) || isListWithActiveDataUpdateRequired( data ) ) {
            this.activeDataRequest
                    .setOnAfterRequestListener( this::reloadAfterActiveDataFetch )
                    .setOnErrorListener( this::onActiveDataError )
                    .runRequest();
            return true;
        }

        return false;
    }

    /**
     * True only for a DataUpdateInterface that has active data and whose active update time is due
     * against activeDataUpdateInterval.
     */
    private boolean isActiveDataUpdateRequired( Object data ) {
        final boolean result;
        if ( data instanceof DataUpdateInterface ) {
            DataUpdateInterface activeData = (DataUpdateInterface)data;
            if ( activeData.hasActiveData() && BelsatroUtil.time().shouldUpdate(
                    TAG, activeData.getInternalActiveUpdateTime(), this.activeDataUpdateInterval ) ) {
                result = true;
            } else {
                result = false;
            }
        } else {
            result = false;
        }
        d("isActiveDataUpdateRequired: %s", result );
        return result;
    }

    /**
     * A list is judged by its first element alone; an empty list, or a collection that is not a
     * List, never needs an active update.
     */
    private boolean isListWithActiveDataUpdateRequired( Object data ) {
        final boolean result;
        if ( data instanceof List ) {
            final List<?> list = (List<?>)data;
            if ( !list.isEmpty() ) {
                result = isActiveDataUpdateRequired( list.get( 0 ) );
            } else {
                result = false;
            }
        } else {
            result = false;
        }
        d( "isListWithActiveDataUpdateRequired: %s", result );
        return result;
    }

    private void setData( Object data ) {
        this.data = (T)data;
    }

    /**
     * One stale element makes the whole collection stale; an empty collection is never stale.
     */
    private boolean shouldUpdateCollection( Collection<?> collection ) {
        for ( Object object : collection ) {
            if ( object instanceof DataUpdateInterface && BelsatroUtil.time().shouldUpdate(
                    TAG, ( (DataUpdateInterface)object ).getInternalUpdateTime(), updateInterval ) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * resolveData reads this.data rather than its result argument, so it depends on onResult
     * having stored the value first.
     */
    private void internalLoad( boolean update, boolean checkRequest, boolean uiThread ) {
        this.dataTransaction
                .onResult( this::setData )
                .onAfterTransaction( result -> resolveData( update, checkRequest, result ) )
                .onError( this::onLocalLoadError );
        // uiThread chooses between running the transaction on the UI thread and running it
        // asynchronously.
        if ( uiThread ) {
            this.dataTransaction.runOnUiThread();
        } else {
            this.dataTransaction.runTransactionAsync();
        }
    }

    /**
     * Here update means active data may still be fetched; the reload after an active fetch passes
     * false so the value is delivered rather than fetched again.
     */
    private void internalOnDataReady( T data, boolean update ) {
        if ( update && isUpdatingActiveDataNeeded( data ) ) {
            d( "Updating active data" );
            return;
        }

        if ( this.onDataListener != null ) {
            // Posted to the UI thread with the value captured, so later writes to this.data don't
            // change what is delivered.
            BelsatroWorkService.runOnUiThread( () -> notifyData( data ) );
        }
    }

    private void notifyData( Object data ) {
        this.onDataListener.onData( (T)data );
    }

    private void makeRequest() {
        // With no request configured, stale data produces neither a data nor an error callback.
        if ( request != null ) {
            this.request
                    .setOnAfterRequestListener( this::reloadAfterRequest )
                    .setOnErrorListener( this::onRequestError )
                    .runRequest();
        }
    }

    /**
     * Failure is reported by onRequestError. Trace: load sees stale data, request succeeds,
     * internalLoad(false, true) may start the active fetch, and its success calls
     * internalLoad(false, false), which delivers.
     */
    private void reloadAfterRequest( boolean success ) {
        if ( success ) {
            internalLoad( false, true, false );
        }
    }

    private void reloadAfterActiveDataFetch( boolean success ) {
        if ( success ) {
            internalLoad( false, false, false );
        }
    }

    /**
     * Local failures use code -1; server codes pass through unchanged.
     */
    private void internalOnError(int code, String errorMessage ) {
        if ( this.onErrorListener != null ) {
            this.onErrorListener.onError( code, errorMessage );
        }
    }

    private void onRequestError( int code ) {
        internalOnError( code, String.format( "Error getting for key[%s] from server", key ) );
    }

    private void onActiveDataError( int code ) {
        internalOnError( code, String.format( "Error getting for key[%s] from server", key ) );
    }

    private void onLocalReadError( Throwable e ) {
        internalOnError( -1, "Error reading data from local database" );
    }

    /**
     * Unlike onLocalReadError, this also logs the exception before reporting.
     */
    private void onLocalLoadError( Throwable exception ) {
        w( exception, "Error" );
        internalOnError( -1, "Error loading local data" );
    }

    private void notifyLoadingStarted() {
        this.onLoadingStarted.onLoadingStarted();
    }

    /* -------------------------------------------------------------------------------------------
     * Public
     * ------------------------------------------------------------------------------------------*/
    public T getData() {
        // This registers onLocalReadError on the shared transaction, which the next internalLoad
        // sets to onLocalLoadError again. onData is called directly on this thread, even with
        // null.
        this.data = this.dataTransaction.onError( this::onLocalReadError ).getData();
        if ( this.onDataListener != null ) {
            this.onDataListener.onData( this.data );
        }
        // Only null triggers a request here; staleness is not checked. A successful request
        // delivers through the async reload path.
        if ( this.data == null ) {
            makeRequest();
        }
        return this.data;
    }

    public long getUpdateInterval() {
        return this.updateInterval;
    }

    public void load() {
        internalLoad( true, true, false );
    }

    public void loadOnUiThread() {
        internalLoad( true, true, true );
    }

    public BelsatroSdkHelper<T> onData( OnDataListener<T> listener ) {
        this.onDataListener = listener;
        return this;
    }

    public BelsatroSdkHelper<T> onError( OnErrorListener listener ) {
        this.onErrorListener = listener;
        return this;
    }

    public BelsatroSdkHelper<T> onLoadingStarted( OnLoadingStarted onLoadingStarted ) {
        this.onLoadingStarted = onLoadingStarted;
        return this;
    }

    public BelsatroSdkHelper<T> setActiveDataUpdateInterval( long updateInterval ) {
        this.activeDataUpdateInterval = updateInterval;
        return this;
    }

    /**
     * Can only clear the request; passing true leaves a cleared activeDataRequest null.
     */
    public BelsatroSdkHelper<T> setFetchActiveData( boolean fetchActiveData ) {
        if ( !fetchActiveData ) { this.activeDataRequest = null; }
        return this;
    }

    public BelsatroSdkHelper<T> setUpdateInterval( long updateInterval ) {
        this.updateInterval = updateInterval;
        return this;
    }

    /* -------------------------------------------------------------------------------------------
     * Listeners
     * ------------------------------------------------------------------------------------------*/
    public interface OnDataListener<Data> {
        void onData( Data data );
    }

    public interface OnLoadingStarted {
        void onLoadingStarted();
    }

    public interface OnErrorListener {
        void onError(int errorCode, String errorMessage );
    }
}
