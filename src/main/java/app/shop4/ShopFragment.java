/*
 * Shows one shop, chosen by the "intent_shop_key" argument, as an article with a buy button, and
 * moves on to the package's after-purchase screen once the item is owned. Loading runs as a chain
 * of callbacks. loadShop feeds onShopLoaded, which takes the shop's first package and asks the
 * shop manager for products. findMatchingPackage then swaps in the queried package with the same
 * key and loads existing purchases, after which onPackagesLoaded either navigates away or calls
 * applyPackage to show the button. The shop and shopPackage fields carry state between these steps
 * and are read again by the click path, onResume and the purchase callbacks. A missing shop
 * manager, shop, package or matching product, or a shop load error, ends in showError, whose retry
 * action calls notifyViewCreated again.
 */
package app.shop4;

import com.belsatro.sdk.R;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.core.BelsatroSettings;
import app.resources2.CacheHelpers;
import app.resources2.DataLoader;
import app.resources2.ResourceIds;
import app.resources2.StringRes;
import app.shop2.ShopMessageFormatter;
import app.shop2.ShopStatusFragment;
import app.ui2.BaseActivity;

import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.app.BelsatroNavigationData;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroPurchaseData;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroShop;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroShopPackage;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.view.article.BelsatroArticleView;

import io.realm.Realm;

import shop.ListCallback;
import shop.PurchaseCallback;

import util.ResultCallback;

import java.util.List;

public class ShopFragment extends ShopStatusFragment {

    private SwipeRefreshLayout swipeRefresh;
    private BelsatroArticleView articleView;
    private Button actionButton;
    private ProgressBar progressBar;

    /**
     * Pull-to-refresh reloads with update interval 0, while the first load from updateContent
     * passes -1 so the loader keeps its own interval.
     */
    private final SwipeRefreshLayout.OnRefreshListener refreshListener = () -> reloadShop();

    private void reloadShop() {
        loadShop(0);
    }

    /**
     * Set by onShopLoaded. shopPackage starts as the shop's first package and is then replaced by
     * the product-query entry with the same package key.
     */
    private BelsatroShop shop;
    private BelsatroShopPackage shopPackage;

    /**
     * Receives the shop manager's product list after the queryProducts call in onShopLoaded.
     */
    private final ListCallback shopListener = this::findMatchingPackage;

    /**
     * Data listener for the purchases loader started in findMatchingPackage. A non-empty list
     * leads to navigateAfterPurchase; a null or empty list leads to applyPackage.
     * isPurchaseAllowed is always true, so only the list decides.
     */
    private void onPackagesLoaded(List<BelsatroShopPackage> packages) {
        if (isPurchaseAllowed() && packages!=null && !(packages.isEmpty())) {
            navigateAfterPurchase();
        }
        else {
            applyPackage(shopPackage);
        }
    }

    /**
     * A failed purchases load still applies the current package, so the buy button is shown even
     * without that answer.
     */
    private void onPackageError(int error, String logMessage) {
        applyPackage(shopPackage);
    }

    private void onShopError(int error, String logMessage) {
        showError();
    }

    /**
     * Registered per shop key in onShopLoaded. It reaches the fragment's private state through the
     * static accessors below.
     */
    private final PurchaseCallback purchaseListener = new PurchaseCallback() {

        @Override
        public void onPurchaseResult(BelsatroPurchaseData purchase, int resultCode, String logMessage) {

            FragmentActivity activity = ShopFragment.this.getActivity();

            if (activity!=null) {
                // The toast is skipped when getActivity() gives null.
                Toast.makeText(activity, BelsatroSettings.getResourceString(StringRes.stringLowerO1), Toast.LENGTH_LONG).show();
            }

            refreshButtonText(ShopFragment.this);
            getActionButton(ShopFragment.this).setEnabled(true);
            getProgressBar(ShopFragment.this).setVisibility(View.GONE);
        }

        @Override
        public void onPurchaseComplete(BelsatroPurchaseData purchase) {

            FragmentActivity activity = ShopFragment.this.getActivity();

            if (activity!=null) {
                Toast.makeText(activity, BelsatroSettings.getResourceString(StringRes.stringLowerR1), Toast.LENGTH_LONG).show();
            }

            if (ShopFragment.this.getContext() != null) {
                navigateAfterPurchaseStatic(ShopFragment.this);
            }

            // Interval 0 forces a fresh load from the same per-shop purchases loader that
            // findMatchingPackage reads.
            if (getShop(ShopFragment.this) !=null) {
                CacheHelpers.getCacheManager().createPurchasesLoader(getShop(ShopFragment.this).getShop_key()).setUpdateInterval(0).refresh();
            }
        }
    };

