/*
 * Builds DataLoader instances for a shop, for a user's purchases in a shop and for one
 * subscription purchase. Each pairs a Realm read that returns a detached copy via copyFromRealm
 * with a server request and an update interval. The read functions return null when local data
 * should not be used, since DataLoader treats a null read as a reason to fetch.
 * runSubscriptionCheck scans Realm for a subscription whose expiry has passed while access is
 * still flagged, then starts a subscription refresh whose result is only logged.
 */
package app.resources2;

import androidx.annotation.NonNull;

import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroPurchaseData;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroShop;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroShopPackage;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroSubscriptionData;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import app.log.Logger2;

import app.shop5.FetchMyShopPurchasesRequest;
import app.shop5.FetchShopRequest;
import app.shop5.BuySubscriptionRequest;

import io.realm.Realm;

import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import util.StringUtils;

public class ShopLoaderFactory {

ShopLoaderFactory() {}

/**
 * Handles only the first matching purchase per run; if no package matches its key, nothing is
 * refreshed.
 */
private void checkExpiredSubscriptions(Realm realm) {
    Date now = new Date();
    BelsatroPurchaseData purchaseData = realm.where(BelsatroPurchaseData.class)
            .equalTo("subscriptionData.has_sub_access", true)
            .lessThan("subscriptionData.expiry_datetime", now)
        .findFirst();

    if (purchaseData != null) {
        BelsatroShopPackage shopPackage = realm.where(BelsatroShopPackage.class)
                .equalTo("package_key", purchaseData.getPackageKey())
            .findFirst();

        if (shopPackage != null) {
            Logger2.logDebug("SDK-Shop", "AppSubCheck: Found expired subscription[%s]", shopPackage.getPlay_id());

            verifySubscription(purchaseData);
        }
        else {
            Logger2.logDebug("SDK-Shop", "AppSubCheck: Unable to find package for purchase_key[%s]", purchaseData.getBelsatroPurchaseKey());
        }
    }
    else {
        Logger2.logDebug("SDK-Shop", "AppSubCheck: all OK");
    }
}

/**
 * An empty result combined with a stale purchase-update time on the shop returns null, so the
 * loader fetches from the server. If the shop is missing or that time is fresh, the empty list is
 * returned instead. Non-empty results are returned as detached copies.
 */
private static List loadShopPurchases(String shopKey, DataLoader dataLoader, Realm realm) {
    List shopPurchases = BelsatroPurchaseData.getShopPurchases(realm, shopKey);
    if (shopPurchases.isEmpty()) { // If we found purchases our data is up to date
        BelsatroShop shop = BelsatroShop.getShop(realm, shopKey);
        if (shop != null)
            if (BelsatroUtil.time().shouldUpdate("SDK-Shop", shop.getInternalMyPurchaseUpdateTime(), dataLoader.getUpdateInterval()))
                return null;
    }

    return realm.copyFromRealm(shopPurchases);
}

/**
 * Returns a detached copy of the shop, or null when it is absent so that the loader fetches it.
 */
private static BelsatroShop loadShop(String shopKey, Realm realm) {
    BelsatroShop shop = BelsatroShop.getShop(realm, shopKey);
    return shop == null ? null : realm.copyFromRealm(shop);
}

/**
 * Returns null, which makes the loader fetch, when no purchase has this token or when its
 * subscription expired before the purchase was last updated yet still claims access. Example: an
 * expiry earlier than the internal update time with has_sub_access true gives null; otherwise a
 * detached copy is returned.
 */
private static BelsatroPurchaseData loadPurchaseByToken(String key, Realm realm) {
    BelsatroPurchaseData purchaseData = realm.where(BelsatroPurchaseData.class)
            .equalTo("purchaseToken", key)
        .findFirst();

    // Check if we have an expired subscription?
    if (purchaseData == null)
        return null;

    BelsatroSubscriptionData subscriptionData = purchaseData.getSubscriptionData();
    if (subscriptionData != null) {
        Date internalUpdateTime = purchaseData.getInternalUpdateTime();
        Date expiryDate = subscriptionData.getExpiry_datetime();
        if (internalUpdateTime != null && expiryDate != null) {
            if (expiryDate.before(internalUpdateTime) && subscriptionData.isHas_sub_access()) {
                return null;
            }
        }
    }

    return realm.copyFromRealm(purchaseData);
}

/**
 * Data listener for the subscription refresh started by the expiry scan; it only logs the outcome,
 * including a null result.
 */
private static void logSubscriptionUpdate(BelsatroPurchaseData purchaseData) {
    if (purchaseData == null) {
        Logger2.logDebug("SDK-Shop", "UpdateSub: No shop purchase found");
    }
    else {
        Logger2.logDebug("SDK-Shop", "UpdateSub: for purchase[%s]", purchaseData.getBelsatroPurchaseKey());
        BelsatroSubscriptionData subscriptionData = purchaseData.getSubscriptionData();
        if (subscriptionData == null) {
            Logger2.logInfo("SDK-Shop", "UpdateSub: No subscription for shop[%s]", purchaseData.getShopKey());
        }
        else {
            Date expiryDatetime = subscriptionData.getExpiry_datetime();
            Logger2.logDebug("SDK-Shop", "UpdateSub: Subscription status update access[%s] end[%s]",
                    subscriptionData.isHas_sub_access(),
                    expiryDatetime != null ? expiryDatetime.toLocaleString() : "null");

        }
    }
}

/**
 * Passes CacheHelpers.getCurrentAppId() in the play_id position of createSubscriptionLoader and
 * starts the loader with refresh.
 */
private void verifySubscription(BelsatroPurchaseData shopPurchase) {
    // Update already found subscription
    CacheHelpers.getCacheManager().createSubscriptionLoader(
            shopPurchase.getShopKey(),
            shopPurchase.getPackageKey(), shopPurchase.getPurchaseToken(), CacheHelpers.getCurrentAppId())
            .setUpdateInterval(0) // Always pull from server
            .setDataListener((data) -> logSubscriptionUpdate((BelsatroPurchaseData) data))
            .refresh();
}

/**
 * Runs the expiry scan inside an async Realm transaction; any refresh it starts then runs its own
 * loader chain.
 */
void runSubscriptionCheck() {
    BelsatroRealmHelper.transaction(this::checkExpiredSubscriptions)
        .runTransactionAsync();
}


// User purchases for shop
public DataLoader createPurchasesLoader(@NonNull String shopKey) {
    DataLoader dataLoader = new DataLoader();
    dataLoader.setTag("shop-helper");
    // The Realm read captures this loader and reads its update interval when it runs, so the
    // 4-hour value set below, or any later change, applies to the empty-purchases check.
    dataLoader.loaderKey = shopKey;

    // Load local
    dataLoader.realmHelper = BelsatroRealmHelper.<List>transaction(realm -> loadShopPurchases(shopKey, dataLoader, realm));


    // Server request
    dataLoader.request = new FetchMyShopPurchasesRequest(shopKey);

    // Refresh every 4 hour
    dataLoader.setUpdateInterval(TimeUnit.HOURS.toMillis(4));

    return dataLoader;
}

// Shop DataLoader
public DataLoader createShopLoader(@NonNull String shopKey) {
    DataLoader dataLoader = new DataLoader();
    dataLoader.setTag("shop-helper");
    // A null or empty shopKey leaves request null, so this loader can only serve local data.
    dataLoader.loaderKey = shopKey;

    // Load local
    dataLoader.realmHelper = BelsatroRealmHelper.<BelsatroShop>transaction(realm -> loadShop(shopKey, realm));

    // Server request
    if (!StringUtils.isNullOrEmpty(shopKey))
        dataLoader.request = new FetchShopRequest(shopKey);

    // Refresh every 1 hour
    dataLoader.setUpdateInterval(TimeUnit.HOURS.toMillis(1));

    return dataLoader;
}

// Subscription DataLoader
public DataLoader createSubscriptionLoader(@NonNull String shopKey, @NonNull String packageKey, @NonNull String purchase_key, @NonNull String play_id) {
    DataLoader dataLoader = new DataLoader();
    dataLoader.setTag("subscription-helper");
    // The Realm read matches on the purchase token, while the request sends shop key, package key,
    // token and play_id.
    dataLoader.loaderKey = shopKey;

    // Load local
    dataLoader.realmHelper = BelsatroRealmHelper.<BelsatroPurchaseData>transaction(realm -> loadPurchaseByToken(purchase_key, realm));

    // Server request
    dataLoader.request = new BuySubscriptionRequest(shopKey, packageKey, purchase_key, play_id);

    // Refresh every 7 days
    dataLoader.setUpdateInterval(TimeUnit.DAYS.toMillis(7));

    return dataLoader;
}
}
