package com.belsatro.studio.notifications.topic;

import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.feed.TopicData;
import com.belsatro.sdk.service.analytics.BelsatroAnalytic;
import com.belsatro.sdk.service.log.BelsatroLogService;
import com.belsatro.sdk.service.notifications.topic.TopicInterface;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.google.firebase.messaging.FirebaseMessaging;

import com.google.android.gms.tasks.Task;

import java.util.List;

public class BelsatroStudioTopicManager extends BelsatroLogService implements TopicInterface {

    /**
     * Runs as the completion callback of the topic request in followTopic. The local follow is
     * stored only when task.t() is true, so the database never records a topic that the request
     * did not accept.
     */
    private void followTopicAfterSubscribe(final String topicId, final FollowOperationListener listener, Task task) {
        if (task.isSuccessful()) {
            // Async transaction, so the listener is called later, from onSuccess or onError, not
            // before this method returns.
            BelsatroRealmHelper.transaction(realm -> {
                TopicData.follow(realm, topicId);
            }).onSuccess(() -> {
                onTopicFollowed(topicId, listener);
            }).onError(e -> {
                onTopicFollowFailed(topicId, listener, e);
            }).runTransactionAsync();
        } else {
            // No transaction runs on this path, so any stored follow state for the topic is left
            // as it was.
            d(TAG, "Firebase subscription to a topic failed!\nTopic id: %s", topicId);
            if (listener != null) {
                listener.onFinishOperation(topicId, false);
            }
        }
    }

    private void analyticTopicFollow(String id) {
        BelsatroAnalytic.event("topic").setAction("follow").addData("id", id).log();
    }

    private void analyticTopicUnFollow(String id) {
        BelsatroAnalytic.event("topic").setAction("unfollow").addData("id", id).log();
    }

    /**
     * The listener's boolean reports whether the topic counts as followed after the operation:
     * true here, false after a failed follow, false after an unfollow, true after a failed
     * unfollow.
     */
    private void onTopicFollowed(String topicId, FollowOperationListener listener) {
        d(TAG, "Topic %s followed!", topicId);
        if (listener != null) {
            listener.onFinishOperation(topicId, true);
        }
    }

    private void onTopicFollowFailed(String topicId, FollowOperationListener listener, Throwable e) {
        d(TAG, "Topic %s follow attempt failed!", topicId);
        if (listener != null) {
            listener.onFinishOperation(topicId, false);
        }
    }

    private void onTopicUnfollowed(String topicId, FollowOperationListener listener) {
        d(TAG, "Topic %s unfollowed!", topicId);
        if (listener != null) {
            listener.onFinishOperation(topicId, false);
        }
    }

    /**
     * The unfollow did not complete, so the topic is reported as still followed (true).
     */
    private void onTopicUnfollowFailed(String topicId, FollowOperationListener listener, Throwable e) {
        d(TAG, "Topic %s unfollow attempt failed!", topicId);
        if (listener != null) {
            listener.onFinishOperation(topicId, true);
        }
    }

    private void unfollowTopicAfterUnsubscribe(final String topicId, final FollowOperationListener listener, Task task) {
        if (task.isSuccessful()) {
            BelsatroRealmHelper.transaction(realm -> {
                TopicData.unFollow(realm, topicId);
            }).onSuccess(() -> {
                onTopicUnfollowed(topicId, listener);
            }).onError(e -> {
                onTopicUnfollowFailed(topicId, listener, e);
            }).runTransactionAsync();

        } else {
            d(TAG, "Firebase unsubscription to a topic failed!\nTopic id: %s", topicId);
            if (listener != null) {
                listener.onFinishOperation(topicId, true);
            }
        }
    }

    @Override
    public void followTopic(final String topicId, final FollowOperationListener listener) {
        analyticTopicFollow(topicId);
        // The analytics event above is logged before the request, so it counts attempts whether or
        // not they succeed.
        FirebaseMessaging.getInstance()
                .subscribeToTopic(topicId)
                .addOnCompleteListener(task -> followTopicAfterSubscribe(topicId, listener, task));
    }

    @Override
    public boolean isFollowing(final String topicId) {

        Boolean result = (Boolean) BelsatroRealmHelper.read(realm -> {
            return TopicData.isFollowingTopic(realm, topicId);
        }).getData();
        // A missing or null read result is treated as not following.
        if (result == null) {
            result = false;
        }
        return result;
    }

    /**
     * Rebuilds follows from the stored settings set only when no TopicData rows exist. A null list
     * counts as empty. Any existing row, even one, skips recovery entirely.
     */
    public void recoverFollowsFromSharedPreferences() {
        BelsatroRealmHelper.transaction(realm -> {
            //Check if TopicData list is empty
            boolean isTopicDataListEmpty = true;
            final List<TopicData> topicDataList = TopicData.getAllTopics(realm);
            if (topicDataList != null && !topicDataList.isEmpty()) {
                isTopicDataListEmpty = false;
            }

            //If TopicData list is empty, recover data from shared preferences.
            if (isTopicDataListEmpty) {
                for (String topicId : BelsatroSettings.user().getTopicFollowSet()) {
                    TopicData.follow(realm, topicId);
                }
            }
        }).runOnUiThread();
    }

    @Override
    public void unfollowTopic(final String topicId, final FollowOperationListener listener) {
        analyticTopicUnFollow(topicId);
        FirebaseMessaging.getInstance()
                .unsubscribeFromTopic(topicId)
                .addOnCompleteListener(task -> unfollowTopicAfterUnsubscribe(topicId, listener, task));
    }
}
