// Stand-in for com.android.billingclient.api.SkuDetails (Play Billing 4.x, not served): a product of
// the store as the older API gives it. Like ProductDetails, the stand-in store has no catalogue: it
// knows a SKU only by the id and type asked for, with no price and no subscription period.
package com.android.billingclient.api;

public final class SkuDetails {

    private final String sku;
    private final String type;

    SkuDetails(String sku, String type) {
        this.sku = sku;
        this.type = type;
    }

    public String getSku() {
        return sku;
    }

    public String getType() {
        return type;
    }

    /**
     * Empty: no price is known.
     */
    public String getPrice() {
        return "";
    }

    /**
     * 0: no price is known.
     */
    public long getPriceAmountMicros() {
        return 0L;
    }

    /**
     * Empty: no subscription period is known.
     */
    public String getSubscriptionPeriod() {
        return "";
    }

    @Override
    public String toString() {
        return "SkuDetails{sku='" + sku + "', type='" + type + "'}";
    }
}
