/*
 * Shows a shop screen: a grid of purchasable packages with a header above it and a buy button that
 * starts a contest purchase. updateContent calls loadShop, which requests the shop through a
 * cached loader. When contest and participant keys are in the arguments, it also requests contest
 * data through a contest loader. onShopLoaded sets the button text, builds the header in
 * updateHeader and asks the shop manager for products, which onPackagesLoaded puts into the
 * adapter. The fields shop, contestData, participant and shopPackage are shared by the button
 * formatter, the header holders and the purchase click, and the purchase callback registered in
 * onCreateView either unlocks the UI again or finishes the host.
 */
package app.shop3;

import com.belsatro.sdk.R;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.db.realm.model.BelsatroImageData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestParticipant;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroPurchaseData;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroShop;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroShopPackage;
import com.belsatro.sdk.service.analytics.BelsatroAnalytic;
import com.belsatro.sdk.service.image.ImageLoader;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.view.article.BelsatroArticleView;
import com.belsatro.sdk.util.view.contest.BelsatroVoteCountStar;
import com.belsatro.sdk.util.view.contest.skin.ContestDataLoader;
import com.belsatro.sdk.util.view.image.BelsatroParallaxImageView;

import app.core.BelsatroSettings;
import app.resources2.CacheHelpers;
import app.resources2.DataLoader;
import app.resources2.ResourceIds;
import app.resources2.StringRes;
import app.shop2.ShopMessageFormatter;
import app.shop2.ShopStatusFragment;
import app.ui2.BaseActivity;
import shop.PurchaseCallback;

import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Relies on the parent for shopManager, rootView, imageLoader, finishHost, notifyViewCreated and
 * the log helpers used throughout.
 */
public class ShopFragment extends ShopStatusFragment
{
    /*
    Variables
     */
    @Nullable
    private BelsatroShopPackage shopPackage;
    /**
     * Taken from the first entry of the loaded participant list; onPurchaseClicked does nothing
     * while it is null, and isHolderInSync compares its presence with the holder's showsVoteCount.
     */
    @Nullable
    private BelsatroContestParticipant participant;
    /**
     * Null when no contest keys were passed or loading failed; loadShop also reads its shop key as
     * a fallback when the arguments carry none.
     */
    @Nullable
    private BelsatroContestData contestData;
    /**
     * Created once, on the first updateHeader call, as an ArticleHolder or a ContestHolder; later
     * calls only move it between containers and resize it.
     */
    @Nullable
    private DetailHolder detailHolder;
    /**
     * Last non-null shop delivered by the loader; a null delivery leaves the previous value in
     * place.
     */
    @Nullable
    private BelsatroShop shop;
    /**
     * Orientation recorded by the last onConfigurationChanged; starting as undefined means the
     * first change with a loaded shop always rebuilds the header.
     */
    private int orientation = Configuration.ORIENTATION_UNDEFINED;
    /**
     * First visible grid position captured before a configuration change and restored by
     * updateColumnCount; -1 means nothing to restore.
     */
    private int savedScrollPosition = -1; // For orientation changes
    /*
    Views
     */
    private RecyclerView recyclerView;
    /**
     * Position 0 is the full-width header slot, followed by the packages; it also tracks selection
     * and a compact mode used while a purchase is running.
     */
    private ShopPackageAdapter adapter;
    private ProgressBar loadingBar;
    private Button purchaseButton;
    private ProgressBar purchaseProgress;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * portraitContainer is created in code and lives inside the grid as its first item;
     * landscapeContainer comes from the layout and sits outside the grid.
     */
    private ViewGroup portraitContainer;
    private ViewGroup landscapeContainer;
    /*
    Listeners
     */
    private final SwipeRefreshLayout.OnRefreshListener refreshListener = this::refreshShop;
    /**
     * Registered with the shop manager under the shop key in onCreateView; both outcomes hide the
     * purchase spinner.
     */
    private final PurchaseCallback shopListener = new PurchaseCallback() {
        @Override
        public void onPurchaseResult(final BelsatroPurchaseData purchaseData, final int errorCode, final String message)
        {
            // An attempt that ends without completion unlocks the UI again: the button is enabled
            // and the adapter leaves compact mode so selection changes are accepted once more.
            purchaseProgress.setVisibility(View.GONE);
            purchaseButton.setEnabled(true);
            adapter.setCompact(false);
        }

        @Override
        public void onPurchaseComplete(final BelsatroPurchaseData purchaseData)
        {
            purchaseProgress.setVisibility(View.GONE);
            // A completed purchase closes the hosting screen instead of unlocking the UI.
            finishHost();
        }
    };

