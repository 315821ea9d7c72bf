package com.belsatro.shop;

import com.belsatro.sdk.service.purchase.ShopPackagePurchaseErrorListener;
import com.belsatro.sdk.service.purchase.ShopPackagePurchaseSuccessListener;

import java.util.Date;

/**
 * A purchase started in the store and not yet finished: which package of which shop it is for,
 * when it started and whom to tell about the outcome.
 */
public class PendingPurchase {

    private String sku;
    private String shopKey;
    private String packageKey;
    private Date startedTime;
    private ShopPackagePurchaseSuccessListener successListener;
    private ShopPackagePurchaseErrorListener errorListener;

    public void setSku(String sku) {
        this.sku = sku;
    }

    public String getShopKey() {
        return shopKey;
    }

    public void setShopKey(String shopKey) {
        this.shopKey = shopKey;
    }

    public String getPackageKey() {
        return packageKey;
    }

    public void setPackageKey(String packageKey) {
        this.packageKey = packageKey;
    }

    public Date getStartedTime() {
        return startedTime;
    }

    public void setStartedTime(Date startedTime) {
        this.startedTime = startedTime;
    }

    public ShopPackagePurchaseSuccessListener getSuccessListener() {
        return successListener;
    }

    public void setSuccessListener(ShopPackagePurchaseSuccessListener successListener) {
        this.successListener = successListener;
    }

    public ShopPackagePurchaseErrorListener getErrorListener() {
        return errorListener;
    }

    public void setErrorListener(ShopPackagePurchaseErrorListener errorListener) {
        this.errorListener = errorListener;
    }
}
