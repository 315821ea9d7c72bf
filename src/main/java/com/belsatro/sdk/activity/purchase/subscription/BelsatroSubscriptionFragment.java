/*
 * Loads a shop whose key comes from the fragment arguments, shows its article, and asks the
 * configured shop manager for its packages. It then fills a child placeholder with either a manage
 * view (when the user has access) or a tier picker. Both child views share one
 * SubscriptionFragmentData holding the shop, manager, packages and latest SubscriptionState, which
 * checkSubscriptionStatus recomputes from stored purchases and pushes to the child. Buying first
 * reloads the user's purchases, then either restores, refreshes, returns to content or starts
 * billing. Three flags gate activity recreation during billing, the one-time server inconsistency
 * report, and a single after-purchase navigation.
 */
package com.belsatro.sdk.activity.purchase.subscription;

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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.belsatro.sdk.BelsatroSDK;
import com.belsatro.sdk.BelsatroSdkHelper;
import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.BelsatroBaseActivity;
import com.belsatro.sdk.activity.content.BelsatroContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.content.ErrorFragment;
import com.belsatro.sdk.activity.content.OnBelsatroContentClick;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.app.BelsatroNavigationData;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroShop;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroShopPackage;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroSubscriptionData;
import com.belsatro.sdk.db.realm.model.purchase.MyShopPurchase;
import com.belsatro.sdk.service.analytics.BelsatroAnalytic;
import com.belsatro.sdk.service.purchase.BelsatroShopManagerInterface;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.BelsatroApi;
import com.belsatro.sdk.service.web.request.shop.RestoreSubscription;
import com.belsatro.sdk.util.OnBackListener;
import com.belsatro.sdk.util.view.article.BelsatroArticleView;

import io.realm.Realm;

import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

/**
 * Views are bound in onCreateView, and the shared data is dropped in onDestroyView. Every callback
 * that touches subscriptionFragmentData therefore checks it for null or runs only after packages
 * have loaded.
 */
public class BelsatroSubscriptionFragment extends BelsatroContentFragment {
    private SwipeRefreshLayout swipeRefreshLayout;
    private BelsatroArticleView articleView;
    private ViewGroup menuFragmentLayout;
    private TextView restorePurchase;
    private TextView manageSubscription;
    private Button navigateButton;
    /**
     * Stays null until the first packages load and again after onDestroyView. Later shop refreshes
     * only replace its packages, so the state and the child callbacks wired at creation are kept.
     */
    private SubscriptionFragmentData subscriptionFragmentData;

    /**
     * Orientation at the time the view was created or a purchase was started.
     * Used to recreate the Activity when orientation changes outside of the purchase flow.
     */
    private int orientation = Configuration.ORIENTATION_UNDEFINED;
    /**
     * Set to true only when the server answers updateMyShopSubscription. Until then, every
     * checkSubscriptionStatus call that meets an inconsistency sends the report again.
     */
    private boolean isInconsistencyChecked = false;
    /**
     * True from the start of billing until the success or error callback. While set, orientation
     * changes do not recreate the activity, and onPause/onResume switch between the content and
     * loading phases.
     */
    private boolean inPurchaseFlow;


    /**
     * Registered on the hosting activity. It consumes the back press only when a child back-stack
     * entry exists to pop.
     */
    private final OnBackListener onBackListener = () -> handleBackPress();

    private boolean handleBackPress() {
        if(getChildFragmentManager().getBackStackEntryCount() > 0) {
            getChildFragmentManager().popBackStack();
            // Rebinds the shared data and the navigation button to whichever child now sits in the
            // placeholder.
            updateFragment();
            return true;
        }
        return false;
    }

    /**
     * Pull-to-refresh reloads the shop with an update interval of 0. The startup path passes -1
     * instead, which leaves the helper's own interval in place.
     */
    private final SwipeRefreshLayout.OnRefreshListener onRefreshListener = this::refreshShopData;

    private final Runnable onShopSuccess = this::onPurchaseSucceeded;
    private final Runnable onShopError = this::onPurchaseFailed;

    private void refreshShopData() {
        loadShopData(0);
    }

