/*
 * Shows the feed named by the "intent_feed_key" argument inside a BelsatroFeedWidget. onCreateView
 * starts a Firebase-backed connection whose updates call updateContent, inflates the widget, and
 * then loads. Each load goes through BelsatroSDK.getFeed: data is handled by onFeedData and errors
 * by onFeedError. lastRequestFailed links the two, so after a failure the next load asks for an
 * update interval of 0 instead of one day. Side padding is recomputed on creation and on each
 * configuration change to hold wide windows near the configured optimal content width.
 */
package com.belsatro.sdk.activity.feed;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belsatro.sdk.BelsatroSDK;
import com.belsatro.sdk.BelsatroSdkHelper;
import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.content.feed.BelsatroFeedWidget;
import com.belsatro.sdk.db.realm.model.feed.BelsatroFeedData;
import com.belsatro.sdk.service.analytics.BelsatroAnalytic;
import com.belsatro.sdk.service.firebase.FeedFirebaseConnection;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import java.util.concurrent.TimeUnit;

public class BelsatroFeedFragment extends BelsatroContentFragment {

    /**
     * The same listener instance is given to the widget and to every load request, so all errors
     * go through onFeedError.
     */
    private final BelsatroSdkHelper.OnErrorListener errorListener = this::onFeedError;
    private BelsatroFeedWidget feedWidget;
    private boolean lastRequestFailed;

    private void analyticFeedOpen() {
        // The event carries the feed key and is bound to this fragment's lifecycle through
        // startObservingLifecycle.
        BelsatroAnalytic.event("feed").setAction("open", "close")
                        .addData("key", getFeedKey())
                        .startObservingLifecycle(this);
    }

    private String getFeedKey() {
        Bundle bundle = getArguments();
        // Without arguments the key is null, and null is then passed to both the connection and
        // getFeed.
        if (bundle == null) return null;
        return bundle.getString("intent_feed_key");
    }

    private void onFeedError(int i, String s) {
        lastRequestFailed = true;
        // The widget's feed is cleared before the network error is reported with its code.
        feedWidget.setFeed((BelsatroFeedData) null);
        invokeNetworkError(i);
    }

    private void onFeedData(BelsatroFeedData data) {
        d("onData() feed: %s", data != null);
        // The content phase starts only when a first page exists. Null or pageless data still
        // reaches the widget but leaves the loading phase running.
        if (data != null && data.getFirst_page() != null) {
            startContentPhase();
        }
        feedWidget.setFeed(data);
        // Resetting the flag sends the next load back to the one-day interval.
        lastRequestFailed = false;
    }

    private void setupContentWidth() {
        if (feedWidget == null) return;
        Context context = feedWidget.getContext();

        final int optimalMaxContentWidth = BelsatroSettings.config().getOptimalMaxContentWidth();
        final int currentWindowWidth = BelsatroUtil.view().getWindowWidth(context);

        if (currentWindowWidth <= optimalMaxContentWidth) {
            feedWidget.setExtraSidePadding(0);
        } else {
            // We have to adjust our padding here, so that the content width will remain the same.
            final int newPadding = Math.max((currentWindowWidth - optimalMaxContentWidth) / 2,
                    BelsatroUtil.view().dpToPx(16.0F));
            feedWidget.setExtraSidePadding(newPadding);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        setupContentWidth();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // onUpdate routes remote changes to updateContent, so each one triggers a new load.
        FeedFirebaseConnection.init(getFeedKey()).onUpdate(this::updateContent).startConnection(this);

        View v = inflater.inflate(R.layout.belsatro_feed_fragment, container, false);
        feedWidget = v.findViewById(R.id.belsatro_feed_widget);
        feedWidget.setOnErrorListener(errorListener);
        setupContentWidth();
        // This runs after the widget and its error listener are set, because onFeedData and
        // onFeedError both write to feedWidget.
        updateContent();

        analyticFeedOpen();
        startLoadingPhase();
        return v;
    }

    @Override
    protected void updateContent(BelsatroScreenActivity activity, Bundle savedInstanceState) {
        startLoadingPhase();
        BelsatroSDK.getFeed(getFeedKey())
                   .setUpdateInterval(lastRequestFailed ? 0 : TimeUnit.DAYS.toMillis(1))
                   .onData(this::onFeedData)
                   .onError(errorListener)
                   .load();
    }
}
