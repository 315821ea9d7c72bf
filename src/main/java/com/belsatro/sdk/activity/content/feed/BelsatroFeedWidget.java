/*
 * A FrameLayout that shows a paged list of articles in a pull-to-refresh RecyclerView, with an
 * optional header, footer, ad placeholders, a loading spinner and a SUP view. setFeed(String)
 * loads feed data through CacheHelpers, and the result is handed to setFeed(BelsatroFeedData).
 * That method clears the adapter, applies the style, inserts the header and footer, and appends
 * the first page. Scrolling to the end calls fetchNextPage, which appends further pages through
 * appendPage. appendPage reinserts the header and footer and rebuilds the ad placeholders each
 * time. Pull-to-refresh reloads the whole feed, and the SUP view is read from Realm and appended
 * after every rebuild.
 */
package com.belsatro.sdk.activity.content.feed;

import com.belsatro.sdk.R;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.BelsatroRealmInteger;
import com.belsatro.sdk.db.realm.model.article.BelsatroAdData;
import com.belsatro.sdk.db.realm.model.article.BelsatroArticleData;
import com.belsatro.sdk.db.realm.model.article.BelsatroRectangle;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.feed.BelsatroFeedData;
import com.belsatro.sdk.db.realm.model.feed.BelsatroFeedPageData;
import com.belsatro.sdk.db.realm.model.sup.BelsatroSUPData;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import io.realm.Realm;
import io.realm.RealmList;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import app.feed2.FeedAdapter;
import app.log.Logger2;
import app.resources2.CacheHelpers;
import app.resources2.DataLoader;
import app.resources2.ResourceIds;
import app.sup.SupProfileHolder;

public class BelsatroFeedWidget extends FrameLayout {

    private SwipeRefreshLayout    refreshLayout;
    private RecyclerView          recyclerView;
    private ProgressBar           loadingView;

    private LinearLayoutManager   layoutManager;
    private FeedAdapter adapter;

    private String    feedKey;
    /**
     * Holds the key of the next page to load. Null or empty means there are no more pages.
     * fetchNextPage clears it before it requests the page, so repeated onScrolled calls cannot
     * start a duplicate load. appendPage sets it again from the loaded page.
     */
    private String    nextPageKey;
    private BelsatroAdData feedAd;

    private BelsatroArticleData headerArticle;
    private BelsatroArticleData footerArticle;

    private BelsatroSUPData sup;
    /**
     * Created on the first applySup call and kept for later rebuilds.
     */
    private SupProfileHolder supLoader;

    private BelsatroStyle style;

    private BelsatroFeedData feedData;

    /**
     * Added to the left and right padding of the RecyclerView in applyStyle, on top of any style
     * padding.
     */
    private int extraSidePadding = 0;

    /**
     * The listener is held weakly, so the widget does not keep it alive. If it has been collected,
     * errors are dropped silently.
     */
    private WeakReference<DataLoader.ErrorListener> errorListenerRef;

