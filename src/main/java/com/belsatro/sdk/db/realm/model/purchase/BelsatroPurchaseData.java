/*
 * Builds and stores purchase records from server JSON. readPurchase reads one JSON object, reuses
 * the stored record whose belsatroPurchaseKey equals shop_purchase_key or creates a new one, and
 * copies in the fields it recognizes. save stamps internalUpdateTime and upserts the record by
 * orderID. A found record is managed, and a parsed subscription is copied into Realm, so in those
 * cases readPurchase needs an open write transaction on the same Realm, as save always does.
 * hasActiveData and getInternalActiveUpdateTime pass this object to DataUpdateUtil, which sees
 * internalUpdateTime through DataUpdateInterface.
 */
package com.belsatro.sdk.db.realm.model.purchase;

import android.text.TextUtils;

import app.helper.DataUpdateUtil;
import app.log.Logger2;

import com.belsatro.sdk.db.realm.model.DataUpdateInterface;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import com.google.gson.annotations.Expose;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * A purchase record kept in Realm under the primary key orderID. Records built by readPurchase
 * carry the same value in orderID and belsatroPurchaseKey, so one lookup by either field finds
 * them.
 */
public class BelsatroPurchaseData extends RealmObject implements DataUpdateInterface {

    /**
     * Tag for the debug log line written by save.
     */
    private static final String TAG = "C-PurchaseData";

    /**
     * copyToRealmOrUpdate in save matches on this key, so saving a record whose orderID is already
     * stored overwrites that row instead of adding a second one.
     */
    @PrimaryKey
    @Expose private String orderID;

    @Expose private String contestKey;
    @Expose private String packageKey;
    @Expose private String type;
    @Expose private String paymentPlatform;
    @Expose private Date acknowledgedTime;
    @Expose private Date purchasedTime;

    @Expose private String belsatroPurchaseKey;
    @Expose private Date created;
    @Expose private String shopKey;
    @Expose private long price;
    @Expose private String currency;
    @Expose private int voteCount;
    @Expose private String participantKey;
    @Expose private String playID;
    @Expose private String purchaseToken;
    @Expose private BelsatroSubscriptionData subscriptionData;
    @Expose private String status;

    private String offerToken;

    /**
     * Server side update time, read from the "updated" field.
     */
    @Expose private Date serverUpdatedTime;

    /**
     * Internal update time, set when the data is read or saved.
     */
    @Expose private Date internalUpdateTime;

    /**
     * The query names the field "shopKey" as a string, so renaming that field means changing this
     * string too. findAll gives an empty list when nothing matches, not null.
     */
    public static List<BelsatroPurchaseData> getShopPurchases(Realm realm, String belsatroShopPurchaseKey) {
        return realm.where(BelsatroPurchaseData.class).equalTo("shopKey",belsatroShopPurchaseKey).findAll();
    }

    /**
     * findFirst gives null when no record matches, and readPurchase takes null to mean it must
     * create a new record.
     */
    private static BelsatroPurchaseData getPurchaseHistoryForPurchaseKey(Realm realm, String belsatroPurchaseKey) {
        return realm.where(BelsatroPurchaseData.class).equalTo("belsatroPurchaseKey",belsatroPurchaseKey).findFirst();
    }

    /**
     * Returns null when the reader is null, the JSON cannot be read as an object, or it has no
     * shop_purchase_key. JSON keys that no case handles are ignored. On a reused record, a field
     * missing from the JSON keeps its stored value. The result is not saved here, so callers pass
     * it to save to persist a new record.
     */
    public static BelsatroPurchaseData readPurchase(Realm realm, com.google.gson.stream.JsonReader jsonSource) {
        if (jsonSource == null) return null;
        JsonObject jsonObject = BelsatroUtil.api().readJsonObject(jsonSource);
        if (jsonObject == null) return null;

        JsonElement orderKeyElement = jsonObject.get("shop_purchase_key");
        if (orderKeyElement == null) return null;

        // For example, "shop_purchase_key": "P1" with no stored match gives a new record with
        // orderID and belsatroPurchaseKey both "P1".
        String orderId = orderKeyElement.getAsString();
        // The lookup goes by belsatroPurchaseKey, not by the orderID primary key. A stored match
        // comes back managed, so the setters below need an open write transaction. A new record
        // stays unmanaged until save.
        BelsatroPurchaseData belsatroPurchaseData = BelsatroPurchaseData.getPurchaseHistoryForPurchaseKey(realm, orderId);
        if (belsatroPurchaseData == null) {
            belsatroPurchaseData = new BelsatroPurchaseData();
            belsatroPurchaseData.setOrderID(orderId);
            belsatroPurchaseData.setBelsatroPurchaseKey(orderId);
        }

        // Set before the fields are copied. save sets it again, so the time stored is the save
        // time.
        belsatroPurchaseData.setInternalUpdateTime(new Date());

        for (Map.Entry<String, JsonElement> entry : jsonObject.entrySet()) {
            switch (entry.getKey()) {
                case "package_key":
                    belsatroPurchaseData.setPackageKey(entry.getValue().getAsString());
                    break;
                case "updated":
                    // A JSON null or an empty string skips the update, so an earlier
                    // serverUpdatedTime on a reused record stays in place.
                    String updated = entry.getValue().isJsonNull() ? null : entry.getValue().getAsString();
                    if (!TextUtils.isEmpty(updated)) belsatroPurchaseData.setServerUpdatedTime(BelsatroUtil.time().parseServerTime(updated));
                    break;
                case "created":
                    // Same null and empty guard as "updated". A missing or blank value leaves
                    // created untouched.
                    String created = entry.getValue().isJsonNull() ? null : entry.getValue().getAsString();
                    if (!TextUtils.isEmpty(created)) belsatroPurchaseData.setCreated(BelsatroUtil.time().parseServerTime(created));
                    break;
                case "shop_key":
                    belsatroPurchaseData.setShopKey(entry.getValue().getAsString());
                    break;
                case "type":
                    belsatroPurchaseData.setType(entry.getValue().getAsString());
                    break;
                case "price":
                    // Price comes from getAsLong and is stored with no currency attached. The
                    // currency field is never filled from this JSON.
                    belsatroPurchaseData.setPrice(entry.getValue().getAsLong());
                    break;
                case "get_votes_count":
                    // The JSON key is get_votes_count, but it fills voteCount.
                    belsatroPurchaseData.setVoteCount(entry.getValue().getAsInt());
                    break;
                case "payment_platform":
                    belsatroPurchaseData.setPaymentPlatform(entry.getValue().getAsString());
                    break;
                case "purchase_token":
                    belsatroPurchaseData.setPurchaseToken(entry.getValue().getAsString());
                    break;
                case "subscription":
                    // readSubscription gets the same Realm, so it can reuse stored subscription
                    // data.
                    BelsatroSubscriptionData subscriptionData = BelsatroSubscriptionData.readSubscription(realm, entry.getValue().getAsJsonObject());
                    // Store the subscription as a managed Realm object
                    if (subscriptionData != null) {
                        // copyToRealm throws outside a write transaction, so any purchase JSON
                        // that carries a subscription needs one. The managed copy it returns is
                        // the one linked below, not the parsed object.
                        subscriptionData = realm.copyToRealm(subscriptionData);
                    }
                    // When readSubscription returns null, this sets the link to null and clears
                    // any subscription the reused record had.
                    belsatroPurchaseData.setSubscriptionData(subscriptionData);
                    break;
            }
        }
        return belsatroPurchaseData;
    }