    /*
    ---------------------------------------------------------------------------------------
    onCreateView
    ---------------------------------------------------------------------------------------
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated before the shopManager check so that the early return still hands back a view.
        rootView = inflater.inflate(R.layout.shop_fragment, container, false);

        swipeRefresh = rootView.findViewById(R.id.main_content);

        // Without a shop manager nothing can be loaded or bought, so the host is finished and the
        // bare layout returned with the grid, buttons and containers left unset.
        if (shopManager == null)
        {
            logDebug("Unable to open shop, ShopManager is null");
            finishHost();
            return rootView;
        }

        Context context = inflater.getContext();

        // Registered before the purchase button gets its listener, so no purchase can start
        // without a callback in place.
        shopManager.setShopCallback(getShopKey(), this.shopListener);

        recyclerView = rootView.findViewById(R.id.shop_package_recyclerview);
        loadingBar = rootView.findViewById(R.id.shop_header_loading_bar);
        purchaseButton = rootView.findViewById(R.id.belsatro_buy_button);
        purchaseProgress = rootView.findViewById(R.id.belsatro_buy_progressbar);

        swipeRefresh.setOnRefreshListener(refreshListener);
        recyclerView.setHasFixedSize(true);

        adapter = new ShopPackageAdapter();
        recyclerView.setAdapter(adapter);

        // Portrait
        portraitContainer = new FrameLayout(context);
        // The portrait slot wraps its content; updateHeader later gives the header itself a fixed
        // or full height.
        portraitContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Landscape
        landscapeContainer = rootView.findViewById(R.id.shop_landscape_container);
        // Exactly one of the two containers is visible, matching the current orientation;
        // updateHeader repeats this switch each time it places the header.
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            portraitContainer.setVisibility(View.GONE);
            landscapeContainer.setVisibility(View.VISIBLE);
        }
        else
        {
            portraitContainer.setVisibility(View.VISIBLE);
            landscapeContainer.setVisibility(View.GONE);
        }

        // Making the portrait container the first grid item lets the header scroll together with
        // the packages in portrait.
        adapter.insertFullWidthViewAt(0, portraitContainer);

        // Set listeners
        adapter.setSelectionListener(this::onSelectionChanged);

        purchaseButton.setOnClickListener(this::onPurchaseClicked);

        logOpenAnalytics();
        // Must run after the adapter is set, because the first call creates the grid layout
        // manager from the adapter and installs it.
        updateColumnCount();

        notifyViewCreated();
        return rootView;
    }


    /*
    ---------------------------------------------------------------------------------------
    updateContent
    ---------------------------------------------------------------------------------------
     */
    @Override
    protected void updateContent(@NonNull final BelsatroScreenActivity activity, @Nullable final Bundle arguments)
    {
        // -1 tells loadShop to keep the loader's own update interval for the first load.
        loadShop(-1);
    }

    /*
    ---------------------------------------------------------------------------------------
    onShopLoaded
    ---------------------------------------------------------------------------------------
    */
    private void onShopLoaded(@Nullable final BelsatroShop data)
    {
        // Cleared before the null check so the pull-to-refresh indicator stops even when no shop
        // arrives.
        swipeRefresh.setRefreshing(false);

        if (data == null)
        {
            return;
        }

        shop = data;
        // Only an empty or null button template falls back to the default string; the result is
        // then filled in with the current shop, package, contest and participant.
        String shopButton = data.getOk_button_template();
        if (TextUtils.isEmpty(shopButton))
        {
            shopButton = BelsatroSettings.getResourceString(R.string.shop_button_default);
        }

        purchaseButton.setText(new ShopMessageFormatter(data, shopPackage)
                .withContestData(contestData)
                .withParticipant(participant)
                .resolve(shopButton));

        adapter.setShop(data);

        // Runs before isHolderInSync because the first call is what creates detailHolder.
        updateHeader(data);

        // The holder is rebound only when its kind matches the loaded data; otherwise it keeps its
        // previous content.
        if (isHolderInSync())
        {
            updateHolder();
        }

        if (shopManager != null)
        {
            // The product query is per shop; its result replaces the whole grid content in
            // onPackagesLoaded.
            shopManager.queryProducts(data, products -> onPackagesLoaded(products));
        }
    }

