/*
 * Shows one article, identified by a key taken from the fragment arguments or, when non-empty, the
 * saved state. Loading goes through a cached article loader with an update interval; on data it
 * stores the article and calls notifyViewCreated, and updateContent later pushes the stored
 * article into the article view, action bar and share hook. loading blocks overlapping
 * pull-to-refresh, and hasError makes the next reload ask for a zero interval. A Firebase
 * connection for the key triggers reloads, and the content width is recomputed on creation and
 * configuration changes.
 */
package app.article.view;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.view.ViewCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.belsatro.sdk.activity.content.BaseContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.db.realm.model.app.BelsatroNavigationData;
import com.belsatro.sdk.db.realm.model.article.BelsatroArticleData;
import com.belsatro.sdk.service.analytics.BelsatroAnalytic;
import com.belsatro.sdk.service.firebase.ArticleFirebaseConnection;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.view.article.BelsatroArticleView;

import app.core.BelsatroSettings;
import app.resources2.CacheHelpers;
import app.resources2.DataLoader;
import com.belsatro.sdk.R;
import app.ui2.BaseActivity;

import java.util.AbstractCollection;
import java.util.concurrent.TimeUnit;

/**
 * Relies on rootView, the find and phase helpers, and the lifecycle calls of BaseContentFragment.
 */
public class ArticleFragment extends BaseContentFragment {

    private SwipeRefreshLayout refreshLayout;
    private BelsatroArticleView articleView;
    private CardView altBackground;
    private View backgroundView;

    private String articleKey;

    //current article;
    private BelsatroArticleData article;
    /**
     * Set by the stale callback or a pull-to-refresh. Cleared by successful data or an error.
     */
    private boolean loading;
    private boolean hasError;

