/*
 * Stores the signed-in user's profile as a Realm record and builds or refreshes it from a server
 * JSON object. readSingleProfile looks up the stored record by user_id or creates a new one, marks
 * it non-anonymous and stamps the update time, then walks every key of the object and sends each
 * known key to its setter. City, image, cover and sups values are copied into the realm before
 * they are linked. Personal details and city are applied only when a resource flag is on. Realm
 * requires copyToRealmOrUpdate, and setters on a stored record, to run inside a write transaction,
 * so callers must open one first.
 */
package com.belsatro.sdk.db.realm.model.user;

import com.belsatro.sdk.R;
import androidx.annotation.Nullable;

import com.belsatro.sdk.db.realm.model.BelsatroImageData;
import com.belsatro.sdk.db.realm.model.DataUpdateInterface;
import com.belsatro.sdk.db.realm.model.ImageIdentifierInterface;
import com.belsatro.sdk.db.realm.model.brand.BelsatroBrandData;
import com.belsatro.sdk.db.realm.model.location.BelsatroCityData;
import com.belsatro.sdk.db.realm.model.sup.BelsatroSUPData;
import com.belsatro.sdk.service.image.ImageRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import app.log.Logger2;
import app.media2.ImageSize;
import app.core.BelsatroSettings;
import app.helper.DataUpdateUtil;
import app.helper.ImageChooserUtil;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;
import java.util.Map;

import com.google.gson.stream.JsonReader;

public class BelsatroMyProfile extends RealmObject implements ImageIdentifierInterface, DataUpdateInterface {

    private static final String TAG = "MyProfile";

    /**
     * Reset to the current time on each readSingleProfile call and returned by
     * getInternalUpdateTime.
     */
    @Nullable
    private Date internalUpdateTime;

    /**
     * Matched against the JSON "user_id" value. getMyProfile finds an existing record by this key,
     * and copyToRealmOrUpdate overwrites by it.
     */
    @PrimaryKey
    private String userID;

    @Nullable
    private String userName;

    /**
     * Filled from either "pass" or "login_token". If a response carries both, the key visited
     * later overwrites the earlier one.
     */
    @Nullable
    private String pass;

    @Nullable
    private String fullName;

    @Nullable
    private String ageGroup;

    @Nullable
    private String gender;

    /**
     * readSingleProfile never sets the phone fields below. They change only through their setters.
     */
    @Nullable
    private String phonePrefix;

    @Nullable
    private String phoneNumber;

    @Nullable
    private Date birthDay;

    @Nullable
    private BelsatroImageData image;

    @Nullable
    private BelsatroImageData cover;

    /**
     * The counters stay 0 on a new profile when the response omits them. A stored profile keeps
     * its previous counts.
     */
    private int contestCount;
    private int imageCount;
    private int followerCount;
    private int followingCount;

    @Nullable
    private BelsatroCityData cityData;

    @Nullable
    private RealmList<BelsatroSUPData> sups;

    /**
     * Not filled from JSON. Only setBrands changes this list.
     */
    @Nullable
    private RealmList<BelsatroBrandData> brands;

    @Nullable
    private Date joined;

    /**
     * readSingleProfile sets this to false before reading keys, so only an explicit "is_anonymous"
     * key can make it true.
     */
    private boolean isAnonymous;
    private boolean isPasswordSet;

    @Nullable
    private String email;

    @Nullable
    private String country;

    @Nullable
    private String userToken;

    /**
     * Converts the stream into a JsonObject, so the object overload handles both inputs the same
     * way.
     */
    @Nullable
    public static BelsatroMyProfile readSingleProfile(Realm realm, JsonReader json) {
        // Parses the input into a JSON object and hands it to the JsonObject overload below.
        return readSingleProfile(realm, BelsatroUtil.api().readJsonObject(json));
    }

    @Nullable
    public static BelsatroMyProfile getMyProfile(Realm realm, @Nullable String userID) {
        // Returns the stored record, or null when no record has this key.
        return realm.where(BelsatroMyProfile.class).equalTo("userID", userID).findFirst();
    }

