/*
 * Maps a shop JSON object onto a Realm-stored shop record keyed by shop_key, and offers lookups
 * over it. readShop finds any stored shop with the same key and may return it untouched if the
 * helper reports it outdated against the JSON. Otherwise it copies each known JSON key onto the
 * shop. Nested image, style, article, packages and payment methods go through their own readers
 * and are copied into the Realm as they are read. The shop's type, its packages and the local
 * purchase records then drive findFirstPackage, ownsThisShopContentLocally and the price text
 * built in BelsatroShopPackage.
 */
package com.belsatro.sdk.db.realm.model.purchase;

import android.text.TextUtils;

import com.belsatro.sdk.db.realm.model.BelsatroImageData;
import com.belsatro.sdk.db.realm.model.BelsatroRealmString;
import com.belsatro.sdk.db.realm.model.DataUpdateInterface;
import com.belsatro.sdk.db.realm.model.article.BelsatroArticleData;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;
import java.util.List;
import java.util.Map;

import app.helper.DataUpdateUtil;

import app.resources2.RealmModelHelper;

import com.google.gson.stream.JsonReader;

public class BelsatroShop extends RealmObject  implements DataUpdateInterface {

    /**
     * Values compared against shop_type; only SINGLE_PERMANENT_ITEM is checked in this class, by
     * ownsThisShopContentLocally.
     */
    public interface ShopType {
        String PARTICIPANT_VOTE = "participant_vote";
        String PERMANENT_ITEMS = "permanent_items";
        String SUBSCRIPTIONS = "subscriptions";
        String SINGLE_PERMANENT_ITEM = "single_permanent_item";
    }

    /**
     * Realm primary key, so each shop_key maps to at most one stored shop; readShop looks up the
     * existing row by it before applying JSON.
     */
    @PrimaryKey
    private String shop_key;

    private String title_template;
    private String description_template;
    private String currency;
    private String ok_button_template;
    private String currency_template;
    private Date created;
    private String shop_type; // Example: participant_vote
    private Date updated;

    private String currency_symbol;
    private BelsatroImageData image;
    private BelsatroStyle style;
    private BelsatroArticleData article;

    private RealmList<BelsatroShopPackage> packages;
    private RealmList<BelsatroRealmString> payment_methods;

    /**
     * Stamped with the current time each time readShop applies JSON, but not when it returns early
     * with the stored row; DataUpdateUtil reads it through DataUpdateInterface.
     */
    private Date internalUpdateTime;
    /**
     * readShop never touches this; it changes only through its setter.
     */
    private Date internalMyPurchaseUpdateTime;

    public BelsatroShop() {
        super();
    }

    /**
     * Returns null when no stored shop has this key.
     */
    public static BelsatroShop getShop(Realm realm, String shopKey) {
        return realm.where(BelsatroShop.class).equalTo("shop_key", shopKey).findFirst();
    }

    /**
     * Reads one JSON object from the stream and applies it the same way as the JsonObject
     * overload.
     */
    public static BelsatroShop readShop(Realm realm, JsonReader source) {
        JsonObject object = BelsatroUtil.api().readJsonObject(source);
        return readShop(realm, object);
    }

