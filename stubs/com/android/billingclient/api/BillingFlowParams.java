// Stand-in for com.android.billingclient.api.BillingFlowParams (Play Billing, not served): what a
// purchase flow is to buy, and the subscription it replaces.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds what a purchase flow buys and the subscription it replaces, mapping the 4.x SKU setters
 * onto the product-list and subscription-update forms through one shared update builder.
 */
public final class BillingFlowParams {

    private final List<ProductDetailsParams> productDetailsParamsList;
    private final SubscriptionUpdateParams subscriptionUpdateParams;

    private BillingFlowParams(Builder builder) {
        this.productDetailsParamsList = builder.productDetailsParamsList;
        this.subscriptionUpdateParams = builder.subscriptionUpdateParams;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {

        private List<ProductDetailsParams> productDetailsParamsList;
        private SubscriptionUpdateParams subscriptionUpdateParams;
        private final SubscriptionUpdateParams.Builder skuUpdate = SubscriptionUpdateParams.newBuilder();

        private Builder() {
        }

        /**
         * The older (4.x) form of setProductDetailsParamsList: the one SKU to buy.
         */
        public Builder setSkuDetails(SkuDetails skuDetails) {
            return setProductDetailsParamsList(Collections.singletonList(ProductDetailsParams.newBuilder()
                    .setProductDetails(new ProductDetails(skuDetails.getSku(), skuDetails.getType()))
                    .build()));
        }

        /**
         * The older (4.x) form of setSubscriptionUpdateParams: the subscription (SKU and purchase
         * token) that the bought one replaces.
         */
        public Builder setOldSku(String oldSku, String purchaseToken) {
            // The oldSku argument is ignored and only the purchase token reaches the update
            // parameters, while the library's 4.x builder keeps both.
            this.subscriptionUpdateParams = skuUpdate.setOldPurchaseToken(purchaseToken).build();
            return this;
        }

        /**
         * The older (4.x) form of SubscriptionUpdateParams' replacement mode.
         */
        public Builder setReplaceSkusProrationMode(int replaceSkusProrationMode) {
            // The mode is kept in skuUpdate, so it still applies when setOldSku comes after this
            // call.
            skuUpdate.setSubscriptionReplacementMode(replaceSkusProrationMode);
            if (subscriptionUpdateParams != null) {
                this.subscriptionUpdateParams = skuUpdate.build();
            }
            return this;
        }

        public Builder setProductDetailsParamsList(List<ProductDetailsParams> productDetailsParamsList) {
            this.productDetailsParamsList = new ArrayList<>(productDetailsParamsList);
            return this;
        }

        public Builder setSubscriptionUpdateParams(SubscriptionUpdateParams subscriptionUpdateParams) {
            this.subscriptionUpdateParams = subscriptionUpdateParams;
            return this;
        }

        public BillingFlowParams build() {
            if (productDetailsParamsList == null || productDetailsParamsList.isEmpty()) {
                throw new IllegalArgumentException("Details of the products must be provided.");
            }
            return new BillingFlowParams(this);
        }
    }

    public static final class ProductDetailsParams {

        private final ProductDetails productDetails;
        private final String offerToken;

        private ProductDetailsParams(ProductDetails productDetails, String offerToken) {
            this.productDetails = productDetails;
            this.offerToken = offerToken;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder {

            private ProductDetails productDetails;
            private String offerToken;

            private Builder() {
            }

            public Builder setProductDetails(ProductDetails productDetails) {
                this.productDetails = productDetails;
                return this;
            }

            public Builder setOfferToken(String offerToken) {
                this.offerToken = offerToken;
                return this;
            }

            public ProductDetailsParams build() {
                if (productDetails == null) {
                    throw new NullPointerException("ProductDetails is required for constructing ProductDetailsParams.");
                }
                return new ProductDetailsParams(productDetails, offerToken);
            }
        }
    }

    public static final class SubscriptionUpdateParams {

        private final String oldPurchaseToken;
        private final int subscriptionReplacementMode;

        private SubscriptionUpdateParams(String oldPurchaseToken, int subscriptionReplacementMode) {
            this.oldPurchaseToken = oldPurchaseToken;
            this.subscriptionReplacementMode = subscriptionReplacementMode;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder {

            private String oldPurchaseToken;
            private int subscriptionReplacementMode;

            private Builder() {
            }

            public Builder setOldPurchaseToken(String oldPurchaseToken) {
                this.oldPurchaseToken = oldPurchaseToken;
                return this;
            }

            public Builder setSubscriptionReplacementMode(int subscriptionReplacementMode) {
                this.subscriptionReplacementMode = subscriptionReplacementMode;
                return this;
            }

            public SubscriptionUpdateParams build() {
                return new SubscriptionUpdateParams(oldPurchaseToken, subscriptionReplacementMode);
            }
        }
    }
}
