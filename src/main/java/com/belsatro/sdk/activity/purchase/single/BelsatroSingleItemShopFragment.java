/*
 * Shows one shop's article with a single purchase button, for shops where only one package is
 * bought. Loading runs as a chain: onCreateView gets the shop manager and starts the update, and
 * loadShopData fetches the shop. onShopLoaded takes its first package and asks the manager for the
 * listing, and onPackageListingUpdated swaps in the matching listed package and fetches the user's
 * purchases. onPurchasesLoaded then either navigates to the after-purchase target or fills in the
 * button. buy runs the purchase through the manager and navigates on success; onDestroyView nulls
 * shopManager, and the callbacks that check it stop there.
 */
package com.belsatro.sdk.activity.purchase.single;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.belsatro.sdk.BelsatroSDK;
import com.belsatro.sdk.BelsatroSdkHelper;
import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.BelsatroBaseActivity;
import com.belsatro.sdk.activity.content.BelsatroContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.content.ErrorFragment;
import com.belsatro.sdk.activity.purchase.ShopFormatter;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.app.BelsatroNavigationData;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroShop;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroShopPackage;
import com.belsatro.sdk.service.purchase.BelsatroShopManagerInterface;
import com.belsatro.sdk.service.purchase.ShopPackageListingUpdateListener;
import com.belsatro.sdk.service.purchase.ShopPackagePurchaseErrorListener;
import com.belsatro.sdk.service.purchase.ShopPackagePurchaseSuccessListener;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.view.article.BelsatroArticleView;

import io.realm.Realm;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * ******************************************************
 * <p>
 * Simplified shop fragments that allows one item
 * purchases only.
 * <p>
 * ******************************************************
 */
public class BelsatroSingleItemShopFragment extends BelsatroContentFragment {

    private BelsatroArticleView articleView;
    private Button purchaseButton;
    private TextView priceText;
    private ProgressBar purchaseSpinner;
    private BelsatroShopManagerInterface shopManager;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Starts as the shop's first package, then is replaced by the matching entry from the
     * manager's listing.
     */
    private BelsatroShopPackage shopPackage;
    private BelsatroShop shop;

    /**
     * Strong reference to the listing callback; the manager receives only a weak wrapper, and this
     * field keeps the callback reachable while the fragment is.
     */
    private ShopPackageListingUpdateListener shopPackageListingUpdateListener;
    private final SwipeRefreshLayout.OnRefreshListener onRefreshListener = () -> reloadShop();

    private void onShopError(int code, String message) {
        showShopError();
    }

    private void reloadShop() {
        // Pull-to-refresh reloads with update interval 0, which is handed to the shop request.
        loadShopData(0);
    }

    private void onPurchasesLoaded(List<?> list) {
        // Auto navigation is always on, so any non-empty purchase list goes straight to the
        // after-purchase target; a null or empty list shows the purchase button.
        if(isAutoNavigationEnabled() && list != null && !list.isEmpty()) {
            useAfterPurchaseNavigation();
        }else {
            // Normal content:
            onPackageFound(shopPackage);
        }
    }

    private void onPurchasesError(int code, String message) {
        // A failed purchase lookup still shows the purchase button rather than an error.
        onPackageFound(shopPackage);
    }

    private void onPackageListingUpdated(List<BelsatroShopPackage> list) {
        // Get the first package that matches our default package, then load single item content:
        for(int i = 0; i < list.size(); ++i) {
            BelsatroShopPackage pkg = list.get(i);
            // Matches the listing against the default package's key; the first match wins, and if
            // nothing matches the shop error is shown.
            if(pkg != null && TextUtils.equals(shopPackage.getPackage_key(), pkg.getPackage_key())) {
                shopPackage = pkg; // Set selected shop
                BelsatroSDK.shop().getMyShopPurchases(shop.getShop_key())
                        .onData(this::onPurchasesLoaded)
                        .onError(this::onPurchasesError)
                        .load();
                return;
            }
        }
        showShopError();
    }

    private void buy(View v) {
        // Do earlier nav check
        if (contentOwnedLocallyAndShouldNavigate()) {
            // Content already owned locally skips the purchase and navigates right away.
            useAfterPurchaseNavigation();
            return;
        }
        BelsatroBaseActivity activity = getBaseActivity();
        if(shopManager == null || shop == null || shopPackage == null || activity == null)
            return;


        // Backup button text:
        String buttonText = purchaseButton.getText().toString();// Set button loading state
        // buttonText keeps the old label so onPurchaseFailed can restore it after the loading
        // state.
        purchaseButton.setText("");
        purchaseButton.setEnabled(false);
        purchaseSpinner.setVisibility(View.VISIBLE);

        shopManager.startConnection(activity);
        Runnable onSuccess = () -> onPurchaseSucceeded(activity);
        Runnable onError = () -> onPurchaseFailed(activity, buttonText);// On purchase fail
        // Success and failure reach onPurchaseSucceeded or onPurchaseFailed through weak-reference
        // wrappers.
        shopManager.buySingleItem(activity, shop, shopPackage,
                createOnBuySuccess(new WeakReference<>(onSuccess)),
                createOnBuyError(new WeakReference<>(onError)));
    }