    /**
     * A pull during a load only stops the spinner. Otherwise it requests the article with a zero
     * interval.
     */
    private final SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            if (!loading) {
                loading = true;
                loadArticle(0);
            } else {
                refreshLayout.setRefreshing(false);
            }
        }
    };

    /**
     * Also registered on the article view. On failure it clears the shown article, stops the
     * spinner and passes the code to checkConnectionAndRetry.
     */
    private final DataLoader.ErrorListener errorListener = new DataLoader.ErrorListener() {
        @Override
        public void onError(int code, String error) {
            hasError = true;
            loading = false;
            articleView.setArticleData(null);
            refreshLayout.setRefreshing(false);
            checkConnectionAndRetry(code);
        }
    };

    /**
     * delay is forwarded both as the loader's update interval and to onArticleLoaded, which uses
     * it to spot a delayed load with incomplete data.
     */
    private void loadArticle(long delay) {
        CacheHelpers.articleLoader(articleKey)
                .setUpdateInterval(delay)
                .setStaleListener(() -> onLoadStart())
                .setDataListener(data -> onArticleLoaded(delay, (BelsatroArticleData) data))
                .setErrorListener(errorListener)
                .refresh();

    }

    private void onLoadStart() {
        loading = true;
    }

    /**
     * After a delayed load, an article that has navigation but no fields is requested again with a
     * zero interval. That call returns early, leaving loading and the spinner as they are. For
     * example, with delay 8h, navigation set and fields empty, loadArticle(0) runs.
     */
    private void onArticleLoaded(long delay, BelsatroArticleData article) {
        this.article = article;
        //wait until we have valid data in case it's empty.
        if (delay > 0 && article != null) {

            BelsatroNavigationData navigation = article.getNavigation();

            AbstractCollection fields = article.getFields();
            //navigation is valid, but it's not ready or broken
            if (navigation != null && (fields == null || fields.isEmpty())) {
                loadArticle(0);
                return;
            }
        }

        hasError = false;
        notifyViewCreated();
        loading = false;
        refreshLayout.setRefreshing(false);
    }

    private void reloadArticle() {
        // The normal interval is 8 hours (28,800,000 ms). After an error it is 0.
        long update = hasError ? 0 : TimeUnit.HOURS.toMillis(8);
        loadArticle(update);
    }

    private void shareArticle(BelsatroScreenActivity activity, BelsatroNavigationData navigation) {
        shareData(activity, navigation);
    }

    private void trackOpen() {
        // Tags the analytics event with open and close and ties it to this fragment's lifecycle.
        BelsatroAnalytic.create("article").addTags("open", "close").addString("key", articleKey).observeLifecycle(this);
    }

    private void updateLayoutWidth() {

        if (articleView == null) return;
        Context context = articleView.getContext();

        int contentMax = BelsatroSettings.getCache().getMaxContentWidth();

        int screenWidth = BelsatroUtil.view().getWindowWidth(context);
        // On a window no wider than the maximum content width, the list has no side padding and
        // the alternate background is hidden and detached.
        if (screenWidth <= contentMax) {
            articleView.setRecyclerPadding(0, 0, 0, 0);
            altBackground.setVisibility(View.GONE);
            articleView.setAltBackground(null);
        } else {
            articleView.setAltBackground(altBackground);
            // Centers the content column. For example, a 1200px window with an 800px maximum gives
            // (1200-800)/2 = 200px on each side, never less than 16dp.
            int padding = screenWidth - contentMax;

            padding /= 2;
            padding = (int) Math.max(padding, BelsatroUtil.view().dpToPx(16F));

            articleView.setRecyclerPadding(padding, 0, padding, 0);

            if (screenWidth > contentMax) {

                // The card's margins match the list padding so it sits exactly behind the content
                // column. Its background is also copied to the full-width background view.
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) altBackground.getLayoutParams();
                if (params != null) {
                    params.leftMargin = padding;
                    params.rightMargin = padding;
                    altBackground.setLayoutParams(params);
                    backgroundView.setBackground(altBackground.getBackground());
                }
                // The card is shown only above API 21.
                if (Build.VERSION.SDK_INT > 21) {
                    altBackground.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_article, container, false);

        Bundle arguments = getArguments();
        if (arguments != null) {
            articleKey = arguments.getString("intent_article_key");
        }

        if (savedInstanceState != null) {
            String key = savedInstanceState.getString("intent_article_key");
            // A non-empty key in the saved state takes priority over the argument.
            articleKey = !TextUtils.isEmpty(key) ? key : articleKey;
        }

        // Each change reported on this article's Firebase connection triggers reloadArticle.
        ArticleFirebaseConnection.create(articleKey).setListener(() -> reloadArticle()).startConnection2(this);

        trackOpen();

        backgroundView = findViewById2(R.id.layout_backgroundView);

        refreshLayout = (SwipeRefreshLayout) findViewById2(R.id.refresh_layout);

        articleView = (BelsatroArticleView) findViewById2(R.id.article);

        articleView.setThumbnails(false);
        articleView.setArticleListener(errorListener);

        altBackground = (CardView) findViewById2(R.id.text_background_view);
        articleView.setAltBackground(altBackground);

        BelsatroUtil.color().setupSwipeColors(refreshLayout);
        refreshLayout.setOnRefreshListener(refreshListener);

        // Nested scrolling is turned off so the article view's scrolling is not passed up to
        // parent views.
        ViewCompat.setNestedScrollingEnabled(articleView, false);
        startLoadingPhase2();
        // hasError is false on first creation, giving the 8-hour interval. A view recreated after
        // an error asks for 0.
        long updateInterval = !hasError ? TimeUnit.HOURS.toMillis(8) : 0;
        loadArticle(updateInterval);
        return rootView;
    }

    @Override
    protected void shareData(BaseActivity context, BelsatroNavigationData navigation) {
        // Sharing is gated by a boolean resource. When it is off, the request is only logged.
        boolean enabled = BelsatroSettings.getResourceBoolean(R.bool.article_share_enabled);
        if (!enabled) {
            logVerbose("Article share disabled");
            return;
        }
        super.shareData(context, navigation);
    }


    @Override
    protected void updateContent(BelsatroScreenActivity activity, Bundle savedInstanceState) {

        startContentPhase2();

        updateLayoutWidth();

        AppCompatActivity appCompatActivity = getBelsatroActivity();

        // Title, article data and the share hook are set only when an article has loaded and the
        // activity is present.
        if (article != null && appCompatActivity != null) {

            ActionBar actionBar = appCompatActivity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(article.getTitle());
                actionBar.setSubtitle(article.getDescription());
            }

            articleView.setArticleData(article);

            BelsatroUtil.share().getShare(article, (n) -> shareArticle(activity, (BelsatroNavigationData) n));

        }

        // Runs even without an article, so the background view always matches the card.
        backgroundView.setBackground(altBackground.getBackground());
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Window width can change on rotation or resize, so the padding and background are
        // recomputed.
        updateLayoutWidth();
    }
}
