/*
 * Shows a shop screen where the user picks one vote package from a grid and buys it for a contest
 * participant. onCreateView wires the views, the adapter and the purchase button, sets up the grid
 * and starts loading; the updateContent override calls loadShopData, which requests the shop and,
 * when contest and participant keys are both in the arguments, the contest data as a separate
 * request. When the shop arrives, the button text and the header are built and the shop manager is
 * asked for packages, which showPackages puts into the adapter after the header row. Contest data
 * arrives on its own and refreshes the header once canUpdateHeader finds every piece the chosen
 * header type needs. The adapter's selection, the selectedPackage field and the header view holder
 * share state, and a purchase locks the selection until one of the two purchase listeners unlocks
 * or closes the screen.
 */
package com.belsatro.sdk.activity.purchase.multi;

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
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.belsatro.sdk.BelsatroSDK;
import com.belsatro.sdk.BelsatroSdkHelper;
import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.BelsatroBaseActivity;
import com.belsatro.sdk.activity.content.BelsatroContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.purchase.ShopFormatter;
import com.belsatro.sdk.db.realm.model.ImageIdentifierInterface;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestParticipant;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroShop;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroShopPackage;
import com.belsatro.sdk.service.analytics.BelsatroAnalytic;
import com.belsatro.sdk.service.purchase.BelsatroShopManagerInterface;
import com.belsatro.sdk.service.purchase.ShopPackagePurchaseErrorListener;
import com.belsatro.sdk.service.purchase.ShopPackagePurchaseSuccessListener;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.view.article.BelsatroArticleView;
import com.belsatro.sdk.util.view.contest.BelsatroVoteCountStar;
import com.belsatro.sdk.util.view.contest.skin.ContestDataLoader;
import com.belsatro.sdk.util.view.image.BelsatroParallaxImageView;