    /*
    ---------------------------------------------------------------------------------------
    onShopLoadFailed
    ---------------------------------------------------------------------------------------
     */
    private void onShopLoadFailed(final int errorCode, final String message)
    {
        swipeRefresh.setRefreshing(false);
    }

    /*
    ---------------------------------------------------------------------------------------
    onContestLoaded
    ---------------------------------------------------------------------------------------
     */
    private void onContestLoaded(@Nullable final BelsatroContestData contest, @Nullable final List<BelsatroContestParticipant> participants)
    {
        // Only the first participant of the list is used; a null list clears the participant.
        contestData = contest;
        if (participants != null)
        {
            participant = participants.get(0);
        }
        else
        {
            participant = null;
        }

        adapter.setContest(contest);
        adapter.setParticipant(participant);

        // The header sits at adapter position 0, so only that item is redrawn after rebinding.
        if (detailHolder != null && isHolderInSync())
        {
            updateHolder();
            adapter.notifyItemChanged(0);
        }

        // With renewal enabled the adapter refreshes its packages and the whole grid is redrawn.
        if (contest != null && contest.isRenewEnabled())
        {
            adapter.refreshPackages();
            adapter.notifyDataSetChanged();
        }
    }

    /*
    ---------------------------------------------------------------------------------------
    onContestLoadFailed
    ---------------------------------------------------------------------------------------
     */
    private void onContestLoadFailed(final int errorCode, final String message)
    {
        // Only the fields are cleared; the adapter and header keep whatever they last showed.
        contestData = null;
        participant = null;
    }

    /*
    ---------------------------------------------------------------------------------------
    refreshShop
    ---------------------------------------------------------------------------------------
     */
    private void refreshShop()
    {
        // An interval of 0 replaces the loader's update interval, unlike the -1 of the initial
        // load.
        loadShop(0);
    }


    /*
    ---------------------------------------------------------------------------------------
    onSelectionChanged
    ---------------------------------------------------------------------------------------
     */
    private boolean onSelectionChanged(final boolean selected, final long id)
    {
        // The adapter is compact while a purchase runs, so selection changes are ignored until
        // shopListener unlocks it.
        if (adapter.isCompact())
        {
            return false;
        }

        if (selected)
        {
            // The adapter entry is looked up by id and cast; a null result is handled like a
            // deselection below.
            shopPackage = (BelsatroShopPackage) adapter.getDataById(id);
        }
        else
        {
            shopPackage = null;
        }

        if (shopPackage != null)
        {
            purchaseButton.setEnabled(true);
        }
        else
        {
            // With no package there is nothing to buy, so the button is disabled and any spinner
            // hidden.
            purchaseProgress.setVisibility(View.GONE);
            purchaseButton.setEnabled(false);
        }

        // Only holders that depend on the selected package (ContestHolder shows its vote count)
        // are rebound when the selection changes.
        if (detailHolder != null && isHolderInSync() && detailHolder.updatesOnSelection())
        {
            detailHolder.bind();
        }

        // Returns false in every path.
        return false;
    }

    /**
     * interval below 0 keeps the loader's default update interval, 0 or more overrides it. Without
     * arguments nothing is loaded. The shop key comes from the arguments, else from already loaded
     * contest data.
     */
    private void loadShop(final long interval)
    {
        final Bundle arguments = getArguments();
        if (arguments == null)
        {
            return;
        }

        String key = getShopKey();
        logVerbose("open Shop[%s]", key);

        if (TextUtils.isEmpty(key))
        {
            if (contestData != null)
            {
                key = contestData.getShop_key();
            }
        }

        // With no key at all the refresh indicator is stopped and the loading bar is never shown.
        if (TextUtils.isEmpty(key))
        {
            swipeRefresh.setRefreshing(false);
            return;
        }

        // The loading bar stays visible until onPackagesLoaded; neither a failed nor a null shop
        // load hides it.
        setLoading(true);

        // : Shop
        DataLoader loader = CacheHelpers.getCacheManager()
                .createShopLoader(key)
                .setDataListener(d -> onShopLoaded((BelsatroShop) d))
                .setErrorListener((e, s) -> onShopLoadFailed(e, s));
        if (interval >= 0)
        {
            loader.setUpdateInterval(interval);
        }
        loader.refresh();

        // : Contest
        String contestKey = arguments.getString("intent_contest_key", null);
        String participantKey = arguments.getString("intent_participant_key", null);
        // Contest data is requested only when both the contest key and the participant key are
        // present, with a seven-day cache time but marked not cacheable.
        if (!TextUtils.isEmpty(contestKey) && !TextUtils.isEmpty(participantKey))
        {
            ContestDataLoader.Builder builder = new ContestDataLoader.Builder();
            builder.setContestKey(contestKey);
            builder.setParticipantKey(participantKey);
            builder.setCacheTime(TimeUnit.DAYS.toMillis(7));
            builder.setCacheable(false);

            ContestDataLoader dataLoader = builder.build();
            dataLoader.setCallback((d, l) -> onContestLoaded(d, l)).setErrorListener((e, s) -> onContestLoadFailed(e, s));
            dataLoader.load();
        }
    }