    public BelsatroFeedWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    /**
     * Runs on every scroll. Direction 1 means downward for the vertical layout manager. When a
     * next page key exists and the list can no longer scroll down, the next page is requested.
     */
    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            if (!TextUtils.isEmpty(nextPageKey) && !canScrollInDirection(1))
                fetchNextPage();
        }
    };

    /**
     * Used by pull-to-refresh. It rebuilds the list first and then stops the refresh spinner.
     */
    private void onFeedLoaded(BelsatroFeedData feedData) {
        setFeed(feedData);
        refreshLayout.setRefreshing(false);
    }

    private void reportFeedError(int errorCode, String errorMsg) {
        setFeed((BelsatroFeedData) null);
        refreshLayout.setRefreshing(false);

        DataLoader.ErrorListener listener = getErrorListener();
        if(listener != null)
            listener.onError(errorCode, errorMsg);
    }

    /**
     * Uses an update interval of 0, unlike the one-day interval that setFeed(String) and
     * fetchNextPage use.
     */
    private void refreshFeed() {
        CacheHelpers.feedLoader(feedKey)
                .setUpdateInterval(0)
                .setDataListener(res -> onFeedLoaded((BelsatroFeedData) res))
                .setErrorListener((errorCode, msg) -> reportFeedError(errorCode, msg))
                .refresh();
    }

    /**
     * The index is decremented after each removal so the entry that shifts into slot i is also
     * checked. For example, with ads at 3 and 4, removing 3 moves the second ad to 3, and it is
     * caught on the next pass.
     */
    private void removeAdPlaceholders() {
        for (int i = 0; i < adapter.getEntryCount(); i++) {
            // view type 4: ad placeholder
            if (4 == adapter.getItemViewType(i))
                adapter.removeEntryAt(i--);
        }
    }

    private void applySup() {
        if (sup == null)
            return;

        if (supLoader == null)
            supLoader = SupProfileHolder.create(getContext(), sup.getKey());

        adapter.appendFullWidthView(supLoader.itemView);
    }

    private void applyStyle() {
        ViewGroup.LayoutParams lp = refreshLayout.getLayoutParams();
        // Inside this FrameLayout subclass, LayoutParams means FrameLayout.LayoutParams. Replacing
        // any other type is what keeps the setMargins cast in the else branch valid.
        if(!(lp instanceof LayoutParams)) {
            lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        refreshLayout.setLayoutParams(lp);
        if (style != null) {
            BelsatroUtil.view(refreshLayout).applyMargin(style.getMargin());
        } else {
            ((LayoutParams) lp).setMargins(0,0,0,0 );
        }

        // Style padding is in dp and converted to pixels. Without a style, only extraSidePadding
        // is applied on both sides.
        BelsatroRectangle padding = style != null ? style.getPadding() : null;
        if (padding != null) {
            recyclerView.setPadding(BelsatroUtil.view().dpToPx(padding.getLeft()) + extraSidePadding,
                    BelsatroUtil.view().dpToPx(padding.getTop()),
                    BelsatroUtil.view().dpToPx(padding.getRight()) + extraSidePadding,
                    BelsatroUtil.view().dpToPx(padding.getBottom()));
        }
        else{
            recyclerView.setPadding(extraSidePadding, 0, extraSidePadding, 0);
        }

        // The background goes on the parent view when there is one, otherwise on the widget
        // itself.
        View container = (View)getParent();
        if(container == null)
            container = this;

        // A color of 0 is transparent, so a missing style or empty background color clears any
        // earlier color.
        int bgColor = 0;
        if(style != null) {
            String bg = style.getBackground_color();
            if(!TextUtils.isEmpty(bg))
                bgColor = BelsatroUtil.color().hexToColor(bg);
        }
        container.setBackgroundColor(bgColor);

        adapter.setCardElevation(BelsatroUtil.view().dpToPx(style != null ? style.getElevation() : 0.0F));
    }

    /**
     * The header and footer are removed by their key id and inserted again. This keeps the header
     * at index 0 and the footer after the articles appendPage has just added.
     */
    private void applyHeaderFooter() {
        if (headerArticle != null) {
            removeArticleByData(headerArticle);
            setHeader(headerArticle);
        }

        if (footerArticle != null) {
            removeArticleByData(footerArticle);
            setFooter(footerArticle);
        }
    }

    private DataLoader.ErrorListener getErrorListener() {
        return errorListenerRef != null ? errorListenerRef.get() : null;
    }

    /**
     * Returns true when the layout manager or recycler is missing or the orientation is unknown.
     * The scroll listener then never fetches a page.
     */
    private boolean canScrollInDirection(int direction) {
        if (layoutManager == null || recyclerView == null)
            return true;

        if (layoutManager.getOrientation() == LinearLayoutManager.VERTICAL)
            return recyclerView.canScrollVertically(direction);
        else if (layoutManager.getOrientation() == LinearLayoutManager.HORIZONTAL)
            return recyclerView.canScrollHorizontally(direction);
        else
            return true;
    }

    /**
     * A SUP already cached from an earlier feed is reused without another Realm read. Otherwise
     * Realm is read asynchronously and applySup runs after the transaction.
     */
    private void loadSup() {
        if (sup != null) {
            applySup();
            return;
        }

        BelsatroRealmHelper.read(realm -> {
            loadSupFromRealm(realm);
        }).onAfterTransaction(success -> {
            onSupRealmTransaction(success);
        }).runTransactionAsync();
    }

    private void fetchNextPage() {
        String pageKey = nextPageKey;
        if(pageKey == null)
            return;
        nextPageKey = null;

        // The last update date of the current feed is passed with the page key. The stale listener
        // shows the spinner before the page data arrives.
        Date lastUpdate = feedData != null ? feedData.getFirebaseDataUpdate() : null;
        CacheHelpers.feedPageLoader(pageKey, lastUpdate)
                .setUpdateInterval(TimeUnit.DAYS.toMillis(1))
                .setStaleListener(() -> showPageLoading())
                    .setDataListener(data -> onPageLoaded((BelsatroFeedPageData) data))
                    .setErrorListener((errorCode, errorMsg) -> onPageError(errorCode, errorMsg))
                .refresh();
    }

    /**
     * The footer's adapter id is the hashCode of its article key, the same id that
     * removeArticleByKey uses.
     */
    private void setFooter(BelsatroArticleData articleData) {
        footerArticle = articleData;
        // view type 2: footer
        if (footerArticle != null)
            adapter.insertDataWithViewType(adapter.getEntryCount(), footerArticle.getArticle_key().hashCode(), footerArticle, 2);
    }

    private void setHeader(BelsatroArticleData articleData) {
        headerArticle = articleData;

        // view type 1: header
        if (headerArticle != null)
            adapter.insertDataWithViewType(0, headerArticle.getArticle_key().hashCode(), headerArticle, 1);
    }

    /**
     * Ads are placed in one of two ways. With explicit positions, offset counts the ads already
     * inserted, so each position refers to the list without ads. For example, positions [2,5] give
     * ads at 2 and 6. A position at or beyond the current count is skipped. With only a frequency,
     * see the formula below.
     */
    private void setupFeedAds(BelsatroAdData adData) {
        removeAdPlaceholders();

        if (adData == null)
            return;

        adapter.setAdData(adData);
        int totalCount = adapter.getEntryCount();

        RealmList<BelsatroRealmInteger> positions = adData.getPositions();
        if (positions != null && !positions.isEmpty()) {
            int offset = 0;
            for (int i = 0; i < positions.size(); i++) {
                BelsatroRealmInteger positionData = positions.get(i);
                if (positionData == null)
                    continue;

                // newPos equal to the entry count is skipped too, so an ad is never appended at
                // the very end this way.
                int newPos = offset + positionData.getValue();
                if (newPos < adapter.getEntryCount()) {
                    // Placeholder ids come from the ad key plus the index, so each one is distinct
                    // within one ad set.
                    adapter.insertDataWithViewType(newPos, (adData.getAd_key() + i).hashCode(), null, 4);
                    offset += 1;
                }
            }
        }
        else if(adData.getFrequency() > 0) {
            // The count uses totalCount, taken before any insert. newPos adds i for the ads
            // already placed. For example, frequency 3 with 10 entries gives 3 ads at 3, 7 and 11.
            for(int i=0; i< totalCount/adData.getFrequency(); i++) {
                int newPos = (i+1) * adData.getFrequency() + i;
                Logger2.logDebug("BelsatroFeedWidget", "add AD to position: %s", newPos);
                adapter.insertDataWithViewType(newPos, (adData.getAd_key() + i).hashCode(), null, 4);
            }
        }
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.feedWidgetLayout, this, true);

        refreshLayout   = findViewById(R.id.feedRefreshLayout);
        recyclerView    = findViewById(R.id.feedRecyclerView);


        // The progress bar is built once, 100dp tall with 16dp padding, and reused by showLoading.
        loadingView = new ProgressBar(getContext());
        int padding = BelsatroUtil.view().dpToPx(16);
        loadingView.setPadding(padding, padding, padding, padding);
        RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, BelsatroUtil.view().dpToPx(100));
        loadingView.setLayoutParams(lp);

        refreshLayout.setOnRefreshListener(this::refreshFeed);

        adapter        = new FeedAdapter();

        layoutManager   = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemViewCacheSize(4);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(DRAWING_CACHE_QUALITY_HIGH);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(scrollListener);
        // The item animator is turned off, and the list starts with 16dp bottom padding.
        recyclerView.setItemAnimator(null);

        setRecyclerPadding(0, 0, 0, BelsatroUtil.view().dpToPx(16));
    }

    private void loadSupFromRealm(Realm realm) {
        // The copy is detached from Realm, so sup stays usable after this read ends.
        BelsatroSUPData _sup = BelsatroSUPData.getSupForFeed(realm, feedKey);
        if (_sup != null)
            sup = realm.copyFromRealm(_sup);
    }

    /**
     * The success flag is ignored. applySup returns early when no SUP was found.
     */
    private void onSupRealmTransaction(boolean success) {
        applySup();
    }

    private void showPageLoading() {
        showLoading(true);
    }

    private void onPageLoaded(BelsatroFeedPageData data) {
        showLoading(false);
        appendPage(data);
    }

    /**
     * nextPageKey stays null after a failed page load, so scrolling does not retry the same page.
     */
    private void onPageError(int errorCode, String errorMsg) {
        showLoading(false);
        notifyAdapterChanged();
    }

    /**
     * Same as reportFeedError except that it does not touch the refresh spinner, because it
     * handles the initial load.
     */
    private void reportSetFeedError(int errorCode, String errorMsg) {
        setFeed((BelsatroFeedData) null);

        DataLoader.ErrorListener listener = getErrorListener();
        if(listener != null)
            listener.onError(errorCode, errorMsg);
    }

    //*** PUBLIC METHODS *****************************************
    public void notifyAdapterChanged() {
        adapter.notifyDataSetChanged();
    }

    public void removeArticleByData(BelsatroArticleData data) {
        removeArticleByKey(data.getArticle_key());
    }

    public void removeArticleByKey(String key) {
        adapter.removeEntryById(key.hashCode());
    }

    public void removeFooterView(View view) {
        adapter.removeView(view);
    }

    public BelsatroFeedWidget setErrorListener(DataLoader.ErrorListener listener) {
        this.errorListenerRef = new WeakReference<>(listener);
        return this;
    }

    public void setRecyclerPadding(int left, int top, int right, int bottom) {
        recyclerView.setPadding(left, top, right, bottom);
    }

    /**
     * The spinner is always removed first, so at most one stays in the list. When shown, it is
     * added at the end and scrolled to.
     */
    public void showLoading(boolean show) {
        removeFooterView(loadingView);
        if(show) {
            int pos = adapter.getEntryCount();
            insertView(pos, loadingView);
            loadingView.setVisibility(View.VISIBLE);
            adapter.notifyItemInserted(pos);
            recyclerView.smoothScrollToPosition(pos);
        }
    }

    /**
     * Articles get view type 0 and an id equal to the hashCode of their key.
     */
    public void addArticle(BelsatroArticleData articleData) {
        int articleId = articleData.getArticle_key().hashCode();
        // view type 0: article
        adapter.appendDataWithViewType(articleId, articleData, 0);
    }

    /**
     * Even with a null page, the header, footer and ads are reapplied over the current entries.
     * Ads are laid out again across the whole grown list.
     */
    public void appendPage(BelsatroFeedPageData data) {
        if (data != null) {
            nextPageKey = data.getNext_page_key();
            for (BelsatroArticleData articleData : data.getArticles())
                addArticle(articleData);
        }

        applyHeaderFooter();
        setupFeedAds(feedAd);
        notifyAdapterChanged();
    }

    public void insertView(int idx, View v) {
        adapter.insertFullWidthViewAt(idx, v);
    }

    public void clearAdapter() {
        adapter.clearViews();
        adapter.clearData();
    }

    /**
     * The new padding takes effect at once because the style is reapplied.
     */
    public void setExtraSidePadding(int value) {
        this.extraSidePadding = value;
        applyStyle();
    }

    /**
     * Loads the feed with the given key and shows it
     */
    public void setFeed(String feedKey) {
        // The loaded data goes to setFeed(BelsatroFeedData). A load error clears the list and is
        // forwarded to the error listener.
        this.feedKey = feedKey;

        CacheHelpers.feedLoader(feedKey)
                .setUpdateInterval(TimeUnit.DAYS.toMillis(1))
                .setDataListener(res -> setFeed((BelsatroFeedData) res))
                .setErrorListener((errorCode, msg) -> reportSetFeedError(errorCode, msg))
                .refresh();
    }

    /**
     * Set feed to be shown
     * @param feed Feed data object
     */
    public void setFeed(BelsatroFeedData feed) {
        // The adapter is always cleared first, so each call rebuilds the list from scratch. A null
        // feed resets the feed state, and spacing is set to -1.
        this.feedData = feed;

        clearAdapter();

        if (feed != null) {
            adapter.setSpacing(BelsatroUtil.view().dpToPx(feed.getDivider_height()));

            this.feedKey    = feed.getFeed_key();
            this.feedAd     = feed.getAd();
            this.style      = feed.getStyle();

            applyStyle();
            setHeader(feed.getHeader_article());
            setFooter(feed.getFooter_article());

            appendPage(feed.getFirst_page());
        }
        else{
            adapter.setSpacing(-1);

            this.feedKey        = null;
            this.feedAd         = null;
            this.nextPageKey    = null;
            this.headerArticle  = null;
            this.footerArticle  = null;
            this.style          = null;

            applyStyle();
            notifyAdapterChanged();
        }

        // Runs for null feeds too. The sup field is not reset, so a SUP found earlier is appended
        // again.
        loadSup();
    }
}
