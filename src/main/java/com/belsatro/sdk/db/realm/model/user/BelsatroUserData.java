/*
 * Stores a user profile as a Realm object and builds or refreshes it from JSON. The static queries
 * look users up by id, by exact name or by a name fragment. readSingleUser reuses the stored row
 * for the JSON's user_id, or starts a new one, then stamps the update time and copies each known
 * key onto it. Nested image and cover objects are stored through copyToRealmOrUpdate before being
 * linked. The image chooser and update-status methods pass this object to helpers from the app
 * layer.
 */
package com.belsatro.sdk.db.realm.model.user;

import com.belsatro.sdk.db.realm.model.BelsatroImageData;
import com.belsatro.sdk.db.realm.model.DataUpdateInterface;
import com.belsatro.sdk.db.realm.model.ImageIdentifierInterface;
import com.belsatro.sdk.service.image.ImageRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import app.log.Logger2;

import app.helper.DataUpdateUtil;
import app.helper.ImageChooserUtil;

import app.media2.ImageSize;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.annotations.PrimaryKey;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import com.google.gson.stream.JsonReader;

/**
 * User profile data.
 */
public class BelsatroUserData extends RealmObject implements ImageIdentifierInterface, DataUpdateInterface {

    private final static String TAG = "UserData";

    /**
     * The id is the primary key, so copyToRealmOrUpdate on a user replaces the stored row with the
     * same id instead of adding a second one.
     */
    @PrimaryKey
    private String user_id;
    private int contest_count;
    private BelsatroImageData cover;
    private int follower_count;
    private int following_count;
    private BelsatroImageData image;
    private int image_count;
    /**
     * Kept apart from image so an id can be known without the linked image object; getImage_id
     * reads it only while image is null.
     */
    private String image_id;
    private String profile_text;
    private String user_name;
    /**
     * No JSON key sets this flag, so parsing a user leaves the stored value unchanged.
     */
    private boolean isRecommended;
    /**
     * Set to the current time on every readSingleUser call, whether or not any field actually
     * changed.
     */
    private Date internalUpdateTime;

    /**
     * Realm's contains is a case-sensitive substring match by default, and sort orders ascending;
     * for example the fragment "an" matches "Dana" but not "Anna".
     */
    public static RealmResults<BelsatroUserData> findUsers(Realm realm, String userSearch) {
        return realm.where(BelsatroUserData.class)
                .contains("user_name", userSearch)
                .sort("user_name")
                .findAll();
    }

    /**
     * Returns null when no row has this id; the primary key allows at most one match.
     */
    public static BelsatroUserData getSingleUser(Realm realm, String user_id) {
        return realm.where(BelsatroUserData.class)
                .equalTo("user_id", user_id)
                .findFirst();
    }

    /**
     * user_name is not a key, so with duplicate names this returns whichever match Realm finds
     * first, or null when there is none.
     */
    public static BelsatroUserData getSingleUserWithName(Realm realm, String user_name) {
        return realm.where(BelsatroUserData.class)
                .equalTo("user_name", user_name)
                .findFirst();
    }

    /**
     * Parses one JSON object from the stream through BelsatroUtil; a null result is handled by the
     * overload below, which logs and returns null.
     */
    public static BelsatroUserData readSingleUser(Realm realm, JsonReader jsonSource) {
        JsonObject jsonObject = BelsatroUtil.api().readJsonObject(jsonSource);
        return readSingleUser(realm, jsonObject);
    }

