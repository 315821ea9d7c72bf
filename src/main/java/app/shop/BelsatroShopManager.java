/*
 * Runs in-app purchases through the Google Play Billing client and reconciles them with the app's
 * server and a local Realm store. Public entry points build a BelsatroPurchaseData record for a
 * shop package, and most billing work is wrapped in enqueue, which runs it on one executor thread
 * once the client is connected or parks it in pendingTasks until the setup callback drains them. A
 * launched purchase waits in incompletePurchases until Play reports it to onPurchasesUpdated,
 * which matches it to its record, has the server record it by type, then consumes or acknowledges
 * it with Play and saves the status to Realm. Product details fetched by queryProducts are cached
 * in productDetails and decide which shop packages are offered, priced and purchasable.
 * notifyPurchaseSuccess and notifyPurchaseError post results to the per-shop PurchaseCallback
 * through WorkService.runOnMain, while ResultListeners hear connection state changes.
 */
package app.shop;

import com.google.common.collect.ImmutableList;

import android.content.Context;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import app.concurrent.NamedThreadFactory;
import app.core.BelsatroSettings;
import app.log.Logger2;
import app.log.TaggedLogger;
import app.content.BelsatroContentClickListener;
import app.resources2.CacheHelpers;
import app.shop5.BuySingleItemRequest;
import app.shop5.BuySubscriptionRequest;
import app.shop5.BuyVoteRequest;
import app.shop5.TestVoteBuyAndConsumeRequest;
import app.ui2.BaseActivity;

import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.Purchase.PurchaseState;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestParticipant;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroPurchaseData;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroShop;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroShopPackage;
import com.belsatro.sdk.db.realm.model.purchase.MyShopPurchase;
import com.belsatro.sdk.service.analytics.AnalyticBuilder;
import com.belsatro.sdk.service.analytics.BelsatroAnalytic;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import events.EventBus;
import events.WorkService;

import io.realm.Realm;
import io.realm.RealmResults;

import shop.ListCallback;
import shop.PurchaseCallback;
import shop.ResultListener;
import shop.ShopCallbacks;
import shop.SubscriptionPeriod;

