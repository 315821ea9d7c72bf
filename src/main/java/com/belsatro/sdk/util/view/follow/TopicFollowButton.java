/*
 * Follow toggle button for one topic, built on ProgressButton: the code passes the followed flag
 * to stopLoading. A click starts loading, then clears or fetches the topic's event in
 * AppEventLogger depending on hasEvent, and the result callback stops loading with the success
 * flag only if the button still holds the same topic. topicId is the shared state, so clicks only
 * send a request after bindFollowData or setTopicId has set it. The constructor registers the
 * button as a lifecycle observer, and onDestroy unregisters it.
 */
package com.belsatro.sdk.util.view.follow;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import app.event.AppEventLogger;
import app.event.EventTracker;
import app.log.Logger2;
import app.ui.progressbutton.ProgressButton;
import util.StringUtils;

import com.belsatro.sdk.db.realm.model.app.BelsatroFollowData;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.util.engine.BelsatroUtil;

/**
 * Follow toggle for one topic. The shown state comes from AppEventLogger.hasEvent(topicId) and is
 * refreshed on bind, on setTopicId and on lifecycle callback onResume.
 */
public class TopicFollowButton extends ProgressButton implements DefaultLifecycleObserver {
    private final String TAG = "TopicFollowButton";
    private String topicId;

    public TopicFollowButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        // Starts out not loading and not followed, before any topic is known.
        stopLoading(false);
        // If observing fails, onResume never fires and the state refreshes only on bind or setTopicId.
        if (BelsatroUtil.Lifecycle().startContextLifecycleObserving(getContext(), this)) {
            Logger2.logDebug(TAG, "Started observing lifecycle");
        } else {
            Logger2.logInfo(TAG, "Unable to observe to Lifecycle");
        }
    }

    private void refreshFollowState() {
        // A null or empty topic leaves the current display unchanged.
        if (!TextUtils.isEmpty(topicId)) {
            stopLoading(AppEventLogger.hasEvent(topicId));
        }
    }

    @Override
    public void onResume(LifecycleOwner owner) {
        refreshFollowState();
    }

    @Override
    public void onDestroy(LifecycleOwner owner) {
        if (!BelsatroUtil.Lifecycle().stopContextLifecycleObserving(getContext(), this)) {
            Logger2.logInfo(TAG, "Was unable to stop lifecycle observing");
        }
    }

    /**
     * Updates the view's data such as text
     *
     * @param followData Data
     */
    public void bindFollowData(BelsatroFollowData followData, BelsatroStyle fallbackStyle) {
        if (followData != null) {
            // An empty text keeps whatever follow text the button already had; the same applies to
            // the unfollow text below.
            if (!TextUtils.isEmpty(followData.getFollow_text())) {
                setFollowText(followData.getFollow_text());
            }
            if (!TextUtils.isEmpty(followData.getUnfollow_text())) {
                setFollowingText(followData.getUnfollow_text());
            }
            BelsatroStyle style = followData.getStyle();
            // The style from the follow data wins; fallbackStyle is used only when it has none.
            if (style == null) {
                style = fallbackStyle;
            }
            // Assigned before refreshFollowState, which reads it.
            topicId = followData.getTopic();
            applyStyle(style);
            refreshFollowState();
        } else {
            stopLoading(false);
        }
        setFocusable(true);
        setClickable(true);
        // The button is its own click listener, so taps go to onClick below.
        setOnClickListener(this);
    }

    private final EventTracker.ResultCallback followListener = new EventTracker.ResultCallback() {
        @Override
        public void onResult(String id, boolean success) {
            // Results for a topic the button no longer holds are ignored. Example: click on topic
            // "a", rebind to "b", then a result for "a" arrives and changes nothing.
            if (TextUtils.equals(readTopicId(TopicFollowButton.this), id)) {
                stopLoading(success);
            }
        }
    };

    private final EventTracker.ResultCallback unfollowListener = new EventTracker.ResultCallback() {
        @Override
        public void onResult(String id, boolean success) {
            if (TextUtils.equals(readTopicId(TopicFollowButton.this), id)) {
                stopLoading(success);
            }
        }
    };

    /**
     * Reads topicId at call time, so callbacks compare against the current topic rather than the
     * one clicked.
     */
    static String readTopicId(TopicFollowButton outerClassName) {
        return outerClassName.topicId;
    }

    @Override
    public void onClick(View v) {
        if (!StringUtils.isNullOrEmpty(topicId)) {
            // Loading starts before the request; only a matching result callback ends it.
            startLoading();
            // The current state picks the action: a topic with an event is cleared, one without is
            // fetched.
            if (AppEventLogger.hasEvent(topicId)) {
                AppEventLogger.clearEvent(topicId, followListener);
            } else {
                AppEventLogger.fetchEvent(topicId, unfollowListener);
            }
        } else {
            Logger2.logInfo(TAG, "Unable to follow topic[%s] (empty or null)", BelsatroUtil.text().optString(topicId));
        }
    }

    public void setTopicId(String topicId) {
        this.topicId = topicId;
        // Refreshes at once, so the new topic's state shows without waiting for the next onResume.
        refreshFollowState();
    }
}