    /**
     * Clears the flag first, so later orientation changes recreate the activity again. It then
     * recomputes state from stored purchases and navigates, but useAfterPurchaseNavigation acts
     * only if that state grants access.
     */
    private void onPurchaseSucceeded() {
        inPurchaseFlow = false;
        Toast.makeText(BelsatroSettings.getContext(), BelsatroSettings.getString(R.string.belsatro_purchase_succeeded), Toast.LENGTH_LONG).show();
        checkSubscriptionStatus();
        useAfterPurchaseNavigation();
    }

    private void onPurchaseFailed() {
        inPurchaseFlow = false;
        Toast.makeText(getContext(), BelsatroSettings.getString(R.string.belsatro_purchase_failed), Toast.LENGTH_LONG).show();
        startContentPhase();
    }

    /**
     * Child fragments report the package the user picked through this interface.
     */
    interface SubscriptionListener {
        void buySelectedSubscription(BelsatroShopPackage csp);
    }

    private final SubscriptionListener onBuySelectedSubscription = this::onSubscriptionSelected;

    /**
     * If the picked package is the one already active with subscription access, the purchase is
     * skipped and the user is navigated onward. For example, active package "gold" with access
     * plus a tap on "gold" navigates, while a tap on "silver" calls buy.
     */
    private void onSubscriptionSelected(BelsatroShopPackage csp) {
        BelsatroShopManagerInterface.SubscriptionState state = subscriptionFragmentData != null ? subscriptionFragmentData.getSubscriptionState() : null;
        MyShopPurchase activeSubscription = state != null ? state.getActiveBelsatroPurchase() : null;
        boolean activeSubscriptionPackageMatches = activeSubscription != null && activeSubscription.getSubscription() != null
                                                    && activeSubscription.getSubscription().isHas_sub_access()
                                                    && activeSubscription.getPackage_key().equals(csp.getPackage_key());
        if(activeSubscriptionPackageMatches) {
            useAfterPurchaseNavigation();
        }else{
            buy(csp);
        }

    }

    /**
     * The returned purchase is not read. Marking the check done stops repeat reports, and
     * updateContent reloads the whole shop.
     */
    private void onInconsistencyResolved(MyShopPurchase myShopPurchase) {
        isInconsistencyChecked = true;
        updateContent();
    }

    /**
     * A load error is handled as a missing shop. updateShopData(null) stops the refresh spinner
     * and shows the shop error.
     */
    private void onShopDataError(int code, String message) {
        updateShopData(null);
    }

    private void onBuyError(int code, String message) {
        onShopError.run();
    }

    private void onNavigateClicked(View view) {
        useAfterPurchaseNavigation();
    }

    private void onRestoreSucceeded() {
        checkSubscriptionStatus();
        restorePurchase.setEnabled(true);
        startContentPhase();
    }

    /**
     * A 404 from the restore call means the server has no such subscription, so the package from
     * the captured state is bought instead. Because buy is asynchronous, the lines below run
     * before its purchase reload finishes.
     */
    private void onRestoreError(BelsatroShopManagerInterface.SubscriptionState state, int code) {
        BelsatroShopPackage pkg = state.getShopPackage();
        if (pkg != null && code == HttpsURLConnection.HTTP_NOT_FOUND) {
            buy(pkg); //If not found -> buy subscription instead
        }
        restorePurchase.setEnabled(true);
        startContentPhase();
    }

