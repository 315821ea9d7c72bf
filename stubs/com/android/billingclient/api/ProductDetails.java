// Stand-in for com.android.billingclient.api.ProductDetails (Play Billing, not served): a product of
// the store. The stand-in store's catalogue is the products the shops offer (their play_id) in the
// backend's data file shops.json, priced as there; a product it doesn't list is known only by the id
// and type asked for, with no name, description or offers (no price).
package com.android.billingclient.api;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ProductDetails {

    /** The catalogue: each shop package by its play_id, with its shop's currency template. */
    private static Map<String, JSONObject[]> catalogue;

    private final String productId;
    private final String productType;
    private OneTimePurchaseOfferDetails oneTimeOffer;
    private List<SubscriptionOfferDetails> subscriptionOffers;

    /**
     * Unlike the real ProductDetails, which Google Play fills in, this stub prices from its local
     * catalogue, where "price" is in hundredths: 199 becomes 199 * 10000 = 1990000 micros and is
     * formatted as "1.99" into the shop's currency_template.
     */
    ProductDetails(String productId, String productType) {
        this.productId = productId;
        this.productType = productType;
        JSONObject[] listed = catalogue().get(productId);
        if (listed == null || !productType.equals("subscription".equals(listed[0].optString("type")) ? "subs" : "inapp")) {
            return;
        }
        long micros = listed[0].optLong("price") * 10000L;
        String formatted = listed[1].optString("currency_template", "{price}")
                .replace("{price}", String.format(Locale.US, "%.2f", micros / 1000000.0));
        String currency = listed[1].optString("currency");
        if ("subs".equals(productType)) {
            PricingPhase phase = new PricingPhase("P" + listed[0].optInt("sub_months", 1) + "M", formatted, micros, currency);
            subscriptionOffers = Collections.singletonList(new SubscriptionOfferDetails("offer-" + productId,
                    new PricingPhases(Collections.singletonList(phase))));
        } else {
            oneTimeOffer = new OneTimePurchaseOfferDetails(formatted, micros, currency);
        }
    }

    /** Read once from shops.json in the backend's data folder (-Dbackend.data, else stubs/backend/data above the working folder). */
    private static synchronized Map<String, JSONObject[]> catalogue() {
        if (catalogue == null) {
            catalogue = new HashMap<>();
            String configured = System.getProperty("backend.data");
            File dir = configured != null && !configured.isEmpty() ? new File(configured) : null;
            for (File up = new File(System.getProperty("user.dir")).getAbsoluteFile(); dir == null && up != null; up = up.getParentFile()) {
                dir = new File(up, "stubs/backend/data").isDirectory() ? new File(up, "stubs/backend/data") : null;
            }
            try {
                JSONArray shops = new JSONObject(new String(Files.readAllBytes(new File(dir, "shops.json").toPath()),
                        StandardCharsets.UTF_8)).getJSONArray("shops");
                for (int i = 0; i < shops.length(); i++) {
                    JSONArray packages = shops.getJSONObject(i).optJSONArray("packages");
                    for (int j = 0; packages != null && j < packages.length(); j++) {
                        JSONObject item = packages.getJSONObject(j);
                        catalogue.put(item.optString("play_id"), new JSONObject[]{item, shops.getJSONObject(i)});
                    }
                }
            } catch (Exception e) {
                // No data file: the store lists no product.
            }
        }
        return catalogue;
    }

    public String getProductId() {
        return productId;
    }

    public String getProductType() {
        return productType;
    }

    /**
     * Always empty in this stub, while the real ProductDetails gives the product name set in the
     * Play Console.
     */
    public String getName() {
        return "";
    }

    /**
     * Always empty in this stub, while the real ProductDetails gives the product description set
     * in the Play Console.
     */
    public String getDescription() {
        return "";
    }

    /**
     * Null where the catalogue lists no one-time product of this id.
     */
    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return oneTimeOffer;
    }

    /**
     * Null where the catalogue lists no subscription of this id.
     */
    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return subscriptionOffers;
    }

    @Override
    public String toString() {
        return "ProductDetails{productId='" + productId + "', productType='" + productType + "'}";
    }

    public static final class OneTimePurchaseOfferDetails {

        private final String formattedPrice;
        private final long priceAmountMicros;
        private final String priceCurrencyCode;

        OneTimePurchaseOfferDetails(String formattedPrice, long priceAmountMicros, String priceCurrencyCode) {
            this.formattedPrice = formattedPrice;
            this.priceAmountMicros = priceAmountMicros;
            this.priceCurrencyCode = priceCurrencyCode;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }

        public long getPriceAmountMicros() {
            return priceAmountMicros;
        }

        public String getPriceCurrencyCode() {
            return priceCurrencyCode;
        }
    }

    public static final class SubscriptionOfferDetails {

        private final String offerToken;
        private final PricingPhases pricingPhases;

        SubscriptionOfferDetails(String offerToken, PricingPhases pricingPhases) {
            this.offerToken = offerToken;
            this.pricingPhases = pricingPhases;
        }

        public String getOfferToken() {
            return offerToken;
        }

        public PricingPhases getPricingPhases() {
            return pricingPhases;
        }
    }

    public static final class PricingPhases {

        private final List<PricingPhase> pricingPhaseList;

        PricingPhases(List<PricingPhase> pricingPhaseList) {
            this.pricingPhaseList = pricingPhaseList;
        }

        public List<PricingPhase> getPricingPhaseList() {
            return pricingPhaseList;
        }
    }

    public static final class PricingPhase {

        private final String billingPeriod;
        private final String formattedPrice;
        private final long priceAmountMicros;
        private final String priceCurrencyCode;

        PricingPhase(String billingPeriod, String formattedPrice, long priceAmountMicros, String priceCurrencyCode) {
            this.billingPeriod = billingPeriod;
            this.formattedPrice = formattedPrice;
            this.priceAmountMicros = priceAmountMicros;
            this.priceCurrencyCode = priceCurrencyCode;
        }

        public String getBillingPeriod() {
            return billingPeriod;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }

        public long getPriceAmountMicros() {
            return priceAmountMicros;
        }

        public String getPriceCurrencyCode() {
            return priceCurrencyCode;
        }
    }
}
