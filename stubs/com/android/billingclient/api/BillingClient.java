// Stand-in for com.android.billingclient.api.BillingClient (Play Billing, not served). The store
// answers unpaid: it owns no purchase, knows the products its catalogue lists (ProductDetails), and a
// launched purchase flow never completes by itself. Only a test's own call (setTestPurchase) gives
// the store a purchase: it is then owned, reported to the clients' PurchasesUpdatedListeners and
// can be acknowledged and consumed. Answers reach the listeners on the main thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps one store for the whole process in static fields under the class lock, so every client
 * sees the same purchases, and posts each answer to the main looper instead of calling back on the
 * caller's thread.
 */
public class BillingClient {

    /** Purchases the store owns, by purchase token, with their product type. */
    private static final Map<String, OwnedPurchase> owned = new LinkedHashMap<>();
    /** Connected clients, which hear of purchases a test sets. */
    private static final List<BillingClient> connectedClients = new ArrayList<>();

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private boolean ready;

    private static final class OwnedPurchase {
        final String productType;
        Purchase purchase;

        OwnedPurchase(String productType, Purchase purchase) {
            this.productType = productType;
            this.purchase = purchase;
        }
    }

    private BillingClient(PurchasesUpdatedListener listener) {
        this.purchasesUpdatedListener = listener;
    }

    /**
     * The context is ignored here, while the library's builder keeps it to reach the Play Store
     * service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * Stand-in only, for tests: the store now owns this purchase of the given product type ("inapp"
     * or "subs"), and every connected client hears of it as of a completed purchase flow.
     */
    public static void setTestPurchase(String productType, Purchase purchase) {
        List<BillingClient> clients;
        synchronized (BillingClient.class) {
            owned.put(purchase.getPurchaseToken(), new OwnedPurchase(productType, purchase));
            clients = new ArrayList<>(connectedClients);
        }
        for (BillingClient client : clients) {
            mainHandler.post(() -> client.purchasesUpdatedListener.onPurchasesUpdated(
                    result(BillingResponseCode.OK, ""), Collections.singletonList(purchase)));
        }
    }

    /**
     * Stand-in only, for tests: the store owns no purchase any more.
     */
    public static synchronized void clearTestPurchases() {
        owned.clear();
    }

    public void startConnection(BillingClientStateListener listener) {
        synchronized (BillingClient.class) {
            ready = true;
            if (!connectedClients.contains(this)) {
                connectedClients.add(this);
            }
        }
        // Setup always ends OK and onBillingServiceDisconnected is never called, unlike the
        // library, whose connection can fail or drop.
        mainHandler.post(() -> listener.onBillingSetupFinished(result(BillingResponseCode.OK, "")));
    }

    public void endConnection() {
        synchronized (BillingClient.class) {
            ready = false;
            connectedClients.remove(this);
        }
    }

    public boolean isReady() {
        synchronized (BillingClient.class) {
            return ready;
        }
    }

    public BillingResult isFeatureSupported(String feature) {
        // Any feature name counts as supported once connected, with no check of the device or
        // store version.
        return isReady() ? result(BillingResponseCode.OK, "") : disconnected();
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        if (!isReady()) {
            post(() -> listener.onQueryPurchasesResponse(disconnected(), new ArrayList<>()));
            return;
        }
        List<Purchase> purchases = ownedPurchases(params.getProductType());
        post(() -> listener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), purchases));
    }

    /**
     * The older (4.x) synchronous form of queryPurchasesAsync: the owned purchases of the SKU type.
     */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!isReady()) {
            return new Purchase.PurchasesResult(disconnected(), new ArrayList<>());
        }
        return new Purchase.PurchasesResult(result(BillingResponseCode.OK, ""), ownedPurchases(skuType));
    }

    private static List<Purchase> ownedPurchases(String productType) {
        List<Purchase> purchases = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (OwnedPurchase ownedPurchase : owned.values()) {
                if (ownedPurchase.productType.equals(productType)) {
                    purchases.add(ownedPurchase.purchase);
                }
            }
        }
        return purchases;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        if (!isReady()) {
            post(() -> listener.onProductDetailsResponse(disconnected(), new ArrayList<>()));
            return;
        }
        List<ProductDetails> details = new ArrayList<>();
        // A ProductDetails is made for every product asked for, whatever its id, where the library
        // answers only for products the store knows.
        for (QueryProductDetailsParams.Product product : params.getProductList()) {
            details.add(new ProductDetails(product.getProductId(), product.getProductType()));
        }
        post(() -> listener.onProductDetailsResponse(result(BillingResponseCode.OK, ""), details));
    }

    /**
     * The older (4.x) form of queryProductDetailsAsync: the details of each SKU asked for.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        if (!isReady()) {
            post(() -> listener.onSkuDetailsResponse(disconnected(), new ArrayList<>()));
            return;
        }
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.getSkusList()) {
            details.add(new SkuDetails(sku, params.getSkuType()));
        }
        post(() -> listener.onSkuDetailsResponse(result(BillingResponseCode.OK, ""), details));
    }

    /**
     * The flow starts (OK) and stays open: no payment is ever made, so it reports nothing.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        return isReady() ? result(BillingResponseCode.OK, "") : disconnected();
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        BillingResult answer;
        synchronized (BillingClient.class) {
            if (!isReady()) {
                answer = disconnected();
            } else if (owned.remove(params.getPurchaseToken()) != null) {
                answer = result(BillingResponseCode.OK, "");
            } else {
                answer = result(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned.");
            }
        }
        post(() -> listener.onConsumeResponse(answer, params.getPurchaseToken()));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        BillingResult answer;
        synchronized (BillingClient.class) {
            OwnedPurchase ownedPurchase = owned.get(params.getPurchaseToken());
            if (!isReady()) {
                answer = disconnected();
            } else if (ownedPurchase == null) {
                answer = result(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned.");
            } else {
                try {
                    JSONObject json = new JSONObject(ownedPurchase.purchase.getOriginalJson()).put("acknowledged", true);
                    ownedPurchase.purchase = new Purchase(json.toString(), "");
                    answer = result(BillingResponseCode.OK, "");
                } catch (JSONException e) {
                    answer = result(BillingResponseCode.ERROR, e.getMessage());
                }
            }
        }
        BillingResult response = answer;
        post(() -> listener.onAcknowledgePurchaseResponse(response));
    }

    private static void post(Runnable runnable) {
        mainHandler.post(runnable);
    }

    private static BillingResult disconnected() {
        return result(BillingResponseCode.SERVICE_DISCONNECTED, "Billing service is not connected.");
    }

    private static BillingResult result(int code, String message) {
        return new BillingResult(code, message);
    }

    public static final class Builder {

        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * This does nothing here, while the library's build throws unless pending purchases were
         * enabled.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            return new BillingClient(listener);
        }
    }

    public @interface BillingResponseCode {
        int SERVICE_TIMEOUT = -3;
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
        int NETWORK_ERROR = 12;
    }

    public @interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public @interface FeatureType {
        String SUBSCRIPTIONS = "subscriptions";
    }
}