    /**
     * The activity check drops results that arrive after the fragment has detached.
     */
    private void onShopPackagesLoaded(BelsatroShop shop, BelsatroShopManagerInterface shopManager, List packages) {
        if(getActivity() == null) return;

        if(subscriptionFragmentData == null) {
            subscriptionFragmentData = new SubscriptionFragmentData(shop, shopManager, packages);
            subscriptionFragmentData.setOnShowManageSubscriptionFragment(this::showManageSubscriptionFragment);
            subscriptionFragmentData.setOnShowTierSubscriptionFragment(this::showTierSubscriptionFragment);
        }else{
            subscriptionFragmentData.updateShopPackages(packages);
        }
        // The state must be recomputed before it is read below. On a refresh, the packages have
        // just changed.
        checkSubscriptionStatus();
        BelsatroShopManagerInterface.SubscriptionState state = subscriptionFragmentData.getSubscriptionState();
        // Empty packages show the error screen. With access, updateSubscription decides between
        // navigation and content and ends loading itself, hence the early return. Every other
        // path, the error case included, ends in startContentPhase below.
        if(state != null) {
            if(packages.isEmpty()) {
                showShopError();
            }else{
                if(state.hasAccess()) {
                    showManageSubscriptionFragment();
                    updateSubscription(true);
                    return;
                }else{
                    showTierSubscriptionFragment();
                }
            }
        }
        startContentPhase();
    }

    /**
     * Does nothing until packages have loaded and the fragment is attached to a base activity.
     */
    private void buy(BelsatroShopPackage shopPackage) {
        final BelsatroBaseActivity activity = getBaseActivity();
        if(subscriptionFragmentData == null || activity == null) {
            return;
        }

        d("buy: %s", shopPackage.getPackage_key());

        final BelsatroShop shop = subscriptionFragmentData.getShop();
        // Access is captured before the purchase reload. proceedWithPurchase can then tell whether
        // the reload alone granted it and show the "restored" message.
        boolean hadAccess = subscriptionFragmentData.getSubscriptionState() != null && subscriptionFragmentData.getSubscriptionState().hasAccess();

        // Reloads the user's purchases for this shop with a seven-day update interval. Loading
        // starts through the onLoadingStarted hook, and load errors end the flow like a failed
        // purchase.
        BelsatroSDK.shop()
                .getMyShopPurchases(subscriptionFragmentData.getShop().getShop_key())
                .setUpdateInterval(TimeUnit.DAYS.toMillis(7))
                .onLoadingStarted(this::startLoadingPhase)
                .onData(list -> proceedWithPurchase(hadAccess, shopPackage, activity, shop, list))
                .onError(this::onPurchaseLoadError)
                .load();
    }

    private void onPurchaseLoadError(int code, String message) {
        onShopError.run();
    }

    /**
     * Order matters: a Google subscription unknown to Belsatro is restored, and one without access
     * is refreshed. Access already held for this package just returns to content. Only the
     * remaining cases start billing.
     */
    private void proceedWithPurchase(boolean hadAccess, BelsatroShopPackage shopPackage, BelsatroBaseActivity activity, BelsatroShop shop, List purchases) {
        // State is recomputed from the purchases stored in Realm, not from the list handed to this
        // callback.
        checkSubscriptionStatus();
        BelsatroShopManagerInterface.SubscriptionState state = subscriptionFragmentData.getSubscriptionState();

        // A null state skips every check and goes straight to billing.
        if(state != null) {
            if(state.isActiveOnGoogleAccount()) {
                //User has Google subscription, but Belsatro is not aware of it.
                if(state.getActiveBelsatroPurchase() == null) {
                    restoreSubscription();
                    return;
                }
                //If user doesn't have real access to the subscription, "update subscription" to refresh subscription's status
                if(!state.hasAccess()) {
                    updateSubscription(false);
                    return;
                }
            }else{
                //Access gained after reloading purchases counts as restored

                if(!hadAccess && state.hasAccess()) {
                    // Shown only on the change from no access before the reload to access after
                    // it.
                    Toast.makeText(BelsatroSettings.getContext(), R.string.belsatro_purchase_restored, Toast.LENGTH_LONG).show();
                }

                // Access to a different package falls through to billing. For example, active
                // "gold" with "silver" selected starts a purchase of "silver".
                if(state.hasAccess()) {
                    //If selected package match has access to, open content
                    if(state.getActiveBelsatroPurchase() != null && TextUtils.equals(state.getActiveBelsatroPurchase().getPackage_key(), shopPackage.getPackage_key())) {
                        startContentPhase();
                        return;
                    }
                }
            }
        }
        // The content phase is restored before the billing UI appears, and the flag is set so that
        // onPause/onResume toggle loading while billing covers the screen.
        startContentPhase();
        inPurchaseFlow = true;

        orientation = BelsatroSettings.getContext().getResources().getConfiguration().orientation;
        //Save orientation, so that it can be used to determine, if the screen orientation was changed while the screen was hidden

        subscriptionFragmentData.getShopManager().startConnection(activity);
        // The connection is started with the purchasing activity just before billing. Success runs
        // onPurchaseSucceeded, and errors run onBuyError, which routes to onPurchaseFailed.
        subscriptionFragmentData.getShopManager().buySubscription(activity, shop, shopPackage, this.onShopSuccess::run, this::onBuyError);
    }

