/*
 * Watches the "conventions/<key>" node. When the remote update time is newer than the stored one,
 * or either is unknown, it fetches the single convention and every page of its timeslots. Paging
 * follows next tokens until a response returns an empty one. The listener is notified only after
 * the convention request and the final timeslot page both succeed. Both completion flags are reset
 * at the start of each round.
 */
package com.belsatro.sdk.service.firebase;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Logger2;
import util.StringUtils;

import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.convention.BelsatroConventionData;
import com.belsatro.sdk.service.web.request.convention.FetchConventionTimeslots;
import com.belsatro.sdk.service.web.request.convention.FetchSingleConvention;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import io.realm.Realm;

import java.util.Date;
import java.util.Map;

public class ConventionFirebaseConnection extends FirebaseConnection {

    private final String key;

    /**
     * Per-round completion flags. They are cleared in fetchConvention and read by the overridden
     * notifyListener.
     */
    private boolean dataFetched = false;
    private boolean timeslotsFetched = false;

    private ConventionFirebaseConnection(@NonNull String appKey) {
        key = appKey;
    }

    private void fetchConvention(@Nullable Date internalFirebaseUpdateTime) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        dataFetched = false;
        timeslotsFetched = false;
        // A failed convention request leaves dataFetched false, so that round never notifies.
        new FetchSingleConvention(key, internalFirebaseUpdateTime)
                .setStatusListener(this::onConventionFetched)
                .onFinish();
        // Timeslot paging begins at the first page, with a null token, right after the convention
        // request is set up, without waiting for its result.
        fetchTimeslots(null);
    }

    private void fetchTimeslots(@Nullable String nextToken) {

        // The start time is taken for each page request. The duration logged after the last page
        // therefore counts from that page's request.
        long startTime = System.currentTimeMillis();

        FetchConventionTimeslots timeslots = new FetchConventionTimeslots(key, nextToken);
        timeslots
                .setStatusListener(success -> onTimeslotsFetched(timeslots, startTime, success))
                .onFinish();
    }

    private Date getLocalUpdateTime() {
        return BelsatroRealmHelper.<Date>read(realm -> readUpdateTime(realm)).getData();
    }

    public static ConventionFirebaseConnection create(@NonNull String key) {
        return new ConventionFirebaseConnection(key);
    }

    private void onConventionFetched(boolean success) {
        if(success) {
            dataFetched = true;
            notifyListener();
        }
    }

    private void onTimeslotsFetched(FetchConventionTimeslots timeslots, long startTime, boolean success) {
        // A failed page leaves timeslotsFetched false, so the listener is not notified this round.
        if (!success) {
            return;
        }
        String responseNextToken = timeslots.getResponseNextToken();
        // A non-empty token requests the next page with a new request object. Example: pages
        // returning tokens A, then B, then empty make three requests, and the flag is set after
        // the third.
        if (!StringUtils.isNullOrEmpty(responseNextToken)) {
            fetchTimeslots(responseNextToken);
        } else {
            Logger2.logError(getLogTag(), "Convention Timeslots fetched [%s]", BelsatroUtil.time().logTimeFrom(startTime));
            timeslotsFetched = true;
            notifyListener();
        }
    }

    @Nullable
    private Date readUpdateTime(@NonNull Realm realm) {
        // Queried directly on the "key" field. Returns null when no convention row matches, which
        // forces a fetch.
        BelsatroConventionData dbData = realm.where(BelsatroConventionData.class).equalTo("key", key).findFirst();
        if (dbData != null) {
            return dbData.getInternalUpdateTime();
        }
        return null;
    }

    @Override
    String getPath() {
        return "conventions/" + key;
    }

    @Override
    protected void onDataChange(@NonNull Map data) {
        Logger2.logDebug(getLogTag(), "onConventionFirebaseUpdate: %s", key);
        Date firebaseUpdateTime = FirebaseTimeParser.parseUpdatedTime(data);
        Date localUpdateTime = getLocalUpdateTime();
        Logger2.logDebug(getLogTag(), "Firebase update[%s] old[%s]", BelsatroUtil.time().formatServerTime(firebaseUpdateTime), BelsatroUtil.time().formatServerTime(localUpdateTime));

        // Example: remote 10:00 against stored 09:30 fetches. Equal times do not, since after() is
        // strict.
        if (firebaseUpdateTime == null || localUpdateTime == null || firebaseUpdateTime.after(localUpdateTime)) {
            Logger2.logError(getLogTag(), "updating Convention data");
            fetchConvention(firebaseUpdateTime);
        }
    }

    @Override
    void notifyListener() {
        // Fires only when both parts of the current round succeeded.
        if (dataFetched && timeslotsFetched) {
            super.notifyListener();
        }
    }
}