    /*
    ---------------------------------------------------------------------------------------
    onPurchaseClicked
    ---------------------------------------------------------------------------------------
     */
    private void onPurchaseClicked(final View v)
    {
        // The package is read again from the adapter's selection rather than from the shopPackage
        // field.
        final BelsatroShopPackage shopPackage = findSelectedPackage();

        BaseActivity activity = (BaseActivity) getActivity();
        // A purchase needs an activity, a loaded shop, a selected package and a participant;
        // otherwise the click does nothing.
        if (activity == null || shop == null || shopPackage == null || participant == null)
        {
            return;
        }

        // The UI is locked (button disabled, spinner shown, adapter compact so selection is
        // frozen) until shopListener reports a result.
        purchaseButton.setEnabled(false);
        purchaseProgress.setVisibility(View.VISIBLE);
        adapter.setCompact(true);

        if (participant != null)
        {
            if (shopManager != null)
            {
                shopManager.startContestPurchase(activity, contestData, participant, shop, shopPackage);
                return;
            }
        }

        logInfo("Unknown purchase action, no participant given");
        Toast.makeText(getActivity(), "Unknown purchase action", Toast.LENGTH_SHORT).show();
    }

    /*
    ---------------------------------------------------------------------------------------
    setLoading
    ---------------------------------------------------------------------------------------
     */
    private void setLoading(boolean loading)
    {
        loadingBar.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    /*
    ---------------------------------------------------------------------------------------
    updateColumnCount
    ---------------------------------------------------------------------------------------
     */
    private void updateColumnCount()
    {
        // Landscape passes a column ratio of 0.5 and portrait 1, with the package margin and
        // minimum width, to the cache's getOptimalColumnCount.
        Context context = getContext();
        if (context == null)
        {
            return;
        }
        Resources resources = context.getResources();
        boolean landscape = resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        float columnRatio = landscape ? 0.5f : 1;
        float margin = resources.getDimension(R.dimen.shop_package_margin);
        float minWidth = resources.getDimension(R.dimen.shop_package_min_width);
        int columnCount = BelsatroSettings.getCache().getOptimalColumnCount(context, margin, minWidth, columnRatio);

        // The grid layout manager is created only once; later calls, for example after rotation,
        // just update the adapter's column count.
        GridLayoutManager layoutManager = null;
        if (recyclerView.getLayoutManager() instanceof GridLayoutManager)
        {
            layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
        }

        if (layoutManager == null)
        {
            layoutManager = adapter.createGridLayout(context, columnCount);
            recyclerView.setLayoutManager(layoutManager);
        }

        adapter.setColumnCount(columnCount);
        logVerbose("Column count = " + columnCount);

        // Restore old position
        if (savedScrollPosition >= 0 && savedScrollPosition < adapter.getEntryCount())
        {
            recyclerView.scrollToPosition(savedScrollPosition);
        }
    }

    /*
    ---------------------------------------------------------------------------------------
    updateHolder
    ---------------------------------------------------------------------------------------
     */
    private void updateHolder()
    {
        // Resyncs shopPackage with the adapter's selection before binding, because the holders
        // read that field.
        shopPackage = findSelectedPackage();
        if (detailHolder != null)
        {
            detailHolder.bind();
        }
    }

    /*
    ---------------------------------------------------------------------------------------
    isHolderInSync
    ---------------------------------------------------------------------------------------
     */
    private boolean isHolderInSync()
    {
        // A holder is in sync when a shop is loaded, it shows vote counts exactly when a
        // participant exists, and it is votable exactly when contest data exists. For example,
        // ContestHolder (both flags true) with contest and participant loaded gives true, while
        // ArticleHolder (both false) gives false once a participant arrives.
        if (detailHolder == null)
        {
            return false;
        }

        // The holder matches when its needs agree with what is loaded
        if (shop == null || participant != null != detailHolder.showsVoteCount())
        {
            return false;
        }

        if (contestData != null != detailHolder.isVotable())
        {
            return false;
        }

        return true;
    }

    /*
    ---------------------------------------------------------------------------------------
    updateHeader
    ---------------------------------------------------------------------------------------
     */
    private void updateHeader(final BelsatroShop shop)
    {
        // The header is detached from both containers first, because a view may have only one
        // parent and it could sit in either.
        Context context = getContext();
        if (context == null)
        {
            return;
        }

        if (detailHolder != null)
        {
            portraitContainer.removeView(detailHolder.itemView);
            landscapeContainer.removeView(detailHolder.itemView);
        }

        final boolean isParticipantVote = isParticipantVote(shop);
        int orientation = context.getResources().getConfiguration().orientation;

        // The holder kind is fixed on the first call: ArticleHolder for participant-vote shops
        // with an article, ContestHolder otherwise; a later shop of another type keeps the first
        // holder.
        if (detailHolder == null)
        {
            if (isParticipantVote)
            {
                View detailView = LayoutInflater.from(context).inflate(R.layout.shop_article_header, null, false);
                detailHolder = new ArticleHolder(detailView);
            }
            else
            {
                // Create header
                View detailView = LayoutInflater.from(context).inflate(R.layout.shop_contest_header, null, false);
                detailHolder = new ContestHolder(detailView);
            }
        }

        // Article headers and any header in landscape fill their container; a portrait contest
        // header gets a height derived from the window width.
        if (isParticipantVote || orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            // Full occupy params
            detailHolder.itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        else
        {
            // Fixed aspect ratio params
            float width = BelsatroUtil.view().getWindowWidth(context);
            // Height is width / 1.44, e.g. a 1080 px window width gives a 750 px high header.
            float aspect = 1.44f;
            float height = width / aspect;
            detailHolder.itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) height));
        }