    public static BelsatroUserData readSingleUser(Realm realm, JsonObject jsonObject) {
        if (jsonObject == null) {
            Logger2.logInfo(TAG, "Error loading JSON");
            return null;
        }
        // The id is read before any other key because it selects the row that the remaining keys
        // update.
        String user_id = jsonObject.get("user_id").getAsString();

        // A found row is a managed Realm object, so every setter below writes to the database and
        // must run inside a write transaction; a new object is unmanaged and is stored only when
        // the caller copies it into the Realm.
        BelsatroUserData userData = getSingleUser(realm, user_id);

        if (userData == null) {
            userData = new BelsatroUserData();
            userData.setUser_id(user_id);
        }

        userData.setInternalUpdateTime(new Date());

        // Only keys present in the JSON are applied; fields whose keys are absent keep their
        // stored values, or 0 and null on a new object.
        Iterator<Map.Entry<String, JsonElement>> iterator = jsonObject.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, JsonElement> entry = iterator.next();
            switch (entry.getKey()) {
                case "user_id":
                    // Skipped because the id was already set or matched above; continue here moves
                    // straight to the next entry.
                    continue;
                case "user_name":
                    userData.setUser_name(entry.getValue().getAsString());
                    break;
                case "image_id":
                    userData.setImage_id(entry.getValue().getAsString());
                    break;
                case "profile_text":
                    userData.setProfile_text(entry.getValue().getAsString());
                    break;
                case "image_count":
                    userData.setImage_count(entry.getValue().getAsInt());
                    break;
                case "follower_count":
                    userData.setFollower_count(entry.getValue().getAsInt());
                    break;
                case "following_count":
                    userData.setFollowing_count(entry.getValue().getAsInt());
                    break;
                case "contest_count":
                    userData.setContest_count(entry.getValue().getAsInt());
                    break;
                case "image":
                    // The parsed image goes through copyToRealmOrUpdate so the user links to the
                    // stored image row, and setImage then copies that image's id into image_id.
                    BelsatroImageData belsatroImageData = BelsatroImageData.readSingleImage(realm, entry.getValue().getAsJsonObject());
                    if (belsatroImageData != null) {
                        userData.setImage(realm.copyToRealmOrUpdate(belsatroImageData));
                    } else {
                        // Clearing the link leaves image_id at its last value, so getImage_id then
                        // falls back to that stored id.
                        userData.setImage(null);
                    }
                    break;
                case "cover":
                    {
                        // Handled like image, except that setCover keeps no separate id field.
                        BelsatroImageData coverImageData = BelsatroImageData.readSingleImage(realm, entry.getValue().getAsJsonObject());
                        if (coverImageData != null) {
                            userData.setCover(realm.copyToRealmOrUpdate(coverImageData));
                        } else {
                            userData.setCover(null);
                        }
                        break;
                    }
                default:
                    // Unrecognised keys are only logged, so extra keys in the JSON do not stop
                    // parsing.
                    Logger2.logDebug(TAG, "Skipping: %s", entry.getKey());
            }
        }
        return userData;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public int getContest_count() {
        return contest_count;
    }

    public void setContest_count(int contest_count) {
        this.contest_count = contest_count;
    }

    public BelsatroImageData getCover() {
        return cover;
    }

    public void setCover(BelsatroImageData cover) {
        this.cover = cover;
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

    @Override
    public BelsatroImageData getImage() {
        return image;
    }

    /**
     * Copying the id here keeps the fallback in step with the linked image, so it still names that
     * image if the link is later cleared.
     */
    public void setImage(BelsatroImageData image) {
        this.image = image;
        if (image != null) {
            setImage_id(image.getImage_id());
        }
    }

    @Override
    public ImageRequest getImageChooser() {
        // The no-argument chooser uses getImageChooser2, while the sized overload further down
        // uses getImageChooserWithCallback with the requested size.
        return ImageChooserUtil.getImageChooser2(this);
    }

    public int getImage_count() {
        return image_count;
    }

    public void setImage_count(int image_count) {
        this.image_count = image_count;
    }

    @Override
    public String getImage_id() {
        // The linked image's id wins over the stored field; with image id "a" and image_id "b",
        // this returns "a".
        return image != null ? image.getImage_id() : image_id;
    }

    public void setImage_id(String image_id) {
        this.image_id = image_id;
    }

    @Override
    public Date getInternalUpdateTime() {
        return internalUpdateTime;
    }

    @Override
    public void setInternalUpdateTime(Date date) {
        internalUpdateTime = date;
    }

    public String getProfile_text() {
        return profile_text;
    }

    public void setProfile_text(String profile_text) {
        this.profile_text = profile_text;
    }

    public String getUser_name() {
        return user_name;
    }

    public void setUser_name(String user_name) {
        this.user_name = user_name;
    }

    public boolean isRecommended() {
        return isRecommended;
    }

    public void setRecommended(boolean recommended) {
        isRecommended = recommended;
    }

    @Override
    public String toString() {
        // Returns the name alone, which is null for a user parsed without a user_name key.
        return user_name;
    }

    @Override
    public ImageRequest getImageChooser(ImageSize size) {
        return ImageChooserUtil.getImageChooserWithCallback(this, size);
    }

    @Override
    public Date getInternalActiveUpdateTime() {
        // The date comes from DataUpdateUtil applied to this object, not from a stored field.
        return DataUpdateUtil.getUpdateDate(this);
    }

    @Override
    public boolean hasActiveData() {
        return DataUpdateUtil.isDataUpdated(this);
    }
}
