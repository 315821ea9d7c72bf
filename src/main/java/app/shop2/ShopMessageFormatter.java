/*
 * Fills {participant_title}, {contest_title}, {user_name}, {price} and {currency_symbol} in shop
 * messages by passing its supplier map to ShopFragment.replacePlaceholders. The suppliers are
 * registered in the constructor but read the fields only when resolve runs. So withContestData and
 * withParticipant take effect as long as they are called before resolve. Missing data gives fixed
 * fallback words or an empty string.
 */
package app.shop2;

import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestParticipant;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroShop;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroShopPackage;

import java.util.HashMap;
import java.util.Map;

import app.core.BelsatroSettings;
import util.StringUtils;

public final class ShopMessageFormatter implements ShopFragment.PlaceholderResolver {
    /**
     * Keys are bare placeholder names without braces; values are ValueSupplier instances, as
     * replacePlaceholders expects.
     */
    private final Map placeholders;
    private BelsatroShop shop;
    private BelsatroShopPackage shopPackage;
    private BelsatroContestData contestData;
    private BelsatroContestParticipant participant;

    public ShopMessageFormatter(BelsatroShop shop, BelsatroShopPackage shopPackage) {
        this.placeholders = new HashMap();
        // The anonymous suppliers read the outer instance's fields on each call, not when the
        // supplier is created.
        this.placeholders.put("participant_title", (ShopFragment.ValueSupplier) new ShopFragment.ValueSupplier() {
            @Override
            public String get() {
                String title = ShopMessageFormatter.this.participant != null ? ShopMessageFormatter.this.participant.getTitle() : null;
                return title == null ? "participant" : title;
            }
        });
        this.placeholders.put("contest_title", (ShopFragment.ValueSupplier) new ShopFragment.ValueSupplier() {
            @Override
            public String get() {
                String title = ShopMessageFormatter.this.contestData != null ? ShopMessageFormatter.this.contestData.getTitle() : null;
                return title == null ? "title" : title;
            }
        });
        this.placeholders.put("user_name", (ShopFragment.ValueSupplier) () -> {
            return getUserName();
        });
        this.placeholders.put("price", (ShopFragment.ValueSupplier) () -> {
            return this.getPriceText();
        });
        this.placeholders.put("currency_symbol", (ShopFragment.ValueSupplier) () -> {
            return this.getCurrencySymbol();
        });
        this.shop = shop;
        this.shopPackage = shopPackage;
    }

    public ShopMessageFormatter withContestData(BelsatroContestData contestData) {
        this.contestData = contestData;
        return this;
    }

    public ShopMessageFormatter withParticipant(BelsatroContestParticipant participant) {
        this.participant = participant;
        return this;
    }

    private static String getUserName() {
        String name = BelsatroSettings.getDataStore().getFullName();
        return name == null ? "user" : name;
    }

    private String getPriceText() {
        if (this.shopPackage != null && this.shop != null) {
            // The package price is held in hundredths: 499 becomes 4.99 before the shop formats
            // it. If the package or the shop is missing, {price} becomes empty.
            double price = (double) this.shopPackage.getPrice() / (double) 100.0F;
            return this.shop.formatPrice(price);
        } else {
            return "";
        }
    }

    private String getCurrencySymbol() {
        if (this.shopPackage != null) {
            String priceString = this.shopPackage.getPriceString();
            if (!StringUtils.isNullOrEmpty(priceString)) {
                // Only digits and periods are removed, so "$4.99" gives "$" and "4,99 €" gives ",
                // €".
                return priceString.replaceAll("\\d|\\.", "");
            }
        }

        // Used when there is no package or its price string is empty; with no shop as well, the
        // symbol is empty.
        return this.shop != null ? this.shop.getCurrency_symbol() : "";

    }

    @Override
    public String resolve(String message) {
        return ShopFragment.replacePlaceholders(message, this.placeholders);
    }
}