    /**
     * Needs a current package with after-purchase navigation data; otherwise it returns and the
     * screen stays as it is. A non-empty "shop_redirect" argument overrides the navigation's
     * internal URL, while the error URL always comes from the navigation data. For example, with
     * shop_redirect set to U, the target receives intent_internal_url U whatever the package
     * holds.
     */
    private void navigateAfterPurchase() {

        if (shopPackage==null) {
            return;
        }

        BelsatroNavigationData purchaseNavigation = shopPackage.getAfter_purchase_navigation();

        if (purchaseNavigation==null) {
            return;
        }

        // Works on a copy of the arguments, so the navigation keys added below go only to the
        // target and this fragment's own arguments stay unchanged.
        Bundle args = new Bundle(getArguments());

        final String shopRedirect = getShopRedirect();

        if(!TextUtils.isEmpty(shopRedirect)) {
            args.putString("intent_internal_url", shopRedirect);
        }
        else {
            args.putString("intent_internal_url", purchaseNavigation.getInternal_url());
        }

        args.putString("intent_error_internal_url", purchaseNavigation.getError_internal_url());

        Fragment target = BelsatroNavigationData.getTargetFrame(getContext(), args);

        if (target!=null){
            target.setArguments(args);
        }

        replaceFragment(target);
    }

    /**
     * These static accessors let the anonymous PurchaseCallback reach private members through a
     * ShopFragment reference.
     */
    static Button getActionButton(ShopFragment f) {
        return f.actionButton;
    }

    static ProgressBar getProgressBar(ShopFragment f) {
        return f.progressBar;
    }

    static BelsatroShop getShop(ShopFragment f) {
        return f.shop;
    }

    static void refreshButtonText(ShopFragment f) {
        f.updateButtonText();
    }

    static void navigateAfterPurchaseStatic(ShopFragment f) {
        f.navigateAfterPurchase();
    }

    /**
     * Ownership is checked first, so an owned item navigates away instead of starting another
     * purchase.
     */
    private void onPurchaseClicked(View view) {

        checkOwnership(owns -> onOwnershipChecked((Boolean) owns));
    }

    /**
     * Answers false at once when there is no shop or its type is not "single_permanent_item". Only
     * that type is checked against local Realm data, and that check is asynchronous, so the
     * callback may run after this method returns.
     */
    private void checkOwnership(ResultCallback callback) {

        if (shop==null) {
            callback.onResult(false);
            return;
        }

        if (!"single_permanent_item".equals(shop.getShop_type())) {
            callback.onResult(false);
            return;
        }

        BelsatroRealmHelper.read(realm -> queryOwnership(realm))
                .onResult(owns -> deliverOwnership(callback, owns))
                .runTransactionAsync();
    }