    @Nullable
    public static BelsatroMyProfile readSingleProfile(Realm realm, JsonObject jSavedProfile) {
        // A null object means the caller's parse produced nothing. No record is created or
        // touched.
        if (jSavedProfile == null) {
            Logger2.logInfo(TAG, "Error loading JSON");
            return null;
        }

        // The object must carry a string "user_id". Every later step hangs off this key.
        String userID = jSavedProfile.get("user_id").getAsString();
        // A stored record is updated in place. A new profile is left unmanaged here and reaches
        // the realm only if the caller copies it.
        BelsatroMyProfile myProfile = getMyProfile(realm, userID);
        if (myProfile == null) {
            myProfile = new BelsatroMyProfile();
            myProfile.setUserID(userID);
        }

        // Any profile loaded from response is marked as real profile
        myProfile.setAnonymous(false);
        // Stamped before the loop, so the time is set even when the object holds only "user_id".
        myProfile.setInternalUpdateTime(new Date());

        // Personal details and city are only read when this setting is enabled
        boolean isLocationAllowed = BelsatroSettings.getResourceBoolean(R.bool.PROFILE_DETAILS);

        // Read in input data from response
        for (Map.Entry<String, JsonElement> entry : jSavedProfile.entrySet()) {
            // Keys absent from the response leave fields unchanged. For example, a response
            // without "email" keeps a stored profile's old email, while a new profile keeps null.
            switch (entry.getKey()) {
                default:
                    // Unknown keys are logged with their raw value and ignored. New server fields
                    // therefore need their own case to be stored.
                    Logger2.logDebug(TAG, "Skipping: %s: %s", entry.getKey(), entry.getValue().toString());
                    break;

                case "user_name":
                    myProfile.setUserName(entry.getValue().getAsString());
                    break;

                // Both key names feed the same field.
                case "pass":
                case "login_token":
                    myProfile.setPass(entry.getValue().getAsString());
                    break;

                case "user_token":
                    myProfile.setUserToken(entry.getValue().getAsString());
                    break;

                case "is_password_set":
                    // Uses Gson's getAsBoolean, so the value must be a JSON boolean or a string
                    // Gson can read as one.
                    myProfile.setPasswordSet(entry.getValue().getAsBoolean());
                    break;

                case "full_name":
                    // When the flag is off, the value is skipped and any stored full name stays as
                    // it was.
                    if (isLocationAllowed)
                        myProfile.setFullName(entry.getValue().getAsString());
                    break;

                case "joined":
                    // The "joined" value is converted through BelsatroUtil's server-time parser.
                    myProfile.setJoined(BelsatroUtil.time().parseServerTime(entry.getValue().getAsString()));
                    break;

                case "email":
                    if (isLocationAllowed)
                        myProfile.setEmail(entry.getValue().getAsString());
                    break;

                case "birthday": {
                    if (isLocationAllowed)
                        myProfile.setBirthDay(BelsatroUtil.time().parseBirthDate(entry.getValue().getAsString()));
                    break;
                }

                case "saved_age_group":
                    if (isLocationAllowed)
                        myProfile.setAgeGroup(entry.getValue().getAsString());
                    break;

                case "gender":
                    if (isLocationAllowed)
                        myProfile.setGender(entry.getValue().getAsString());
                    break;

                case "country":
                    if (isLocationAllowed)
                        myProfile.setCountry(entry.getValue().getAsString());
                    break;

                // Because the default false is set before the loop, an explicit "is_anonymous":
                // true in the response wins.
                case "is_anonymous":
                    myProfile.setAnonymous(entry.getValue().getAsBoolean());
                    break;

                case "city_location": {
                    // Load city data
                    if (isLocationAllowed) {
                        JsonObject cityLocation = entry.getValue().getAsJsonObject();
                        if (cityLocation == null) break;

                        JsonElement location_uuid = cityLocation.get("location_uuid");
                        // With no "location_uuid" the city link is left as it was. The city name
                        // fields are then ignored as well.
                        if (location_uuid == null) break;

                        // The data store looks up, or fetches, the city by uuid. When it yields
                        // nothing, a new city is built with that uuid as its id.
                        BelsatroCityData cityData = BelsatroSettings.getDataStore().findOrFetchCity(realm, location_uuid.getAsString());
                        if (cityData == null) {
                            cityData = new BelsatroCityData();
                            cityData.setId(location_uuid.getAsString());
                        }

                        JsonElement state_name = cityLocation.get("state_name");
                        JsonElement city_name = cityLocation.get("city_name");

                        // Only the names present in the response overwrite, so a found city keeps
                        // its stored name when "city_name" is absent.
                        if (city_name != null) cityData.setName(city_name.getAsString());
                        if (state_name != null) cityData.setState_full_name(state_name.getAsString());

                        // The managed copy returned by copyToRealmOrUpdate is linked, not the
                        // possibly unmanaged cityData.
                        myProfile.setCityData(realm.copyToRealmOrUpdate(cityData));
                    }
                    break;
                }

                case "image": {
                    // The image may be a JSON object or an image ID string
                    JsonElement imageElement = entry.getValue();
                    // An object value is parsed as a full image and saved. Any other value is read
                    // as an image ID and must already exist in the realm.
                    if (imageElement.isJsonObject()) {
                        BelsatroImageData myImage = BelsatroImageData.readSingleImage(realm, entry.getValue().getAsJsonObject());
                        if (myImage != null) myImage = realm.copyToRealmOrUpdate(myImage);
                        // If readSingleImage yields null, the profile's image is cleared to null.
                        myProfile.setImage(myImage);
                    } else {
                        BelsatroImageData imageData = BelsatroImageData.getImage(realm, imageElement.getAsString());
                        // An ID with no stored image leaves the current image unchanged. The
                        // object form clears it instead.
                        if (imageData != null) {
                            myProfile.setImage(imageData);
                        }
                    }

                    break;
                }

                case "cover":
                    // Unlike "image", "cover" is read only as an object. A null parse result
                    // clears the cover.
                    BelsatroImageData myCover = BelsatroImageData.readSingleImage(realm, entry.getValue().getAsJsonObject());
                    if (myCover != null) myCover = realm.copyToRealmOrUpdate(myCover);
                    myProfile.setCover(myCover);
                    break;

                case "image_count":
                    // The count fields use getAsInt, so each value must be numeric or a numeric
                    // string.
                    myProfile.setImageCount(entry.getValue().getAsInt());
                    break;

                case "follower_count":
                    myProfile.setFollowerCount(entry.getValue().getAsInt());
                    break;

                case "following_count":
                    myProfile.setFollowingCount(entry.getValue().getAsInt());
                    break;

                case "contest_count":
                    myProfile.setContestCount(entry.getValue().getAsInt());
                    break;

                case "sups":
                    // The list is rebuilt from scratch and replaces the old one. For example,
                    // three entries where readData returns null for one give a list of two.
                    RealmList<BelsatroSUPData> sups = new RealmList<>();

                    for (JsonElement supElement : entry.getValue().getAsJsonArray()) {
                        BelsatroSUPData supData = BelsatroSUPData.readData(realm, supElement.getAsJsonObject());
                        if (supData != null) {
                            // Each entry is saved and its managed copy is added, so the list holds
                            // realm-backed objects only.
                            sups.add(realm.copyToRealmOrUpdate(supData));
                        }
                    }

                    myProfile.setSups(sups);
                    break;
            }
        }

        // May be unmanaged when no stored record existed. It may also carry only the user ID, the
        // anonymous flag and the update time if the response had no other known keys.
        return myProfile;
    }

