/*
 * Realm-stored ad record built from Gson JSON in two ways. readData builds a detached copy that
 * never touches the database. readAdData looks up the stored ad by ad_key and returns it untouched
 * if RealmModelHelper.isOutdated says the JSON is stale. Otherwise it overwrites only the fields
 * whose keys appear in the JSON, and copies nested objects and position wrappers into the realm,
 * so it must run inside a Realm write transaction. custom_data is kept as raw JSON text and turned
 * back into an org.json object by getCustom_data on each call.
 */
package com.belsatro.sdk.db.realm.model.article;

import com.belsatro.sdk.db.realm.model.BelsatroImageData;
import com.belsatro.sdk.db.realm.model.BelsatroRealmInteger;
import com.belsatro.sdk.db.realm.model.BelsatroVideoData;
import com.belsatro.sdk.db.realm.model.DataUpdateInterface;
import com.belsatro.sdk.db.realm.model.app.BelsatroNavigationData;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import app.helper.DataUpdateUtil;
import app.log.Logger2;
import app.resources2.RealmModelHelper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonArray;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;
import java.util.Map;

import com.google.gson.stream.JsonReader;

import org.json.JSONException;
import org.json.JSONObject;

public class BelsatroAdData extends RealmObject implements DataUpdateInterface {

    /**
     * String constants grouped by kind; nothing in this class compares any field against them.
     */
    public interface AdType {
        String IMAGE = "image";
        String VIDEO = "video";
        String ARTICLE = "article";
        String ADMOB = "admob";
        String CUSTOM = "custom";
    }

    public interface AdMobAdType {
        String BANNER = "banner";
        String NATIVE = "native";
        String REWARDED = "rewarded";
        String INTERSTITIAL = "interstitial";
    }

    public interface AdPosition {
        String TOP = "top";
        String BOTTOM = "bottom";
        String OVER = "over";
    }

    private static final String TAG = "BelsatroAdData";

    /**
     * Primary key used by getAd and by RealmModelHelper.findByPrimaryKey, so one ad_key maps to at
     * most one stored ad.
     */
    @PrimaryKey
    private String ad_key;
    private String title;
    /**
     * Each integer is wrapped in a BelsatroRealmInteger because the list holds Realm objects
     * rather than plain ints.
     */
    private RealmList<BelsatroRealmInteger> positions;
    private String position;
    private int show_per_user;
    private int frequency;
    /**
     * Stamped with the current time whenever either parser accepts JSON; an outdated payload in
     * readAdData leaves it as it was.
     */
    private Date internalUpdateTime;
    private String admob_unit_id_android;
    private String admob_ad_format_android;
    private BelsatroStyle style;
    private String type;
    private BelsatroImageData image;
    private BelsatroVideoData video;
    private BelsatroArticleData article;
    private BelsatroNavigationData navigation;
    /**
     * Kept as text so any JSON shape can be stored; getCustom_data parses it back on demand.
     */
    private String custom_data; //json data as string
    private boolean ask_server;

    public BelsatroAdData() {
    }

    /**
     * findFirst gives null when no ad has this key.
     */
    public static BelsatroAdData getAd(Realm realm, String key) {
        return realm.where(BelsatroAdData.class).equalTo("ad_key", key).findFirst();
    }

    /**
     * Reads the whole object from the stream first, then takes the database-aware path below.
     */
    public static BelsatroAdData readAdData(Realm realm, JsonReader ad_data) {
        return readAdData(realm, BelsatroUtil.api().readJsonObject(ad_data));
    }