    public String getOrderID() {
        return orderID;
    }

    public String getContestKey() {
        return contestKey;
    }

    public String getPackageKey() {
        return packageKey;
    }

    public String getType() {
        return type;
    }

    public String getPaymentPlatform() {
        return paymentPlatform;
    }

    public String getShopKey() {
        return shopKey;
    }

    public long getPrice() {
        return price;
    }

    public int getVoteCount() {
        return voteCount;
    }

    public String getParticipantKey() {
        return participantKey;
    }

    public Date getPurchasedTime() {
        return purchasedTime;
    }

    public void setPurchasedTime(Date purchasedTime) {
        this.purchasedTime = purchasedTime;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getPlayID() {
        return playID;
    }

    public String getBelsatroPurchaseKey() {
        return belsatroPurchaseKey;
    }

    public Date getAcknowledgedTime() {
        return acknowledgedTime;
    }

    public Date getCreated() {
        return created;
    }

    public String getCurrency() {
        return currency;
    }

    public Date getServerUpdatedTime() {
        return serverUpdatedTime;
    }

    public String getOfferToken() {
        return offerToken;
    }

    public BelsatroSubscriptionData getSubscriptionData() {
        return subscriptionData;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setBelsatroPurchaseKey(String belsatroPurchaseKey) {
        this.belsatroPurchaseKey = belsatroPurchaseKey;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public void setServerUpdatedTime(Date serverUpdatedTime) {
        this.serverUpdatedTime = serverUpdatedTime;
    }

    public void setVoteCount(int voteCount) {
        this.voteCount = voteCount;
    }

    public void setShopKey(String shopKey) {
        this.shopKey = shopKey;
    }

    public void setPrice(long price) {
        this.price = price;
    }

    public void setOrderID(String orderID) {
        this.orderID = orderID;
    }

    public void setContestKey(String contestKey) {
        this.contestKey = contestKey;
    }

    public void setPackageKey(String packageKey) {
        this.packageKey = packageKey;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setPaymentPlatform(String paymentPlatform) {
        this.paymentPlatform = paymentPlatform;
    }

    public void setAcknowledgedTime(Date acknowledgedTime) {
        this.acknowledgedTime = acknowledgedTime;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setParticipantKey(String participantKey) {
        this.participantKey = participantKey;
    }

    public void setPlayID(String playID) {
        this.playID = playID;
    }

    public void setPurchaseToken(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public void setOfferToken(String offerToken) {
        this.offerToken = offerToken;
    }

    public void setSubscriptionData(BelsatroSubscriptionData subscriptionData) {
        this.subscriptionData = subscriptionData;
    }

    /**
     * Inserts the record, or overwrites the stored one with the same orderID, and returns the
     * managed instance. Later changes should go through that returned object, not through this
     * one. It runs only inside a write transaction.
     */
    public BelsatroPurchaseData save(Realm realm) {
        Logger2.logDebug(TAG, "save orderID[%s] purchaseKey[%s]", orderID, belsatroPurchaseKey);
        setInternalUpdateTime(new Date());
        // If orderID is null, Realm cannot match a primary key. Records from readPurchase always
        // have orderID set.
        return realm.copyToRealmOrUpdate(this);
    }

    @Override
    public boolean hasActiveData() {
        // DataUpdateUtil decides from this object, whose internalUpdateTime it can read through
        // DataUpdateInterface.
        return DataUpdateUtil.isDataUpdated(this);
    }

    @Override
    public Date getInternalUpdateTime() {
        return internalUpdateTime;
    }

    @Override
    public Date getInternalActiveUpdateTime() {
        // DataUpdateUtil works out the date from this object. This class stores no separate field
        // for it.
        return DataUpdateUtil.getUpdateDate(this);
    }

    @Override
    public void setInternalUpdateTime(Date internalUpdateTime) {
        this.internalUpdateTime = internalUpdateTime;
    }
}