import util.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BelsatroShopManager extends TaggedLogger implements ShopCallbacks {
    /**
     * Packages keyed by Play product ID, holding only those whose ID came back with product
     * details; onProductDetailsResult fills it, and buildPackagePrices and allPackagesKnown read
     * it.
     */
    private final Map shopPackages;
    /**
     * Billing tasks waiting for a ready connection, guarded by their own monitor; enqueue adds to
     * the tail, drainQueue polls from the head, and removeListener clears them when the connection
     * ends.
     */
    private final LinkedList pendingTasks;
    private BillingClient billingClient;
    /**
     * Set by a successful setup callback or in local mode; cleared on disconnect, by
     * removeListener, and by runOnBillingClient when the client reports it is not ready.
     */
    private boolean connected;
    /**
     * Set by a BILLING_UNAVAILABLE setup result; from then on startBillingConnection answers
     * listeners with that code instead of calling startConnection.
     */
    private boolean billingUnavailable;
    /**
     * Receives Play's purchase updates and is also called directly by deliverPurchases, so queried
     * purchases take the same path as purchases Play pushes.
     */
    private final PurchasesUpdatedListener purchaseListener;
    /**
     * Cache of ProductDetails by product ID, filled from details queries; entries are only added,
     * and a missing entry stops launchBillingFlow with code -12.
     */
    private final Map productDetails;
    /**
     * ResultListeners told of connection status; when removeListener takes out the last one, the
     * billing connection is ended.
     */
    private final Set listeners;
    /**
     * Records whose billing flow launched and that Play has not yet reported back; every access
     * synchronizes on this list.
     */
    private final List incompletePurchases;
    /**
     * One PurchaseCallback per shop key; results for a shop with no entry are tracked in analytics
     * and go no further.
     */
    private final Map shopCallbacks;
    /**
     * Looper of the executor thread, stored by initLooper; isOnBillingThread compares the current
     * thread's Looper against it.
     */
    private Looper looper;
    /**
     * Single-thread executor, so billing tasks handed to it run one at a time in submission order.
     */
    private final ExecutorService executor;
    /**
     * When true, Play is bypassed: the connection counts as up, packages come straight from the
     * shop, and launchBillingFlow sends purchases to the server through launchFlowForPackage.
     */
    private boolean localMode;
    /**
     * Keeps startBillingConnection from calling startConnection a second time while setup is still
     * in progress.
     */
    private boolean connecting;

    /**
     * The Looper set-up is the executor's first task, so it runs before any billing task the
     * executor later receives; it also starts the legacy purchase migration.
     */
    public BelsatroShopManager() {
        shopPackages = new HashMap();
        pendingTasks = new LinkedList();
        productDetails = new HashMap();
        listeners = new HashSet();
        incompletePurchases = new ArrayList();
        shopCallbacks = new HashMap();
        localMode = false;
        connecting = false;
        connected = false;
        billingUnavailable = false;
        // Wrapping onPurchasesUpdated in one listener object lets the same instance go to the
        // client builder and be called by deliverPurchases.
        purchaseListener = (billingResult, list) -> onPurchasesUpdated(billingResult, list);
        executor = Executors.newSingleThreadExecutor(new NamedThreadFactory("Belsatro-IAP"));
        executor.execute(() -> initLooper());
    }

    /**
     * Error path of the subscription server request: code 400 hands the purchase to
     * consumePurchase for a consume on Play, and any other code is reported through
     * notifyServerError with the purchase's product list.
     */
    private void onSubscriptionConsumeResult(final BelsatroPurchaseData pd, Purchase purchase, List sku, int code) {
        switch (code) {
            case 400: {
                consumePurchase(pd, purchase);
                return;
            }
            default: {
                notifyServerError(pd, BelsatroUtil.text().printList(sku), code);
            }
        }
    }

    /**
     * The server accepted the subscription, so completePurchase finishes it on Play, acknowledging
     * or consuming by product type.
     */
    private void onSubscriptionConsumeSucceeded(BelsatroPurchaseData pd, Purchase purchase) {
        completePurchase(pd, purchase);
    }

    /**
     * Same handling as onSubscriptionConsumeResult for the vote server request: 400 leads to a
     * Play consume, anything else to a server error.
     */
    private void onVoteConsumeResult(final BelsatroPurchaseData pd, Purchase purchase, List sku, int code) {
        switch (code) {
            case 400: {
                consumePurchase(pd, purchase);
                return;
            }
            default: {
                notifyServerError(pd, BelsatroUtil.text().printList(sku), code);
            }
        }
    }

    /**
     * The server recorded the vote purchase; completePurchase finishes it on Play.
     */
    private void onVoteConsumeSucceeded(BelsatroPurchaseData pd, Purchase purchase) {
        completePurchase(pd, purchase);
    }

    /**
     * In-app counterpart of onSubscriptionConsumeResult, with the same rule for code 400.
     */
    private void onInAppConsumeResult(final BelsatroPurchaseData pd, Purchase purchase, List sku, int code) {
        switch (code) {
            case 400: {
                consumePurchase(pd, purchase);
                return;
            }
            default: {
                notifyServerError(pd, BelsatroUtil.text().printList(sku), code);
            }
        }
    }

    /**
     * Puts the given package or product text into the error message and reports the server's code
     * unchanged through notifyPurchaseError.
     */
    private void notifyServerError(final BelsatroPurchaseData pd, String packageKey, int code) {
        final String message = String.format("Belsatro server error during package[%s] buy and consume", packageKey);
        notifyPurchaseError(pd, code, message);
    }

    /**
     * The server recorded the single item; completePurchase finishes it on Play.
     */
    private void onInAppConsumeSucceeded(BelsatroPurchaseData pd, Purchase purchase) {
        completePurchase(pd, purchase);
    }

    /**
     * Finds the stored record whose orderID equals the purchase's order ID and returns an
     * unmanaged copy, so the caller can use it after the Realm read ends; null when none matches.
     */
    private static BelsatroPurchaseData findPurchaseData(final Purchase purchase, Realm realm) {
        final BelsatroPurchaseData data = realm.where(BelsatroPurchaseData.class)
                .equalTo("orderID", purchase.getOrderId())
                .findFirst();

        if (data != null) {
            return realm.copyFromRealm(data);
        }
        return null;
    }

    /**
     * Logs the query outcome and passes the result and list unchanged to the caller's listener.
     */
    private void onAsyncPurchases(PurchasesResponseListener listener, BillingResult res, List purchases) {
        logDebug("asyncGetPurchases code[%s]: %s", res.getResponseCode(), res.getDebugMessage());
        listener.onQueryPurchasesResponse(res, purchases);
    }

    /**
     * Every stored record for the shop key, copied out of Realm; a shop with no records gives an
     * empty list.
     */
    private static List queryShopPurchases(final String shopKey, Realm realm) {
        return realm.copyFromRealm(realm
                .where(BelsatroPurchaseData.class)
                .equalTo("shopKey", shopKey)
                .findAll());
    }

    /**
     * Runs inside a Realm transaction: copies order ID, state, token and product from the Play
     * purchase into the record, saves it and returns an unmanaged copy. Every state is mapped, not
     * only pending; for example an acknowledged PURCHASED purchase gets status acknowledged and an
     * acknowledged time, an unacknowledged one status purchased and a purchased time.
     */
    private BelsatroPurchaseData savePendingPurchase(Purchase purchase, BelsatroPurchaseData data, Realm realm) {
        logDebug("HandlePendingVotePurchase: %s", purchase.getOrderId());
        data.setOrderID(purchase.getOrderId());

        switch(purchase.getPurchaseState()) {
            case PurchaseState.PURCHASED:
                if (purchase.isAcknowledged()) {
                    data.setAcknowledgedTime(new Date());
                    data.setStatus("acknowledged");
                } else {
                    data.setPurchasedTime(new Date());
                    data.setStatus("purchased");
                }
                break;
            case PurchaseState.PENDING:
                data.setStatus("pending");
                break;
            case PurchaseState.UNSPECIFIED_STATE:
            default:
                data.setStatus("unspecified");
        }

        data.setPurchaseToken(purchase.getPurchaseToken());

        // Only the first product is stored as the play ID
        final List products = purchase.getProducts();
        if (!products.isEmpty()) {
            final String productID = (String)products.get(0);
            data.setPlayID(productID);

        }

        data.setInternalUpdateTime(new Date());
        return realm.copyFromRealm(data.save(realm));
    }

    /**
     * A saved record is reported to the shop callback as success and then opens the
     * pending-purchase content for the record's contest; a null result from the transaction is
     * reported with code -555.
     */
    private void onPendingPurchaseSaved(BelsatroPurchaseData pd, BelsatroPurchaseData data) {
        logDebug("HandlePendingVotePurchase afterTransaction[%s]", data != null);

        if (data != null) {
            notifyPurchaseSuccess(data);
            BelsatroContentClickListener oclickListener = new BelsatroContentClickListener();
            oclickListener.setContentType("pending_purchase").setContestKey(pd.getContestKey()).openContent();
        } else {
            notifyPurchaseError(pd,-555, "pending purchase");
        }
    }

    /**
     * Callback for one product-type details query. Whatever the response code, the returned
     * details are cached, each shop package whose play ID now has details is admitted into
     * shopPackages, and the priced list goes to listCallback. Since queryProducts sends one query
     * per type, a shop with both inapp and subs packages gets listCallback called twice.
     */
    private void onProductDetailsResult(List shopPackageList, ListCallback listCallback, BelsatroShop shop, BillingResult billingResult, List productDetails) {

        // The switch only chooses a log level and text; no branch changes what happens after it.
        switch (billingResult.getResponseCode()) {
            case BillingResponseCode.OK:
                logError("ProductQuery result[OK] msg: %s", billingResult.getDebugMessage());
                break;

            default:
                logWarn("ProductQuery ERROR result[%s] msg: %s", billingResponseName(billingResult.getResponseCode()), billingResult.getDebugMessage());
                break;

            case BillingResponseCode.SERVICE_DISCONNECTED:
            case BillingResponseCode.SERVICE_UNAVAILABLE:
            case BillingResponseCode.SERVICE_TIMEOUT:
            case BillingResponseCode.BILLING_UNAVAILABLE:
                logInfo("ProductQuery SERVICE result[%s] msg: %s", billingResponseName(billingResult.getResponseCode()), billingResult.getDebugMessage());
                break;

            case BillingResponseCode.USER_CANCELED:
                logError("ProductQuery result[USER_CANCELED] msg: %s", billingResult.getDebugMessage());
                break;

            case BillingResponseCode.FEATURE_NOT_SUPPORTED:
            case BillingResponseCode.ITEM_UNAVAILABLE:
            case BillingResponseCode.ITEM_NOT_OWNED:
                logInfo("ProductQuery ITEM/FEATURE result[%s] msg: %s", billingResponseName(billingResult.getResponseCode()), billingResult.getDebugMessage());
                break;

            // ITEM_ALREADY_OWNED also writes the returned product list to the debug log.
            case BillingResponseCode.ITEM_ALREADY_OWNED:
                logDebug("ProductQuery ITEM result[ITEM_ALREADY_OWNED] msg: %s", billingResult.getDebugMessage());
                logProductList(productDetails);
                break;
        }

        // Here productDetails is the query result parameter, while this.productDetails is the
        // cache that outlives the call.
        for (ProductDetails productDetail : (List<ProductDetails>)productDetails) {
            ignoreProductDetail(productDetail);
            this.productDetails.put(productDetail.getProductId(), productDetail);
        }

        // Packages are checked only after the whole batch is cached, so a product returned in this
        // batch admits its package; a package Play did not return stays out of the offered list.
        for (BelsatroShopPackage shopPackage : (List<BelsatroShopPackage>)shopPackageList) {
            final String playId = shopPackage.getPlay_id();

            if (this.productDetails.containsKey(playId)) {
                shopPackages.put(playId, shopPackage);
            }
        }

        // Posted to the main thread through notifyShopPackagesAsync.
        notifyShopPackagesAsync(listCallback, shop);
    }

    /**
     * Logs and stores the migration outcome under purchaseMigration, so a failed transaction
     * stores false.
     */
    private static void setPurchaseMigrationDone(boolean done) {
        Logger2.logError("BelsatroShopManager", "Legacy Purchase migration: %s", done);
        BelsatroSettings.getPreferences().putBoolean("purchaseMigration", done);
    }

    /**
     * Shared entry for live Play updates and for deliverPurchases. A code other than OK or
     * ITEM_ALREADY_OWNED reports that code for every waiting record; a null or empty list reports
     * -20 for each. Every reported purchase is matched to a record in memory or in Realm, and one
     * with no record is only logged.
     */
    private void onPurchasesUpdated(BillingResult billingResult, List purchases) {
        final int responseCode = billingResult.getResponseCode();
        logDebug("Purchase Listener Billing result code[%s] debug[%s] purchases[%s]",
                billingResponseName(responseCode), billingResult.getDebugMessage(),
                purchases != null ? Integer.valueOf(purchases.size()) : "null");

        if (responseCode != BillingResponseCode.OK && responseCode != BillingResponseCode.ITEM_ALREADY_OWNED) {
            notifyErrorAll(responseCode, billingResult.getDebugMessage());
            logInfo("No handling for responseCode: %s", responseCode);
        } else if (purchases != null && !purchases.isEmpty()) {
            // Each matched purchase goes to handlePurchase, which then removes its record from
            // incompletePurchases.
            for (Purchase purchase : (List<Purchase>) purchases) {
                final BelsatroPurchaseData data = findIncompletePurchase(purchase);
                if (data != null) {
                    handlePurchase(data, purchase);
                    continue;
                }
                logInfo("unknown purchaseHistory for orderID: %s", purchase.getOrderId());
            }
        } else {
            notifyErrorAll(-20, "No purchase could be found");
            logDebug("No purchases for purchase listener");
        }
    }

    /**
     * Second step of the query chain: subscription results are appended to the in-app list
     * gathered earlier, but the in-app result decides delivery. A failed subscription query still
     * delivers the in-app purchases, while a failed in-app query delivers nothing.
     */
    private void onSubscriptionsQueried(long start, List purchases, BillingResult result, BillingResult res, List subscriptions) {
        final long elapsed = System.currentTimeMillis() - start;
        logDebug("Querying purchases and subscriptions elapsed time: %dms", elapsed);
        logDebug("Querying subscriptions result code: %d  res: %d", res.getResponseCode(), purchases.size());
        if (res.getResponseCode() == BillingResponseCode.OK) {
            purchases.addAll(subscriptions);
        } else {
            logWarn("Got an error response trying to query subscription purchases");
        }
        deliverPurchases(result, purchases);
    }

    /**
     * First step after an in-app purchase query. With subscriptions supported, delivery waits for
     * a second query of type SUBS; otherwise the in-app list is delivered at once, provided its
     * result is OK.
     */
    private void onPurchasesQueried(long start, BillingResult result, List purchases) {
        final long elapsed = System.currentTimeMillis() - start;
        logDebug("Querying purchases elapsed time: %dms", elapsed);
        if (isSubscriptionSupported()) {
            queryPurchasesByType(BillingClient.SkuType.SUBS, (res, subscriptions) -> onSubscriptionsQueried(start, purchases, result, res, subscriptions));
            // Purchases are delivered once the subscription query returns
            return;
        } else if (result.getResponseCode() == BillingResponseCode.OK) {
            logDebug("Skipped subscription purchases query since they are not supported");
        } else {
            logInfo("queryPurchases() got an error response code: %d", result.getResponseCode());
        }
        deliverPurchases(result, purchases);
    }

    /**
     * Checks one pending record against Play's in-app purchases by exact order ID and answers the
     * given callback. Codes: -11 for a failed query or missing client, -14 when Play returns no
     * purchases, -20 for an unspecified state or no purchase with that order ID, -30 while still
     * pending. An acknowledged match completes at once; a PURCHASED match goes on to the server.
     */
    private void onPurchasesQueriedForPending(long start, PurchaseCallback callback, BelsatroPurchaseData pd, String orderID, BillingResult result, List purchases) {
        final long elapsed = System.currentTimeMillis() - start;
        logDebug("Querying purchases elapsed time: %dms", elapsed);

        if (result.getResponseCode() == BillingResponseCode.OK) {
            logDebug("Skipped subscription purchases query since they are not supported");
        } else {
            logInfo("queryPurchases() got an error response code: %d", result.getResponseCode());
        }

        // The result is tested again together with the client, so a failed query ends here with
        // -11 after the logs above.
        if (billingClient != null && result.getResponseCode() == BillingResponseCode.OK) {
            logDebug("Query inventory was successful.");
        } else {
            logInfo("Billing client was null or result code[%d] was bad - quitting", result.getResponseCode());
            callback.onPurchaseResult(pd, -11, "Billing result error ");
            return;
        }

        logDebug("Billing result code[%s] debug[%s] purchases[%s]",
                billingResponseName(result.getResponseCode()), result.getDebugMessage(), purchases.size());

        if (purchases.isEmpty()) {
            logError("Billing result: no purchases");
            callback.onPurchaseResult(pd, -14, "");
            return;
        }

        // Purchases with another order ID are skipped, and each branch below returns, so only the
        // first exact match is handled.
        for (Purchase purchase : (List<Purchase>) purchases) {
            if (!orderID.equals(purchase.getOrderId())) {
                continue;
            }

            // Acknowledged is checked before the state, so an acknowledged purchase is saved as
            // acknowledged and completes whatever state Play reports.
            if (purchase.isAcknowledged()) {
                logError("Purchase[%s] state: ACKNOWLEDGED", orderID);
                savePurchaseData(pd, "acknowledged", purchase);
                callback.onPurchaseComplete(pd);
                return;
            }

            switch(purchase.getPurchaseState()) {
                case PurchaseState.UNSPECIFIED_STATE:
                    logInfo("Purchase[%s] state: UNSPECIFIED_STATE", orderID);
                    savePurchaseData(pd, "unspecified", purchase);
                    callback.onPurchaseResult(pd, -20, "Unspecified purchase status");
                    return;

                // The record is saved as purchased before the server call, so the stored token and
                // status survive even if the server step fails.
                case PurchaseState.PURCHASED:
                    logError("Purchase[%s] state: PURCHASED", orderID);
                    savePurchaseData(pd, "purchased", purchase);
                    consumePendingVotePurchaseOnServer(pd, purchase, callback);
                    return;

                // The record is not written again; the callback hears -30 and the stored status
                // stays pending for a later check.
                case PurchaseState.PENDING:
                    logDebug("Purchase[%s] state: PENDING", orderID);
                    callback.onPurchaseResult(pd, -30, "Purchase is still pending");
                    return;

                default:
                    logInfo("Purchase[%s] state[%s] package[%s] time[%s]",
                            purchase.getPurchaseState(), purchase.getPackageName(), purchase.getPurchaseTime());
                    return;
            }
        }

        // Reached when no returned purchase carries the record's order ID.
        logInfo("Unspecified pending purchase state");
        callback.onPurchaseResult(pd, -20, "Unspecified purchase status");
    }

    /**
     * Returns the cached details of the first product of the purchase that has any, or null;
     * acknowledgeOrConsume and onVoteConsumeApproved treat null like an in-app product and
     * consume.
     */
    private ProductDetails findProductDetail(Purchase purchase) {
        final List products = purchase.getProducts();

        for (String product : (List<String>)products) {
                ProductDetails pd = (ProductDetails) productDetails.get(product);
                if (pd != null) {
                    return pd;
                }
        }

        return null;
    }

    /**
     * Loads the shop by key through the cache manager, then matches owned purchases to its
     * packages; a load error answers the callback with null.
     */
    private void fetchSubscriptionPackages(String shopKey, List purchases, PurchaseCallback callback) {
        CacheHelpers.getCacheManager()
                .createShopLoader(shopKey)
                .setDataListener(loadedShop -> matchPurchasesToPackages(purchases, callback, (BelsatroShop)loadedShop))
                .setErrorListener((code, reason) -> notifyNullShop(callback, code, reason))
                .refresh();
    }

    /**
     * Looks only at acknowledged purchases and compares each of their products with each package's
     * play ID. The break leaves only the package loop, so scanning goes on and the last match
     * wins: with acknowledged purchases A of product x and B of product y, both sold in this shop,
     * B and y's package are reported.
     */
    private void matchPurchasesToPackages(List purchases, PurchaseCallback callback, BelsatroShop shop) {
        if (shop == null) return;

        final List shopPackages = shop.getPackages();

        Purchase currentPurchase = null;
        BelsatroShopPackage currentShopPackage = null;

        for (final Purchase purchase : (List<Purchase>)purchases) {
            if (!purchase.isAcknowledged()) {
                continue;
            }

            final List products = purchase.getProducts();

            for (final String product : (List<String>)products) {
                for (final BelsatroShopPackage shopPackage : (List<BelsatroShopPackage>)shopPackages) {
                    if (product.equals(shopPackage.getPlay_id())) {
                        currentPurchase = purchase;
                        currentShopPackage = shopPackage;
                        break;
                    }
                }
            }
        }

        // The reported record is built fresh from the package and the cached details plus the
        // matched order ID and token; it is neither read from Realm nor saved.
        if (currentShopPackage != null) {
            final BelsatroPurchaseData purchaseData = buildPurchaseData(shop, currentShopPackage, null, null);
            purchaseData.setOrderID(currentPurchase.getOrderId());
            purchaseData.setPurchaseToken(currentPurchase.getPurchaseToken());
            callback.onPurchaseComplete(purchaseData);
        } else {
            // No acknowledged purchase of this shop's products completes the callback with null.
            callback.onPurchaseComplete(null);
        }
    }

    /**
     * Queues a Play consume of the purchase, run on the billing thread once the client is ready.
     */
    private void consumePurchase(final BelsatroPurchaseData purchaseData, final Purchase purchase) {
        enqueue(() -> consumeAsync(purchase, purchaseData));
    }

    /**
     * Builds the offered list in the shop's package order from the entries admitted into
     * shopPackages, skipping packages Play did not return, and writes the Play price string and
     * price into those stored package objects before returning them.
     */
    private List buildPackagePrices(final BelsatroShop shop) {
        final List shopPackages = shop.getPackages();
        final List packages = new ArrayList();
        if (shopPackages == null) {
            return packages;
        }

        for (final BelsatroShopPackage shopPackage : (List<BelsatroShopPackage>)shopPackages) {
            final BelsatroShopPackage shopPackage2 = (BelsatroShopPackage) this.shopPackages.get(shopPackage.getPlay_id());

            if (shopPackage2 == null) {
                continue;
            }
            final ProductDetails productDetail = (ProductDetails) productDetails.get(shopPackage2.getPlay_id());
            if (productDetail != null) {
                // A subscription takes its highest-priced phase across all offers; for example
                // phases of 0 and 9,990,000 micros give 9,990,000. If every phase is 0 micros,
                // none beats the starting 0 and the package keeps the price it already had.
                if ("subs".equals(productDetail.getProductType())) {
                    ProductDetails.PricingPhase pricingPhaseWithMaxPrice = null;
                    long maxPrice = 0L;
                    final List subscriptionPlan = productDetail.getSubscriptionOfferDetails();
                    if (subscriptionPlan != null) {
                        for (final ProductDetails.SubscriptionOfferDetails planItem : (List<ProductDetails.SubscriptionOfferDetails>) subscriptionPlan) {
                            for (final ProductDetails.PricingPhase pricingPhase : (List<ProductDetails.PricingPhase>)planItem.getPricingPhases().getPricingPhaseList()) {
                                final long price = pricingPhase.getPriceAmountMicros();
                                if (maxPrice < price) {
                                    maxPrice = price;
                                    pricingPhaseWithMaxPrice = pricingPhase;
                                }
                            }
                        }
                    }
                    if (pricingPhaseWithMaxPrice != null) {
                        shopPackage2.setPriceString(pricingPhaseWithMaxPrice.getFormattedPrice());
                        // Micros are millionths of the currency unit, so dividing by 10000 gives
                        // hundredths: 9,990,000 micros becomes 999.
                        shopPackage2.setPrice(maxPrice / 10000L);
                    }
                } else if ("inapp".equals(productDetail.getProductType())) {
                    final ProductDetails.OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails = productDetail.getOneTimePurchaseOfferDetails();
                    if (oneTimePurchaseOfferDetails != null) {
                        // A one-time product takes its single offer price, scaled the same way, so
                        // 4,990,000 micros becomes 499.
                        shopPackage2.setPriceString(oneTimePurchaseOfferDetails.getFormattedPrice());
                        shopPackage2.setPrice(oneTimePurchaseOfferDetails.getPriceAmountMicros() / 10000L);
                    }
                }
            }
            // Admitted packages are added whatever their product type; one of neither type keeps
            // whatever price it already had.
            packages.add(shopPackage2);
        }
        return packages;
    }

    private void ignoreProductDetail(final ProductDetails productDetail) {
    }

    /**
     * True when every package's play ID is already admitted, which lets queryProducts skip the
     * Play query; an empty list gives true.
     */
    private boolean allPackagesKnown(List shopPackages) {
        for (final BelsatroShopPackage shopPackage : (List<BelsatroShopPackage>)shopPackages) {
            if (!this.shopPackages.containsKey(shopPackage.getPlay_id())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Moves legacy MyShopPurchase rows into BelsatroPurchaseData records in a background Realm
     * transaction, then stores the outcome in preferences through setPurchaseMigrationDone.
     */
    public static void startMigration() {
        final boolean done = BelsatroSettings.getPreferences().getBoolean("purchaseMigration", false);
        if (done) {
            Logger2.logDebug("BelsatroShopManager", "Purchase Migration completed");
        }

        BelsatroRealmHelper
                .transaction(realm -> { migrateLegacyPurchases(realm); })
                .onAfterTransaction(success -> setPurchaseMigrationDone(success))
                .runTransactionAsync();
    }

    /**
     * Copies each legacy row into a new record, with the legacy purchase key as order ID, saves
     * it, and then deletes all legacy rows within the same transaction.
     */
    private static void migrateLegacyPurchases(Realm realm) {
        final RealmResults<MyShopPurchase> myShopPurchaseList = realm.where(MyShopPurchase.class).findAll();

        for (MyShopPurchase purchase : myShopPurchaseList) {
            Logger2.logDebug("BelsatroShopManager", "migrate old purchase BelsatroPurchaseKey[%s]", purchase.getShop_purchase_key());
            BelsatroPurchaseData data = new BelsatroPurchaseData();
            data.setOrderID(purchase.getShop_purchase_key());
            data.setShopKey(purchase.getShop_key());
            data.setPackageKey(purchase.getPackage_key());
            data.setPurchaseToken(purchase.getPurchase_token());
            data.setPaymentPlatform(purchase.getPayment_platform());
            data.setVoteCount(purchase.getGet_votes_count());
            data.setPrice(purchase.getPrice());
            data.setServerUpdatedTime(purchase.getUpdated());
            data.setInternalUpdateTime(new Date());
            data.setSubscriptionData(purchase.getSubscription());
            data.save(realm);
        }

        myShopPurchaseList.deleteAllFromRealm();
    }

    /**
     * Result of the Play consume queued by consumePurchase after a server error code of 400; a
     * failed consume is logged, and Play's code and message go to notifyPurchaseError.
     */
    private void onConsumeResult(final BelsatroPurchaseData data, BillingResult result, String purchaseToken) {
        if (result.getResponseCode() != BillingResponseCode.OK) {
            logInfo("Failed Purchase: Billing client consume async error[%s] msg: %s",
                    billingResponseName(result.getResponseCode()), result.getDebugMessage());
        }
        notifyPurchaseError(data, result.getResponseCode(), result.getDebugMessage());
    }

    /**
     * Sends the vote purchase of a once-pending record to the server with the record's shop,
     * package, contest, participant and vote count plus the Play token; the status result
     * continues in onVoteConsumeApproved with the caller's callback rather than the shop callback.
     */
    private void consumePendingVotePurchaseOnServer(BelsatroPurchaseData data, final Purchase purchase, PurchaseCallback callback) {
        logDebug("consumePendingVotePurchaseOnServer: %s", data.getOrderID());

        final BuyVoteRequest buyVoteRequest = new BuyVoteRequest(data.getShopKey(),
                data.getPackageKey(), data.getContestKey(), data.getParticipantKey(),
                data.getVoteCount(), purchase.getPurchaseToken(), CacheHelpers.getCurrentAppId());

        buyVoteRequest.setStatusListener(result -> onVoteConsumeApproved(purchase, data, callback, result)).onFinish();
    }

    /**
     * In local mode the shop's own package list is passed on unpriced; otherwise
     * buildPackagePrices filters and prices it against the Play details.
     */
    private void notifyShopPackages(final BelsatroShop shop, final ListCallback listCallback) {
        final List packages;
        if (localMode) {
            packages = shop.getPackages();
        } else {
            packages = buildPackagePrices(shop);
        }
        logDebug("notifying for shop[%s] approved packages: %s", shop.getShop_key(), packageIdsString(packages));
        listCallback.onLoaded(packages);
    }

    /**
     * Sends a PURCHASED purchase to the server using the request that matches the record's type:
     * subscription, vote, or any other type as a single item. Success goes to completePurchase, an
     * error code to the handler for that type.
     */
    private void consumePurchaseOnServer(final BelsatroPurchaseData data, final Purchase purchase) {
        logDebug("consumePurchaseOnServer: %s", data.getOrderID());

        // Product IDs are captured here so an error handler can name them in its message.
        final List products = purchase.getProducts();
        final String type = data.getType();
        if ("subscription".equals(type)) {
            final BuySubscriptionRequest subscriptionRequest = new BuySubscriptionRequest(data.getShopKey(),
                    data.getPackageKey(), purchase.getPurchaseToken(), CacheHelpers.getCurrentAppId());

            subscriptionRequest.setErrorListener(code -> onSubscriptionConsumeResult(data, purchase, products, code))
                    .setSuccessListener(() -> onSubscriptionConsumeSucceeded(data, purchase))
                    .onFinish();
        } else if ("vote".equals(type)) {
            final BuyVoteRequest buyVoteRequest = new BuyVoteRequest(data.getShopKey(),
                    data.getPackageKey(), data.getContestKey(), data.getParticipantKey(),
                    data.getVoteCount(), purchase.getPurchaseToken(), CacheHelpers.getCurrentAppId());

            buyVoteRequest.setErrorListener(code -> onVoteConsumeResult(data, purchase, products, code))
                    .setSuccessListener(() -> onVoteConsumeSucceeded(data, purchase))
                    .onFinish();
        } else {
            final BuySingleItemRequest buySingleItemRequest = new BuySingleItemRequest(data.getShopKey(),
                    data.getPackageKey(), purchase.getPurchaseToken(), CacheHelpers.getCurrentAppId());

            buySingleItemRequest.setErrorListener(code -> onInAppConsumeResult(data, purchase, products, code))
                    .setSuccessListener(() -> onInAppConsumeSucceeded(data, purchase))
                    .onFinish();
        }
    }

    /**
     * Asks Play for owned purchases of one product type; with no client it returns at once and the
     * listener is never called.
     */
    private void queryPurchasesByType(final String skuType, final PurchasesResponseListener listener) {
        if (billingClient == null) {
            return;
        }

        final QueryPurchasesParams productParams = QueryPurchasesParams
                .newBuilder()
                .setProductType(skuType)
                .build();

        billingClient.queryPurchasesAsync(productParams, (res, purchases) -> onAsyncPurchases(listener, res, purchases));
    }

    /**
     * Clears all waiting records before queuing the launch, so from here on findIncompletePurchase
     * matches in memory only records launched after this call.
     */
    private void startPurchaseFlow(BaseActivity activity, final BelsatroPurchaseData pd, final BelsatroShop shop) {
        clearIncompletePurchases();
        enqueue(() -> launchBillingFlow(pd, shop, activity));
    }

    /**
     * Records the event with no code and no error text.
     */
    private void trackPurchaseEvent(final String tag, final String action, final BelsatroPurchaseData pd) {
        trackPurchaseEventDetailed(tag, action, pd, null, null);
    }

    /**
     * Creates an unsaved record for a package with shop, package, play ID, vote count and optional
     * contest and participant keys; the type starts as subscription and the purchase entry points
     * overwrite it.
     */
    private BelsatroPurchaseData buildPurchaseData(final BelsatroShop shop, final BelsatroShopPackage shopPackage, final BelsatroContestData contestData, BelsatroContestParticipant participant) {
        final BelsatroPurchaseData purchaseData = new BelsatroPurchaseData();

        final String packageType = "subscription";
        final String belsatroPackageType = packageType;

        purchaseData.setType(belsatroPackageType);
        purchaseData.setVoteCount(shopPackage.getGet_votes_count());

        if (contestData != null) {
            purchaseData.setContestKey(contestData.getContest_key());
        }
        if (participant != null) {
            purchaseData.setParticipantKey(participant.getParticipant_key());
        }

        purchaseData.setShopKey(shop.getShop_key());
        purchaseData.setPackageKey(shopPackage.getPackage_key());
        purchaseData.setPlayID(shopPackage.getPlay_id());
        purchaseData.setCreated(new Date());
        purchaseData.setInternalUpdateTime(new Date());

        // Without cached details the record gets no price, currency or offer token.
        final ProductDetails productDetail = getProductDetail(shopPackage.getPlay_id());

        if (productDetail != null) {
            if ("inapp".equals(productDetail.getProductType())) {
                final ProductDetails.OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails = productDetail.getOneTimePurchaseOfferDetails();
                if (oneTimePurchaseOfferDetails != null) {
                    purchaseData.setCurrency(oneTimePurchaseOfferDetails.getPriceCurrencyCode());
                    purchaseData.setPrice(oneTimePurchaseOfferDetails.getPriceAmountMicros() / 10000L);
                }
            } else if ("subs".equals(productDetail.getProductType()) && productDetail.getSubscriptionOfferDetails() != null) {
                // For a subscription, the offer holding the highest-priced phase supplies the
                // offer token used by launchBillingFlow: offers whose top phases are 4,990,000 and
                // 9,990,000 micros pick the second offer, with price 999.
                final List plans = productDetail.getSubscriptionOfferDetails();
                long maxPrice = 0L;
                ProductDetails.PricingPhase phaseWithMaxPrice = null;
                ProductDetails.SubscriptionOfferDetails planWithMaxPrice = null;

                for (final ProductDetails.SubscriptionOfferDetails planItem : (List<ProductDetails.SubscriptionOfferDetails>)plans) {
                    for (final ProductDetails.PricingPhase pricingPhase : (List<ProductDetails.PricingPhase>)planItem.getPricingPhases().getPricingPhaseList()) {
                        final long price = pricingPhase.getPriceAmountMicros();
                        if (maxPrice < price) {
                            maxPrice = price;
                            phaseWithMaxPrice = pricingPhase;
                            planWithMaxPrice = planItem;
                        }
                    }
                }

                if (phaseWithMaxPrice != null) {
                    purchaseData.setOfferToken(planWithMaxPrice.getOfferToken());
                    purchaseData.setCurrency(phaseWithMaxPrice.getPriceCurrencyCode());
                    purchaseData.setPrice(phaseWithMaxPrice.getPriceAmountMicros() / 10000L);
                }
            }
        }
        return purchaseData;
    }

    /**
     * Joins details into entries separated by ', '; the counter tells whether there is a trailing
     * separator to trim before the closing bracket.
     */
    private void logProductList(List productDetails) {
        if (productDetails == null) {
            logDebug("ProductList: NULL");
            return;
        }

        int i = 0;
        final StringBuilder sb = new StringBuilder();
        sb.append("[");
        for (final ProductDetails pd : (List<ProductDetails>)productDetails) {
            sb.append(String.format("ProductDetail[%s] name[%s] desc[%s] type[%s]", pd.getProductId(), pd.getName(), pd.getDescription(), pd.getProductType()));
            sb.append(", ");
            i++;
        }
        if (i > 0) {
            sb.delete(sb.length() - 2, sb.length());
        }
        logDebug("ProductList: %s", sb.append("]").toString());
    }

    private void notifyBillingUnavailable() {
        notifyListeners(false, BillingResponseCode.BILLING_UNAVAILABLE);
    }

    /**
     * Runs on the executor thread: prepares a Looper there once and stores it so isOnBillingThread
     * can recognise this thread, then starts the migration.
     */
    private void initLooper() {
        if (Looper.myLooper() == null)
            Looper.prepare();
        looper = Looper.myLooper();
        startMigration();
    }

    /**
     * A record matches by equal order ID, or else when any product of the purchase equals the
     * record's play ID. Records built for a launch have no order ID, so they match by product, and
     * with two waiting records for the same product the first in the list wins.
     */
    private boolean matchesPurchase(final Purchase purchase, final BelsatroPurchaseData data) {
        if (purchase == null || data == null) {
            return false;
        }

        final String orderId = purchase.getOrderId();
        final List sku = purchase.getProducts();

        boolean matches = StringUtils.equalsNullSafe(orderId, data.getOrderID());

        if (!matches) {
            for (final String product : (List<String>)sku) {
                 if (product.equals(data.getPlayID())) {
                     matches = true;
                     break;
                 }

            }
        }

        return matches;
    }

    /**
     * Consumes the purchase on Play and routes the result to onConsumeResult; with no client it
     * reports SERVICE_DISCONNECTED instead.
     */
    private void consumeAsync(final Purchase purchase, final BelsatroPurchaseData data) {

        final ConsumeParams params = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();

        if (billingClient == null) {
            notifyPurchaseError(data, BillingResponseCode.SERVICE_DISCONNECTED, "Billing client is null");
            return;
        }

        billingClient.consumeAsync(params, (billingResult, purchaseToken) -> {
            onConsumeResult(data, billingResult, purchaseToken);
        });
    }

    /**
     * Drops every waiting record, logging how many there were.
     */
    private void clearIncompletePurchases() {
        synchronized (this.incompletePurchases) {
            final int oldSize = incompletePurchases.size();
            logDebug("Clear incomplete purchase history oldSize[%d]", oldSize);
            this.incompletePurchases.clear();
        }
    }

    /**
     * Feeds queried purchases into purchaseListener as if Play had pushed them; a missing client
     * or a non-OK result ends the chain here with only a log line.
     */
    private void deliverPurchases(BillingResult result, List list) {
        if (billingClient == null || result.getResponseCode() != BillingResponseCode.OK) {
            logInfo("Billing client was null or result code[%d] was bad - quitting", result.getResponseCode());
            return;
        }
        logDebug("Query inventory was successful.");
        purchaseListener.onPurchasesUpdated(result, list);
    }

    /**
     * A shop load error answers the callback with null, the same outcome as finding no matching
     * purchase.
     */
    private static void notifyNullShop(PurchaseCallback callback, int code, String reason) {
        callback.onPurchaseComplete(null);
    }

    /**
     * With no owned purchases the callback gets null at once; otherwise the shop is loaded to map
     * products to its packages.
     */
    private void loadSubscriptionPackages(String shopKey, List purchases, PurchaseCallback callback) {
        logDebug("Query sub inventory was successful: %d", purchases.size());

        if (purchases.isEmpty()) {
            callback.onPurchaseComplete(null);
        } else {
            fetchSubscriptionPackages(shopKey, purchases, callback);
        }
    }

    /**
     * Adds the subscription purchases only when the query succeeded; after a failure the list
     * stays empty, which leads to a null answer.
     */
    private void onSubscriptionsQueriedForShop(long start, List purchases, String shopKey, PurchaseCallback callback, BillingResult result, List subscriptions) {
        final long elapsed = System.currentTimeMillis() - start;
        logDebug("Querying purchases and subscriptions elapsed time: %dms", elapsed);
        if (result.getResponseCode() == BillingResponseCode.OK) {
            purchases.addAll(subscriptions);
        } else {
            logWarn("Got an error response trying to query subscription purchases");
        }

        loadSubscriptionPackages(shopKey, purchases, callback);
    }

    /**
     * Looks for the shop's active subscription among Play purchases of type SUBS only; without
     * subscription support the empty list answers null right away.
     */
    private void checkShopSubscriptionAsync(String shopKey, PurchaseCallback callback) {
        final long start = System.currentTimeMillis();
        final List purchases = new ArrayList();

        if (isSubscriptionSupported()) {
            queryPurchasesByType(BillingClient.SkuType.SUBS, (res, subscriptions) -> {
                onSubscriptionsQueriedForShop(start, purchases, shopKey, callback, res, subscriptions);
            });
            // The callback is notified once the subscription query returns
            return;
        } else {
            logInfo("Subscriptions are not supported");
        }

        loadSubscriptionPackages(shopKey, purchases, callback);
    }

    /**
     * Queries only INAPP purchases and hands them to onPurchasesQueriedForPending along with the
     * expected order ID.
     */
    private void checkPendingPurchaseAsync(PurchaseCallback callback, BelsatroPurchaseData pd, String orderID) {
        final long start = System.currentTimeMillis();
        queryPurchasesByType(BillingClient.SkuType.INAPP, (result, purchases) -> {
            onPurchasesQueriedForPending(start, callback, pd, orderID, result, purchases);
        });
    }

    /**
     * The fail event is tracked first, even for a null record; the callback then hears the error
     * only if the record's shop has a registered callback.
     */
    private void notifyPurchaseError(BelsatroPurchaseData pd, int code, String message) {
        trackPurchaseEventDetailed("purchase", "fail", pd, code, message);

        if (pd == null) {
            return;
        }

        PurchaseCallback callback = getShopCallback(pd.getShopKey());
        if (callback == null) {
            return;
        }

        WorkService.runOnMain(() -> notifyPurchaseResult(callback, pd, code, message));
    }

    private static void notifyPurchaseResult(PurchaseCallback purchaseCallback, BelsatroPurchaseData pd, int code, String message) {
        purchaseCallback.onPurchaseResult(pd, code, message);
    }

    /**
     * Only launchBillingFlow calls this, after Play reports that the billing flow launched.
     */
    private void addIncompletePurchase(final BelsatroPurchaseData data) {
        synchronized (this.incompletePurchases) {
            logDebug("Added incomplete purchase \ntype[%s]\npackage[%s]\nplayID[%s]",
                    data.getType(), data.getPackageKey(), data.getPlayID());
            this.incompletePurchases.add(data);
        }
    }

    /**
     * Queues the details query so it runs on the billing thread once connected.
     */
    private void queryProductDetailsAsync(String type, List productList, ProductDetailsResponseListener listener) {
        enqueue(() -> queryProductDetails(type, productList, listener));
    }

    /**
     * A null or empty list, or no client, sends no query, and then the listener is not called.
     */
    private void queryProductDetails(String type, List list, final ProductDetailsResponseListener listener) {
        logDebug("QueryProduct type[%s] list: %s", type, list);

        QueryProductDetailsParams.Builder params = QueryProductDetailsParams.newBuilder();

        if (billingClient != null && list != null && !list.isEmpty()) {
            params.setProductList(list);
            billingClient.queryProductDetailsAsync(params.build(), listener);
        }
    }

     /**
      * Local-mode purchase without Play: the server request for the record's type is sent with no
      * purchase token, a vote through the test buy-and-consume request and a single item as a
      * preview, and the outcome goes to the shop callback.
      */
     private void launchFlowForPackage(BelsatroPurchaseData pd) {
        final String packageKey = pd.getPackageKey();
        final String dataType = pd.getType();

        if ("vote".equals(dataType)) {
            final TestVoteBuyAndConsumeRequest testVoteBuyAndConsumeRequest = new TestVoteBuyAndConsumeRequest(pd.getShopKey(), packageKey, pd.getContestKey(), pd.getParticipantKey(), pd.getVoteCount());
            testVoteBuyAndConsumeRequest.setErrorListener(code -> notifyServerError(pd, packageKey, code))
                    .setSuccessListener(() -> onVoteRecorded(pd))
                    .onFinish();
        } else if ("subscription".equals(dataType)) {
            final BuySubscriptionRequest subscriptionRequest = new BuySubscriptionRequest(pd.getShopKey(), packageKey, null, CacheHelpers.getCurrentAppId());
            subscriptionRequest.setErrorListener(code -> notifySubscriptionError(pd, packageKey, code))
                    .setSuccessListener(() -> onSubscriptionRecorded(pd))
                    .onFinish();
        } else {
            final BuySingleItemRequest buySingleItemRequest = new BuySingleItemRequest(pd.getShopKey(), packageKey, null, CacheHelpers.getCurrentAppId());
            buySingleItemRequest.setPreview(true)
                    .setErrorListener(code -> notifyInAppError(pd, packageKey, code))
                    .setSuccessListener(() -> onInAppRecorded(pd))
                    .onFinish();
        }
    }

    /**
     * The order of checks matters: local mode marks the client connected without touching Play, a
     * known BILLING_UNAVAILABLE answers listeners at once, and a connection that is up or in
     * progress is left alone. Only then is connecting set and startConnection called.
     */
    private void startBillingConnection() {
        if (localMode) {
            connected = true;
            connecting = false;
            return;
        }

        if (billingUnavailable) {
            notifyBillingUnavailable();
            return;
        }

        if (connected || connecting) {
            return;
        }

        connecting = true;

        if (billingClient == null) {
            logWarn("Trying to start service connection when billing client is null");
            return;
        }
        // On OK setup the flags flip to connected and the parked tasks are drained;
        // BILLING_UNAVAILABLE is remembered so later attempts stop; other codes change no flag.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                logInfo("onBillingServiceDisconnected()");
                // With connected cleared, the next enqueue parks its task and calls
                // startBillingConnection again.
                connected = false;
                notifyListeners(false, BillingResponseCode.SERVICE_DISCONNECTED);
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                    logError("Billing service has been connected");
                    billingUnavailable = false;
                    connecting = false;
                    connected = true;
                    notifyListeners(true, BillingResponseCode.OK);
                    drainQueue();
                } else if (billingResult.getResponseCode() == BillingResponseCode.BILLING_UNAVAILABLE) {
                    billingUnavailable = true;
                    notifyBillingUnavailable();
                }
            }
        });
    }

    private static void notifySuccess(final PurchaseCallback purchaseCallback, final BelsatroPurchaseData pd) {
        purchaseCallback.onPurchaseComplete(pd);
    }

    /**
     * Queues the Play-side finish of a purchase the server has accepted.
     */
    private void completePurchase(final BelsatroPurchaseData data, final Purchase purchase) {
        enqueue(() -> acknowledgeOrConsume(purchase, data));
    }

    /**
     * Runs the task now if the client is ready, otherwise parks it and starts connecting, and
     * drainQueue replays parked tasks in order after setup succeeds. When runOnBillingClient
     * returns true without running it, for a null task or a missing client, the task is dropped.
     */
    private void enqueue(final Runnable task) {
        if (!runOnBillingClient(task)) {
            synchronized (pendingTasks) {
                pendingTasks.add(task);
            }
            startBillingConnection();
        }
    }

    private void queryInAppAsync() {
        enqueue(this::queryInAppPurchases);
    }

    /**
     * Starts the chain: in-app query, then the subscription query when supported, then delivery to
     * onPurchasesUpdated.
     */
    private void queryInAppPurchases() {
        final long start = System.currentTimeMillis();

        queryPurchasesByType(BillingClient.SkuType.INAPP, (result, purchases) -> {
            onPurchasesQueried(start, result, purchases);
        });
    }

    /**
     * In-app products, and purchases with no cached details, are consumed; a subscription is
     * acknowledged only if Play has not acknowledged it yet, and an already acknowledged
     * subscription gets no call.
     */
    private void acknowledgeOrConsume(final Purchase purchase, final BelsatroPurchaseData data) {
        if (billingClient == null) {
            return;
        }

        final ProductDetails productDetails = findProductDetail(purchase);

        if (productDetails == null || "inapp".equals(productDetails.getProductType())) {
            final ConsumeParams params = ConsumeParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();

            billingClient.consumeAsync(params, (result, purchaseToken) -> onConsumeComplete(data, purchase, result, purchaseToken));

        } else if ("subs".equals(productDetails.getProductType()) && !purchase.isAcknowledged()) {
            final AcknowledgePurchaseParams params = AcknowledgePurchaseParams
                    .newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();

            billingClient.acknowledgePurchase(params, result -> onAcknowledgeResult(data, purchase, result));
        }

    }

    /**
     * Searches the waiting records first, then falls back to the stored Realm record with the same
     * order ID, which covers records saved earlier, such as pending ones; null when neither has
     * it.
     */
    private BelsatroPurchaseData findIncompletePurchase(final Purchase purchase) {
        if (purchase == null) {
            return null;
        }
        synchronized (this.incompletePurchases) {
            for (final BelsatroPurchaseData data : (List<BelsatroPurchaseData>)incompletePurchases) {
                if (matchesPurchase(purchase, data))
                    return data;
            }
        }

        final BelsatroPurchaseData data = (BelsatroPurchaseData) BelsatroRealmHelper.read(realm ->
                findPurchaseData(purchase, realm)).getData();
        if (data != null) {
            logDebug("Found purchase for orderID[%s] status[%s]", data.getOrderID(), data.getStatus());
        }
        return data;
    }

    /**
     * The numbers are Play's PurchaseState values as the logs name them: 0 unspecified, 1
     * purchased, 2 pending. A purchased item goes to the server and a pending one is saved for
     * later checks; in every state the matching waiting record is removed afterwards.
     */
    private void handlePurchase(final BelsatroPurchaseData data, final Purchase purchase) {
        if (purchase == null) return;

        switch (purchase.getPurchaseState()) {
            case 0:
                logInfo("handlePurchase[%s] state: UNSPECIFIED_STATE", purchase.getOrderId());
                notifyPurchaseError(data, -20, "Purchase state is unspecified");
                break;

            case 1:
                logError("handlePurchase[%s] state: PURCHASED", purchase.getOrderId());
                consumePurchaseOnServer(data, purchase);
                break;

            case 2:
                logDebug("handlePurchase[%s] state: PENDING", purchase.getOrderId());
                savePendingPurchaseAsync(data, purchase);
                break;

            default:
                logInfo("handlePurchase ? orderID[%s] state[%s] package[%s] time[%s]", purchase.getOrderId(),
                        purchase.getPurchaseState(), purchase.getPackageName(), purchase.getPurchaseTime());
        }

        removeIncompletePurchase(purchase);
    }

    /**
     * Saves in a background transaction; onPendingPurchaseSaved treats a null result as a failure.
     */
    private void savePendingPurchaseAsync(BelsatroPurchaseData pd, Purchase purchase) {
        BelsatroRealmHelper
                .transaction(realm -> savePendingPurchase(purchase, pd, realm))
                .onResult(data -> onPendingPurchaseSaved(pd, data))
                .runTransactionAsync();
    }

    /**
     * True only on the executor thread, the one thread whose Looper initLooper stored.
     */
    private boolean isOnBillingThread() {
        return Looper.myLooper() != null && Looper.myLooper().equals(looper);
    }

    /**
     * Reports the same code to every waiting record's shop callback; the records stay in the list.
     */
    private void notifyErrorAll(int code, String message) {
        logInfo("notifyErrorAll(%d, %s)", code, message);
        synchronized (incompletePurchases) {
            for (final BelsatroPurchaseData data : (List<BelsatroPurchaseData>)incompletePurchases) {
                notifyPurchaseError(data, code, message);
            }
        }
    }

    private void notifyShopPackagesAsync(final ListCallback listCallback, final BelsatroShop shop) {
        WorkService.runOnMain(() -> notifyShopPackages(shop, listCallback));
    }

    /**
     * Returns how many listeners remain, so removeListener can end the connection when the count
     * reaches 0.
     */
    private int removeListener2(final ResultListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
            return listeners.size();
        }
    }

    /**
     * Listeners are called while the set's lock is held, on whatever thread reported the change.
     */
    private void notifyListeners(boolean status, int code) {
        logDebug("BillingClientStatusUpdate: %s", (status));
        synchronized (listeners) {
            for (final ResultListener listener : (Set<ResultListener>)listeners) {
                listener.onResult(status, code);
            }
        }
    }

    /**
     * Removes only the first record that matchesPurchase accepts; when none matches, this is only
     * logged.
     */
    private void removeIncompletePurchase(Purchase purchase) {
        if (purchase == null) return;
        synchronized (this.incompletePurchases) {
            for (final Iterator it = incompletePurchases.iterator(); it.hasNext(); ) {
                final BelsatroPurchaseData data = (BelsatroPurchaseData) it.next();
                if (matchesPurchase(purchase, data)) {
                    logError("removeIncompletePurchase: %s", purchase.getOrderId());
                    it.remove();
                    return;
                }
            }
        }
        logInfo("removeIncompletePurchase: No incomplete purchase found for orderID[%s]", purchase.getOrderId());
    }

    /**
     * Returns false only when the client exists but is not connected or not ready, which makes
     * enqueue park the task; true means the task ran, went to the executor, or was dropped for
     * being null or having no client.
     */
    private boolean runOnBillingClient(final Runnable task) {

        if (task == null) return true;

        if (billingClient == null) {
            logInfo("Unable to execute service request: Billing client is null");
            notifyListeners(false, BillingResponseCode.SERVICE_UNAVAILABLE);
            return true;
        }

        // By precedence this reads as not connected, or not ready while outside local mode; local
        // mode skips the readiness check but still needs the connected flag.
        if (!connected || !billingClient.isReady() && !localMode) {
            connected = false;
            return false;
        }

        // Only the executor thread owns the looper saved by initLooper. Calls from any other
        // thread, the main thread included, hop onto the single "Belsatro-IAP" thread, so billing
        // work stays in order.
        if (isOnBillingThread()) {
            task.run();
        } else {
            executor.execute(task);
        }
        return true;
    }

    /**
     * Same message and reporting as notifyServerError, used for the local-mode subscription
     * request.
     */
    private void notifySubscriptionError(BelsatroPurchaseData pd, String packageKey, int code) {
        final String message = String.format("Belsatro server error during package[%s] buy and consume", packageKey);
        notifyPurchaseError(pd, code, message); }

    private void notifyInAppError(BelsatroPurchaseData pd, String packageKey, int code) {
        final String message = String.format("Belsatro server error during package[%s] buy and consume", packageKey);
        notifyPurchaseError(pd, code, message);
    }

    /**
     * Builds an analytics event named by action. Shop and package are added with the tag only when
     * a record exists, contest and participant only for vote records, the code when given and the
     * message when not empty.
     */
    private static void trackPurchaseEventDetailed(final String tag, final String action, final BelsatroPurchaseData pd, final Integer code, final String message) {
        final AnalyticBuilder analytic = BelsatroAnalytic.create(action);

        if (pd != null) {
            analytic.addTags(tag)
                .addString("shop", pd.getShopKey())
                .addString("package", pd.getPackageKey());

            final String type = pd.getType();
            if ("vote".equals(type)) {
                analytic.addString("contest", pd.getContestKey());
                analytic.addString("participant", pd.getParticipantKey());
            }
        }

        if (code != null) {
            analytic.addInt("code", code);
        }

        if (!TextUtils.isEmpty(message)) {
            analytic.addString("error", message);
        }

        analytic.send();
    }

    /**
     * Server status for a once-pending vote. Approval consumes the purchase on Play when its
     * details are in-app or missing, with onConsumeDone answering the caller's callback; refusal
     * saves the record as unspecified and answers -16.
     */
    private void onVoteConsumeApproved(Purchase purchase, BelsatroPurchaseData pd, PurchaseCallback callback, boolean result) {
        if (result) {
            final ProductDetails productDetails = findProductDetail(purchase);
            if (productDetails == null || "inapp".equals(productDetails.getProductType())){
                final ConsumeParams params = ConsumeParams
                        .newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();

                if (billingClient == null) {
                    notifyPurchaseError(pd, -1, "Billing client is null");
                    return;
                }

                billingClient.consumeAsync(params, (res, purchaseToken) -> onConsumeDone(pd, purchase, callback, res, purchaseToken));
            }
        } else {
            savePurchaseData(pd, "unspecified", purchase);
            callback.onPurchaseResult(pd, -16, "Unable to consume purchase on server");
        }
    }

    /**
     * A successful acknowledge tracks a subscription purchase event with the record's price, saves
     * the record as acknowledged and tells the shop callback; a failure passes Play's code and
     * message on.
     */
    private void onAcknowledgeResult(final BelsatroPurchaseData pd, Purchase purchase, BillingResult billingResult) {
        if (billingResult.getResponseCode() == BillingResponseCode.OK) {
            trackSubscriptionBuy(pd);
            savePurchaseData(pd, "acknowledged", purchase);
            notifyPurchaseSuccess(pd);
        } else {
            logInfo("Billing client acknowledge error[%s] msg: %s",
                    billingResponseName(billingResult.getResponseCode()), billingResult.getDebugMessage());
            notifyPurchaseError(pd, billingResult.getResponseCode(), billingResult.getDebugMessage());
        }
    }

    /**
     * Finishes the pending-vote path by answering the caller's callback directly: success saves
     * the record as acknowledged, failure answers -15.
     */
    private void onConsumeDone(final BelsatroPurchaseData pd, Purchase purchase, PurchaseCallback callback, BillingResult result, String purchaseToken) {
        if (result.getResponseCode() == BillingResponseCode.OK) {
            savePurchaseData(pd, "acknowledged", purchase);
            callback.onPurchaseComplete(pd);
        } else {
            logInfo("Consume: Billing client consume async error[%s] msg: %s",
                    billingResponseName(result.getResponseCode()), result.getDebugMessage());
            callback.onPurchaseResult(pd, -15, "Unable to consume purchase on Google Play");
        }
    }

    /**
     * Same outcome as onConsumeDone for the live purchase path, but reported through the shop
     * callback.
     */
    private void onConsumeComplete(final BelsatroPurchaseData pd, Purchase purchase, BillingResult result, String purchaseToken) {
        if (result.getResponseCode() == BillingResponseCode.OK) {
            savePurchaseData(pd, "acknowledged", purchase);
            notifyPurchaseSuccess(pd);
        } else {
            logInfo("Complete Purchase: Billing client consume async error[%s] msg: %s",
                    billingResponseName(result.getResponseCode()), result.getDebugMessage());
            notifyPurchaseError(pd, result.getResponseCode(), result.getDebugMessage());
        }
    }

    /**
     * Local-mode server success for a subscription.
     */
    private void onSubscriptionRecorded(final BelsatroPurchaseData pd) {
        notifyPurchaseSuccess(pd);
    }

    private void onInAppRecorded(final BelsatroPurchaseData pd) {
        notifyPurchaseSuccess(pd);
    }

    private void onVoteRecorded(final BelsatroPurchaseData pd) {
        notifyPurchaseSuccess(pd);
    }

    /**
     * Writes a new status for a record. A record already acknowledged is left unchanged; a missing
     * order ID is taken from the purchase, and a record that still has none is not saved. For
     * example, a record with no order ID saved with a purchase of order O and status purchased
     * ends up with order O, status purchased and a purchased time.
     */
    private void savePurchaseData(BelsatroPurchaseData pd, String status, Purchase purchase) {
        if (pd == null) {
            logWarn("No purchase data to save");
            return;
        }

        if ("acknowledged".equals(pd.getStatus())) {
            logInfo("Purchase[%s] is already acknowledged", pd.getOrderID());
            return;
        }

        logDebug("savePurchaseData[%s] status[%s]", pd.getOrderID(), status);
        if (purchase != null) {
            final String pdOrderId = pd.getOrderID();
            final String pOrderId = purchase.getOrderId();
            // A different order ID on the purchase is only logged; the record keeps its own.
            if (pdOrderId != null && pdOrderId.equals(pOrderId)) {
                logError("PurchaseData orderID[%s] match", pdOrderId);
            } else if (pdOrderId == null) {
                logDebug("No Purchase data orderID set, setting: %s", pOrderId);
                pd.setOrderID(pOrderId);
            } else {
                logInfo("Unknown status, pdOrderID[%s], pOrderID[%s]", pdOrderId, pOrderId);
            }
        } else {
            logDebug("No purchase to match orderID[%s]", pd.getOrderID());
        }

        if (TextUtils.isEmpty(pd.getOrderID())) {
            logInfo("Could not save purchaseData: no order ID");
            return;
        }

        pd.setStatus(status);
        pd.setInternalUpdateTime(new Date());

        switch (status) {
            case "purchased":
                pd.setPurchasedTime(new Date());
                break;
            case "acknowledged":
                pd.setAcknowledgedTime(new Date());
                break;
        }


        // runTransactionSync makes the caller wait for the write, so the status is stored before
        // any callback that follows the call.
        BelsatroRealmHelper
                .transaction(realm -> pd.save(realm))
                .onAfterTransaction(success -> notifyAcknowledged(status, pd, success))
                .runTransactionSync();
    }

    /**
     * Only a successful write with status acknowledged posts an event bus message carrying the
     * order ID.
     */
    private static void notifyAcknowledged(final String status, final BelsatroPurchaseData pd, final boolean result) {
        if (result && "acknowledged".equals(status)) {
            Message msg = new Message();
            msg.what = 51;
            msg.obj = pd.getOrderID();
            EventBus.getInstance().sendMessage(msg);
        }
    }

    /**
     * Success is tracked even when the shop has no callback; the callback itself is called through
     * WorkService.runOnMain.
     */
    private void notifyPurchaseSuccess(BelsatroPurchaseData pd) {
        trackPurchaseEvent("purchase", "success", pd);
        PurchaseCallback callback = getShopCallback(pd.getShopKey());
        if (callback == null) {
            return;
        }
        WorkService.runOnMain(() -> notifySuccess(callback, pd));
    }

    /**
     * The value sent is the hundredths price stored by buildPurchaseData.
     */
    private void trackSubscriptionBuy(BelsatroPurchaseData pd) {
        BelsatroAnalytic
                .create("subscription_buy").addTags("buy", "success")
                .addString("shop", pd.getShopKey())
                .addString("package", pd.getPackageKey())
                .addString("currency", pd.getCurrency())
                .addLong("value", pd.getPrice()).send();
    }

    /**
     * Takes one parked task at a time under the lock, runs it through enqueue and recurses until
     * the queue is empty; the lock is released before the task runs, so a task that enqueue parks
     * again goes back into the queue.
     */
    private void drainQueue() {
        Runnable task = null;
        synchronized (pendingTasks) {
            if (!pendingTasks.isEmpty()){
                task = (Runnable) pendingTasks.poll();
            }
        }
        if (task != null) {
            enqueue(task);
            drainQueue();
        }
    }

    /**
     * Asks Play synchronously whether the subscriptions feature is available; with no client the
     * answer is false.
     */
    public boolean isSubscriptionSupported() {
        if (billingClient == null) {
            return false;
        }
        BillingResult billingResult = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
        if (billingResult.getResponseCode() != BillingResponseCode.OK) {
            new StringBuilder().append("areSubscriptionsSupported() got an error response: ").append(billingResult);
        }
        return billingResult.getResponseCode() == BillingResponseCode.OK;
    }

    /**
     * In local mode the period is built from the package's own price fields with a fixed one-month
     * ISO 8601 period, P1M. Otherwise only cached subscription details count, and the
     * highest-priced phase across all offers supplies price, label and billing period; no details,
     * a non-subscription type, or every phase at 0 micros gives null.
     */
    @Override
    public SubscriptionPeriod getSubscriptionPeriod(BelsatroShopPackage shopPackage) {
        if (localMode) {
            return new SubscriptionPeriod()
                    .setProductId(shopPackage.getPlay_id())
                    .setPriceMicros(shopPackage.getPrice() * 1000L)
                    .setTitle(shopPackage.getPriceString())
                    .setPeriod("P1M");
        }

        final ProductDetails productDetail = (ProductDetails) productDetails.get(shopPackage.getPlay_id());
        if (productDetail == null || !"subs".equals(productDetail.getProductType())) {
            return null;
        }

        ProductDetails.PricingPhase phaseWithMaxPrice = null;
        long maxPrice = 0;
        final List plans = productDetail.getSubscriptionOfferDetails();

        if (plans != null) {
            for (final ProductDetails.SubscriptionOfferDetails planItem : (List<ProductDetails.SubscriptionOfferDetails>)plans) {
                for (final ProductDetails.PricingPhase pricingPhase : (List<ProductDetails.PricingPhase>)planItem.getPricingPhases().getPricingPhaseList()) {
                    final long price = pricingPhase.getPriceAmountMicros();

                    if (maxPrice < price) {
                        maxPrice = price;
                        phaseWithMaxPrice = pricingPhase;
                    }
                }
            }
        }

        if (phaseWithMaxPrice == null) {
            return null;
        }

        return new SubscriptionPeriod()
                .setProductId(productDetail.getProductId())
                .setPriceMicros(phaseWithMaxPrice.getPriceAmountMicros())
                .setTitle(phaseWithMaxPrice.getFormattedPrice())
                .setPeriod(phaseWithMaxPrice.getBillingPeriod());
    }

    private ProductDetails getProductDetail(String packageProductID) {
        return (ProductDetails) productDetails.get(packageProductID);
    }

    /**
     * The type is set after buildPurchaseData; the three purchase entry points all go through
     * startPurchaseFlow.
     */
    @Override
    public void purchaseSubscription(BaseActivity activity, final BelsatroShop shop, final BelsatroShopPackage shopPackage) {
        final BelsatroPurchaseData data = buildPurchaseData(shop, shopPackage, null, null);


        final String subscription = "subscription";
        data.setType(subscription);

        startPurchaseFlow(activity, data, shop);
    }

    /**
     * The client is built only once: while one exists, later calls return before adding their
     * listener, so their listener is never registered. enablePendingPurchases lets Play report
     * PENDING purchases, which handlePurchase saves.
     */
    @Override
    public void startShopFlow(Context context, ResultListener listener) {
        if (billingClient != null) {
            logInfo("Billing client is already ready " + UUID.randomUUID().toString());
            return;
        }
        logError("New Billing client was created " + UUID.randomUUID().toString());
        this.billingClient = BillingClient.newBuilder(context)
                .setListener(this.purchaseListener)
                .enablePendingPurchases()
                .build();
        addListener(listener);
        startBillingConnection();
    }

    /**
     * Vote records carry contest and participant keys, which later go into the server vote
     * request.
     */
    @Override
    public void startContestPurchase(BaseActivity activity, BelsatroContestData contestData, final BelsatroContestParticipant participant, final BelsatroShop shop, final BelsatroShopPackage csp) {
        final BelsatroPurchaseData data = buildPurchaseData(shop, csp, contestData, participant);
        data.setType("vote");
        startPurchaseFlow(activity, data, shop);
    }

    /**
     * Only records whose status is pending are checked, others get -14 at once; the check runs on
     * the billing thread and answers the given callback, not the shop callback.
     */
    @Override
    public void verifyPurchase(final BelsatroPurchaseData pd, final PurchaseCallback callback) {
        if (!"pending".equals(pd.getStatus())) {
            logInfo("checkPendingPurchase: purchase not PENDING");
            callback.onPurchaseResult(pd, -14, "Non pending purchase check");
            return;
        }
        final String orderID = pd.getOrderID();
        logDebug("check pvp orderID[%s]", orderID);
        enqueue(() -> checkPendingPurchaseAsync(callback, pd, orderID));
    }

    /**
     * When every package is already admitted, or in local mode, the list is posted right away.
     * Otherwise packages are grouped into one product list per Play type, with permanent,
     * consumable and unknown types as inapp and subscription as subs, and one details query is
     * queued per type; packages without a play ID are left out of the query.
     */
    @Override
    public void queryProducts(final BelsatroShop shop, final ListCallback listCallback) {
        logDebug("Load packages for shop[%s]", shop.getShop_key());
        final List shopPackages = shop.getPackages();
        final List packages = shop.getPackages();

        if (localMode || allPackagesKnown(packages)) {
            notifyShopPackagesAsync(listCallback, shop);
            return;
        }

        final Map skuLists = new HashMap();
        for (final BelsatroShopPackage shopPackage : (List<BelsatroShopPackage>)shopPackages) {
            final String packageType = shopPackage.getType();
            String skuType;
            String play_id;

            switch (packageType) {
                case "permanent":
                case "consumable":
                    skuType = "inapp";
                    break;
                case "subscription":
                    skuType = "subs";
                    break;
                default:
                    skuType = "inapp";
            }

            // The first package of a type starts a new list, which is stored back after each
            // package.
            List list = (List) skuLists.get(skuType);

            if (list == null) {
                list = new ArrayList();
            }
            play_id = shopPackage.getPlay_id();

            if (!TextUtils.isEmpty(play_id)) {
                logDebug("Load package[%s] product[%s]", shopPackage.getPackage_key(), play_id);
                list.add(QueryProductDetailsParams.Product.newBuilder().setProductId(play_id).setProductType(skuType).build());
            }

            skuLists.put(skuType, list);
        }

        for (String setName : (Set<String>)skuLists.keySet()) {
            queryProductDetailsAsync(setName, (List) skuLists.get(setName), (billingResult, list) -> onProductDetailsResult(shopPackages, listCallback, shop, billingResult, list));
        }
    }

    /**
     * Queued so the SUBS query runs on the billing thread once the client is connected.
     */
    @Override
    public void checkShopSubscription(final String shopKey, final PurchaseCallback callback) {
        logDebug("asyncCheckShopSubscriptionFromGooglePlay(%s)", shopKey);
        enqueue(() -> checkShopSubscriptionAsync(shopKey, callback));
    }

    /**
     * Returns null for a shop with no registered callback.
     */
    public PurchaseCallback getShopCallback(String shopKey) {
        synchronized (shopCallbacks) {
            return (PurchaseCallback) shopCallbacks.get(shopKey);
        }
    }

    @Override
    public void addListener(ResultListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    /**
     * Without a client nothing happens. Removing the last listener clears parked tasks, ends the
     * Play connection, drops the client so startShopFlow can build a new one, and resets both
     * connection flags.
     */
    @Override
    public void removeListener(ResultListener listener) {
        if (billingClient == null) {
            return;
        }

        final int listenerCount = this.removeListener2(listener);
        if (listenerCount > 0) {
            return;
        }

        logDebug("endConnection()");

        synchronized (pendingTasks) {
            pendingTasks.clear();
        }

        billingClient.endConnection();
        billingClient = null;
        connected = false;
        connecting = false;
        notifyListeners(false, BillingResponseCode.SERVICE_DISCONNECTED);
    }

    /**
     * The single_item_purchase type falls into the single item branch of the server requests.
     */
    @Override
    public void purchaseProduct(final BaseActivity activity, final BelsatroShop shop, final BelsatroShopPackage shopPackage) {
        final BelsatroPurchaseData data = buildPurchaseData(shop, shopPackage, null, null);
        data.setType("single_item_purchase");

        startPurchaseFlow(activity, data, shop);
    }

    /**
     * A later call for the same shop replaces the earlier callback.
     */
    @Override
    public void setShopCallback(final String shopKey, final PurchaseCallback callback) {
        synchronized (shopCallbacks) {
            shopCallbacks.put(shopKey, callback);
        }
    }

    /**
     * Runs on the billing thread and needs cached details for the record's play ID, otherwise -12;
     * the record's offer token, when set, selects the subscription offer. Only a launch that Play
     * answers with OK puts the record into incompletePurchases for onPurchasesUpdated to find;
     * ITEM_ALREADY_OWNED re-queries owned purchases, and any other code is reported.
     */
    private void launchBillingFlow(final BelsatroPurchaseData pd, BelsatroShop shop, BaseActivity activity) {
        final String packageKey = pd.getPackageKey();
        final String playID = pd.getPlayID();

        trackPurchaseEvent("purchase", "click", pd);

        if (localMode) {
            launchFlowForPackage(pd);
            return;
        }

        if (billingClient == null) {
            notifyPurchaseError(pd, -1, "Billing client is null");
            return;
        }

        ProductDetails details = (ProductDetails) productDetails.get(playID);
        if (details == null) {
            logInfo("Could not begin billing flow, ProductDetail not found for package: %s", packageKey);
            String errorMessage = String.format("No Product found for package: %s", packageKey);
            notifyPurchaseError(pd, -12, errorMessage);
            return;
        }


        // Products Params Builder
        BillingFlowParams.ProductDetailsParams.Builder productDetailsParamsBuilder = BillingFlowParams.ProductDetailsParams.newBuilder();
        productDetailsParamsBuilder.setProductDetails(details);
        String offerToken = pd.getOfferToken();
        if (!StringUtils.isNullOrEmpty(offerToken)) {
            productDetailsParamsBuilder.setOfferToken(offerToken);
        }

        // Billing Flow Builder
        BillingFlowParams.Builder billingFlowParamsBuilder = BillingFlowParams.newBuilder();
        // Set the immutable list of products
        billingFlowParamsBuilder.setProductDetailsParamsList(ImmutableList.of(productDetailsParamsBuilder.build()));

        // Handle subscriptions
        if (BillingClient.ProductType.SUBS.equals(details.getProductType())){
            // The shop's stored records are scanned; those with no play ID, no token, or the same
            // product as this launch are skipped.
            List allShopPackages = getShopPackages(shop);
            if (allShopPackages != null) {
                for (BelsatroPurchaseData packageData : (List<BelsatroPurchaseData>)allShopPackages) {
                    final String packagePlayID = packageData.getPlayID();
                    final String packagePurchaseToken = packageData.getPurchaseToken();
                    if (TextUtils.isEmpty(packagePlayID)
                            || TextUtils.equals(packagePlayID, details.getProductId())
                            || TextUtils.isEmpty(packagePurchaseToken)) {
                        continue;
                    }

                    // replace the first other owned subscription
                    billingFlowParamsBuilder.setSubscriptionUpdateParams(
                            BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                                    .setOldPurchaseToken(packagePurchaseToken)
                                    .setSubscriptionReplacementMode(1)
                                    .build());

                    break;
                }
            }
        }

        final BillingFlowParams billingParams = billingFlowParamsBuilder.build();
        final BillingResult billingResult = billingClient.launchBillingFlow(activity, billingParams);
        int responseCode = billingResult.getResponseCode();
        if (responseCode == BillingResponseCode.OK) {
            logDebug("Shop Package[%s] billing flow launched", packageKey);
            addIncompletePurchase(pd);
        } else {
            logInfo("Billing error[%s] for package[%s] error: %s", billingResponseName(billingResult.getResponseCode()), packageKey, billingResult.getDebugMessage());
            // The re-query sends owned purchases through onPurchasesUpdated; this record was never
            // added to the waiting list, so only a stored Realm record with a matching order ID
            // gets handled.
            if (responseCode == BillingResponseCode.ITEM_ALREADY_OWNED) {
                queryInAppAsync();
            } else {
                notifyPurchaseError(pd, responseCode, billingResult.getDebugMessage());
            }
        }
    }

    /**
     * Returns the shop's stored purchase records copied from Realm, not package definitions.
     */
    @Override
    public List getShopPackages(BelsatroShop belsatroShop) {
        final String shopKey = belsatroShop.getShop_key();
        return (List) BelsatroRealmHelper.read(realm -> queryShopPurchases(shopKey, realm)).getData();
    }

    /**
     * Readable name for logs; any code not listed gives ?UNKNOWN?.
     */
    private String billingResponseName(int billingResponseCode) {
        switch (billingResponseCode) {
            case BillingResponseCode.BILLING_UNAVAILABLE:
                return "BILLING_UNAVAILABLE";
            case BillingResponseCode.DEVELOPER_ERROR:
                return "DEVELOPER_ERROR";
            case BillingResponseCode.ERROR:
                return "ERROR";
            case BillingResponseCode.FEATURE_NOT_SUPPORTED:
                return "FEATURE_NOT_SUPPORTED";
            case BillingResponseCode.ITEM_ALREADY_OWNED:
                return "ITEM_ALREADY_OWNED";
            case BillingResponseCode.ITEM_NOT_OWNED:
                return "ITEM_NOT_OWNED";
            case BillingResponseCode.ITEM_UNAVAILABLE:
                return "ITEM_UNAVAILABLE";
            case BillingResponseCode.OK:
                return "OK";
            case BillingResponseCode.SERVICE_DISCONNECTED:
                return "SERVICE_DISCONNECTED";
            case BillingResponseCode.SERVICE_TIMEOUT:
                return "SERVICE_TIMEOUT";
            case BillingResponseCode.SERVICE_UNAVAILABLE:
                return "SERVICE_UNAVAILABLE";
            case BillingResponseCode.USER_CANCELED:
                return "USER_CANCELED";
        }
        return "?UNKNOWN?";
    }

    /**
     * Joins play IDs with ', ' and trims the trailing separator once the text is longer than 4
     * characters: IDs ab and c give [ab, c], and an empty list gives [].
     */
    private String packageIdsString(List shopPackages) {
        final StringBuilder sb = new StringBuilder();
        sb.append("[");
        for (final BelsatroShopPackage shopPackage : (List<BelsatroShopPackage>)shopPackages) {
            sb.append(shopPackage.getPlay_id());
            sb.append(", ");
        }
        if (sb.length() > 4) {
            sb.delete(sb.length() - 2, sb.length());
        }
        return sb.append("]").toString();
    }
}
