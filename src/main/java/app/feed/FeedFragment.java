/*
 * Shows a feed, chosen by a key from the fragment arguments, in a single feed widget. onCreateView
 * starts a Firebase connection whose listener calls notifyViewCreated again, inflates the layout,
 * hooks the widget's errors to onFeedError, sets side padding and starts loading. updateContent
 * asks a cache loader for the feed and sends its data or error to onFeedData or onFeedError. Those
 * two handlers share retryPending, which decides how soon the next load may refresh.
 */
package app.feed;

import com.belsatro.sdk.R;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.core.BelsatroSettings;

import app.resources2.CacheHelpers;
import app.resources2.ResourceIds;

import com.belsatro.sdk.activity.content.BaseContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.content.feed.BelsatroFeedWidget;
import com.belsatro.sdk.db.realm.model.feed.BelsatroFeedData;
import com.belsatro.sdk.service.analytics.BelsatroAnalytic;
import com.belsatro.sdk.service.firebase.FeedFirebaseConnection;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import java.util.concurrent.TimeUnit;

public class FeedFragment extends BaseContentFragment {
	private BelsatroFeedWidget feedWidget;
	/**
	 * Set by onFeedError and cleared by onFeedData; while true, updateContent passes an update
	 * interval of 0 instead of one day.
	 */
	private boolean retryPending;

	@SuppressWarnings("ConstantConditions")
	private void trackOpen() {
		BelsatroAnalytic.create("feed").addTags("open",
				"close").addString("key",
				getFeedKey()).observeLifecycle(this);
	}

	private String getFeedKey() {
		Bundle intentExtras = getArguments();
		// Null when the fragment has no arguments; that null is passed on to the connection and
		// the loader as the key.
		return intentExtras == null ? null : intentExtras.getString("intent_feed_key");
	}

	private static void reloadFeed(FeedFragment feedFragment) {
		feedFragment.notifyViewCreated();
	}

	private void onFeedData(BelsatroFeedData feed) {
		logVerbose("onData() feed: %s", feed != null);
		// Content phase two starts only when a feed with a first page arrives, but the widget
		// receives the feed, even null, either way.
		if (feed != null && feed.getFirst_page() != null) {
			startContentPhase2();
		}
		feedWidget.setFeed(feed);
		retryPending = false;
	}

	private void onFeedError(int code, String response) {
		retryPending = true;
		feedWidget.setFeed((BelsatroFeedData)null);
		checkConnectionAndRetry(code);
	}

	private void updateSidePadding() {
		if (feedWidget == null) {
			return;
		}
		Context context = feedWidget.getContext();
		int maxWidgetWidth = BelsatroSettings.getCache().getMaxContentWidth();
		int screenWidth = BelsatroUtil.view().getWindowWidth(context);
		if (screenWidth <= maxWidgetWidth) {
			feedWidget.setExtraSidePadding(0);
			return;
		}
		// Centres content wider than the limit, for example screen 1200 and max 800 gives space
		// 200, then the padding is at least 16 dp in pixels.
		int space = (screenWidth - maxWidgetWidth) / 2;
		int padding = Math.max(space, BelsatroUtil.view().dpToPx(16.0F));
		feedWidget.setExtraSidePadding(padding);
	}

	@SuppressWarnings("ConstantConditions")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		// The connection starts before the layout exists; its listener holds this fragment and
		// re-notifies view creation.
		FeedFirebaseConnection.create(getFeedKey())
				.setListener(() -> FeedFragment.reloadFeed(this))
				.startConnection2(this);
		rootView = inflater.inflate(R.layout.feedLayout, parent, false);
		feedWidget = rootView.findViewById(R.id.feedWidget);
		feedWidget.setErrorListener(FeedFragment.this::onFeedError);
		updateSidePadding();
		notifyViewCreated();
		trackOpen();
		startLoadingPhase2();
		return rootView;
	}

	@SuppressWarnings("ConstantConditions")
	@Override
	protected void updateContent(BelsatroScreenActivity activity, Bundle extras) {
		startLoadingPhase2();
		// One day is 86,400,000 ms; after an error the interval is 0.
		CacheHelpers.feedLoader(getFeedKey()).setUpdateInterval(retryPending ? 0 : TimeUnit.DAYS.toMillis(1)).setDataListener((data) -> {
			onFeedData((BelsatroFeedData) data);
		}).setErrorListener((code, response) -> {
			onFeedError(code, response);
		}).refresh();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Window width can change with the configuration, so the padding is worked out again.
		updateSidePadding();
	}
}