    /**
     * Parses an unmanaged ad from JSON without touching the database.
     */
    public static BelsatroAdData readData(JsonObject data) {
        // A missing payload or missing ad_key yields null rather than an ad with no key.
        if (data == null)
            return null;

        final JsonElement ad_key_el = data.get("ad_key");
        if (ad_key_el == null)
            return null;

        // getAsString also accepts a JSON number or boolean, converting it to text; a JSON null
        // here throws.
        final String ad_key = ad_key_el.getAsString();

        // The result stays unmanaged, and every nested object comes from the plain readData
        // parsers, so nothing is written to Realm.
        BelsatroAdData ad_data = new BelsatroAdData();
        ad_data.setAd_key(ad_key);
        ad_data.setInternalUpdateTime(new Date());

        // Keys without a case, including ad_key itself, are skipped. Any handled key whose value
        // is JSON null makes its getAs... call throw, because Gson's JsonNull supports none of
        // them.
        for (Map.Entry<String, JsonElement> entry : data.entrySet()) {
            switch (entry.getKey()) {
                case "title": {
                    ad_data.setTitle(entry.getValue().getAsString());
                    break;
                }
                case "positions": {
                    // Example: "positions": [2, 5] gives a list of two wrappers holding 2 and 5 in
                    // array order. A non-numeric element throws from getAsInt.
                    RealmList<BelsatroRealmInteger> positions = new RealmList<>();
                    JsonArray arr = entry.getValue().getAsJsonArray();
                    if (arr != null) {
                        for (int i = 0; i < arr.size(); i++) {
                            BelsatroRealmInteger data_integer = new BelsatroRealmInteger();
                            data_integer.setValue(arr.get(i).getAsInt());
                            positions.add(data_integer);
                        }
                    }
                    ad_data.setPositions(positions);
                    break;
                }
                case "position": {
                    ad_data.setPosition(entry.getValue().getAsString());
                    break;
                }
                case "show_per_user": {
                    ad_data.setShow_per_user(entry.getValue().getAsInt());
                    break;
                }
                case "frequency": {
                    ad_data.setFrequency(entry.getValue().getAsInt());
                    break;
                }
                case "type": {
                    ad_data.setType(entry.getValue().getAsString());
                    break;
                }
                case "admob_unit_id_android": {
                    ad_data.setAdmob_unit_id_android(entry.getValue().getAsString());
                    break;
                }
                case "admob_ad_format_android": {
                    ad_data.setAdmob_ad_format_android(entry.getValue().getAsString());
                    break;
                }
                case "style": {
                    // style, image, video, article and navigation must be JSON objects; any other
                    // value throws from getAsJsonObject.
                    BelsatroStyle style = BelsatroStyle.readData(entry.getValue().getAsJsonObject());
                    ad_data.setStyle(style);
                    break;
                }
                case "image": {
                    BelsatroImageData image = BelsatroImageData.readData(entry.getValue().getAsJsonObject());
                    ad_data.setImage(image);
                    break;
                }
                case "video": {
                    BelsatroVideoData video = BelsatroVideoData.readData(entry.getValue().getAsJsonObject());
                    ad_data.setVideo(video);
                    break;
                }
                case "article": {
                    BelsatroArticleData article = BelsatroArticleData.readData(entry.getValue().getAsJsonObject());
                    ad_data.setArticle(article);
                    break;
                }
                case "navigation": {
                    BelsatroNavigationData navigation =
                            BelsatroNavigationData.readData(entry.getValue().getAsJsonObject());
                    ad_data.setNavigation(navigation);
                    break;
                }
                case "custom_data": {
                    // The object is re-serialized, so {"x": 1} is stored as the text {"x":1}.
                    JsonObject obj_el = (JsonObject) entry.getValue().getAsJsonObject();
                    ad_data.setCustom_data(obj_el.toString());
                    break;
                }
            }
        }
        return ad_data;
    }

