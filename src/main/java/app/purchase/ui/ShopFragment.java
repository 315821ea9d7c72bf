/*
 * Displays a shop screen. It loads the shop definition for the key in the arguments, asks the shop
 * manager for the matching product packages, and keeps both in a PurchaseSession. Depending on
 * whether the current purchase's subscription grants access, it shows a package list, a
 * subscription view, or an error card in a child fragment. When a package is chosen, the code
 * loads purchases and then either restores, re-checks access, or launches a purchase whose outcome
 * returns through the registered purchaseCallback. Once an active subscription exists,
 * after-purchase navigation runs once: it either closes this screen while opening a URL, or
 * replaces this fragment with a target frame.
 */
package app.purchase.ui;

import com.belsatro.sdk.R;
import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.content.BelsatroContentClickListener;
import app.core.BelsatroSettings;
import app.resources2.CacheHelpers;
import app.resources2.DataLoader;
import app.resources2.ResourceIds;
import app.resources2.StringRes;
import app.shop2.ShopStatusFragment;
import app.shop5.RestoreSubscriptionRequest;
import app.ui2.BaseActivity;

import com.belsatro.sdk.activity.content.BaseContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.content.MessageCardFragment;
import com.belsatro.sdk.db.realm.model.app.BelsatroNavigationData;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroPurchaseData;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroShop;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroShopPackage;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroSubscriptionData;
import com.belsatro.sdk.util.view.article.BelsatroArticleView;

import events.WorkService;

import shop.PurchaseCallback;