    /**
     * Views are bound before the shopManager check because showError calls
     * swipeRefresh.setRefreshing. With no shop manager, the error card is shown and the loading
     * phase is never started.
     */
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup parent, Bundle savedState) {

        rootView = layoutInflater
                .inflate(ResourceIds.resourceIdZ, parent, false);

        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.viewLowerP1);
        articleView = (BelsatroArticleView) rootView.findViewById(R.id.viewLowerL1);
        actionButton = (Button) rootView.findViewById(R.id.viewN0);
        progressBar = (ProgressBar) rootView.findViewById(R.id.viewLowerZ0);
        swipeRefresh.setOnRefreshListener(refreshListener);
        articleView.setThumbnails(false);

        BelsatroUtil.color().setupSpinnerColor(progressBar, Color.WHITE);
        actionButton.setStateListAnimator(null); // Disable Button shadow animation

        actionButton.setOnClickListener(view -> onPurchaseClicked(view));

        shopManager = BelsatroSettings.getCache().getShopManager();

        if (shopManager == null) {
            showError();
            return rootView;
        }

        startLoadingPhase2();
        notifyViewCreated();
        return rootView;
    }

    @Override
    protected void updateContent(BelsatroScreenActivity activity, Bundle args) {

        if (shopManager==null) {
            return; // Error already shown, nothing to do.
        }

        // -1 keeps the loader's own update interval; see loadShop.
        loadShop(-1);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so an owned single_permanent_item shop leads straight to the
        // after-purchase screen.
        checkOwnership(owns -> onOwnershipResult((Boolean) owns));
    }

    private void onOwnershipResult(Boolean alreadyOwns) {

        if (!Boolean.TRUE.equals(alreadyOwns)) {
            return;
        }

        navigateAfterPurchase();
    }

    /**
     * Finds the product-query entry whose package key matches the current shopPackage, skipping
     * null entries. The first match replaces shopPackage and starts the purchases load; no match
     * shows the error card. Requires shop and shopPackage to be non-null, which onShopLoaded
     * checks before querying products.
     */
    private void findMatchingPackage(List<BelsatroShopPackage> packages) {

        for (int i=0, n=packages.size(); i<n; ++i) {

            BelsatroShopPackage cand = packages.get(i);

            if (cand==null) {
                continue;
            }

            if (!TextUtils.equals(shopPackage.getPackage_key(), cand.getPackage_key())) {
                continue;
            }

            shopPackage = cand;

            CacheHelpers.getCacheManager().createPurchasesLoader(shop.getShop_key())
                    .setDataListener(raw -> onPackagesLoaded(((List<BelsatroShopPackage>) raw)))
                    .setErrorListener((e, l) -> onPackageError(e, l))
                    .refresh();

            return;
        }

        showError();
    }

    /**
     * Runs inside the Realm read started by checkOwnership, which has already returned early when
     * shop is null.
     */
    private Boolean queryOwnership(Realm realm) {
        return shop.ownsThisShopContentLocally(realm);
    }

    private void deliverOwnership(ResultCallback callback, Boolean owns) {

        boolean result = Boolean.TRUE.equals(owns); // Filter out nulls

        // isPurchaseAllowed is always true, so the result equals the Realm answer with null read
        // as false.
        result = result && isPurchaseAllowed();

        callback.onResult(result);
    }

    private boolean isPurchaseAllowed() {
        return true;
    }

    /**
     * Returns without purchasing if the shop manager, shop, package or hosting activity is
     * missing. Otherwise the button is cleared and disabled and the spinner is shown until
     * onPurchaseResult restores them.
     */
    private void onOwnershipChecked(Boolean owns) {

        if (Boolean.TRUE.equals(owns)) {
            navigateAfterPurchase();
            return;
        }

        BaseActivity activity = getBelsatroActivity();

        if (shopManager==null || shop==null || shopPackage==null || activity==null) {
            return;
        }

        actionButton.setText(""); // Empty the text while loading
        actionButton.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);

       shopManager.purchaseProduct(activity, shop, shopPackage);
    }

    /**
     * Null when there are no arguments or no "shop_redirect" key.
     */
    private String getShopRedirect() {

        Bundle startArguments = getArguments();

        if (startArguments==null) {
            return null;
        }

        return startArguments.getString("shop_redirect", null);
    }

    /**
     * An empty or missing "intent_shop_key" only stops the refresh spinner, with no error card. A
     * negative interval leaves the loader's update interval untouched; the 0 from pull-to-refresh
     * is set before refresh.
     */
    private void loadShop(long updateInterval) {

        Bundle startArguments = getArguments();

        String shopKey = startArguments!=null ? startArguments.getString("intent_shop_key", null) : null;

        if (TextUtils.isEmpty(shopKey)) {
            swipeRefresh.setRefreshing(false);
            return;
        }

        DataLoader loader = CacheHelpers.getCacheManager()
                .createShopLoader(shopKey)
                .setDataListener(raw -> onShopLoaded(shopKey, ((BelsatroShop) raw)))
                .setErrorListener((e, l) -> onShopError(e, l));

        if (updateInterval >=0) {
            loader.setUpdateInterval(updateInterval);
        }

        loader.refresh();
    }

    /**
     * Clears shopPackage first, so a null shop or a missing package never leaves the previous
     * shop's package in place. The purchase callback is registered under the shop key before
     * queryProducts, whose answer arrives in findMatchingPackage.
     */
    private void onShopLoaded(String shopKey, BelsatroShop shop) {

        if (shopManager==null) {
            swipeRefresh.setRefreshing(false);
            return;
        }

        this.shop = shop;
        this.shopPackage = null;

        if (shop==null) {
            showError();
            return;
        }

        articleView.setArticleData(shop.getArticle());

        BelsatroShopPackage shopPackage = shop.findFirstPackage();

        this.shopPackage = shopPackage;

        if (shopPackage ==null || shopPackage.getPackage_key() ==null) {
            showError();
            return;
        }

        shopManager.setShopCallback(shopKey, purchaseListener);
        shopManager.queryProducts(shop, shopListener);
    }

    /**
     * Final step of the load chain: stores the package and rebuilds the button only while shop and
     * rootView exist, then starts the content phase.
     */
    private void applyPackage(BelsatroShopPackage shopPackage) {

        swipeRefresh.setRefreshing(false);

        if (shop==null || rootView==null) {
            return;
        }

        this.shopPackage = shopPackage;

        updateButtonText();
        startContentPhase2();
    }

    /**
     * The default template from StringRes.stringX is replaced by the shop's own ok_button_template
     * when that is non-empty, and both templates go through ShopMessageFormatter. The button shows
     * the sales line, a newline, then the currency line. Requires shop to be non-null, because the
     * currency template is read from it directly.
     */
    private void updateButtonText() {

        String salesMessageTemplate = BelsatroSettings.getResourceString(StringRes.stringX);

        if (shop!=null && !TextUtils.isEmpty(shop.getOk_button_template())) {
            salesMessageTemplate = shop.getOk_button_template();
        }

        String currencyText = new ShopMessageFormatter(shop, shopPackage).resolve(shop.getCurrency_template());
        String salesMessageText = new ShopMessageFormatter(shop, shopPackage).resolve(salesMessageTemplate);

        actionButton.setText(String.format("%s\n%s", salesMessageText, currencyText));
    }

    /**
     * Retry from the error card calls notifyViewCreated again, the same call that ends
     * onCreateView.
     */
    private static void retryLoad(ShopFragment fragment) {
        fragment.notifyViewCreated();
    }

    /**
     * Stops the refresh spinner first, since several load paths end here while a pull-to-refresh
     * may still be showing.
     */
    private void showError() {

        swipeRefresh.setRefreshing(false);

        ShopFragment primus = this;

        com.belsatro.sdk.activity.content.MessageCardFragment.MessageCardBuilder builder = new com.belsatro.sdk.activity.content.MessageCardFragment.MessageCardBuilder()
                .setSecondaryAction(() -> retryLoad(primus));

        checkConnection(builder, 404);

        showErrorCard(builder);
    }
}