    public static BelsatroShop readShop(Realm realm, JsonObject object) {
        if (object == null) {
            return null;
        }

        // Without shop_key there is no primary key to match or store under, so nothing is read and
        // null is returned.
        JsonElement shopKeyElement = object.get("shop_key");
        if (shopKeyElement == null) {
            return null;
        }
        String shopKey = shopKeyElement.getAsString();

        BelsatroShop shop = RealmModelHelper.findByPrimaryKey(realm, BelsatroShop.class, shopKey);

        // When a stored shop exists and the helper reports it outdated against the JSON's fields,
        // the stored row is returned as is: no field is applied and internalUpdateTime is not
        // restamped.
        if (shop != null && RealmModelHelper.isOutdated(shop, "updated", object)) {
            return shop;
        }

        // A new shop is created unmanaged and returned without being added to the Realm here,
        // while its nested objects below are copied into the Realm as they are read.
        if (shop == null) {
            shop = new BelsatroShop();
            shop.setShop_key(shopKey);
        }
        shop.setInternalUpdateTime(new java.util.Date());

        // Only keys present in the JSON are applied, so a stored shop keeps the values of keys the
        // JSON leaves out; unrecognised keys are ignored.
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            switch (entry.getKey()) {
                case "title_template": shop.setTitle_template(entry.getValue().getAsString()); break;
                case "description_template": shop.setDescription_template(entry.getValue().getAsString()); break;
                case "currency": shop.setCurrency(entry.getValue().getAsString()); break;
                case "currency_symbol": shop.setCurrency_symbol(entry.getValue().getAsString()); break;
                case "ok_button_template": shop.setOk_button_template(entry.getValue().getAsString()); break;
                case "currency_template": shop.setCurrency_template(entry.getValue().getAsString()); break;
                case "shop_type": shop.setShop_type(entry.getValue().getAsString()); break;
                // A JSON null or an empty string is skipped, so the previous created date stays in
                // place.
                case "created": {
                    String createdString = entry.getValue().isJsonNull() ? null : entry.getValue().getAsString();
                    if (!TextUtils.isEmpty(createdString)) {
                        shop.setCreated(BelsatroUtil.time().parseServerTime(createdString));
                    }
                    break;
                }
                // Same rule as created: null or empty leaves the stored updated date unchanged.
                case "updated": {
                    String createdString = entry.getValue().isJsonNull() ? null : entry.getValue().getAsString();
                    if (!TextUtils.isEmpty(createdString)) {
                        shop.setUpdated(BelsatroUtil.time().parseServerTime(createdString));
                    }
                    break;
                }
                // Unlike style and article, the reader's result is assigned even when it is null,
                // so a stored image is cleared in that case.
                case "image": {
                    JsonObject imageObject = entry.getValue().getAsJsonObject();
                    BelsatroImageData image = BelsatroImageData.readSingleImage(realm, imageObject);
                    if (image != null) {
                        image = realm.copyToRealmOrUpdate(image);
                    }
                    shop.setImage(image);
                    break;
                }
                // copyToRealm inserts the style as a new object on every read rather than updating
                // an existing one.
                case "style": {
                    BelsatroStyle style = BelsatroStyle.readStyle(realm, entry.getValue().getAsJsonObject());
                    if (style != null) {
                        shop.setStyle(realm.copyToRealm(style));
                    }
                    break;
                }
                case "article": {
                    BelsatroArticleData article = BelsatroArticleData.readSingleArticle(realm, entry.getValue().getAsJsonObject());
                    if (article != null) {
                        shop.setArticle(realm.copyToRealmOrUpdate(article));
                    }
                    break;
                }
                // The list is rebuilt and replaces the previous one, keeping JSON order. Entries
                // that readPackage rejects, such as those without package_key, are dropped. Each
                // kept package is inserted as a new object, and the earlier package objects are
                // not deleted here.
                case "packages": {
                    RealmList<BelsatroShopPackage> packages = new RealmList<>();

                    JsonArray array = entry.getValue().getAsJsonArray();
                    for (int i = 0; i < array.size(); i++) {
                        BelsatroShopPackage shopPackage = BelsatroShopPackage.readPackage(realm, array.get(i).getAsJsonObject());
                        if (shopPackage != null) {
                            packages.add(realm.copyToRealm(shopPackage));
                        }
                    }
                    shop.setPackages(packages);
                    break;
                }
                // Each string is wrapped in a BelsatroRealmString and inserted; the new list
                // replaces any earlier one.
                case "payment_methods": {
                    RealmList<BelsatroRealmString> paymentMethods = new RealmList<>();

                    JsonArray array = entry.getValue().getAsJsonArray();
                    for (int i = 0; i < array.size(); i++) {
                        paymentMethods.add(realm.copyToRealm(BelsatroRealmString.of(array.get(i).getAsString())));
                    }
                    shop.setPayment_methods(paymentMethods);
                    break;
                }
            }
        }

