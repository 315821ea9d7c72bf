/*
 * Follows and unfollows push-notification topics by pairing a Firebase Messaging topic
 * subscription with a record in the local Realm store, and answers whether a topic is followed by
 * reading that store. requestEvent and removeListener each send an analytics event first and then
 * start the Firebase call. The Firebase completion callback runs the matching Realm transaction
 * only when Firebase succeeded. The optional ResultCallback then receives the topic's resulting
 * follow state, where true means followed. recoverFollowsFromSharedPreferences fills Realm from
 * the settings data store when Realm holds no topics, and it runs synchronously.
 */
package com.belsatro.studio.notifications.topic;

import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.feed.TopicData;
import com.belsatro.sdk.service.analytics.BelsatroAnalytic;
import app.log.TaggedLogger;
import app.event.EventTracker;
import app.core.BelsatroSettings;
import com.google.firebase.messaging.FirebaseMessaging;

import com.google.android.gms.tasks.Task;

import java.util.List;

public class BelsatroStudioTopicManager extends TaggedLogger implements EventTracker {

    /**
     * Runs when the Firebase subscription completes; the local follow is written asynchronously
     * only after Firebase accepted it, so a topic Firebase rejected is not recorded here.
     */
    private void followTopicAfterSubscribe(final String topicId, final EventTracker.ResultCallback listener, Task task) {
        if (task.isSuccessful()) {
            BelsatroRealmHelper.transaction(realm -> {
                TopicData.follow(realm, topicId);
            }).onSuccess(() -> {
                onTopicFollowed(topicId, listener);
            }).onError(e -> {
                onTopicFollowFailed(topicId, listener, e);
            }).runTransactionAsync();
        } else {
            // The subscription failed, so nothing is written and the caller gets false because the
            // topic is still not followed.
            logDebug("Firebase subscription to a topic failed!\nTopic id: %s", topicId);
            if (listener != null) {
                listener.onResult(topicId, false);
            }
        }
    }

    private void analyticTopicFollow(String id) {
        BelsatroAnalytic.create("topic").addTags("follow").addString("id", id).send();
    }

    private void analyticTopicUnFollow(String id) {
        BelsatroAnalytic.create("topic").addTags("unfollow").addString("id", id).send();
    }

    /**
     * Reports true because the topic is now followed both in Firebase and in Realm.
     */
    private void onTopicFollowed(String topicId, EventTracker.ResultCallback listener) {
        logDebug("Topic %s followed!", topicId);
        if (listener != null) {
            listener.onResult(topicId, true);
        }
    }

    /**
     * Firebase is subscribed but the Realm write failed; the callback gets false because contains
     * reads Realm and would report the topic as not followed.
     */
    private void onTopicFollowFailed(String topicId, EventTracker.ResultCallback listener, Throwable e) {
        logDebug("Topic %s follow attempt failed!", topicId);
        if (listener != null) {
            listener.onResult(topicId, false);
        }
    }

    /**
     * The boolean is the new follow state, so a completed unfollow reports false.
     */
    private void onTopicUnfollowed(String topicId, EventTracker.ResultCallback listener) {
        logDebug("Topic %s unfollowed!", topicId);
        if (listener != null) {
            listener.onResult(topicId, false);
        }
    }

    /**
     * Realm still marks the topic as followed, so true is reported to match what contains would
     * return.
     */
    private void onTopicUnfollowFailed(String topicId, EventTracker.ResultCallback listener, Throwable e) {
        logDebug("Topic %s unfollow attempt failed!", topicId);
        if (listener != null) {
            listener.onResult(topicId, true);
        }
    }

    private void unfollowTopicAfterUnsubscribe(final String topicId, final EventTracker.ResultCallback listener, Task task) {
        if (task.isSuccessful()) {
            BelsatroRealmHelper.transaction(realm -> {
                TopicData.unFollow(realm, topicId);
            }).onSuccess(() -> {
                onTopicUnfollowed(topicId, listener);
            }).onError(e -> {
                onTopicUnfollowFailed(topicId, listener, e);
            }).runTransactionAsync();

        } else {
            // The unsubscription failed, so Realm is untouched and true tells the caller the topic
            // is still followed.
            logDebug("Firebase unsubscription to a topic failed!\nTopic id: %s", topicId);
            if (listener != null) {
                listener.onResult(topicId, true);
            }
        }
    }

    @Override
    public void requestEvent(final String topicId, final EventTracker.ResultCallback listener) {
        // The analytics event is sent before Firebase answers, so it counts attempts rather than
        // successful follows.
        analyticTopicFollow(topicId);
        FirebaseMessaging.getInstance()
                .subscribeToTopic(topicId)
                .addOnCompleteListener(task -> followTopicAfterSubscribe(topicId, listener, task));
    }

    @Override
    public void sendEvent(String topicId) {
        // Runs the same follow flow with no callback; every place that calls the callback checks
        // it for null first.
        requestEvent(topicId, null);
    }

    @Override
    public boolean contains(final String topicId) {

        // A null result from the read is mapped to false, so callers always get a plain yes or no.
        Boolean result = (Boolean) BelsatroRealmHelper.read(realm -> {
            return TopicData.isFollowingTopic(realm, topicId);
        }).getData();
        if (result == null) {
            result = false;
        }
        return result;
    }

    public void recoverFollowsFromSharedPreferences() {
        // runTransactionSync blocks until the seeding finishes, so a contains call made right
        // afterwards sees the recovered topics.
        BelsatroRealmHelper.transaction(realm -> {
            //Check if TopicData list is empty
            boolean isTopicDataListEmpty = true;
            final List<TopicData> topicDataList = TopicData.getAllTopics(realm);
            // A null list counts as empty, so recovery also runs when getAllTopics returns null.
            if (topicDataList != null && !topicDataList.isEmpty()) {
                isTopicDataListEmpty = false;
            }

            //If TopicData list is empty, recover data from shared preferences.
            if (isTopicDataListEmpty) {
                // Each stored id is followed only in Realm; no Firebase subscription is made here.
                for (String topicId : BelsatroSettings.getDataStore().getFollowedTopics()) {
                    TopicData.follow(realm, topicId);
                }
            }
        }).runTransactionSync();
    }

    @Override
    public void removeListener(final String topicId, final EventTracker.ResultCallback listener) {
        // As with following, the analytics event is sent before the outcome of the unsubscription
        // is known.
        analyticTopicUnFollow(topicId);
        FirebaseMessaging.getInstance()
                .unsubscribeFromTopic(topicId)
                .addOnCompleteListener(task -> unfollowTopicAfterUnsubscribe(topicId, listener, task));
    }
}
