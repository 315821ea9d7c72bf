/*
 * Watches the "feeds/<key>" node and debounces its change events. Each event may raise lastUpdate,
 * the newest remote update time seen. When lastUpdate is newer than the feed's stored internal
 * update time, or either is unknown, a fetch is scheduled five seconds later and replaces any
 * fetch still pending. The fetch first resets the stored feed timestamps in an async transaction.
 * It then requests the feed with lastUpdate and notifies the listener on success.
 */
package com.belsatro.sdk.service.firebase;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import feed.FetchFeedRequest;
import app.log.Logger2;
import util.StringUtils;

import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.feed.BelsatroFeedData;
import com.belsatro.sdk.db.realm.model.feed.BelsatroFeedPageData;

import events.WorkService;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class FeedFirebaseConnection extends FirebaseConnection {

    private final String key;
    /**
     * The newest remote time seen by this instance. It is stored by resetFeedData and sent with
     * the feed request.
     */
    private Date lastUpdate = null;
    /**
     * Handle of the scheduled fetch. The next qualifying event cancels it.
     */
    private ScheduledFuture pendingFuture = null;

    private FeedFirebaseConnection(@NonNull String key) {
        this.key = key;
    }

    private void fetchFeed() {
        Logger2.logDebug(getLogTag(), "fetchFeed: %s", lastUpdate);

        // The transaction runs asynchronously. The request below is not ordered after it by this
        // code.
        BelsatroRealmHelper.transaction(this::resetFeedData)
                .runTransactionAsync();

        // A null or empty key skips the request, but the timestamp reset above has already been
        // started.
        if (!StringUtils.isNullOrEmpty(key)) {
            new FetchFeedRequest(key, lastUpdate)
                    .setSuccessListener(this::notifyListener)
                    .onFinish();
        }
    }

    private Date getLocalUpdateTime() {
        return BelsatroRealmHelper.<Date>read(realm -> readUpdateTime(realm)).getData();
    }


    public static FeedFirebaseConnection create(@NonNull String key) {
        return new FeedFirebaseConnection(key);
    }

    /**
     * Set FeedData firebase data update time to our last known update.<br>
     * Set all FeedPages updateTime to zero to reset feed data, so data will be properly updated.
     *
     * @param realm the active realm.
     */
    private void resetFeedData(@NonNull Realm realm) {
        BelsatroFeedData feedData = BelsatroFeedData.getFeedData(realm, key);
        if (feedData != null) {
            feedData.setFirebaseDataUpdate(lastUpdate);
            realm.copyToRealmOrUpdate(feedData);
        }

        // Every page row with this feed_key gets epoch zero as its internal update time.
        RealmResults<BelsatroFeedPageData> all = realm.where(BelsatroFeedPageData.class).equalTo("feed_key", key).findAll();
        for (int i = 0; i < all.size(); i++) {
            BelsatroFeedPageData data = all.get(i);
            if (data != null) {
                data.setInternalUpdateTime(new Date(0)); // set date to 0 so it will be updated
                realm.copyToRealmOrUpdate(data);
            }
        }
    }

    @Nullable
    private Date readUpdateTime(@NonNull Realm realm) {
        BelsatroFeedData feedData = BelsatroFeedData.getFeedData(realm, key);
        if (feedData != null) {
            return feedData.getInternalUpdateTime();
        }
        return null;
    }

    @Override
    String getPath() {
        return "feeds/" + key;
    }

    @Override
    protected void onDataChange(@NonNull Map data) {
        Date firebaseUpdateTime = FirebaseTimeParser.parseUpdatedTime(data);

        Logger2.logDebug(getLogTag(), "firebase feed[%s] update: %s", key, firebaseUpdateTime);

        Date localUpdateTime = getLocalUpdateTime();

        // && binds tighter than ||. Example: a stored 10:00 with an event at 09:00 keeps 10:00,
        // and a null lastUpdate takes the event's time even when that time is null.
        if (lastUpdate == null || firebaseUpdateTime != null && firebaseUpdateTime.after(lastUpdate)) {
            lastUpdate = firebaseUpdateTime; // update our last known time so we can send this to server later
        }

        // The check compares lastUpdate, not the event's own time. An older event can still
        // schedule a fetch while the remembered time is ahead of the stored one.
        if (lastUpdate == null || localUpdateTime == null || lastUpdate.after(localUpdateTime)) {

            if(pendingFuture != null) {
                Logger2.logDebug(getLogTag(), "cancelFuture");
                pendingFuture.cancel(true); // cancel old future. this reduces firebase event spam if multiple events come in short succession.
            }

            // Example: qualifying events at 0s and 2s cancel the first fetch, and the feed is
            // fetched about 7s after the first event.
            pendingFuture = WorkService.schedule(this::fetchFeed, TimeUnit.SECONDS.toMillis(5));
        }
    }

}