        return shop;
    }

    /**
     * Two decimals in the default locale, for example 4.5 gives "4.50", or "4,50" in a locale that
     * uses a decimal comma. BelsatroShopPackage uses it when filling the currency template.
     */
    public String formatPrice(double price) {
        return String.format("%.2f", price);
    }

    /**
     * Only single_permanent_item shops count as owned, and only when at least one local purchase
     * is recorded under this shop_key; every other type, including a null type, yields false.
     */
    public boolean ownsThisShopContentLocally(Realm realm) {
        if (ShopType.SINGLE_PERMANENT_ITEM.equals(this.getShop_type())) {
            List<BelsatroPurchaseData> localPurchases = BelsatroPurchaseData.getShopPurchases(realm, this.getShop_key());
            return !localPurchases.isEmpty();
        } else {
            return false;
        }
    }

    @Override
    public Date getInternalUpdateTime() {
        return internalUpdateTime;
    }

    @Override
    public void setInternalUpdateTime(Date internalUpdateTime) {
        this.internalUpdateTime = internalUpdateTime;
    }

    /**
     * Both this and hasActiveData are worked out by DataUpdateUtil from this object.
     */
    @Override
    public Date getInternalActiveUpdateTime() {
        return DataUpdateUtil.getUpdateDate(this);
    }

    @Override
    public boolean hasActiveData() {
        return DataUpdateUtil.isDataUpdated(this);
    }

    public Date getInternalMyPurchaseUpdateTime() {
        return internalMyPurchaseUpdateTime;
    }

    public BelsatroShop setInternalMyPurchaseUpdateTime(Date internalMyPurchaseUpdateTime) {
        this.internalMyPurchaseUpdateTime = internalMyPurchaseUpdateTime;
        return this;
    }



    /**
     * Returns the first package in server order, or null when packages was never set or the list
     * is empty.
     */
    public BelsatroShopPackage findFirstPackage() {
        List<BelsatroShopPackage> packages = getPackages();
        if (packages != null && !packages.isEmpty()) {
            return packages.get(0);
        } else {
            return null; // No packages available
        }
    }

    public String getShop_key() {
        return shop_key;
    }

    public void setShop_key(String shop_key) {
        this.shop_key = shop_key;
    }

    public String getTitle_template() {
        return title_template;
    }

    public void setTitle_template(String title_template) {
        this.title_template = title_template;
    }

    public String getDescription_template() {
        return description_template;
    }

    public void setDescription_template(String description_template) {
        this.description_template = description_template;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getOk_button_template() {
        return ok_button_template;
    }

    public void setOk_button_template(String ok_button_template) {
        this.ok_button_template = ok_button_template;
    }

    public String getCurrency_template() {
        return currency_template;
    }

    public void setCurrency_template(String currency_template) {
        this.currency_template = currency_template;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public String getShop_type() {
        return shop_type;
    }

    /**
     * Returns this so calls can be chained, unlike most other setters here.
     */
    public BelsatroShop setShop_type(String shop_type) {
        this.shop_type = shop_type;
        return this;
    }

    public Date getUpdated() {
        return updated;
    }

    public void setUpdated(Date updated) {
        this.updated = updated;
    }

    public RealmList<BelsatroShopPackage> getPackages() {
        return packages;
    }

    public void setPackages(RealmList<BelsatroShopPackage> packages) {
        this.packages = packages;
    }

    public String getCurrency_symbol() {
        return currency_symbol;
    }

    public void setCurrency_symbol(String currency_symbol) {
        this.currency_symbol = currency_symbol;
    }

    public RealmList<BelsatroRealmString> getPayment_methods() {
        return payment_methods;
    }

    public void setPayment_methods(RealmList<BelsatroRealmString> payment_methods) {
        this.payment_methods = payment_methods;
    }

    public BelsatroImageData getImage() {
        return image;
    }

    public void setImage(BelsatroImageData image) {
        this.image = image;
    }

    public BelsatroStyle getStyle() {
        return style;
    }

    public void setStyle(BelsatroStyle style) {
        this.style = style;
    }

    public BelsatroArticleData getArticle() {
        return article;
    }

    public void setArticle(BelsatroArticleData article) {
        this.article = article;
    }
}
