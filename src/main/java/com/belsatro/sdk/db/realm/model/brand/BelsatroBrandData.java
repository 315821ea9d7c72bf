/*
 * Holds a brand record stored in Realm and builds or refreshes it from server JSON.
 * readSingleBrand looks up the existing row by brand_id and returns it untouched when
 * RealmModelHelper.isOutdated says so. Otherwise it copies the recognised JSON keys onto that row,
 * or onto a new unmanaged instance, and stamps internalUpdateTime. hasActiveData and
 * getInternalActiveUpdateTime pass this object to DataUpdateUtil for freshness checks. Image
 * requests are handed to ImageChooserUtil with this object as the image identifier.
 */
package com.belsatro.sdk.db.realm.model.brand;

import android.text.TextUtils;

import com.belsatro.sdk.db.realm.model.BelsatroImageData;
import com.belsatro.sdk.db.realm.model.DataUpdateInterface;
import com.belsatro.sdk.db.realm.model.ImageIdentifierInterface;
import com.belsatro.sdk.db.realm.model.user.BelsatroUserData;
import com.belsatro.sdk.service.image.ImageRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.stream.JsonReader;

import app.log.Logger2;
import app.media2.ImageSize;
import app.resources2.RealmModelHelper;
import app.helper.DataUpdateUtil;
import app.helper.ImageChooserUtil;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;
import java.util.Map;

public class BelsatroBrandData extends RealmObject implements ImageIdentifierInterface,DataUpdateInterface {

    private final static String TAG = "BranData";

    /**
     * Primary key; both lookups below match on it, so it must be set before the object is stored.
     */
    @PrimaryKey
    private String brand_id;
    private String brand_name;
    private int contest_count;
    private int follower_count;
    private int following_count;
    private String full_name;
    private int image_count;
    private String image_id;
    private String cover_id;
    private boolean isRecommended;
    /**
     * Set to the parse time by readSingleBrand; DataUpdateUtil reads it through the interface
     * methods.
     */
    private Date internalUpdateTime;
    private boolean premium;

    /**
     * No JSON key fills this list; it changes only through setOperators.
     */
    private RealmList<BelsatroUserData> operators;

    public BelsatroBrandData() {
    }

    /**
     * A null or empty id returns null without querying; otherwise it returns the first row whose
     * brand_id matches, or null if none does.
     */
    public static BelsatroBrandData getSingleBrand(Realm realm, String brand_id) {
        if (TextUtils.isEmpty(brand_id)) return null;

        return realm.where(BelsatroBrandData.class).equalTo("brand_id", brand_id).findFirst();
    }

    /**
     * Parses the stream into a JsonObject and passes it to the JsonObject overload, so both entry
     * points share the same merge rules.
     */
    public static BelsatroBrandData readSingleBrand(Realm realm, JsonReader source) {
        return readSingleBrand(realm, BelsatroUtil.api().readJsonObject(source));
    }

    public static BelsatroBrandData readSingleBrand(Realm realm, JsonObject jsonObject) {
        if (jsonObject == null) {
            Logger2.logInfo(TAG, "Error loading JSON");
            return null;
        }

        // The JSON must carry a non-null brand_id string, because getAsString is called on it
        // without a check.
        final String brand_id = jsonObject.get("brand_id").getAsString();

        // Any row that already exists is managed by Realm, so the setters below need the caller to
        // hold an open write transaction.
        BelsatroBrandData branData = RealmModelHelper.findByPrimaryKey(realm, BelsatroBrandData.class, brand_id);
        // Already updated search object
        if (branData != null && RealmModelHelper.isOutdated(branData, "updated", jsonObject)) return branData;
        // A new instance is unmanaged and stays out of the database until the caller stores it.
        if (branData == null) {
            branData = new BelsatroBrandData();
            branData.setBrand_id(brand_id);
        }

        // Only the nine listed keys are applied, and keys such as "updated" or "brand_id" fall
        // through. Fields missing from the JSON keep their earlier values. For example,
        // {"brand_id":"b1","follower_count":12} changes only follower_count on an existing row.
        for (Map.Entry<String, JsonElement> entry : jsonObject.entrySet()) {
            switch (entry.getKey()) {
                case "image_id":
                    branData.setImage_id(entry.getValue().getAsString());
                    break;
                case "cover_id":
                    branData.setCover_id(entry.getValue().getAsString());
                    break;
                case "brand_name":
                    branData.setBrand_name(entry.getValue().getAsString());
                    break;
                case "full_name":
                    branData.setFull_name(entry.getValue().getAsString());
                    break;
                case "image_count":
                    branData.setImage_count(entry.getValue().getAsInt());
                    break;
                case "follower_count":
                    branData.setFollower_count(entry.getValue().getAsInt());
                    break;
                case "following_count":
                    branData.setFollowing_count(entry.getValue().getAsInt());
                    break;
                case "contest_count":
                    branData.setContest_count(entry.getValue().getAsInt());
                    break;
                case "premium":
                    branData.setPremium(entry.getValue().getAsBoolean());
                    break;
            }
        }

        // The fresh timestamp is reached only after a merge; the early return above leaves the old
        // stamp in place.
        branData.setInternalUpdateTime(new Date());
        return branData;
    }