    /**
     * Parses an ad from JSON, reusing the stored one and copying nested objects into the realm.
     * Returns the stored ad unchanged when the JSON is not newer.
     */
    public static BelsatroAdData readAdData(Realm realm,
                                            final JsonObject json_object_current) {
        if (json_object_current == null) {
            return null;
        }

        final JsonElement ad_key_el = json_object_current.get("ad_key");
        if (ad_key_el == null) {
            return null;
        }

        final String ad_key = ad_key_el.getAsString();

        // Reusing the stored ad means keys absent from this payload keep their earlier values
        // instead of being cleared.
        BelsatroAdData current_ad = RealmModelHelper.findByPrimaryKey(realm,BelsatroAdData.class,ad_key);

        // The comparison is delegated to RealmModelHelper using the payload's "updated" member; an
        // early return skips the timestamp and every field write.
        if(current_ad!=null && RealmModelHelper.isOutdated(current_ad,"updated",json_object_current)){
            return current_ad;
        }

        // A first-seen ad is created unmanaged and returned that way, even though the nested
        // objects attached below are already managed.
        if (current_ad == null) {
            current_ad = new BelsatroAdData();
            current_ad.setAd_key(ad_key);
        }

        // When current_ad is managed, this and every setter below write straight to the database,
        // which Realm only allows inside a write transaction.
        current_ad.setInternalUpdateTime(new Date());

        for (Map.Entry<String, JsonElement> entry : json_object_current.entrySet()) {
            switch (entry.getKey()) {
                case "title": {
                    current_ad.setTitle(entry.getValue().getAsString());
                    break;
                }
                case "positions": {
                    // A fresh list replaces the old one rather than appending to it. Each wrapper
                    // is copied into the realm first, so the list holds managed objects.
                    RealmList<BelsatroRealmInteger> positions = new RealmList<>();
                    JsonArray arr = entry.getValue().getAsJsonArray();
                    if (arr != null) {
                        for (int i = 0; i < arr.size(); i++) {
                            BelsatroRealmInteger data_integer = new BelsatroRealmInteger();
                            data_integer.setValue(arr.get(i).getAsInt());
                            positions.add(realm.copyToRealm(data_integer));
                        }
                    }
                    current_ad.setPositions(positions);
                    break;
                }
                case "position": {
                    current_ad.setPosition(entry.getValue().getAsString());
                    break;
                }

                case "show_per_user": {
                    current_ad.setShow_per_user(entry.getValue().getAsInt());
                    break;
                }
                case "frequency": {
                    current_ad.setFrequency(entry.getValue().getAsInt());
                    break;
                }
                case "type": {
                    current_ad.setType(entry.getValue().getAsString());
                    break;
                }
                case "admob_unit_id_android": {
                    current_ad.setAdmob_unit_id_android(entry.getValue().getAsString());
                    break;
                }
                case "admob_ad_format_android": {
                    current_ad.setAdmob_ad_format_android(entry.getValue().getAsString());
                    break;
                }
                case "style": {
                    // copyToRealm inserts a new style object on every update; unlike image, video
                    // and article, it does not match an existing row.
                    BelsatroStyle new_style = BelsatroStyle.readStyle(realm,entry.getValue().getAsJsonObject());
                    if(new_style!=null){
                        new_style = realm.copyToRealm(new_style);
                    }
                    current_ad.setStyle(new_style);
                    break;
                }
                case "image": {
                    // copyToRealmOrUpdate matches on the nested object's primary key, so an image
                    // with an already stored key updates that row instead of adding a second one.
                    BelsatroImageData image = BelsatroImageData.readSingleImage(realm,entry.getValue().getAsJsonObject());
                    if(image!=null){
                        image = realm.copyToRealmOrUpdate(image);
                    }
                    current_ad.setImage(image);
                    break;
                }
                case "video": {
                    BelsatroVideoData video = BelsatroVideoData.readSingleVideo(realm,entry.getValue().getAsJsonObject());
                    if(video!=null){
                        video = realm.copyToRealmOrUpdate(video);
                    }
                    current_ad.setVideo(video);
                    break;
                }
                case "article": {
                    BelsatroArticleData article = BelsatroArticleData.readSingleArticle(realm,entry.getValue().getAsJsonObject());
                    if(article!=null){
                        article = realm.copyToRealmOrUpdate(article);
                    }
                    current_ad.setArticle(article);
                    break;
                }
                case "navigation": {
                    // Like style, navigation goes through copyToRealm, so each accepted payload
                    // adds a new navigation object.
                    BelsatroNavigationData navigation = BelsatroNavigationData.readNavigation(realm,entry.getValue().getAsJsonObject());
                    if(navigation!=null){
                        navigation = realm.copyToRealm(navigation);
                    }
                    current_ad.setNavigation(navigation);
                    break;
                }
                case "custom_data": {
                    // Same text conversion as in readData; a non-object value throws here as well.
                    JsonObject obj_el = (JsonObject) entry.getValue().getAsJsonObject();
                    current_ad.setCustom_data(obj_el.toString());
                    break;
                }
            }
        }

        // Returns either the stored ad, now updated in place, or a new unmanaged ad keyed by
        // ad_key.
        return current_ad;
    }