    @Override
    @Nullable
    public ImageRequest getImageChooser() {
        // Delegates to ImageChooserUtil with this profile as the image source.
        return ImageChooserUtil.getImageChooser2(this);
    }

    @Override
    @Nullable
    public ImageRequest getImageChooser(ImageSize size) {
        // The sized variant goes through the callback-based chooser, passing the requested size.
        return ImageChooserUtil.getImageChooserWithCallback(this, size);
    }

    @Nullable
    @Override
    public String getImage_id() {
        // Takes the ID from the linked image, so it is null whenever no image is set.
        if (getImage() != null) return getImage().getImage_id();
        return null;
    }

    @Nullable
    public String getUserID() {
        return userID;
    }

    @Override
    public void setInternalUpdateTime(Date internalUpdateTime) {
        this.internalUpdateTime = internalUpdateTime;
    }

    @Override
    public boolean hasActiveData() {
        // DataUpdateUtil decides freshness from this profile.
        return DataUpdateUtil.isDataUpdated(this);
    }

    @Override
    public Date getInternalActiveUpdateTime() {
        // The date is worked out by DataUpdateUtil, not read straight from internalUpdateTime.
        return DataUpdateUtil.getUpdateDate(this);
    }

    @Override
    @Nullable
    public Date getInternalUpdateTime() {
        return internalUpdateTime;
    }

