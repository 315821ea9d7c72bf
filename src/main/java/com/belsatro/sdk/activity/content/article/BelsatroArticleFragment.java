/*
 * Shows one article and keeps it current. On view creation it reads the article key, opens a live
 * connection whose change events refetch the article, logs open and close analytics, and starts a
 * fetch. Fetched data goes through onContentLoaded, which may refetch once before handing off to
 * the base class's updateContent(). Two flags tie the flow together: isFetching blocks overlapping
 * pull-to-refresh requests, and lastRequestFailed chooses between a zero and an eight-hour update
 * interval. setupContentWidth centres the article on wide windows by padding the list and resizing
 * a background card.
 */
package com.belsatro.sdk.activity.content.article;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.view.ViewCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.belsatro.sdk.BelsatroSDK;
import com.belsatro.sdk.BelsatroSdkHelper;
import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.db.realm.model.app.BelsatroNavigationData;
import com.belsatro.sdk.db.realm.model.article.BelsatroArticleData;
import com.belsatro.sdk.service.analytics.BelsatroAnalytic;
import com.belsatro.sdk.service.firebase.ArticleFirebaseConnection;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.view.article.BelsatroArticleView;

import java.util.AbstractList;
import java.util.concurrent.TimeUnit;

/**
 * Shows one article by key. The article is loaded through BelsatroSDK and fetched again whenever
 * the live article connection reports a change.
 */
public class BelsatroArticleFragment extends BelsatroContentFragment {

    private View rootBackground;
    private SwipeRefreshLayout swipeRefreshLayout;
    private BelsatroArticleView articleView;
    private CardView fakeCard;
    private String articleKey;

    private BelsatroArticleData articleData;

    private boolean isFetching;
    private boolean lastRequestFailed; // decides whether the article is reloaded right away or after 8h

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Window width can change on rotation or resize, so the side margins and card visibility
        // are worked out again.
        setupContentWidth();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        layout = inflater.inflate(R.layout.belsatro_custom_content_fragment, container, false);

        Bundle args = getArguments();
        if (args != null) {
            articleKey = args.getString("intent_article_key");
        }

        if (savedInstanceState != null) {
            String key = savedInstanceState.getString("intent_article_key");
            // A saved key replaces the argument key only when it is non-empty, so an empty saved
            // value keeps the argument.
            if (!TextUtils.isEmpty(key)) articleKey = key;
        }

        // Every change event from the connection runs onArticleChanged, which fetches again.
        ArticleFirebaseConnection.init(articleKey)
                .onUpdate(this::onArticleChanged)
                .startConnection(this);

        logArticleOpenAnalytic();

        rootBackground = layout.findViewById(R.id.belsatro_custom_content_fragment_root);
        swipeRefreshLayout = layout.findViewById(R.id.content_swipe_refresh);
        articleView = layout.findViewById(R.id.article_fragment_article_view);
        articleView.setThumbnails(false);
        articleView.setOnErrorListener(onErrorListener);
        fakeCard = layout.findViewById(R.id.article_fragment_fake_card);
        articleView.setAltBackground(fakeCard);

        BelsatroUtil.color().setupSwipeColors(swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(onRefreshListener);
        ViewCompat.setNestedScrollingEnabled(articleView, false);

        // The loading phase starts before the fetch and lasts until updateContent switches to the
        // content phase.
        startLoadingPhase();

        // A new instance has lastRequestFailed false, so the first fetch passes eight hours
        // (28,800,000 ms). After an error the interval is 0.
        fetchContent(lastRequestFailed ? 0 : TimeUnit.HOURS.toMillis(8));

        return layout;
    }

    @Override
    protected void updateContent(BelsatroScreenActivity activity, Bundle savedInstanceState) {
        startContentPhase();

        setupContentWidth();

        // set activity title and subtitle
        AppCompatActivity baseActivity = getBaseActivity();
        // The title, subtitle and article view change only once data has arrived. The background
        // below is copied either way.
        if (articleData != null && baseActivity != null) {
            ActionBar supportActionBar = baseActivity.getSupportActionBar();
            if (supportActionBar != null) {
                supportActionBar.setTitle(articleData.getTitle());
                supportActionBar.setSubtitle(articleData.getDescription());
            }

            articleView.update(articleData);
        }

        rootBackground.setBackground(fakeCard.getBackground());
    }