        // Index 0 places the header before any other child of the container, and the visible
        // container switches with it.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            // Landscape
            landscapeContainer.addView(detailHolder.itemView, 0);
            portraitContainer.setVisibility(View.GONE);
            landscapeContainer.setVisibility(View.VISIBLE);
        }
        else
        {
            portraitContainer.addView(detailHolder.itemView, 0);
            landscapeContainer.setVisibility(View.GONE);
            portraitContainer.setVisibility(View.VISIBLE);
        }
    }

    /*
    =======================================================================================
    Helper methods
    =======================================================================================
     */

    private int getFirstVisiblePosition()
    {
        // Returns NO_POSITION when no grid layout manager is installed yet.
        GridLayoutManager manager = null;
        if (recyclerView.getLayoutManager() instanceof GridLayoutManager)
        {
            manager = (GridLayoutManager) recyclerView.getLayoutManager();
        }

        if (manager != null)
        {
            return manager.findFirstVisibleItemPosition();
        }

        return RecyclerView.NO_POSITION;
    }

    @Nullable
    private BelsatroShopPackage findSelectedPackage()
    {
        // Selected data
        Set<BelsatroShopPackage> selectedData = adapter.getSelectedData();
        // Walks the selected set and keeps the last non-null entry in iteration order; returns
        // null when nothing is selected.
        BelsatroShopPackage selected = null;
        if (selectedData != null)
        {
            for (BelsatroShopPackage data : selectedData)
            {
                if (data != null)
                {
                    selected = data;
                }
            }
        }

        return selected; // Maybe null
    }

    @Nullable
    private String getShopKey()
    {
        final Bundle arguments = getArguments();
        if (arguments == null)
        {
            return null;
        }
        // Null when there are no arguments or the shop key is absent.
        return arguments.getString("intent_shop_key", null);
    }

    private static boolean isParticipantVote(final BelsatroShop shop)
    {
        // True only for shops of type participant_vote that also carry an article; such shops get
        // the article header.
        return shop.getArticle() != null && "participant_vote".equals(shop.getShop_type());
    }

    /*
    ---------------------------------------------------------------------------------------
    onPackagesLoaded
    ---------------------------------------------------------------------------------------
     */
    private void onPackagesLoaded(final List<BelsatroShopPackage> shopPackages)
    {
        // The header slot is reinserted at position 0 right after clearing so it stays the first
        // grid item ahead of the packages.
        adapter.clearData();
        adapter.insertFullWidthViewAt(0, portraitContainer);

        // Refresh data
        if (contestData != null && contestData.isRenewEnabled())
        {
            adapter.refreshPackages();
        }

        // Add data
        for (int i = 0; i < shopPackages.size(); ++i)
        {
            adapter.addPackage(shopPackages.get(i));
        }

        setLoading(false);
        adapter.notifyDataSetChanged();
    }

    /*
    ---------------------------------------------------------------------------------------
    logOpenAnalytics
    ---------------------------------------------------------------------------------------
     */
    private void logOpenAnalytics()
    {
        // Skipped when the arguments hold no shop key, even if contest data could supply one
        // later; the analytic is tied to this fragment's lifecycle through observeLifecycle.
        final Bundle arguments = getArguments();
        if (arguments == null)
        {
            return;
        }

        String shopKey = arguments.getString("intent_shop_key", null);
        if (TextUtils.isEmpty(shopKey))
        {
            logInfo("Unable to make analytics, ShopData is null");
            return;
        }

        String contestKey = arguments.getString("intent_contest_key", null);
        String participantKey = arguments.getString("intent_participant_key", null);
        BelsatroAnalytic.create("shop")
                .addTags("open", "close")
                .addString("contest", contestKey)
                .addString("participant", participantKey)
                .addString("key", shopKey)
                .observeLifecycle(this);
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // Captured on every configuration change, before any rebuild changes the grid.
        savedScrollPosition = getFirstVisiblePosition();

        // Only an actual orientation change with a loaded shop moves and resizes the header,
        // recomputes columns and redraws the grid.
        if (orientation != newConfig.orientation && shop != null)
        {
            updateHeader(shop);
            if (isHolderInSync())
            {
                updateHolder();
            }
            updateColumnCount();
            adapter.notifyDataSetChanged();
        }

        orientation = newConfig.orientation;
    }

    /*
    =======================================================================================
    DetailHolder
    =======================================================================================
     */
    private abstract static class DetailHolder extends RecyclerView.ViewHolder
    {
        /**
         * Each variant states which loaded data it depends on; isHolderInSync compares these flags
         * with the fragment's state before binding.
         */
        DetailHolder(View itemView)
        {
            super(itemView);
        }

        abstract boolean isVotable();

        abstract boolean showsVoteCount();

        abstract boolean updatesOnSelection();

        abstract void bind();
    }

    /**
     * Shows the shop's article; needs neither contest nor participant and ignores package
     * selection, so it reports false for all three flags.
     */
    private class ArticleHolder extends DetailHolder
    {
        private final BelsatroArticleView articleView;

        ArticleHolder(final View itemView)
        {
            super(itemView);

            articleView = itemView.findViewById(R.id.shop_articleview);
            articleView.setThumbnails(true);
        }

        @Override
        public boolean isVotable()
        {
            return false;
        }

        @Override
        public boolean showsVoteCount()
        {
            return false;
        }

        @Override
        public boolean updatesOnSelection()
        {
            return false;
        }

        @Override
        public void bind()
        {
            articleView.setArticleData(shop != null ? shop.getArticle() : null);
        }
    }

    /*
    =======================================================================================
    ContestHolder
    =======================================================================================
     */
    private class ContestHolder extends DetailHolder
    {
        /**
         * Non-static so bind reads the fragment's shop, shopPackage, contestData and participant
         * directly.
         */
        final ViewGroup voteContainer;
        final BelsatroParallaxImageView parallaxImage;
        final ImageView votedIcon;
        final BelsatroVoteCountStar freeVoteStar, starVoteStar, totalVoteStar;
        final TextView titleText, descriptionText;

        ContestHolder(final View itemView)
        {
            super(itemView);

            // Binding
            voteContainer = itemView.findViewById(R.id.shopinfo_votecontainer);
            parallaxImage = itemView.findViewById(R.id.shopinfo_image);
            votedIcon = itemView.findViewById(R.id.shopinfo_voteverified);
            freeVoteStar = itemView.findViewById(R.id.shopinfo_freevotecount);
            starVoteStar = itemView.findViewById(R.id.shopinfo_starvotecount);
            totalVoteStar = itemView.findViewById(R.id.shopinfo_totalvotecount);
            titleText = itemView.findViewById(R.id.shopinfo_title);
            descriptionText = itemView.findViewById(R.id.shopinfo_description);

            parallaxImage.setParallaxTopOffset(itemView.getContext().getResources().getDimensionPixelSize(R.dimen.shop_parallax_top_offset));
            // Shown here; bind hides it again when no participant is loaded.
            setVoteContainerVisible(true);
        }

        private void setVoteContainerVisible(boolean visible)
        {
            voteContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        @Override
        public boolean isVotable()
        {
            return true;
        }

        @Override
        public boolean showsVoteCount()
        {
            return true;
        }

        @Override
        public boolean updatesOnSelection()
        {
            return true;
        }

        @Override
        public void bind()
        {
            // The total star shows the selected package's vote count and is blanked when no
            // package is selected, independent of the participant.
            if (shopPackage != null)
            {
                totalVoteStar.setText(BelsatroUtil.text().formatNumber(shopPackage.getGet_votes_count()));
            }
            else
            {
                totalVoteStar.setText("");
            }

            // Image
            BelsatroImageData shopImage = shop != null ? shop.getImage() : null;

            // With a participant the shop image is preferred, falling back to the participant's
            // image.
            if (participant != null)
            {
                if (shopImage == null)
                {
                    shopImage = participant.getImage();
                }

                if (shopImage != null)
                {
                    imageLoader.loadImage(shopImage.getImageChooser(), parallaxImage);
                }

                // Title
                String shopTitle = null;
                String shopDescription = null;
                if (shop != null)
                {
                    shopTitle = shop.getTitle_template();
                    shopDescription = shop.getDescription_template();
                }

                // Only a null template falls back to the default; an empty template goes to the
                // formatter as is, unlike the button template.
                if (shopTitle == null)
                {
                    shopTitle = BelsatroSettings.getResourceString(R.string.shop_title_default);
                }
                if (shopDescription == null)
                {
                    shopDescription = BelsatroSettings.getResourceString(R.string.shop_description_default);
                }

                titleText.setText(new ShopMessageFormatter(shop, shopPackage)
                        .withContestData(contestData)
                        .withParticipant(participant)
                        .resolve(shopTitle));
                descriptionText.setText(new ShopMessageFormatter(shop, shopPackage)
                        .withContestData(contestData)
                        .withParticipant(participant)
                        .resolve(shopDescription));


                // Votes
                if (participant.hasVoted())
                {
                    votedIcon.setVisibility(View.VISIBLE);
                }
                else
                {
                    votedIcon.setVisibility(View.GONE);
                }

                int freeVoteCount = participant.getMy_free_vote_count();
                // Free and star vote badges are shown only for positive counts, while their text
                // is set either way.
                if (freeVoteCount > 0)
                {
                    freeVoteStar.setVisibility(View.VISIBLE);
                }
                else
                {
                    freeVoteStar.setVisibility(View.GONE);
                }
                freeVoteStar.setText(BelsatroUtil.text().formatNumber(freeVoteCount));

                int starVoteCount = participant.getMy_star_vote_count();
                if (starVoteCount > 0)
                {
                    starVoteStar.setVisibility(View.VISIBLE);
                }
                else
                {
                    starVoteStar.setVisibility(View.GONE);
                }
                starVoteStar.setText(BelsatroUtil.text().formatNumber(starVoteCount));
            }
            else
            {
                // Without a participant the header is emptied and any pending image load into it
                // is cancelled.
                parallaxImage.setImageBitmap(null);
                ImageLoader.cancelLoad(parallaxImage);
                starVoteStar.setVisibility(View.GONE);
                titleText.setText("");
                descriptionText.setText("");
                votedIcon.setVisibility(View.GONE);
                freeVoteStar.setText("");
                starVoteStar.setText("");
                freeVoteStar.setVisibility(View.GONE);
                starVoteStar.setVisibility(View.GONE);
            }

            // Runs on every bind in both branches; the vote container is shown only with a
            // participant.
            setVoteContainerVisible(participant != null);
        }
    }
}