    /**
     * Triggers Belsatro API to restore subscription
     */
    private void restoreSubscription() {
        // Both guards end loading, so a restore attempted before packages load leaves no spinner
        // behind.
        if(subscriptionFragmentData == null) {
            startContentPhase();
            return;
        }
        BelsatroShopManagerInterface.SubscriptionState state = subscriptionFragmentData.getSubscriptionState();
        if(state == null) {
            startContentPhase();
            return;
        }
        //Disable restore button to avoid duplicate restores
        restorePurchase.setEnabled(false);
        // Loading stays on until onRestoreSucceeded or onRestoreError calls startContentPhase.
        startLoadingPhase();

        // The state may carry no package. The play id is then matched against the loaded packages:
        // with play id "p1" and packages whose play ids are "p0" and "p1", the second one is used.
        BelsatroShopPackage shopPackage = state.getShopPackage();
        final String playId = state.getPlay_id();

        //If shopPackage was not found from state (it is possible), try finding package from packages by play_id
        if (shopPackage == null && !TextUtils.isEmpty(playId)) {
            for (BelsatroShopPackage pkg : subscriptionFragmentData.getShopPackages()) {
                if(playId != null && playId.equals(pkg.getPlay_id())) {
                    shopPackage = pkg;
                    break;
                }
            }
        }

        // Sends the purchase token, the shop key from the arguments and the matched package key,
        // or null when none matched. The error lambda keeps this state so onRestoreError can buy
        // its package on 404.
        BelsatroApi.getInstance().runCommand(new RestoreSubscription(state.getPurchaseToken(), getShopKey(), shopPackage != null ? shopPackage.getPackage_key() : null)
                .setOnSuccessListener(this::onRestoreSucceeded).setOnErrorListener((code) -> onRestoreError(state, code))
        );
    }