    public void setUserID(@Nullable String userID) {
        this.userID = userID;
    }

    @Nullable
    public String getUserName() {
        return userName;
    }

    public void setUserName(@Nullable String userName) {
        this.userName = userName;
    }

    @Nullable
    public String getPass() {
        return pass;
    }

    public void setPass(@Nullable String pass) {
        this.pass = pass;
    }

    @Nullable
    public String getUserToken() {
        return userToken;
    }

    public void setUserToken(@Nullable String userToken) {
        this.userToken = userToken;
    }

    public boolean isPasswordSet() {
        return isPasswordSet;
    }

    public void setPasswordSet(boolean passwordSet) {
        isPasswordSet = passwordSet;
    }

    @Nullable
    public String getFullName() {
        return fullName;
    }

    public void setFullName(@Nullable String fullName) {
        this.fullName = fullName;
    }

    @Nullable
    public Date getJoined() {
        return joined;
    }

    public void setJoined(@Nullable Date joined) {
        this.joined = joined;
    }

    @Nullable
    public String getEmail() {
        return email;
    }

    public void setEmail(@Nullable String email) {
        this.email = email;
    }

    @Nullable
    public Date getBirthDay() {
        return birthDay;
    }

    public void setBirthDay(@Nullable Date birthDay) {
        this.birthDay = birthDay;
    }

    @Nullable
    public String getAgeGroup() {
        return ageGroup;
    }

    public void setAgeGroup(@Nullable String ageGroup) {
        this.ageGroup = ageGroup;
    }

    @Nullable
    public String getGender() {
        return gender;
    }

    public void setGender(@Nullable String gender) {
        this.gender = gender;
    }

    @Nullable
    public String getCountry() {
        return country;
    }

    public void setCountry(@Nullable String country) {
        this.country = country;
    }

    public boolean isAnonymous() {
        return isAnonymous;
    }

    public void setAnonymous(boolean anonymous) {
        isAnonymous = anonymous;
    }

    @Nullable
    public String getPhonePrefix() {
        return phonePrefix;
    }

    public void setPhonePrefix(@Nullable String phonePrefix) {
        this.phonePrefix = phonePrefix;
    }

    @Nullable
    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(@Nullable String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    @Override
    @Nullable
    public BelsatroImageData getImage() {
        return image;
    }

    public void setImage(@Nullable BelsatroImageData image) {
        this.image = image;
    }

    @Nullable
    public BelsatroImageData getCover() {
        return cover;
    }

    public void setCover(@Nullable BelsatroImageData cover) {
        this.cover = cover;
    }

    public int getContestCount() {
        return contestCount;
    }

    public void setContestCount(int contestCount) {
        this.contestCount = contestCount;
    }

    public int getImageCount() {
        return imageCount;
    }

    public void setImageCount(int imageCount) {
        this.imageCount = imageCount;
    }

    public int getFollowerCount() {
        return followerCount;
    }

    public void setFollowerCount(int followerCount) {
        this.followerCount = followerCount;
    }

    public int getFollowingCount() {
        return followingCount;
    }

    public void setFollowingCount(int followingCount) {
        this.followingCount = followingCount;
    }

    @Nullable
    public BelsatroCityData getCityData() {
        return cityData;
    }

    public void setCityData(@Nullable BelsatroCityData cityData) {
        this.cityData = cityData;
    }

    @Nullable
    public RealmList<BelsatroSUPData> getSups() {
        return sups;
    }

    public void setSups(@Nullable RealmList<BelsatroSUPData> sups) {
        this.sups = sups;
    }

    @Nullable
    public RealmList<BelsatroBrandData> getBrands() {
        return brands;
    }

    public void setBrands(@Nullable RealmList<BelsatroBrandData> brands) {
        // Logs the incoming list size, or "null", before storing it.
        if (brands != null) Logger2.logDebug(TAG, "setBrands: %d", brands.size());
        else Logger2.logDebug(TAG, "setBrands: null");
        this.brands = brands;
    }
}