import util.BackHandler;
import util.BackHandlers;
import util.ResultCallback;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class ShopFragment extends ShopStatusFragment {

    private BelsatroArticleView articleView;
    private ViewGroup contentContainer;
    private TextView buyButton;
    private TextView supportLink;
    private Button continueButton;
    /**
     * Created on the first successful shop load in onShopLoaded and dropped in onDestroyView, so
     * every user of it null-checks it first.
     */
    protected PurchaseSession shopSession;

    private SwipeRefreshLayout swipeRefresh;
    /**
     * Holds the orientation seen at view creation or at purchase launch; onConfigurationChanged
     * compares against it to decide whether to recreate the activity.
     */
    private int orientation = 0;
    /**
     * Added to the host activity's back listeners in onCreateView and removed in onDestroyView, so
     * back presses pop this fragment's child back stack first.
     */
    private final BackHandler shopSessionListener = new PurchaseDelegate();

    private final SwipeRefreshLayout.OnRefreshListener refreshListener =
            () -> ShopFragment.this.refreshShop();

    /**
     * Set true right before a purchase is launched and cleared by either purchaseCallback method;
     * while true, pause and resume toggle the loading phase, and orientation changes do not
     * recreate the activity.
     */
    private boolean purchaseInProgress;
    private final PurchaseCallback purchaseCallback = new PurchaseCallback() {
        @Override
        public void onPurchaseResult(
                @Nullable final BelsatroPurchaseData purchase,
                final int errorCode,
                final String errorMessage
        ) {
            // Clears the in-flight flag before the toast, so a later orientation change recreates
            // the activity normally again.
            purchaseInProgress = false;
            Toast.makeText(
                    ShopFragment.this.getContext(),
                    BelsatroSettings.getResourceString(R.string.purchase_failed),
                    Toast.LENGTH_LONG
            ).show();

            // The content restart is posted through WorkService.runOnMain, so the view change runs
            // on the main thread.
            WorkService.runOnMain(() -> {
                restartContent();
            });
        }

        private void restartContent() {
            startContentPhase2();
        }

        @Override
        public void onPurchaseComplete(final BelsatroPurchaseData purchase) {
            purchaseInProgress = false;
            Toast.makeText(
                    BelsatroSettings.getContext(),
                    BelsatroSettings.getResourceString(R.string.purchase_successful),
                    Toast.LENGTH_LONG
            ).show();
            // The refresh runs first so the session's purchase data includes the new purchase;
            // maybeNavigateAfterPurchase only navigates if that purchase now grants access.
            refreshPurchaseUi();
            maybeNavigateAfterPurchase();
        }
    };
    /**
     * Guards after-purchase navigation so it fires at most once per fragment instance; nothing in
     * this class sets it back to false.
     */
    private boolean navigationDone = false;
    /**
     * Set by the restore panel when the shop manager reports a purchase, and read by
     * restorePurchase; null means there is nothing to restore.
     */
    private BelsatroPurchaseData pendingPurchase;
    private final PackageCallback packageCallback = this::onPackageSelected;

    /**
     * An explicit "shop_redirect" argument overrides the internal URL from the navigation data in
     * both branches of applyAfterPurchaseNavigation.
     */
    @Nullable
    private String getShopRedirect() {
        Bundle b = getArguments();
        if (b == null) return null;
        return b.getString("shop_redirect", null);
    }

    private void navigateAfterPurchase() {
        logVerbose("internalAfterPurchaseNavigation()");

        // The callback receives null when there is no purchase or no package match, and
        // applyAfterPurchaseNavigation then only logs.
        fetchAfterPurchaseNavigation(data -> {
            applyAfterPurchaseNavigation((BelsatroNavigationData) data);
        });
    }

    /**
     * Returns true when there are no arguments or no session. Otherwise it returns false if
     * "manage_subscription" is set, if no subscription data exists, or if that subscription lacks
     * access. For example, arguments with manage_subscription=true and an active subscription give
     * false, so checkSubscriptionAccess shows content instead of navigating.
     */
    private boolean isSubscriptionPromptNeeded() {
        BelsatroSubscriptionData sub = null;
        Bundle b = getArguments();
        boolean needed = true;
        if (b != null && shopSession != null) {
            BelsatroPurchaseData purchase = shopSession.getPurchaseData();
            if (purchase != null) {
                sub = purchase.getSubscriptionData();
            }

            if (b.getBoolean("manage_subscription", false) || shopSession == null || sub == null
                    || !sub.hasAccess()) {
                needed = false;
            }
        }

        return needed;
    }

    private void handlePurchaseOffers(final boolean hasAccess, final BelsatroShopPackage pkg, final BaseActivity act, final List offers) {
        // Refreshing first makes shopSession's purchase data reflect the purchases the caller just
        // loaded, before the decisions below read it.
        refreshPurchaseUi();

        final BelsatroPurchaseData purchase = shopSession.getPurchaseData();
        if (purchase != null) {
            BelsatroSubscriptionData sub = purchase.getSubscriptionData();
            // A purchased or acknowledged purchase with no Belsatro key is sent to restore instead
            // of being bought again.
            if ("purchased".equals(purchase.getStatus()) || "acknowledged".equals(purchase.getStatus())) {
                if (purchase.getBelsatroPurchaseKey() == null) {
                    restorePurchase();
                    return;
                }

                // A subscription that is already bought but has no access is re-checked rather
                // than purchased again; the false argument keeps the check from navigating away.
                if (sub != null && !sub.hasAccess()) {
                    checkSubscriptionAccess(false);
                    return;
                }
            } else {
                // hasAccess was captured in buyPackage before the refresh above, so this toast
                // appears only when access showed up during that refresh.
                if (sub != null && !hasAccess && sub.hasAccess()) {
                    Toast.makeText(BelsatroSettings.getContext(), R.string.subscription_already_active, Toast.LENGTH_LONG).show();
                }
                // Picking the package that is already active needs no purchase, so the normal
                // content is simply restored.
                if (sub != null && sub.hasAccess() && purchase.getPackageKey() != null) {
                    if (TextUtils.equals(purchase.getPackageKey(), pkg.getPackage_key())) {
                        startContentPhase2();
                        return;
                    }
                }
            }
        }

        startContentPhase2();
        // The flag and orientation are recorded before the purchase UI opens, so the rotation or
        // pause it may cause does not recreate or reset this screen mid-purchase.
        purchaseInProgress = true;
        orientation = BelsatroSettings.getContext().getResources().getConfiguration().orientation;
        if (shopManager != null) {
            shopManager.purchaseSubscription(act, shopSession.getShop(), pkg);
        }
    }

    private void onPurchaseError(final int errorCode, final String errorMessage) {
        // Any purchase-loader error is sent down the purchase failure path with code -5 and an
        // empty message, so the user sees the failure toast and the content phase restarts.
        purchaseCallback.onPurchaseResult(null, -5, "");
    }

    /**
     * Scans every package and keeps the last one whose key matches, so with duplicate keys the
     * later entry wins. The result is null for a null shop, null packages, or no match. packageKey
     * must be non-null because equals is called on it.
     */
    private static void resolveAfterPurchaseNavigation(final String packageKey, final ResultCallback callback, final BelsatroShop shop) {
        BelsatroNavigationData data = null;
        if (shop != null && shop.getPackages() != null) {
            for (BelsatroShopPackage p : shop.getPackages()) {
                if (packageKey.equals(p.getPackage_key())) {
                    data = p.getAfter_purchase_navigation();
                }
            }
        }

        callback.onResult(data);
    }

    private void applyAfterPurchaseNavigation(@Nullable final BelsatroNavigationData data) {
        if (data == null) {
            logInfo("Unable to perform after purchase navigation[null]");
            return;
        }

        // The container is cleared before either branch, so no stale shop content stays visible
        // while the screen closes or is replaced.
        contentContainer.removeAllViews();

        if (data.isIs_close_current_screen()) {
            String url = null;
            String redirect = getShopRedirect();
            if (!TextUtils.isEmpty(redirect)) {
                url = redirect;
            }

            if (TextUtils.isEmpty(url)) {
                url = data.getInternal_url();
            }

            if (!TextUtils.isEmpty(url)) {
                BelsatroContentClickListener ccl = new BelsatroContentClickListener();
                ccl.setLink(url);
                ccl.setErrorInternalUrl(data.getError_internal_url());
                // The link is opened before finishHost, so the target content starts from this
                // screen before it closes.
                ccl.openContent();
            }
            logVerbose("after purchase navigation[close current screen] self: %s", url);

            finishHost();
        } else {
            // The arguments are copied so the URL keys written below do not change this fragment's
            // own Bundle.
            Bundle args = new Bundle(getArguments());
            String url = null;
            String redirect = getShopRedirect();
            if (!TextUtils.isEmpty(redirect)) {
                url = redirect;
            }

            if (TextUtils.isEmpty(url)) {
                url = data.getInternal_url();
            }
            if (!TextUtils.isEmpty(url)) {
                args.putString("intent_internal_url", url);
            }
            logVerbose("after purchase navigation[replace self] self: %s", url);

            // The error URL is written even when it is null, which overwrites any value carried
            // over from the copied arguments.
            args.putString("intent_error_internal_url", data.getError_internal_url());
            final Fragment fragment = BelsatroNavigationData.getTargetFrame(getContext(), args);
            if (fragment != null) {
                fragment.setArguments(args);
            }
            replaceFragment(fragment);
        }

    }

    private void onShopLoadError(final int errorCode, final String errorMessage) {
        // A load error is handled exactly like an empty response: the spinner stops and the error
        // card is shown.
        onShopResponse(null);
    }

    /**
     * Pops a single child entry, then rebinds the session to whichever fragment is now visible. It
     * returns false on an empty stack so the back press falls through to the activity.
     */
    boolean popBackStackIfPossible() {
        if (getChildFragmentManager().getBackStackEntryCount() > 0) {
            getChildFragmentManager().popBackStack();
            refreshContentFragment();

            return true;
        }

        return false;
    }

    interface PackageCallback {
        void onPackageChosen(BelsatroShopPackage pkg);
    }

    private void refreshShop() {
        // A freshness interval of 0 passes the >= 0 check in loadShop and is applied to the
        // loader. updateContent passes -1 instead, which leaves the loader's default interval in
        // place.
        loadShop(0);
    }

    private void onPackageSelected(final BelsatroShopPackage pkg) {
        BelsatroPurchaseData purchaseData = null;
        if (shopSession != null) {
            purchaseData = shopSession.getPurchaseData();
        }

        BelsatroSubscriptionData subData = null;
        if (purchaseData != null) {
            subData = purchaseData.getSubscriptionData();
        }
        // An active subscription on the same package finishes via navigation instead of buying
        // again. This expects the purchase's package key to be non-null whenever subscription data
        // exists.
        if (subData != null && subData.isHas_sub_access() && purchaseData.getPackageKey().equals(pkg.getPackage_key())) {
            // finish with existing purchase
            maybeNavigateAfterPurchase();
        } else {
            buyPackage(pkg);
        }
    }

    private void onContinueClick(View v) {
        maybeNavigateAfterPurchase();
    }

    private void onRestoreSuccess() {
        refreshPurchaseUi();
        // Re-enables the restore button that restorePurchase disabled while the request was
        // running.
        buyButton.setEnabled(true);
        startContentPhase2();
    }

    private void onRestoreError(final BelsatroShopPackage p, final int errorCode) {
        // A 404 with a matched package turns the restore into a fresh purchase of that package.
        // Any other error, or no match, only restores the button and content.
        if (p != null && errorCode == 404)
            buyPackage(p);
        buyButton.setEnabled(true);
        startContentPhase2();
    }

    private static void resumeAfterRestore(ShopFragment sf) {
        // Used as the error card's secondary action, so retrying re-runs the base class's
        // view-created step.
        sf.notifyViewCreated();
    }

    private void onShopLoaded(BelsatroShop r, List packages) {
        // Bails out when detached, because the product query answers asynchronously and the
        // fragment may be gone by then.
        if (getActivity() == null)
            return;

        if (shopSession == null) {
            // The first load creates the session and wires its success and update callbacks to
            // swap content; later loads only add packages to the existing session.
            shopSession = new PurchaseSession(r, packages);

            shopSession.setOnSuccess(() -> showSubscriptionContent());
            shopSession.setOnUpdate(() -> showEmptyContent());
        } else {
            shopSession.addPackages(packages);
        }

        refreshPurchaseUi();

        BelsatroPurchaseData purchaseData = null;
        boolean subOk = false;

        if (shopSession != null) {
            purchaseData = shopSession.getPurchaseData();
        }
        if (purchaseData != null) {
            // With a purchase but no queried packages, the error card is shown. With no purchase
            // at all, the empty package list is shown even if no packages were found.
            if (packages.isEmpty()) {
                showErrorContent();
            } else {
                BelsatroSubscriptionData subData = purchaseData.getSubscriptionData();
                if (subData != null && subData.hasAccess()) {
                    showSubscriptionContent();
                    checkSubscriptionAccess(true);
                    subOk = true;
                } else {
                    showEmptyContent();
                }
            }
        } else {
            showEmptyContent();
        }

        // The access-check path decides the content phase itself inside checkSubscriptionAccess,
        // so the phase is started here only when that path was not taken.
        if (!subOk) {
            startContentPhase2();
        }
    }

    private void loadShop(long freshCacheTimeMillis) {
        final String shopKey = getShopKey();
        // Without a shop key nothing can load, so the pull-to-refresh spinner is stopped here
        // instead of in onShopResponse.
        if (TextUtils.isEmpty(shopKey)) {
            swipeRefresh.setRefreshing(false);
            return;
        }
        final DataLoader dl = CacheHelpers.getCacheManager().createShopLoader(shopKey)
                .setDataListener(data -> onShopResponse((BelsatroShop) data))
                .setErrorListener(this::onShopLoadError);
        // A negative interval, such as -1 from updateContent, leaves the loader's default update
        // interval unchanged.
        if (freshCacheTimeMillis >= 0L) {
            dl.setUpdateInterval(freshCacheTimeMillis);
        }

        dl.refresh();
    }

    private void restorePurchase() {
        if (shopSession != null && pendingPurchase != null) {
            // The button is disabled and loading is shown until onRestoreSuccess or onRestoreError
            // runs.
            buyButton.setEnabled(false);
            startLoadingPhase2();

            BelsatroShopPackage pkg = null;
            // The package is matched first by package key among the shop's packages; shop package
            // keys must be non-null because equals is called on them.
            for (BelsatroShopPackage p : shopSession.getShop().getPackages()) {
                if (p.getPackage_key().equals(pendingPurchase.getPackageKey())) {
                    pkg = p;
                    break;
                }
            }

            String playId = pendingPurchase.getPlayID();
            // The fallback matches the purchase's play ID against the session's queried packages,
            // and is tried only when no key matched and a play ID exists.
            if (pkg == null && !TextUtils.isEmpty(playId)) {
                for (BelsatroShopPackage p : shopSession.getPackages()) {
                    if (playId != null && playId.equals(p.getPlay_id())) {
                        pkg = p;
                        break;
                    }
                }
            }

            final BelsatroShopPackage fp = pkg;

            // Sends the purchase token, the shop key, and the matched package key, or null when no
            // package matched; the listeners are attached before onFinish is called.
            new RestoreSubscriptionRequest(pendingPurchase.getPurchaseToken(), getShopKey(),
                    pkg != null ? pkg.getPackage_key() : null)
                    .setSuccessListener(ShopFragment.this::onRestoreSuccess)
                    .setErrorListener((error) -> onRestoreError(fp, error))
                    .onFinish();
        } else {
            startContentPhase2();
        }
    }

    private void setContinueVisible(boolean z) {
        continueButton.setVisibility(z ? View.VISIBLE : View.GONE);
    }

    private boolean showContent(BaseContentFragment frg, Boolean animated) {
        // Returns false when detached or when the same fragment class is already shown, so callers
        // skip wiring listeners onto a fragment that was never added.
        if (getActivity() == null) return false;

        final Fragment existing = getChildFragmentManager().findFragmentById(R.id.shop_content_container);
        if (frg.getClass().isInstance(existing)) {
            return false;
        }

        // With more than one child entry, everything back to and including the first entry is
        // popped; flag 1 is FragmentManager.POP_BACK_STACK_INCLUSIVE.
        if (getChildFragmentManager().getBackStackEntryCount() > 1) {
            FragmentManager.BackStackEntry entry = getChildFragmentManager().getBackStackEntryAt(0);
            getChildFragmentManager().popBackStack(entry.getId(), 1);
        }
        contentContainer.removeAllViews();

        // With animated left null, the swap animates only when it replaces an existing fragment;
        // the first content shown appears without animation.
        if (animated == null) {
            animated = existing != null;
        }
        showFragment(R.id.shop_content_container, frg, animated);

        return true;
    }

    private void showSubscriptionContent() {
        final SubscriptionFragment fragment = new SubscriptionFragment();
        if (!showContent(fragment, false)) return;

        // The subscription view's listener goes straight to buyPackage and skips the same-package
        // check done in onPackageSelected.
        fragment.setListener(this::buyPackage);
        fragment.setSession(shopSession);
        setContinueVisible(true);
    }

    private void showErrorContent() {
        final MessageCardFragment.MessageCardBuilder builder;
        builder = new MessageCardFragment.MessageCardBuilder()
                .setSecondaryAction(() -> resumeAfterRestore(this));
        checkConnection(builder, 404);
        showErrorCard(builder);
    }

    private void showEmptyContent() {
        final PackageListFragment fragment = new PackageListFragment();
        // Passing null lets showContent animate only if a different fragment is already shown.
        if (!showContent(fragment, null)) return;

        // The list's selections pass through onPackageSelected, which avoids rebuying the package
        // that is already active.
        fragment.setListener(packageCallback);
        fragment.setSession(shopSession);
        setContinueVisible(false);
    }

    /**
     * Rebinds the current session to whichever content fragment is visible; the continue button
     * appears only alongside the subscription view.
     */
    private void refreshContentFragment() {
        if (getActivity() == null) return;
        final Fragment existing = getChildFragmentManager().findFragmentById(R.id.shop_content_container);
        if (existing instanceof SubscriptionFragment) {
            ((SubscriptionFragment) existing).setSession(shopSession);
            setContinueVisible(true);
        } else if (existing instanceof PackageListFragment) {
            ((PackageListFragment) existing).setSession(shopSession);
            setContinueVisible(false);
        }
    }

    /* Shop data */
    private void onShopResponse(@Nullable final BelsatroShop r) {
        // The spinner stops on every response, including failures routed here from
        // onShopLoadError.
        swipeRefresh.setRefreshing(false);
        if (r == null || shopManager == null) {
            showErrorContent();
            return;
        }
        articleView.setArticleData(r.getArticle());
        // Products are queried asynchronously, and onShopLoaded receives them together with the
        // same shop.
        shopManager.queryProducts(r, (packages) -> onShopLoaded(r, packages));
    }

    /**
     * Falls back to the plain content phase whenever there is no session, no purchase, or no shop
     * package matching the purchase's key. Only onShopLoaded passes true, so only a fresh load can
     * trigger navigation from here.
     */
    private void checkSubscriptionAccess(boolean allowNavigate) {
        if (shopSession == null) {
            startContentPhase2();
            return;
        }

        BelsatroPurchaseData purchaseData = shopSession.getPurchaseData();
        BelsatroShop shop = shopSession.getShop();
        if (purchaseData == null) {
            startContentPhase2();
            return;
        }

        BelsatroShopPackage pkg = null;
        // Keeps the last package whose key matches the purchase's key if several match.
        for (BelsatroShopPackage p : shop.getPackages()) {
            if (p.getPackage_key().equals(purchaseData.getPackageKey())) {
                pkg = p;
            }
        }

        if (pkg == null) {
            startContentPhase2();
            return;
        }

        refreshPurchaseUi();

        if (allowNavigate && isSubscriptionPromptNeeded()) {
            maybeNavigateAfterPurchase();
            return;
        }

        startContentPhase2();
    }

    /**
     * Does nothing without a session or a host activity. Access is captured before the purchases
     * load, so handlePurchaseOffers can tell whether access appeared during the refresh. The
     * update interval is 7 days, which is 604,800,000 ms. A stale cache shows the loading phase
     * while the refresh runs.
     */
    private void buyPackage(BelsatroShopPackage pkg) {
        final BaseActivity act = getBelsatroActivity();
        if (shopSession != null && act != null) {
            logVerbose("buy: %s", pkg.getPackage_key());

            BelsatroSubscriptionData sub = null;
            BelsatroPurchaseData purchase = shopSession.getPurchaseData();
            if (purchase != null) {
                sub = purchase.getSubscriptionData();
            }
            final boolean hasAccess = sub != null && sub.hasAccess();
            CacheHelpers.getCacheManager().createPurchasesLoader(shopSession.getShop().getShop_key())
                    .setUpdateInterval(TimeUnit.DAYS.toMillis(7))
                    .setStaleListener(this::startLoadingPhase2)
                    .setDataListener(offers -> handlePurchaseOffers(hasAccess, pkg, act, (List) offers))
                    .setErrorListener((errorCode, errorMessage) -> ShopFragment.this.onPurchaseError(errorCode, errorMessage))
                    .refresh();
        }
    }

    private class PurchaseDelegate implements BackHandler {
        @Override
        public boolean canHandleBack() {
            // Whether back can be handled is left to BackHandlers.defaultHandle; the actual
            // handling pops the child back stack.
            return BackHandlers.defaultHandle(this);
        }

        @Override
        public boolean handleBack() {
            return popBackStackIfPossible();
        }
    }

    private void showRestorePanel() {
        // Without a shop manager the restore button keeps its current visibility.
        if (shopManager == null) return;
        shopManager.checkShopSubscription(getShopKey(), new PurchaseCallback() {
            @Override
            public void onPurchaseResult(final BelsatroPurchaseData purchase, final int errorCode, final String errorMessage) {

            }

            // A null purchase hides the restore button and clears pendingPurchase. A non-null
            // purchase stores it and shows the button wired to restorePurchase.
            private void updateRestoreVisibility(final BelsatroPurchaseData p) {
                if (p == null) {
                    logVerbose("No unknown purchases");
                    buyButton.setVisibility(View.GONE);
                    pendingPurchase = null;
                } else {
                    logVerbose("Unknown purchase detected, restore purchase enabled");
                    pendingPurchase = p;
                    buyButton.setVisibility(View.VISIBLE);
                    buyButton.setOnClickListener(btn -> onRestoreClick(btn));
                }
            }

            private void onRestoreClick(View btn) {
                restorePurchase();
            }

            @Override
            public void onPurchaseComplete(final BelsatroPurchaseData purchase) {
                // The visibility change is posted through WorkService.runOnMain so the button is
                // touched on the main thread.
                WorkService.runOnMain(() -> {
                    updateRestoreVisibility(purchase);
                });
            }
        });
    }

    protected void refreshPurchaseUi() {
        // Both the session and the manager are required; before the first shop load, this returns
        // without touching the UI.
        if (shopSession == null || shopManager == null) {
            return;
        }

        final BelsatroShop shop = shopSession.getShop();
        List<BelsatroPurchaseData> purchases = shopManager.getShopPackages(shop);


        BelsatroPurchaseData currentData = null;
        if (purchases != null) {
            // Keeps the last purchase in the manager's list whose subscription grants access. For
            // example, with one lapsed purchase followed by one active purchase, the active one is
            // chosen.
            for (final BelsatroPurchaseData p : purchases) {
                BelsatroSubscriptionData psd = p.getSubscriptionData();
                if (psd != null && psd.hasAccess()) {
                    currentData = p;
                }
            }
        }

        BelsatroSubscriptionData sd = null;
        if (currentData != null) {
            sd = currentData.getSubscriptionData();
            if (sd == null || !sd.hasAccess()) {
                showRestorePanel();
            }
        } else {
            showRestorePanel();
        }

        // A null selection is stored as well, which clears any purchase the session held before.
        shopSession.setPurchaseData(currentData);

        final String packageName = BelsatroSettings.getContext().getApplicationContext().getPackageName();
        // A purchase on "google_play" gets the store's manage URL filled with its play ID and the
        // app package name; any other case, including no purchase, gets the generic manage URL.
        supportLink.setOnClickListener(new BelsatroContentClickListener().setContentType("web").setUrl((currentData != null && "google_play".equals(currentData.getPaymentPlatform())) ? BelsatroSettings.getResourceString(R.string.manage_play_subscription_url, currentData.getPlayID(), packageName) : BelsatroSettings.getResourceString(R.string.manage_subscriptions_url)).setOpenInBrowser(true));
        // A subscription in its grace period switches the support link to the grace-period text
        // and color; otherwise the default text and color are restored.
        if (sd != null && sd.inGracePeriod())
        {
            supportLink.setTextColor(BelsatroSettings.getContext().getResources().getColor(R.color.grace_period_text));
            supportLink.setText(R.string.subscription_grace_period);
        } else {
            supportLink.setTextColor(BelsatroSettings.getContext().getResources().getColor(R.color.default_text));
            supportLink.setText(R.string.manage_subscription);
        }
        refreshContentFragment();
    }

    protected void fetchAfterPurchaseNavigation(final ResultCallback callback) {
        // The callback receives null at once when there is no session or purchase, so
        // applyAfterPurchaseNavigation only logs.
        if (shopSession == null || shopSession.getPurchaseData() == null) {
            callback.onResult(null);
            return;
        }

        final BelsatroPurchaseData data = shopSession.getPurchaseData();
        final String packageKey = data.getPackageKey();

        // The shop is loaded by the purchase's own shop key, not by the argument key, and the
        // navigation comes from that shop's package matching the purchase.
        CacheHelpers.getCacheManager().createShopLoader(data.getShopKey()).setDataListener(response -> resolveAfterPurchaseNavigation(packageKey, callback, (BelsatroShop) response)).refresh();
    }

    protected String getShopKey() {
        Bundle b = getArguments();
        if (b == null) return null;
        // Reads the "intent_shop_key" argument; null or empty stops loadShop and is passed as-is
        // to the manager's callback and restore calls.
        return b.getString("intent_shop_key", null);
    }

    /**
     * True only when a session, a purchase, subscription data, and access all exist; any missing
     * link gives false.
     */
    protected boolean hasActiveSubscription() {
        if (shopSession == null) return false;
        BelsatroPurchaseData purchaseData = shopSession.getPurchaseData();
        if (purchaseData == null)
            return false;
        BelsatroSubscriptionData sub = purchaseData.getSubscriptionData();
        if (sub == null) {
            return false;
        }

        return sub.hasAccess();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        orientation = BelsatroSettings.getContext().getResources().getConfiguration().orientation;
        rootView = inflater.inflate(R.layout.fragment_shop, container, false);

        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.shop_swipe_refresh);
        articleView = (BelsatroArticleView) rootView.findViewById(R.id.shop_article);
        contentContainer = (ViewGroup) rootView.findViewById(R.id.shop_content_container);
        buyButton = (TextView) rootView.findViewById(R.id.shop_restore_purchase);
        supportLink = (TextView) rootView.findViewById(R.id.shop_support_link);
        continueButton = (Button) rootView.findViewById(R.id.shop_continue_button);
        // A generic manage-subscriptions link is set until refreshPurchaseUi knows the purchase
        // and may replace it.
        supportLink.setOnClickListener(new BelsatroContentClickListener().setContentType("web").setUrl(BelsatroSettings.getResourceString(R.string.manage_subscriptions_url)).setOpenInBrowser(true));
        articleView.setThumbnails(false);
        continueButton.setOnClickListener((View v) -> onContinueClick(v));

        swipeRefresh.setOnRefreshListener(refreshListener);

        final BaseActivity activity = getBelsatroActivity();
        if (activity != null) {
            // Removing the listener before adding it keeps a single registration when the view is
            // recreated.
            activity.removeBackPressListener(shopSessionListener);
            activity.addBackPressListener(shopSessionListener);
        }

        shopManager = BelsatroSettings.getCache().getShopManager();
        // Without a shop manager nothing can be queried or bought, so the error card is shown and
        // loading never starts.
        if (shopManager == null) {
            showErrorContent();
            return rootView;
        }

        // Purchase results for this shop, failures included, come back through purchaseCallback.
        shopManager.setShopCallback(getShopKey(), purchaseCallback);
        // The callback is registered before loading starts, so results for this shop key reach
        // this instance.
        startLoadingPhase2();

        notifyViewCreated();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        final BaseActivity activity = getBelsatroActivity();
        if (activity != null) {
            activity.removeBackPressListener(shopSessionListener);
        }
        if (shopSession != null) {
            // Dropping the session makes the next view's first load build a fresh one with newly
            // wired callbacks.
            shopSession = null;
        }

        super.onDestroyView();
    }

    @Override
    protected void updateContent(BelsatroScreenActivity activity, Bundle bundle) {
        // Passes -1 so the loader keeps its default freshness; only pull-to-refresh passes 0.
        loadShop(-1);
    }

    @Override
    public void onPause() {
        super.onPause();
        // While the purchase UI covers the screen, the content phase is shown; onResume switches
        // back to loading until a purchaseCallback result arrives.
        if (purchaseInProgress) {
            startContentPhase2();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (purchaseInProgress) {
            startLoadingPhase2();
        }
    }

    protected void maybeNavigateAfterPurchase() {
        // Navigation needs an active subscription and runs at most once; later calls, for example
        // from the continue button, are ignored.
        if (!navigationDone && hasActiveSubscription()) {
            navigationDone = true;
            logVerbose("useAfterPurchaseNavigation");
            navigateAfterPurchase();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Activity act = getActivity();
        // Recreates the activity when the orientation differs from the recorded one, except during
        // a purchase. For example, recorded portrait (1) and new landscape (2) with no purchase in
        // flight causes a recreate. The new value is stored after the recreate.
        if (!purchaseInProgress && act != null && newConfig.orientation != orientation) {
            act.recreate();
            orientation = newConfig.orientation;
        }
    }
}
