/*
 * Realm model of shop purchase rows in an older stored form. getShopPurchases lists every stored
 * row of one shop, and the read-only getters expose each field so a row can be copied into
 * BelsatroPurchaseData.
 */
package com.belsatro.sdk.db.realm.model.purchase;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

/**
 * A shop purchase as stored by earlier versions, keyed by its shop purchase key. Rows left from
 * those versions are moved over to BelsatroPurchaseData.
 */
public class MyShopPurchase extends RealmObject {

    /**
     * Primary key: one row per shop purchase key.
     */
    @PrimaryKey
    private String shop_purchase_key;
    private String shop_key;
    private String package_key;
    private int get_votes_count;
    private long price;
    private Date updated;
    private String payment_platform;
    private String purchase_token;
    /**
     * A Realm link to the subscription state; null when none was stored with the row.
     */
    private BelsatroSubscriptionData subscription;

    /**
     * Returns live RealmResults that are empty, not null, when the shop has no rows; like any
     * Realm result, it must be read on the thread that owns the realm.
     */
    public static RealmResults<MyShopPurchase> getShopPurchases(Realm realm, String shopKey) {
        return realm.where(MyShopPurchase.class).equalTo("shop_key", shopKey).findAll();
    }

    public String getShop_purchase_key() {
        return shop_purchase_key;
    }

    public String getShop_key() {
        return shop_key;
    }

    public String getPackage_key() {
        return package_key;
    }

    public int getGet_votes_count() {
        return get_votes_count;
    }

    public long getPrice() {
        return price;
    }

    public Date getUpdated() {
        return updated;
    }

    public String getPayment_platform() {
        return payment_platform;
    }

    public String getPurchase_token() {
        return purchase_token;
    }

    public BelsatroSubscriptionData getSubscription() {
        return subscription;
    }
}
