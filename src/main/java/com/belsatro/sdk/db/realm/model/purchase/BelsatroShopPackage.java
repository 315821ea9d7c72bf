/*
 * Holds one purchasable package of a shop, built from JSON by readPackage and stored in the owning
 * shop's package list. Price is an integer in hundredths; the getPriceString methods turn it into
 * display text unless an explicit priceString was set. Store price fields and priceString are
 * filled only through setters. The package exposes its icon through ImageIdentifierInterface, so
 * image lookups go through the icon.
 */
package com.belsatro.sdk.db.realm.model.purchase;

import android.annotation.SuppressLint;

import com.belsatro.sdk.db.realm.model.BelsatroImageData;
import com.belsatro.sdk.db.realm.model.ImageIdentifierInterface;
import com.belsatro.sdk.db.realm.model.app.BelsatroNavigationData;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.service.image.ImageRequest;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import app.media2.ImageSize;

import io.realm.Realm;
import io.realm.RealmObject;

import java.util.Map;

import app.shop2.ShopFragment;

import app.helper.ImageChooserUtil;

public class BelsatroShopPackage extends RealmObject  implements ImageIdentifierInterface {

    /**
     * Known values for the type field; readPackage stores whatever string arrives without checking
     * it against these.
     */
    public static final String TYPE_CONSUMABLE = "consumable";
    public static final String TYPE_PERMANENT = "permanent";
    public static final String TYPE_SUBSCRIPTION = "subscription";

    private String title;
    /**
     * Hundredths of the currency unit, as both getPriceString methods divide by 100: 1999 becomes
     * 19.99.
     */
    private long price;
    private String package_key;
    private int get_votes_count;
    private String play_id;
    private String type;

    private BelsatroImageData icon;
    private BelsatroStyle style;

    /**
     * When set, this text is returned by both getPriceString methods in place of the computed
     * price.
     */
    private String priceString;

    /**
     * Neither store field is set by readPackage; they change only through their setters.
     */
    private long storePriceMicro;
    private String storePriceString;

    private BelsatroNavigationData after_purchase_navigation;

    /**
     * Always builds a new unmanaged package with no lookup of an existing one; returns null for a
     * null object or one without package_key. Icon, style and navigation are copied into the Realm
     * as they are read, and a null reader result leaves that field unset.
     */
    public static BelsatroShopPackage readPackage(Realm realm, JsonObject object) {
        if (object == null) {
            return null;
        }

        JsonElement packageKeyElement = object.get("package_key");
        if (packageKeyElement == null) {
            return null;
        }
        String packageKey = packageKeyElement.getAsString();

        BelsatroShopPackage shopPackage = new BelsatroShopPackage();
        shopPackage.setPackage_key(packageKey);

        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            switch (entry.getKey()) {
                case "title": shopPackage.setTitle(entry.getValue().getAsString()); break;
                case "package_key": shopPackage.setPackage_key(entry.getValue().getAsString()); break;
                // price is read as a long and get_votes_count as an int.
                case "price": shopPackage.setPrice(entry.getValue().getAsLong()); break;
                case "get_votes_count": shopPackage.setGet_votes_count(entry.getValue().getAsInt()); break;
                case "play_id": shopPackage.setPlay_id(entry.getValue().getAsString()); break;
                case "type": shopPackage.setType(entry.getValue().getAsString()); break;
                case "icon": {
                    JsonObject imageObject = entry.getValue().getAsJsonObject();
                    BelsatroImageData image = BelsatroImageData.readSingleImage(realm, imageObject);
                    if (image != null) {
                        shopPackage.setIcon(realm.copyToRealmOrUpdate(image));
                    }
                    break;
                }
                case "style": {
                    BelsatroStyle style = BelsatroStyle.readStyle(realm, entry.getValue().getAsJsonObject());
                    if (style != null) {
                        shopPackage.setStyle(realm.copyToRealm(style));
                    }
                    break;
                }
                case "after_purchase_navigation": {
                    BelsatroNavigationData nav = BelsatroNavigationData.readNavigation(realm, entry.getValue().getAsJsonObject());
                    if (nav != null) {
                        shopPackage.setAfter_purchase_navigation(realm.copyToRealm(nav));
                    }
                    break;
                }
            }
        }

        return shopPackage;
    }

    public BelsatroShopPackage() {
        super();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getPrice() {
        return price;
    }

    public void setPrice(long price) {
        this.price = price;
    }

    public String getPackage_key() {
        return package_key;
    }

    public void setPackage_key(String package_key) {
        this.package_key = package_key;
    }

    public int getGet_votes_count() {
        return get_votes_count;
    }

    public void setGet_votes_count(int get_votes_count) {
        this.get_votes_count = get_votes_count;
    }

    public String getPlay_id() {
        return play_id;
    }

    public void setPlay_id(String play_id) {
        this.play_id = play_id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public BelsatroImageData getIcon() {
        return icon;
    }

    public void setIcon(BelsatroImageData icon) {
        this.icon = icon;
    }

    /**
     * Without an explicit priceString, formats price/100 in the default locale: 1999 gives
     * "19.99".
     */
    @SuppressLint("DefaultLocale")
    public String getPriceString() {
        if (priceString == null) {
            return String.format("%.2f", getPrice() / 100.0);
        } else {
            return priceString;
        }
    }

    public void setPriceString(String priceString) {
        this.priceString = priceString;
    }

    /**
     * Fills the shop's currency_template, which must be non-null here, by replacing {price} with
     * shop.formatPrice and then passes the text to the resolver. For example, a template
     * "${price}" with price 250 becomes "$2.50" before resolving.
     */
    public String getPriceString(ShopFragment.PlaceholderResolver resolver, BelsatroShop shop) {
        if (priceString == null) {
            double price = getPrice() / 100.0;
            return resolver.resolve(shop.getCurrency_template().replace("{price}", shop.formatPrice(price)));
        } else {
            return priceString;
        }
    }

    public long getStorePriceMicro() {
        return storePriceMicro;
    }

    public void setStorePriceMicro(long storePriceMicro) {
        this.storePriceMicro = storePriceMicro;
    }

    public String getStorePriceString() {
        return storePriceString;
    }

    public void setStorePriceString(String storePriceString) {
        this.storePriceString = storePriceString;
    }

    public BelsatroStyle getStyle() {
        return style;
    }

    public void setStyle(BelsatroStyle style) {
        this.style = style;
    }

    /**
     * The icon serves as this package's image, so the image choosers and getImage_id all work from
     * it.
     */
    @Override
    public BelsatroImageData getImage() {
        return icon;
    }

    @Override
    public ImageRequest getImageChooser(ImageSize size) {
        return ImageChooserUtil.getImageChooserWithCallback(this, size);
    }

    @Override
    public ImageRequest getImageChooser() {
        return ImageChooserUtil.getImageChooser2(this);
    }

    /**
     * Null when the package has no icon.
     */
    @Override
    public String getImage_id() {
        if (icon != null) {
            return icon.getImage_id();
        } else {
            return null;
        }
    }

    public BelsatroNavigationData getAfter_purchase_navigation() {
        return after_purchase_navigation;
    }

    public void setAfter_purchase_navigation(BelsatroNavigationData after_purchase_navigation) {
        this.after_purchase_navigation = after_purchase_navigation;
    }
}