    /**
     * The interval is passed on to onContentLoaded so the handler knows whether this was a
     * zero-interval request. markFetching runs when loading starts, which sets the flag that
     * pull-to-refresh checks.
     */
    private void fetchContent(long updateInterval) {
        BelsatroSDK.getArticle(articleKey)
                .setUpdateInterval(updateInterval)
                .onLoadingStarted(this::markFetching)
                .onData(data -> onContentLoaded(updateInterval, data))
                .onError(onErrorListener)
                .load();
    }

    private void logArticleOpenAnalytic() {
        BelsatroAnalytic.event("article")
                .setAction("open", "close")
                .addData("key", articleKey)
                .startObservingLifecycle(this);
    }

    private void onArticleChanged() {
        fetchContent(lastRequestFailed ? 0 : TimeUnit.HOURS.toMillis(8));
    }

    // ***************** fetch and update states ******************* //

    private void onContentLoaded(long updateInterval, BelsatroArticleData content) {
        articleData = content;

        // The check needs a positive interval, and the follow-up call passes 0. So the refetch
        // happens at most once per chain and cannot loop.
        if (updateInterval > 0 && this.articleData != null) {
            BelsatroNavigationData navigation = articleData.getNavigation();
            AbstractList<?> fields = articleData.getFields();
            // Navigation without fields: fetch again right away
            if (navigation != null && (fields == null || fields.isEmpty())) {
                fetchContent(0);
                return;
            }
        }

        // Reached only with usable data or a zero-interval result. It clears the failure flag so
        // later change events go back to the eight-hour interval, then stops the refresh spinner.
        lastRequestFailed = false;
        updateContent();
        isFetching = false;
        swipeRefreshLayout.setRefreshing(false);
    }

    private void markFetching() {
        isFetching = true;
    }

    /**
     * Pull-to-refresh listener
     */
    private final SwipeRefreshLayout.OnRefreshListener onRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // A pull while a fetch is running starts no second request. It only hides the spinner.
            if (!isFetching) {
                isFetching = true;
                fetchContent(0);
            } else {
                swipeRefreshLayout.setRefreshing(false);
            }
        }
    };

    private final BelsatroSdkHelper.OnErrorListener onErrorListener = new BelsatroSdkHelper.OnErrorListener() {
        @Override
        public void onError(int code, String message) {
            // Setting the failure flag makes the next change event fetch with a zero interval. The
            // article view is cleared and the base class gets the error code.
            lastRequestFailed = true;
            isFetching = false;
            articleView.update((BelsatroArticleData) null);
            swipeRefreshLayout.setRefreshing(false);
            invokeNetworkError(code);
        }
    };

    private void setupContentWidth() {
        if (articleView == null) return;

        Context context = articleView.getContext();
        int windowWidth = BelsatroUtil.view().getWindowWidth(context);
        int optimalContentWidth = BelsatroSettings.config().getOptimalMaxContentWidth();
        // If the window is no wider than the optimal width, the content fills it with no card.
        // Otherwise each side gets half the extra width, but never less than 16 dp. Example:
        // window 1200 px and optimal 800 px give max(200, 16 dp) = 200 px. Window 820 px at
        // density 2 gives max(10, 32) = 32 px.
        if (windowWidth <= optimalContentWidth) {
            articleView.setRecyclerPadding(0, 0, 0, 0);
            fakeCard.setVisibility(View.GONE);
            articleView.setAltBackground(null);
        } else {
            articleView.setAltBackground(fakeCard);
            int edgeMargin = BelsatroUtil.view().dpToPx(16);
            int contentMargin = Math.max((windowWidth - optimalContentWidth) / 2, edgeMargin);
            articleView.setRecyclerPadding(contentMargin, 0, contentMargin, 0);

            // The card gets the same side margins as the list padding, so its edges line up with
            // the content.
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) fakeCard.getLayoutParams();
            if (layoutParams != null) {
                layoutParams.leftMargin = contentMargin;
                layoutParams.rightMargin = contentMargin;
                fakeCard.setLayoutParams(layoutParams);
                rootBackground.setBackground(fakeCard.getBackground());
            }

            // The card is made visible only above API 21. At or below it, the card keeps whatever
            // visibility it already had.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                fakeCard.setVisibility(View.VISIBLE);
            }
        }
    }
}