    private void setNavigationButtonVisibility(boolean isVisible) {
        navigateButton.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns true only when the fragment is attached and the new fragment's type differs from the
     * current child. Callers wire listeners and data only on true, so showing the same type twice
     * is a no-op.
     */
    private boolean showFragment(BelsatroContentFragment fragment, Boolean addToBackStack) {
        Activity activity = getActivity();
        if (activity == null) {
            return false;
        }
        Fragment contentFragment = getChildFragmentManager().findFragmentById(R.id.belsatro_subscription_fragment_menu_fragment_placeholder);

        final boolean fragmentTypeChanged = !fragment.getClass().isInstance(contentFragment);
        if (!fragmentTypeChanged) {
            return false;
        }

        // With more than one entry, popping from the first entry inclusive empties the child back
        // stack. Three entries, for example, leave zero.
        if (getChildFragmentManager().getBackStackEntryCount() > 1) {
            FragmentManager.BackStackEntry backEntry = getChildFragmentManager().getBackStackEntryAt(0);
            getChildFragmentManager().popBackStack(backEntry.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

        //By default add to back stack only when replacing an existing fragment
        addToBackStack = addToBackStack == null ? contentFragment != null : addToBackStack;

        // The placeholder is both a plain layout and the fragment container, so its views are
        // cleared before the new fragment is attached.
        menuFragmentLayout.removeAllViews();
        replaceFragment(R.id.belsatro_subscription_fragment_menu_fragment_placeholder, fragment, addToBackStack);

        return true;
    }

    /**
     * Creates and replace current fragment with BelsatroManageSubscriptionFragment
     */
    private void showManageSubscriptionFragment() {
        // Passes false, so the manage view is never added to the back stack. Its listener goes
        // straight to buy and skips the same-package check that the tier picker uses.
        final BelsatroManageSubscriptionFragment fragment = new BelsatroManageSubscriptionFragment();
        if(showFragment(fragment, false)) {
            fragment.setSubscriptionListener(this::buy);
            fragment.setSubscriptionFragmentData(subscriptionFragmentData);
            setNavigationButtonVisibility(true);
        }
    }

    /**
     * Creates and replace current fragment with BelsatroTierSubscriptionFragment
     */
    private void showTierSubscriptionFragment() {
        // Passes null, so the tier picker is added to the back stack only when it replaces an
        // existing child. After manage, a back press can then return to manage.
        final BelsatroTierSubscriptionFragment fragment = new BelsatroTierSubscriptionFragment();

        if(showFragment(fragment, null)) {
            fragment.setSubscriptionListener(onBuySelectedSubscription);
            fragment.setSubscriptionFragmentData(subscriptionFragmentData);
            setNavigationButtonVisibility(false);
        }
    }

    /**
     * Recomputes the state from stored purchases, reports one of two inconsistencies to the server
     * while unchecked, and refreshes the restore and manage buttons. It finishes by pushing the
     * new state to the child.
     */
    private void checkSubscriptionStatus() {
        if(subscriptionFragmentData == null) {
            return;
        }

        List purchases = BelsatroRealmHelper.read(this::queryShopPurchases).getData();
        BelsatroShopManagerInterface.SubscriptionState state = subscriptionFragmentData.getShopManager().getSubscriptionStatus(subscriptionFragmentData.getShop(), null, purchases);
        subscriptionFragmentData.setSubscriptionState(state);
        BelsatroShop shop = subscriptionFragmentData.getShop();

        final MyShopPurchase purchase = state.getActiveBelsatroPurchase();
        final BelsatroSubscriptionData subscriptionData = state.getSubscriptionData();
        // First case: the server grants access through a Google Play purchase, but the Google
        // account shows no active subscription. It is logged to analytics as well as reported.
        if(!isInconsistencyChecked && purchase != null && subscriptionData != null && subscriptionData.isHas_sub_access() && !state.isActiveOnGoogleAccount()
                && "google_play".equals(purchase.getPayment_platform())) {
            BelsatroAnalytic.event("shop")
                    .setAction("possible_misuse")
                    .addData("key", shop.getShop_key())
                    .log();
            notifyServerOfInconsistency(state);

        }
        else if(!isInconsistencyChecked && state.isActiveOnGoogleAccount()
                &&  state.isAutoRenewing() && state.isAcknowledged()) {
            notifyServerOfInconsistency(state);
        }

        // Restore is offered only when Google shows an active subscription but the user lacks
        // access.
        restorePurchase.setVisibility(state.hasAccess() || !state.isActiveOnGoogleAccount() ? View.GONE : View.VISIBLE);

        restorePurchase.setOnClickListener(this::onRestoreClicked);

        String packageName = BelsatroSettings.getContext().getApplicationContext().getPackageName();

        // With an active Google subscription, the link targets that subscription using its play id
        // and the app package name. Otherwise it opens the general subscriptions page in the
        // browser.
        manageSubscription.setOnClickListener(new OnBelsatroContentClick()
                .setTarget("web")
                .setWebUrl(state.isActiveOnGoogleAccount()
                    ? BelsatroSettings.getString(R.string.google_play_manage_single_subscription, state.getPlay_id(), packageName)
                    : BelsatroSettings.getString(R.string.google_play_manage_subscriptions))
                .setOpenInBrowser(true));

        // In a grace period the manage link turns red and warns about a payment problem.
        if(subscriptionData != null && subscriptionData.inGracePeriod()) {
            manageSubscription.setTextColor(BelsatroSettings.getContext().getResources().getColor(R.color.belsatro_red));
            manageSubscription.setText(R.string.belsatro_problem_with_your_payment);
        }else{
            manageSubscription.setTextColor(BelsatroSettings.getContext().getResources().getColor(R.color.belsatro_black));
            manageSubscription.setText(R.string.belsatro_manage_subcriptions);
        }

        updateFragment();
    }

    //Returns purchases relevant to subscription
    private List queryShopPurchases(Realm realm) {
        // copyFromRealm returns unmanaged copies, so the list stays usable outside the Realm
        // instance passed in.
        List purchases = MyShopPurchase.getShopPurchases(realm, subscriptionFragmentData.getShop().getShop_key());
        purchases = realm.copyFromRealm(purchases);
        return purchases;
    }

    /**
     * Both keys come from the fragment arguments. A missing bundle or key yields null.
     */
    private String getShopKey() {
        Bundle bundle = getArguments();
        if(bundle == null) return null;

        return bundle.getString("intent_shop_key", null);
    }

    private String getShopRedirect() {
        Bundle bundle = getArguments();
        if(bundle == null) return null;

        return bundle.getString("shop_redirect", null);
    }

    /**
     * The caller sets its one-shot flag before this runs, so when the package has no navigation
     * data nothing happens and no later call retries. A shop_redirect argument takes precedence
     * over the package's internal URL in both modes.
     */
    private void internalAfterPurchaseNavigation() {
        BelsatroShopPackage shopPackage = subscriptionFragmentData.getSubscriptionState().getShopPackage();
        BelsatroNavigationData navigationData = shopPackage != null ? shopPackage.getAfter_purchase_navigation() : null;

        if(navigationData == null) return;
        menuFragmentLayout.removeAllViews();

        // Close mode opens the target, if there is one, and then finishes the screen even when no
        // URL was found.
        if(navigationData.isIs_close_current_screen()) {
            String internalUrl = getShopRedirect();
            if(TextUtils.isEmpty(internalUrl)) {
                internalUrl = navigationData.getInternal_url();
            }
            if(!TextUtils.isEmpty(internalUrl)){
                OnBelsatroContentClick openTarget = new OnBelsatroContentClick();
                openTarget.setInternalUrl(internalUrl);
                openTarget.setErrorInternalUrl(navigationData.getError_internal_url());

                openTarget.openContent();
            }
            d("after purchase navigation[close current screen] self: %s", internalUrl);
            finish();
        }else{
            // Replace mode copies the arguments, so the fragment's own bundle is left unchanged.
            // The copy gets the URLs and is used to resolve the target frame.
            Bundle bundle = new Bundle(getArguments());
            String internalUrl = getShopRedirect();

            if(TextUtils.isEmpty(internalUrl)) {
                internalUrl = navigationData.getInternal_url();
            }
            if(!TextUtils.isEmpty(internalUrl)) {
                bundle.putString("intent_internal_url", internalUrl);
            }
            d("after purchase navigation[replace self] self: %s", internalUrl);
            bundle.putString("intent_error_internal_url", navigationData.getError_internal_url());

            Fragment f = BelsatroNavigationData.getTargetFrame(getContext(), bundle);
            if(f != null) {
                f.setArguments(bundle);
            }
            // replaceSelf receives the frame even when getTargetFrame returned null.
            replaceSelf(f);
        }
    }

    /**
     * Defaults to true when there are no arguments or no data yet. Otherwise it is false when the
     * manage_subscription argument is set or the user lacks access. So manage_subscription=true
     * keeps the user on the manage view with its navigation button.
     */
    private boolean isAutoNavigationEnabled() {
        Bundle bundle = getArguments();
        boolean shouldAutoRedirect = true;
        if(bundle != null && subscriptionFragmentData != null) {
            BelsatroShopManagerInterface.SubscriptionState state = subscriptionFragmentData.getSubscriptionState();
            shouldAutoRedirect = !bundle.getBoolean("manage_subscription", false)
                            && subscriptionFragmentData != null && state != null && state.hasAccess();
        }

        return shouldAutoRedirect;
    }

    /**
     * An empty shop key only stops the spinner, leaving the screen unchanged. A negative interval
     * leaves the helper's default update interval.
     */
    private void loadShopData(long updateInterval) {
        final String shopKey = getShopKey();
        if(TextUtils.isEmpty(shopKey)) {
            swipeRefreshLayout.setRefreshing(false);
            return;
        }

        BelsatroSdkHelper<BelsatroShop> belsatroSdkHelper = BelsatroSDK.shop().getShop(shopKey)
                .onData(this::updateShopData)
                .onError(this::onShopDataError);

        if(updateInterval >= 0) {
            belsatroSdkHelper.setUpdateInterval(updateInterval);
        }

        belsatroSdkHelper.load();
    }

    /**
     * The report needs the state's package. No error listener is set, so a failed report leaves
     * isInconsistencyChecked false and the next status check sends it again.
     */
    private void notifyServerOfInconsistency(BelsatroShopManagerInterface.SubscriptionState state) {
        if(subscriptionFragmentData == null || state == null) return;
        BelsatroShopPackage shopPackage = state.getShopPackage();
        if(shopPackage == null) {
            return;
        }

        w("Subscription inconsistency detected");

        BelsatroSDK.shop().updateMyShopSubscription(subscriptionFragmentData.getShop().getShop_key(), shopPackage.getPackage_key(), state.getPurchaseToken(), BelsatroSDK.getAppKey())
                .onData(this::onInconsistencyResolved)
                .load();
    }

    /**
     * The refresh action reloads everything through updateContent. The texts are chosen for HTTP
     * 404.
     */
    private void showShopError() {
        ErrorFragment.FragmentError error = new ErrorFragment.FragmentError().setRefreshAction(this::updateContent);
        setErrorTexts(error, HttpsURLConnection.HTTP_NOT_FOUND);

        invokeError(error);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        //Recreate the activity on orientation change unless a purchase is in progress
        Activity activity = getActivity();
        // Recreates only outside billing and only when the orientation differs from the stored
        // one. During billing the stored value stays as saved when the purchase started.
        if (!inPurchaseFlow && activity != null && newConfig.orientation != orientation) {
            activity.recreate();
            orientation = newConfig.orientation;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The starting orientation becomes the baseline for onConfigurationChanged.
        orientation = BelsatroSettings.getContext().getResources().getConfiguration().orientation;
        View view = inflater.inflate(R.layout.belsatro_subscription_fragment, container, false);
        this.swipeRefreshLayout = view.findViewById(R.id.belsatro_subscription_fragment_swipe_refresh);
        this.articleView = view.findViewById(R.id.belsatro_subscription_fragment_article_view);
        this.menuFragmentLayout = view.findViewById(R.id.belsatro_subscription_fragment_menu_fragment_placeholder);
        this.restorePurchase = view.findViewById(R.id.belsatro_subscription_fragment_restore_purchase_button);
        this.manageSubscription = view.findViewById(R.id.belsatro_subscription_fragment_manage_subscriptions_buton);
        this.navigateButton = view.findViewById(R.id.belsatro_subscription_fragment_navigate_button);

        // A generic manage link used until checkSubscriptionStatus replaces it with a
        // state-specific one.
        this.manageSubscription.setOnClickListener(new OnBelsatroContentClick()
                .setTarget("web")
                .setWebUrl(BelsatroSettings.getString(R.string.google_play_manage_subscriptions))
                .setOpenInBrowser(true));

        this.articleView.setThumbnails(false);
        this.navigateButton.setOnClickListener(this::onNavigateClicked);

        this.swipeRefreshLayout.setOnRefreshListener(this.onRefreshListener);

        BelsatroBaseActivity activity = getBaseActivity();
        if(activity != null) {
            // Removing before adding keeps a single registration when the view is recreated on the
            // same activity.
            activity.removeOnBackListener(onBackListener);
            activity.addOnBackListener(onBackListener);
        }

        BelsatroShopManagerInterface shopManager = BelsatroSettings.config().getShopManager();
        // Without a shop manager the error is shown and no loading starts.
        if(shopManager == null) {
            showShopError();
            return view;
        }

        shopManager.startConnection(getContext());
        startLoadingPhase();
        updateContent();

        return view;
    }

    @Override
    public void onDestroyView() {
        BelsatroBaseActivity activity = getBaseActivity();
        if(activity != null) {
            activity.removeOnBackListener(onBackListener);
        }
        if(subscriptionFragmentData != null) {
            // The shared data is released with the view, and the next onCreateView reloads from
            // scratch. isInconsistencyChecked and isAfterPurchaseNavigationStarted are not reset
            // here.
            subscriptionFragmentData.destroy();
            subscriptionFragmentData = null;
        }

        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // While billing covers the screen the loading phase is lifted, and onResume restores it
        // until the purchase callback arrives.
        if(inPurchaseFlow) startContentPhase();
    }

    @Override
    public void onResume() {
        super.onResume();
        if(inPurchaseFlow) startLoadingPhase();
    }

    @Override
    protected void updateContent(@Nullable BelsatroScreenActivity screen, @NonNull Bundle extras) {
        // -1 keeps the shop helper's own update interval, unlike pull-to-refresh's 0.
        loadShopData(-1);
    }

    /**
     * The refresh spinner is stopped on every result, error included.
     */
    private void updateShopData(BelsatroShop shop) {
        swipeRefreshLayout.setRefreshing(false);

        BelsatroShopManagerInterface shopManager = BelsatroSettings.config().getShopManager();
        if(shop == null || shopManager == null) {
            showShopError();
            return;
        }

        // The article is shown at once, while the packages load asynchronously and continue in
        // onShopPackagesLoaded.
        articleView.update(shop.getArticle());
        shopManager.loadPackages(shop, (packages) -> onShopPackagesLoaded(shop, shopManager, packages));
    }

    /**
     * Matches the child by type. An empty placeholder changes neither the data nor the navigation
     * button.
     */
    private void updateFragment() {
        if(getActivity() == null) return;
        Fragment contentFragment = getChildFragmentManager().findFragmentById(R.id.belsatro_subscription_fragment_menu_fragment_placeholder);
        if(contentFragment instanceof BelsatroManageSubscriptionFragment) {
            ((BelsatroManageSubscriptionFragment) contentFragment).setSubscriptionFragmentData(subscriptionFragmentData);
            setNavigationButtonVisibility(true);
        }else if(contentFragment instanceof BelsatroTierSubscriptionFragment) {
            ((BelsatroTierSubscriptionFragment) contentFragment).setSubscriptionFragmentData(subscriptionFragmentData);
            setNavigationButtonVisibility(false);
        }
    }

    /**
     * Each guard ends loading. With showing allowed and auto-navigation enabled, the user is
     * forwarded instead, and the content phase is left to that navigation.
     */
    private void updateSubscription(boolean canShowNavigationButton) {
        if(subscriptionFragmentData == null) {
            startContentPhase();
            return;
        }
        BelsatroShopManagerInterface.SubscriptionState state = subscriptionFragmentData.getSubscriptionState();
        if(state == null) {
            startContentPhase();
            return;
        }
        if(state.getShopPackage() == null) {
            startContentPhase();
            return;
        }

        //If auto redirect is enabled and user has access, forward user to redirect page
        checkSubscriptionStatus();
        if(canShowNavigationButton && isAutoNavigationEnabled()) {
            useAfterPurchaseNavigation();
            return;
        }

        startContentPhase();
    }

    /**
     * One-shot flag. It turns true only when navigation actually starts with access, so repeated
     * success, restore or button callbacks cannot navigate twice.
     */
    private boolean isAfterPurchaseNavigationStarted = false;
    private void useAfterPurchaseNavigation() {
        if(isAfterPurchaseNavigationStarted) {
            return;
        }
        if(subscriptionFragmentData != null) {
            // Without access nothing happens and the flag stays false, so a later call can still
            // navigate.
            if (subscriptionFragmentData.getSubscriptionState() != null && subscriptionFragmentData.getSubscriptionState().hasAccess()) {
                isAfterPurchaseNavigationStarted = true;
                internalAfterPurchaseNavigation();
            }
        }
    }

    /**
     * Restore is enabled again by either restore callback.
     */
    private void onRestoreClicked(View v) {
        restoreSubscription();
    }
}