import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class BelsatroMultiItemShopFragment extends BelsatroContentFragment {
    private static final String TAG = BelsatroMultiItemShopFragment.class.getSimpleName();
    /**
     * Created in onCreateView, so the later methods dereference it without a null check; row 0 is
     * always the portrait header container.
     */
    @Nullable private ShopPackageAdapter adapter;
    /**
     * Set by onContestDataLoaded and cleared by onContestDataFailed; loadShopData also uses its
     * shop key when the arguments carry none.
     */
    @Nullable private BelsatroContestData contestData;
    @Nullable private BelsatroShop belsatroShop;
    @Nullable private BelsatroShopManagerInterface shopManager;

    @Nullable private BelsatroContestParticipant participant;
    /**
     * Mirrors the adapter's selection; written by onPackageSelected and updateHeader, and read by
     * ParticipantHeaderVH.update and the button text formatter.
     */
    @Nullable private BelsatroShopPackage selectedPackage;

    /**
     * The portrait container scrolls with the grid as an adapter header row, while the landscape
     * one is part of the fragment layout; headerVH's view is attached to only one of them at a
     * time.
     */
    @Nullable private ViewGroup headerContainerPortrait;
    @Nullable private ViewGroup headerContainerLandscape;
    @Nullable private UpdateableViewHolder headerVH;

    @Nullable private LinearLayout recyclerContainer;
    @Nullable private RecyclerView recyclerView;
    @Nullable private ProgressBar packageLoadingSpinner;
    @Nullable private Button purchaseButton;
    @Nullable private ProgressBar purchaseSpinner;
    @Nullable private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Starts undefined, so the first configuration change with a defined orientation counts as a
     * real change.
     */
    private int previousOrientation = Configuration.ORIENTATION_UNDEFINED;
    /**
     * First visible grid position saved before a rebuild; -1 means none, and updateAdapter scrolls
     * back only when the value is within the adapter's item count.
     */
    private int adapterPosition = -1;

    /**
     * On success the purchase spinner is hidden and the screen closed.
     */
    private ShopPackagePurchaseSuccessListener purchaseSuccessListener = new ShopPackagePurchaseSuccessListener() {
        @Override public void onPurchaseSuccess() {
            purchaseSpinner.setVisibility(View.GONE);
            finish();
        }
    };

    /**
     * On error the UI returns to a buyable state: the button is enabled again and the selection
     * unlocked so another package can be picked; the code and message are not shown.
     */
    private ShopPackagePurchaseErrorListener purchaseErrorListener = new ShopPackagePurchaseErrorListener() {
        @Override public void onPurchaseError(int responseCode, String debugMessage) {
            purchaseSpinner.setVisibility(View.GONE);
            purchaseButton.setEnabled(true);
            adapter.setSelectionLocked(false);
        }
    };

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Captured before the grid is rebuilt, because updateAdapter reads it to restore the
        // scroll position.
        adapterPosition = getCurrentAdapterPosition();

        // Other configuration changes only record the orientation; without a loaded shop nothing
        // is rebuilt, since the header type depends on the shop.
        if (previousOrientation != newConfig.orientation) {
            if (belsatroShop != null) {
                createAndAttachHeader(belsatroShop);
                if (canUpdateHeader()) {
                    updateHeader();
                }
                // Recomputes the column count for the new orientation before the full redraw.
                updateAdapter();
                adapter.notifyDataSetChanged();
            }
        }

        previousOrientation = newConfig.orientation;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.choicley_shop_fragment_multi_item, container, false);
        swipeRefreshLayout = layout.findViewById(R.id.belsatro_shop_fragment_multi_item_swipe_refresh);

        // Without a shop manager nothing can be loaded or bought, so the fragment closes and
        // returns the layout with no views wired.
        shopManager = BelsatroSettings.config().getShopManager();
        if (shopManager == null) {
            e("Unable to open shop, ShopManager is null");
            finish();
            return layout;
        }

        Context context = inflater.getContext();

        // Paired with endConnection in onDestroy.
        shopManager.startConnection(inflater.getContext());

        recyclerContainer = layout.findViewById(R.id.belsatro_purchase_fragment_recycler_container);
        recyclerView = layout.findViewById(R.id.belsatro_purchase_recycler);
        packageLoadingSpinner = layout.findViewById(R.id.belsatro_purchase_fragment_package_loading_spinner);
        purchaseButton = layout.findViewById(R.id.belsatro_purchase_button);
        purchaseSpinner = layout.findViewById(R.id.belsatro_purchase_button_spinner);

        swipeRefreshLayout.setOnRefreshListener(onRefreshListener);

        recyclerView.setHasFixedSize(true);

        adapter = new ShopPackageAdapter();
        recyclerView.setAdapter(adapter);

        // Built in code rather than inflated because it is handed to the adapter as a header row;
        // WRAP_CONTENT height lets the header view's own layout params size it.
        headerContainerPortrait = new FrameLayout(context);
        headerContainerPortrait.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        headerContainerLandscape = layout.findViewById(R.id.belsatro_shop_fragment_header_container_landscape);

        // Initial visibility only; createAndAttachHeader sets it again once a shop is loaded.
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            headerContainerPortrait.setVisibility(View.GONE);
            headerContainerLandscape.setVisibility(View.VISIBLE);
        } else {
            headerContainerPortrait.setVisibility(View.VISIBLE);
            headerContainerLandscape.setVisibility(View.GONE);
        }

        // showPackages clears the adapter and re-adds this container at index 0, so the header
        // stays at position 0, which onContestDataLoaded relies on.
        adapter.addHeader(0, headerContainerPortrait);

        // The adapter receives onPackageSelected's result, which is always false.
        adapter.setSelectListener((isChecked, id) -> onPackageSelected(isChecked, id));

        purchaseButton.setOnClickListener(v -> onBuyClick(v));

        analyticsContestOpen();

        // Runs before updateContent so the grid layout manager is installed before any data
        // arrives.
        updateAdapter();
        updateContent();

        return layout;
    }

    @Override public void onDestroy() {
        if (shopManager != null) {
            shopManager.endConnection();
        }

        super.onDestroy();
    }

    private final SwipeRefreshLayout.OnRefreshListener onRefreshListener = () -> refreshShopData();

    @Override
    protected void updateContent(BelsatroScreenActivity context, Bundle bundle) {
        // A negative interval makes loadShopData leave the loader's own update interval untouched.
        loadShopData(-1);
    }

    /**
     * Reloads shop data with an update interval of zero.
     */
    private void refreshShopData() {
        // Zero passes the updateInterval >= 0 check in loadShopData, so it is applied to the
        // loader, unlike the -1 used by the first load.
        loadShopData(0);
    }

    /**
     * Expects fragment arguments to be present; getArguments() is dereferenced without a check.
     */
    private void loadShopData(long updateInterval) {
        final Bundle arguments = getArguments();

        final String shopKey = arguments.getString("intent_shop_key", null);
        d("open Shop[%s]", shopKey);

        // The argument key wins; only an empty argument falls back to the contest's shop key. The
        // contest request starts later in this same method, so the fallback can only apply on a
        // later call, such as a swipe refresh after contest data has arrived.
        String key = TextUtils.isEmpty(shopKey) && contestData != null ? contestData.getShop_key() : shopKey;

        // With no key only the refresh indicator stops; the package spinner is never shown.
        if (TextUtils.isEmpty(key)) {
            swipeRefreshLayout.setRefreshing(false);
            return;
        }

        setIsLoadingPackages(true);

        BelsatroSdkHelper<BelsatroShop> loader = BelsatroSDK.shop().getShop(key)
                .onData((shop) -> {
                    onShopLoaded(shop);
                })
                .onError((i, s) -> {
                    onShopLoadFailed(i, s);
                });

        // Example: the first load passes -1 and skips this step, while a refresh passes 0 and sets
        // it.
        if (updateInterval >= 0) {
            loader.setUpdateInterval(updateInterval);
        }

        loader.load();

        final String contestKey = arguments.getString("intent_contest_key", null);
        final String participantKey = arguments.getString("intent_participant_key", null);

        // Runs only when both keys are non-empty, and uses a seven-day interval for both kinds of
        // data. Its result arrives independently of the shop callback, so either may come first,
        // which is why header updates are gated by canUpdateHeader.
        if (!TextUtils.isEmpty(contestKey) && !TextUtils.isEmpty(participantKey)) {
            new ContestDataLoader.Builder()
                    .setContestKey(contestKey)
                    .setSingleParticipantKey(participantKey)
                    .setDataUpdateInterval(TimeUnit.DAYS.toMillis(7))
                    .setActiveDataUpdateInterval(TimeUnit.DAYS.toMillis(7))
                    .setNeedsActiveData(false)
                    .build()
                    .setOnDataListener((cud, cpd) -> onContestDataLoaded(cud, cpd))
                    .setOnErrorListener((code, s) -> onContestDataFailed(code, s))
                    .load();
        }
    }

    private void onShopLoaded(BelsatroShop belsatroShop) {
        // Stops the pull-to-refresh indicator whether or not a shop came back; a null shop leaves
        // the previous state in place.
        swipeRefreshLayout.setRefreshing(false);
        if (belsatroShop == null) {
            return;
        }

        this.belsatroShop = belsatroShop;

        // Falls back to the built-in buy string only when the template is null or empty, then
        // fills it from the shop, the current selection, contest data and participant, any of
        // which may still be null at this point.
        String shopButtonTemplate = belsatroShop.getOk_button_template();
        String shopButtonText = TextUtils.isEmpty(shopButtonTemplate) ?
                BelsatroSettings.getString(R.string.belsatro_buy) : shopButtonTemplate;

        shopButtonText = new ShopFormatter(belsatroShop, selectedPackage)
                .setContestData(contestData)
                .setParticipant(participant)
                .format(shopButtonText);

        purchaseButton.setText(shopButtonText);

        adapter.setShop(belsatroShop);

        // Reuses an existing header view holder and moves it into the container for the current
        // orientation.
        createAndAttachHeader(belsatroShop);

        if (canUpdateHeader()) {
            updateHeader();
        }

        // Packages load asynchronously; showPackages rebuilds every adapter row when they arrive.
        shopManager.loadPackages(belsatroShop, (packages) -> {
            showPackages(packages);
        });
    }

    private void onBuyClick(View v) {
        // A click with no activity, shop, selected package or participant does nothing.
        BelsatroShopPackage pkg = getSelectedPackage();

        BelsatroBaseActivity activity = (BelsatroBaseActivity) getActivity();
        if (activity != null && belsatroShop != null && pkg != null && participant != null) {
            // Locks the UI so the package cannot change while a purchase runs; the success or
            // error listener undoes this.
            purchaseButton.setEnabled(false);
            purchaseSpinner.setVisibility(View.VISIBLE);
            adapter.setSelectionLocked(true);

            if (participant != null) {
                // The connection is started again with the activity before buying.
                shopManager.startConnection(activity);
                shopManager.buyVotes(activity, contestData, participant, belsatroShop, pkg, purchaseSuccessListener, purchaseErrorListener);
            } else {
                w("Unknown purchase action, no participant given");
                Toast.makeText(getActivity(), "Unknown purchase action", Toast.LENGTH_SHORT).show();
            }
        }
    }

    // We fail silently
    private void onShopLoadFailed(int errorCode, String errorMessage) {
        // Only the refresh indicator is stopped; any shop and packages already shown stay as they
        // are.
        swipeRefreshLayout.setRefreshing(false);
    }

    private void onContestDataLoaded(BelsatroContestData cud, List<BelsatroContestParticipant> cpd) {
        contestData = cud;
        // Assumes the list holds at least one entry, since only one participant key was requested;
        // get(0) throws on an empty list.
        participant = cpd.get(0);

        // The adapter gets the same contest data and participant that the header and button
        // formatter use.
        adapter.setContestData(contestData);
        adapter.setParticipant(participant);

        // headerVH is still null if the shop has not loaded yet; onShopLoaded updates the header
        // later in that case.
        if (headerVH != null && canUpdateHeader()) {
            updateHeader();
            adapter.notifyItemChanged(0);
        }
    }

    private void setIsLoadingPackages(boolean isLoading) {
        packageLoadingSpinner.setVisibility(isLoading ? View.VISIBLE : View.GONE);
    }

    // We fail silently
    private void onContestDataFailed(int code, String bodyString) {
        // Clearing both fields makes canUpdateHeader fail for a participant header, since that
        // header needs both.
        contestData = null;
        participant = null;
    }

    private void updateHeader() {
        // Syncs the field from the adapter first, because ParticipantHeaderVH.update reads
        // selectedPackage.
        selectedPackage = getSelectedPackage();
        if (headerVH != null) {
            headerVH.update();
        }
    }

    private void analyticsContestOpen() {
        final Bundle arguments = getArguments();
        // Analytics need the shop key; the contest and participant keys may be null and are sent
        // as they are.
        if (arguments == null) {
            return;
        }

        String shopKey = arguments.getString("intent_shop_key", null);

        if (TextUtils.isEmpty(shopKey)) {
            w("Unable to make analytics, ShopData is null");
            return;
        }

        String contestKey = arguments.getString("intent_contest_key", null);
        String participantKey = arguments.getString("intent_participant_key", null);

        // One event records open and close, driven by the fragment's lifecycle.
        BelsatroAnalytic.event("shop")
                .setAction("open", "close")
                .addData("contest", contestKey)
                .addData("participant", participantKey)
                .addData("key", shopKey)
                .startObservingLifecycle(this);
    }

    private void createAndAttachHeader(BelsatroShop belsatroShop) {
        Context context = getContext();

        if (context == null) {
            return;
        }

        // A view can have only one parent, so it is detached from both containers before being
        // added again; addView would throw if it were still attached.
        if (headerVH != null) {
            headerContainerPortrait.removeView(headerVH.itemView);
            headerContainerLandscape.removeView(headerVH.itemView);
        }

        boolean isArticle = isArticleHeader(belsatroShop);
        int orientation = context.getResources().getConfiguration().orientation;

        // The header type is chosen only when no view holder exists yet; later calls keep the
        // existing holder even if a reloaded shop would pick the other type.
        if (headerVH == null) {
            if (isArticle) {
                View articleHeader = LayoutInflater.from(context).inflate(R.layout.shop_header_article, null);
                headerVH = new ArticleHeaderVH(articleHeader);
            } else {
                View partHeader = LayoutInflater.from(context).inflate(R.layout.shop_header_participant, null);
                headerVH = new ParticipantHeaderVH(partHeader);
            }
        }

        // Participant header in portrait keeps a fixed aspect ratio to the window width
        if (isArticle || orientation == Configuration.ORIENTATION_LANDSCAPE) {
            headerVH.itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            // Example: a 1080 px wide window gives a header height of 1080 / 1.44 = 750 px.
            float windowWidth = BelsatroUtil.view().getWindowWidth(context);
            headerVH.itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(windowWidth / ParticipantHeaderVH.ASPECT_RATIO)));
        }

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Index 0 puts the header first in its container.
            headerContainerLandscape.addView(headerVH.itemView, 0);
            headerContainerPortrait.setVisibility(View.GONE);
            headerContainerLandscape.setVisibility(View.VISIBLE);
        } else {
            headerContainerPortrait.addView(headerVH.itemView, 0);
            headerContainerLandscape.setVisibility(View.GONE);
            headerContainerPortrait.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each piece of data must be present exactly when the header needs it. Example: a participant
     * header needs both, so with a participant but no contest data the check is (true == true) and
     * (false == true), which is false. An article header needs neither, so it passes only while
     * participant and contestData are both null.
     */
    private boolean canUpdateHeader() {
        return headerVH != null && belsatroShop != null
                && (participant != null) == headerVH.needsParticipantData()
                && (contestData != null) == headerVH.needsContestData();
    }

    private boolean onPackageSelected(boolean isChecked, long id) {
        // While a purchase runs, selection changes are refused and the state stays as it was.
        if (adapter.isSelectionLocked()) {
            return false;
        }

        // Unchecking clears the selection; checking looks the package up by its id in the adapter.
        if (isChecked) {
            selectedPackage = adapter.getItemForID(id);
        } else {
            selectedPackage = null;
        }

        if (selectedPackage != null) {
            purchaseButton.setEnabled(true);
        } else {
            purchaseSpinner.setVisibility(View.GONE);
            purchaseButton.setEnabled(false);
        }

        if (headerVH != null && canUpdateHeader()) {
            // Only headers that show the selected package are refreshed; an article header is left
            // untouched.
            if (headerVH.shouldBeUpdatedOnPackageSelection()) {
                headerVH.update();
            }
        }

        return false;
    }

    private void showPackages(List<BelsatroShopPackage> packages) {
        // clear() also removes the header row, so it is added back at index 0 before any package.
        adapter.clear();
        adapter.addHeader(0, headerContainerPortrait);

        // The out-of-free-vote row depends on contest data already being loaded when packages
        // arrive; data that arrives later does not add it.
        if (contestData != null && contestData.isRenewEnabled()) {
            adapter.addOutOfFreeVoteVH();
        }

        for (int i = 0; i < packages.size(); i++) {
            adapter.add(packages.get(i));
        }

        // The package spinner is hidden only here, after packages have been placed.
        setIsLoadingPackages(false);

        adapter.notifyDataSetChanged();
    }

    @Nullable
    private BelsatroShopPackage getSelectedPackage() {
        // Returns the last non-null package found while iterating the set, or null for a null or
        // empty set; with several entries the result depends on the set's order.
        Set<BelsatroShopPackage> selected = adapter.getSelected();
        BelsatroShopPackage selectedPackage = null;
        if (selected != null) {
            for (BelsatroShopPackage pkg : selected) {
                if (pkg != null) {
                    selectedPackage = pkg;
                }
            }
        }

        return selectedPackage;
    }

    private void updateAdapter() {
        Context context = getContext();
        if (context == null) {
            return;
        }

        // A proportion of 1 in portrait and 0.5 in landscape goes to getOptimalColumnCount
        // together with the preferred and minimum row width.
        float disproportion = 1f;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            disproportion = 0.5f;
        }

        Context settingsContext = BelsatroSettings.getContext();
        Resources res = settingsContext.getResources();
        // Although named columnWidth, the result is used as a column count: it is logged as one
        // and passed to setColumnCount.
        int columnWidth = BelsatroSettings.config().getOptimalColumnCount(getContext(),
                res.getDimension(R.dimen.belsatro_purchase_product_row_width),
                res.getDimension(R.dimen.belsatro_purchase_product_row_min_width),
                disproportion);

        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        GridLayoutManager gridLayoutManager = layoutManager instanceof GridLayoutManager ? (GridLayoutManager) layoutManager : null;
        // The grid layout manager is created only once; later calls just change the adapter's
        // column count.
        if (gridLayoutManager == null) {
            gridLayoutManager = adapter.getGridLayoutManager(getContext(), columnWidth);
            recyclerView.setLayoutManager(gridLayoutManager);
        }

        adapter.setColumnCount(columnWidth);

        d("Column count = " + columnWidth);

        // Scrolls back to the saved position only when it is between 0 and the item count.
        if (adapterPosition >= 0 && adapterPosition < adapter.getRealItemCount()) {
            recyclerView.scrollToPosition(adapterPosition);
        }
    }

    private int getCurrentAdapterPosition() {
        LinearLayoutManager layoutManager = null;
        // Only a GridLayoutManager yields a position; any other manager, or none, gives -1.
        if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
        }
        return layoutManager != null ? layoutManager.findFirstVisibleItemPosition() : -1;
    }

    private static String addCurlyAndEscape(String input) {
        return input == null ? null : "\\{" + input + "\\}";
    }

    private static boolean isArticleHeader(BelsatroShop shop) {
        // An article header is used only when the shop has an article and its type is
        // "participant_vote"; any other case gets the participant header.
        return shop.getArticle() != null && "participant_vote".equals(shop.getShop_type());
    }

    /**
     * Contract used by canUpdateHeader and onPackageSelected to decide when and whether the header
     * redraws.
     */
    private abstract static class UpdateableViewHolder extends RecyclerView.ViewHolder {
        UpdateableViewHolder(@NonNull View itemView) {
            super(itemView);
        }

        abstract void update();
        abstract boolean needsContestData();
        abstract boolean needsParticipantData();

        abstract boolean shouldBeUpdatedOnPackageSelection();
    }

    /**
     * Inner class so update can read the fragment's shop, participant, contest data and selected
     * package; ASPECT_RATIO is width over height in portrait.
     */
    private class ParticipantHeaderVH extends UpdateableViewHolder {
        static final float ASPECT_RATIO = 1.44F;

        ViewGroup loadingSpinnerLayout;
        @NonNull BelsatroParallaxImageView participantImageView;
        @NonNull ImageView myChoiceIconImageView;
        @NonNull BelsatroVoteCountStar greenVoteCountStar;
        @NonNull BelsatroVoteCountStar goldVoteCountStar;
        @NonNull BelsatroVoteCountStar goldVoteGetCountStar;
        @NonNull TextView titleTextView;
        @NonNull TextView descriptionTextView;

        ParticipantHeaderVH(@NonNull View itemView) {
            super(itemView);

            loadingSpinnerLayout = itemView.findViewById(R.id.shop_header_participant_loading_spinner_layout);
            participantImageView = itemView.findViewById(R.id.shop_header_participant_image_parallax);
            myChoiceIconImageView = itemView.findViewById(R.id.shop_header_participant_my_choice_icon);
            greenVoteCountStar = itemView.findViewById(R.id.shop_header_participant_green_vote_count_star);
            goldVoteCountStar = itemView.findViewById(R.id.shop_header_participant_gold_vote_count_star);
            goldVoteGetCountStar = itemView.findViewById(R.id.shop_header_participant_gold_vote_get_count_star);
            titleTextView = itemView.findViewById(R.id.shop_header_participant_title);
            descriptionTextView = itemView.findViewById(R.id.shop_header_participant_description);

            // The parallax offset is the action bar height.
            participantImageView.setParallaxTopOffset(itemView.getContext().getResources().getDimensionPixelSize(R.dimen.belsatro_actionbar_height));

            // The spinner shows until the first update call.
            setParticipantIsLoading(true);
        }

        private void setParticipantIsLoading(boolean isLoading) {
            loadingSpinnerLayout.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        }

        @Override
        public void update() {
            if (selectedPackage != null) {
                // The gold star for votes to get shows the selected package's vote count, or
                // nothing when no package is selected.
                goldVoteGetCountStar.setText(BelsatroUtil.text().formatNumber(selectedPackage.getGet_votes_count()));
            } else {
                goldVoteGetCountStar.setText("");
            }

            // The shop's image takes precedence over the participant's image
            ImageIdentifierInterface image = belsatroShop != null ? belsatroShop.getImage() : null;

            if (participant != null) {
                // The participant's image is used only when the shop has none; with neither, the
                // current image is kept.
                if (image == null) {
                    image = participant.getImage();
                }

                if (image != null) {
                    is.setImage(image.getImageChooser(), participantImageView);
                }

                String titleTemplate = null;
                String descTemplate = null;
                if (belsatroShop != null) {
                    titleTemplate = belsatroShop.getTitle_template();
                    descTemplate = belsatroShop.getDescription_template();
                }

                // Only null templates get the built-in strings; an empty template is formatted as
                // it is.
                if (titleTemplate == null) {
                    titleTemplate = BelsatroSettings.getString(R.string.belsatro_buy_more);
                }

                if (descTemplate == null) {
                    descTemplate = BelsatroSettings.getString(R.string.belsatro_premium_votes);
                }

                titleTemplate = new ShopFormatter(belsatroShop, selectedPackage)
                        .setContestData(contestData)
                        .setParticipant(participant)
                        .format(titleTemplate);

                descTemplate = new ShopFormatter(belsatroShop, selectedPackage)
                        .setContestData(contestData)
                        .setParticipant(participant)
                        .format(descTemplate);

                titleTextView.setText(titleTemplate);
                descriptionTextView.setText(descTemplate);

                // The my-choice icon shows only if this participant has been voted for.
                if (participant.hasVoted()) {
                    myChoiceIconImageView.setVisibility(View.VISIBLE);
                } else {
                    myChoiceIconImageView.setVisibility(View.GONE);
                }

                int myFreeVoteCount = participant.getMy_free_vote_count();
                // Stars are hidden for counts of zero or below, but their text is still set.
                if (myFreeVoteCount > 0) {
                    greenVoteCountStar.setVisibility(View.VISIBLE);
                } else {
                    greenVoteCountStar.setVisibility(View.GONE);
                }
                greenVoteCountStar.setText(BelsatroUtil.text().formatNumber(myFreeVoteCount));

                int myStarVoteCount = participant.getMy_star_vote_count();
                if (myStarVoteCount > 0) {
                    goldVoteCountStar.setVisibility(View.VISIBLE);
                } else {
                    goldVoteCountStar.setVisibility(View.GONE);
                }
                goldVoteCountStar.setText(BelsatroUtil.text().formatNumber(myStarVoteCount));
            } else {
                // Without a participant the image, texts, icon and every star are cleared and
                // hidden.
                participantImageView.setImageBitmap(null);
                is.clearTag(participantImageView);
                goldVoteCountStar.setVisibility(View.GONE);

                titleTextView.setText("");
                descriptionTextView.setText("");
                myChoiceIconImageView.setVisibility(View.GONE);
                greenVoteCountStar.setText("");
                goldVoteCountStar.setText("");
                greenVoteCountStar.setVisibility(View.GONE);
                goldVoteCountStar.setVisibility(View.GONE);
            }

            // The loading spinner is hidden on either branch.
            setParticipantIsLoading(false);
        }

        /**
         * Requiring both means this header redraws only after contest data and the participant
         * have both loaded.
         */
        @Override public boolean needsContestData() {
            return true;
        }

        @Override public boolean needsParticipantData() {
            return true;
        }

        @Override public boolean shouldBeUpdatedOnPackageSelection() {
            return true;
        }
    }

    /**
     * Shows the shop's article; it needs neither contest nor participant data and ignores package
     * selection.
     */
    private class ArticleHeaderVH extends UpdateableViewHolder {
        @NonNull BelsatroArticleView articleView;

        ArticleHeaderVH(@NonNull View itemView) {
            super(itemView);
            articleView = itemView.findViewById(R.id.shop_header_article_view);
            // Article thumbnails are turned on for the header.
            articleView.setThumbnails(true);
        }

        @Override public void update() {
            articleView.update(belsatroShop != null ? belsatroShop.getArticle() : null);
        }

        @Override public boolean needsContestData() {
            return false;
        }

        @Override public boolean needsParticipantData() {
            return false;
        }

        @Override public boolean shouldBeUpdatedOnPackageSelection() {
            return false;
        }
    }
}