    @Override
    public Date getInternalActiveUpdateTime() {
        // Delegates to DataUpdateUtil, passing this ad; how the date is chosen lives there.
        return DataUpdateUtil.getUpdateDate(this);
    }

    @Override
    public boolean hasActiveData() {
        // Delegates to DataUpdateUtil.isDataUpdated with this ad.
        return DataUpdateUtil.isDataUpdated(this);
    }

    @Override
    public Date getInternalUpdateTime() {
        // Returns the raw stamp set by the parsers, unlike getInternalActiveUpdateTime, which goes
        // through DataUpdateUtil.
        return internalUpdateTime;
    }

    // Setters

    @Override
    public void setInternalUpdateTime(Date internalUpdateTime) {
        this.internalUpdateTime = internalUpdateTime;
    }

    public void setShow_per_user(int show_per_user) {
        this.show_per_user = show_per_user;
    }

    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }

    public void setAd_key(String ad_key) {
        this.ad_key = ad_key;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setImage(BelsatroImageData image) {
        this.image = image;
    }

    public void setVideo(BelsatroVideoData video) {
        this.video = video;
    }

    public void setArticle(BelsatroArticleData article) {
        this.article = article;
    }

    public void setNavigation(BelsatroNavigationData navigation) {
        this.navigation = navigation;
    }

    public void setAdmob_unit_id_android(String admob_unit_id_android) {
        this.admob_unit_id_android = admob_unit_id_android;
    }

    public void setAdmob_ad_format_android(String admob_ad_format_android) {
        this.admob_ad_format_android = admob_ad_format_android;
    }

    /**
     * On a managed ad this takes the list's contents; readAdData passes a list whose elements are
     * already managed.
     */
    public void setPositions(RealmList<BelsatroRealmInteger> positions) {
        this.positions = positions;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    /**
     * Expects JSON text; nothing is checked until getCustom_data parses it.
     */
    public void setCustom_data(String custom_data) {
        this.custom_data = custom_data;
    }
    /**
     * Neither parser touches this flag, so it changes only through this setter.
     */
    public void setAsk_server(boolean ask_server) {
        this.ask_server = ask_server;
    }

    // Getters

    public int getShow_per_user() {
        return show_per_user;
    }

    public int getFrequency() {
        return frequency;
    }

    public String getAd_key() {
        return ad_key;
    }

    public String getTitle() {
        return title;
    }

    /**
     * May be null when no payload has carried a "positions" key.
     */
    public RealmList<BelsatroRealmInteger> getPositions() {
        return positions;
    }

    public String getPosition() {
        return position;
    }

    public String getType() {
        return type;
    }

    public BelsatroVideoData getVideo() {
        return video;
    }

    public BelsatroArticleData getArticle() {
        return article;
    }

    public BelsatroNavigationData getNavigation() {
        return navigation;
    }

    public String getAdmob_unit_id_android() {
        return admob_unit_id_android;
    }

    public String getAdmob_ad_format_android() {
        return admob_ad_format_android;
    }

    public BelsatroStyle getStyle() {
        return style;
    }

    public void setStyle(BelsatroStyle style) {
        this.style = style;
    }

    public BelsatroImageData getImage() {
        return image;
    }

    /**
     * Builds a new JSONObject on each call, so changes to the returned object are not saved back
     * to the stored text.
     */
    public JSONObject getCustom_data() {
        try {
            if (custom_data == null)
                return null;

            return new JSONObject(custom_data);
        } catch (JSONException e) {
            Logger2.logInfo(TAG, "Unable to make custom data JSON");
        }
        return null;
    }

    /**
     * Only setAsk_server changes this value; the JSON parsers here never read it.
     */
    public boolean isAsk_server() {
        return ask_server;
    }
}