    /**
     * True only for a single_permanent_item shop whose content the Realm store reports as owned; a
     * null ownership result counts as not owned.
     */
    private boolean contentOwnedLocallyAndShouldNavigate() {
        if (shop == null) return false;
        if (!"single_permanent_item".equals(shop.getShop_type())) return false;
        Boolean owned = (Boolean) BelsatroRealmHelper.read(this::ownsContentLocally).getData();
        if (!Boolean.TRUE.equals(owned)) return false;

        if (isAutoNavigationEnabled()) {
            return true;
        }
        return false;
    }

    /**
     * The listener runs the runnable if it is still reachable and does nothing otherwise; the
     * error code and message are not passed on.
     */
    private static ShopPackagePurchaseErrorListener createOnBuyError(WeakReference<Runnable> runnableRef) {
        return (code, message) -> {
            Runnable runnable = runnableRef.get();
            if (runnable != null)
                runnable.run();
        };
    }

    private static ShopPackagePurchaseSuccessListener createOnBuySuccess(WeakReference<Runnable> runnableRef) {
        return () -> {
            Runnable runnable = runnableRef.get();
            if (runnable != null)
                runnable.run();
        };
    }

    private static ShopPackageListingUpdateListener createShopPackageUpdateListener(WeakReference<ShopPackageListingUpdateListener> listenerRef) {
        return list -> {
            ShopPackageListingUpdateListener o = listenerRef.get();
            if (o != null) {
                o.onShopPackageListingUpdate(list);
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.belsatro_shop_fragment_single_item, container, false);
        swipeRefreshLayout = rootView.findViewById(R.id.belsatro_shop_fragment_single_item_swipe_refresh);
        articleView = rootView.findViewById(R.id.belsatro_shop_fragment_article_view);
        purchaseButton = rootView.findViewById(R.id.belsatro_purchase_button);
        priceText = rootView.findViewById(R.id.belsatro_purchase_button_cost_text);
        purchaseSpinner = rootView.findViewById(R.id.belsatro_purchase_button_spinner);

        swipeRefreshLayout.setOnRefreshListener(onRefreshListener);
        articleView.setThumbnails(false);
        BelsatroUtil.color().setupSpinnerColor(purchaseSpinner, Color.WHITE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            purchaseButton.setStateListAnimator(null); // Stops button shadows
        }
        purchaseButton.setOnClickListener(v -> buy(v));

        // No shop manager:
        if ((shopManager = BelsatroSettings.config().getShopManager()) == null) {
            // Without a configured shop manager, the 404 error is shown and the shop is never
            // loaded.
            showShopError();
            return rootView;
        }

        shopManager.startConnection(getContext());
        startLoadingPhase();
        updateContent();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Closing the connection and clearing the field makes late shop callbacks stop at their
        // null checks.
        if (shopManager != null) {
            shopManager.endConnection();
            shopManager = null;
        }

        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Coming back after the content became owned locally navigates onward at once.
        if (contentOwnedLocallyAndShouldNavigate()) {
            useAfterPurchaseNavigation();
        }
    }

    @Override
    protected void updateContent(BelsatroScreenActivity activity, Bundle bundle) {
        // No shop manager:
        if (shopManager == null)
            return;

        loadShopData(-1);
    }

    private String getShopRedirect() {
        Bundle b = getArguments();
        if (b == null)
            return null;
        return b.getString("shop_redirect", null);
    }

    private void loadShopData(long updateInterval) {
        String shopId = getArguments().getString("intent_shop_key", null);
        // A missing shop key only stops the refresh spinner; no error is shown.
        if (TextUtils.isEmpty(shopId)) {
            swipeRefreshLayout.setRefreshing(false);
            return;
        }
        BelsatroSdkHelper<BelsatroShop> rd = BelsatroSDK.shop().getShop(shopId)
                .onData(this::onShopLoaded)
                .onError(this::onShopError);
        // Only a non-negative interval is applied: reloadShop passes 0 and updateContent passes
        // -1.
        if (updateInterval >= 0) {
            rd.setUpdateInterval(updateInterval);
        }
        rd.load();
    }

    private void onPurchaseSucceeded(BelsatroBaseActivity activity) {
        Toast.makeText(activity, BelsatroSettings.getString(R.string.belsatro_purchase_succeeded), Toast.LENGTH_LONG).show();
        // Navigation runs only while a context remains, but purchases are refetched either way
        // with interval 0.
        if (getContext() != null) {
            useAfterPurchaseNavigation();
        }
        // Refetch purchases to update purchase status:
        if(shop != null) {
            // Force update:
            BelsatroSDK.shop().getMyShopPurchases(shop.getShop_key())
                    .setUpdateInterval(0)
                    .load();
        }
    }

    private void onPackageFound(BelsatroShopPackage pkg) {
        swipeRefreshLayout.setRefreshing(false);
        // The spinner stops even when the shop or view is gone and nothing else is drawn.
        if (shop == null || rootView == null)
            return;
        shopPackage = pkg;

        String okButtonTemplate =  BelsatroSettings.getString(R.string.belsatro_get_votes);

        // A non-empty shop button template replaces the default get-votes string. Both the button
        // and the price line are run through ShopFormatter.
        if (!TextUtils.isEmpty(shop.getOk_button_template())) {
            okButtonTemplate = shop.getOk_button_template();
        }

        purchaseButton.setText(new ShopFormatter(shop,pkg).format(okButtonTemplate));
        priceText.setText(new ShopFormatter(shop, pkg).format(shop.getCurrency_template()));
        startContentPhase();
    }

    private void onPurchaseFailed(BelsatroBaseActivity activity, String buttonText) {
        Toast.makeText(activity, BelsatroSettings.getString(R.string.belsatro_purchase_failed), Toast.LENGTH_LONG).show();
        purchaseButton.setText(buttonText);
        purchaseButton.setEnabled(true); // Reset button purchase state:
        purchaseSpinner.setVisibility(View.GONE);
    }

    private Boolean ownsContentLocally(Realm realm) {
        // Called through BelsatroRealmHelper.read, which supplies the Realm; shop must be
        // non-null, which contentOwnedLocallyAndShouldNavigate checks first.
        return shop.ownsThisShopContentLocally(realm);
    }

    /**
     * Shows a 404 error with a refresh action.
     */
    private void showShopError() {
        swipeRefreshLayout.setRefreshing(false);
        ErrorFragment.FragmentError err = new ErrorFragment.FragmentError()
                .setRefreshAction(() -> updateContent());
        setErrorTexts(err, 404);
        invokeError(err);
    }

    /**
     * Always true, so purchases found on load and local ownership both trigger navigation.
     */
    private boolean isAutoNavigationEnabled() {
        // Always enabled
        return true;
    }

    private void useAfterPurchaseNavigation() {
        // Nothing happens without a package and its after-purchase navigation data.
        if(shopPackage != null) {
            BelsatroNavigationData navigation = shopPackage.getAfter_purchase_navigation();
            if (navigation == null)
                return;

            // Copy arguments and find a target fragment:
            final Bundle args = new Bundle(getArguments());
            // If a shop redirect was performed, do this one instead
            String redirect = getShopRedirect();
            // Add target fragment options:
            if (!TextUtils.isEmpty(redirect)) {
                // A shop_redirect argument overrides the package's internal url; the error url
                // always comes from the navigation data.
                args.putString("intent_internal_url", redirect);
            } else {
                args.putString("intent_internal_url", navigation.getInternal_url());
            }
            args.putString("intent_error_internal_url", navigation.getError_internal_url());

            Fragment target = BelsatroNavigationData.getTargetFrame(getContext(), args);
            if (target != null) {
                target.setArguments(args);
            }

            replaceSelf(target);
        }
    }

    private void onShopLoaded(BelsatroShop data) {
        // After the view is destroyed, shopManager is null and only the spinner is stopped.
        if (shopManager == null) {
            swipeRefreshLayout.setRefreshing(false);
            return;
        }
        // Load shopPackages
        this.shop = data;
        // Cleared first so that a shop without a usable first package never keeps an earlier one.
        this.shopPackage = null;
        // Find default shopPackage:
        if (data != null) {
            articleView.update(data.getArticle());
            this.shopPackage = this.shop.findFirstPackage();
            // A first package with a key is needed for matching against the listing; otherwise, as
            // with a null shop, the 404 error is shown.
            if (this.shopPackage != null && this.shopPackage.getPackage_key() != null) {
                this.shopPackageListingUpdateListener = list -> onPackageListingUpdated(list);
                shopManager.loadPackages(this.shop, createShopPackageUpdateListener(new WeakReference<>(shopPackageListingUpdateListener)));
                return;
            }
        }
        showShopError();
    }
}