    public String getBrand_id() {
        return brand_id;
    }

    public void setBrand_id(String brand_id) {
        this.brand_id = brand_id;
    }

    public String getBrand_name() {
        return brand_name;
    }

    public void setBrand_name(String brand_name) {
        this.brand_name = brand_name;
    }

    public int getContest_count() {
        return contest_count;
    }

    public void setContest_count(int contest_count) {
        this.contest_count = contest_count;
    }

    public String getCover_id() {
        return cover_id;
    }

    public void setCover_id(String cover_id) {
        this.cover_id = cover_id;
    }

    public int getFollower_count() {
        return follower_count;
    }

    public void setFollower_count(int follower_count) {
        this.follower_count = follower_count;
    }

    public int getFollowing_count() {
        return following_count;
    }

    public void setFollowing_count(int following_count) {
        this.following_count = following_count;
    }

    public String getFull_name() {
        // Falls back to brand_name when full_name is null or empty. For example, full_name "" with
        // brand_name "Acme" returns "Acme".
        if (TextUtils.isEmpty(full_name)) return brand_name;
        return full_name;
    }

    public void setFull_name(String full_name) {
        this.full_name = full_name;
    }

    @Override
    public BelsatroImageData getImage() {
        // Always returns null; callers get the image through image_id and the image choosers
        // below.
        return null;
    }

    @Override
    public ImageRequest getImageChooser() {
        // Passes this object to ImageChooserUtil, which can use getImage_id as the image key.
        return ImageChooserUtil.getImageChooser2(this);
    }

    @Override
    public ImageRequest getImageChooser(ImageSize imageSize) {
        return ImageChooserUtil.getImageChooserWithCallback(this, imageSize);
    }

    public int getImage_count() {
        return image_count;
    }

    public void setImage_count(int image_count) {
        this.image_count = image_count;
    }

    @Override
    public String getImage_id() {
        return image_id;
    }

    public void setImage_id(String image_id) {
        this.image_id = image_id;
    }

    public RealmList<BelsatroUserData> getOperators() {
        return operators;
    }

    public void setOperators(RealmList<BelsatroUserData> operators) {
        this.operators = operators;
    }

    public boolean isPremium() {
        return premium;
    }

    public void setPremium(boolean premium) {
        this.premium = premium;
    }

    /**
     * The parser never sets this flag; only setRecommended changes it.
     */
    public boolean isRecommended() {
        return isRecommended;
    }

    public void setRecommended(boolean recommended) {
        this.isRecommended = recommended;
    }

    @Override
    public boolean hasActiveData() {
        return DataUpdateUtil.isDataUpdated(this);
    }

    @Override
    public Date getInternalActiveUpdateTime() {
        return DataUpdateUtil.getUpdateDate(this);
    }

    @Override
    public Date getInternalUpdateTime() {
        return internalUpdateTime;
    }

    @Override
    public void setInternalUpdateTime(Date date) {
        this.internalUpdateTime = date;
    }
}
