/*
 * Stores one feed, keyed by feed_key, in Realm and fills it from a server JSON object.
 * parseSingleFeed looks the feed up by key and returns it unchanged when
 * RealmModelHelper.isOutdated says so against the JSON's "updated" value. Otherwise it reuses or
 * creates the object, stamps internalUpdateTime and clears ad, header and footer. It then applies
 * each recognised key, parsing nested articles, the ad, the first page, the style and follow data
 * with their own classes and copying them into the realm before attaching them. Because of those
 * copies, and the setters on a stored feed, parseSingleFeed has to run inside a Realm write
 * transaction.
 */
package com.belsatro.sdk.db.realm.model.feed;

import com.belsatro.sdk.db.realm.model.DataUpdateInterface;
import com.belsatro.sdk.db.realm.model.app.BelsatroFollowData;
import com.belsatro.sdk.db.realm.model.article.BelsatroAdData;
import com.belsatro.sdk.db.realm.model.article.BelsatroArticleData;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import app.log.Logger2;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;
import java.util.Map;

import com.google.gson.stream.JsonReader;

import org.json.JSONException;
import org.json.JSONObject;

import app.resources2.RealmModelHelper;
import app.helper.DataUpdateUtil;
import util.StringUtils;

public class BelsatroFeedData extends RealmObject implements DataUpdateInterface {

    private static final String TAG = "BelsatroFeedData";

    /**
     * The key matched by getFeedData and by parseSingleFeed; it is set only when parseSingleFeed
     * creates a new feed.
     */
    @PrimaryKey
    private String feed_key;

    private BelsatroArticleData header_article;
    private BelsatroArticleData footer_article;
    private BelsatroAdData ad;
    private BelsatroFeedPageData first_page;

    private int total_pages;
    private int total_count;
    private Date updated;
    private String custom_data;

    private BelsatroStyle style;
    private String title;

    /**
     * parseSingleFeed never sets this; it changes only through its setter.
     */
    private Date firebaseDataUpdate;
    /**
     * Set to the current time each time parseSingleFeed applies server data, but not when it
     * returns a stored feed early as outdated.
     */
    private Date internalUpdateTime;
    /**
     * Not read from JSON; it is set only through its setter.
     */
    private String internal_owner;

    private boolean is_followable;
    public static final int DEFAULT_DIVIDER_HEIGHT = -1;
    /**
     * Set only from the JSON "divider_height" key, so a newly created feed without that key keeps
     * the int default of 0.
     */
    private int divider_height;

    private BelsatroFollowData follow;

    private boolean is_push_enabled;

    /**
     * Returns the stored feed with this key, or null when none exists, since findFirst yields null
     * on no match.
     */
    public static BelsatroFeedData getFeedData(final  Realm realm, final String feedKey)  {
        return realm.where(BelsatroFeedData.class)
                .equalTo("feed_key",feedKey).findFirst();
    }

    /**
     * Reads the stream into a JsonObject with BelsatroUtil.api().readJsonObject and delegates, so
     * a null result from that reader makes this return null.
     */
    public static BelsatroFeedData parseSingleFeed(final Realm realm, JsonReader source) {
        return parseSingleFeed(realm, BelsatroUtil.api().readJsonObject(source));
    }

    public static BelsatroFeedData parseSingleFeed(final Realm realm, JsonObject jsonObject) {
        if(jsonObject == null) return null;

        JsonElement jsonElement = jsonObject.get("feed_key");
        // Only an absent key is null here; an explicit JSON null arrives as a JsonNull element and
        // gets past this check.
        if(jsonElement == null) return null;

        String primaryKey = jsonElement.getAsString();

        BelsatroFeedData dataObject = RealmModelHelper.findByPrimaryKey(realm, BelsatroFeedData.class, primaryKey);

        // An existing feed judged outdated against the incoming "updated" value is returned as
        // stored: no field and not even internalUpdateTime is touched.
        if (dataObject != null && RealmModelHelper.isOutdated(dataObject, "updated", jsonObject)) {
            return dataObject;
        }

        // A new feed is unmanaged and is returned without being copied into the realm here; only a
        // feed found by key is already stored.
        if(dataObject == null) {
            dataObject = new BelsatroFeedData();
            dataObject.setFeed_key(primaryKey);
        }

        dataObject.setInternalUpdateTime(new Date());

        // Clean all optional data
        dataObject.setAd(null);
        dataObject.setHeader_article(null);
        dataObject.setFooter_article(null);

        // Keys are applied in the JSON's own order and unknown keys are ignored. Since ad,
        // header_article and footer_article were cleared just above, a payload that omits them
        // drops the old ones, while title, first_page, style, follow and the counts keep their
        // previous values when their key is absent.
        for (Map.Entry<String, JsonElement> entry : jsonObject.entrySet()) {

            JsonElement value = entry.getValue();

            switch (entry.getKey()) {
                case "title":
                    dataObject.setTitle(value.getAsString());
                    break;
                case "header_article":
                    // A JSON null, or a null result from readSingleArticle, leaves the header
                    // cleared; otherwise the managed copy returned by copyToRealmOrUpdate is what
                    // gets stored.
                    BelsatroArticleData header = value.isJsonNull() ? null : BelsatroArticleData.readSingleArticle(realm, value.getAsJsonObject());
                    if (header != null) {
                        header = realm.copyToRealmOrUpdate(header);
                    }
                    dataObject.setHeader_article(header);
                    break;
                case "first_page":
                    // Unlike the header, a null page from parseSinglePage leaves the previous
                    // first_page in place instead of clearing it.
                    BelsatroFeedPageData feedPageData = BelsatroFeedPageData.parseSinglePage(realm, value.getAsJsonObject());
                    if (feedPageData != null) {
                        dataObject.setFirst_page(realm.copyToRealmOrUpdate(feedPageData));
                    }
                    break;
                case "total_pages":
                    dataObject.setTotal_pages(value.getAsInt());
                    break;
                case "total_count":
                    dataObject.setTotal_count(value.getAsInt());
                    break;
                case "style":
                    // Uses copyToRealm, which inserts a new managed copy rather than merging with
                    // an existing one; a null result from readStyle clears the style.
                    BelsatroStyle style = BelsatroStyle.readStyle(realm, value.getAsJsonObject());
                    if (style != null) {
                        style = realm.copyToRealm(style);
                    }
                    dataObject.setStyle(style);
                    break;
                case "follow":
                    // Same pattern as style: a null result clears follow, otherwise a freshly
                    // inserted managed copy is attached.
                    BelsatroFollowData follow = BelsatroFollowData.readFollow(realm, value.getAsJsonObject());
                    if(follow != null) {
                        follow = realm.copyToRealm(follow);
                    }
                    dataObject.setFollow(follow);
                    break;
                case "updated":
                    // A JSON null or an empty string keeps the previously stored date; otherwise
                    // the text is parsed with parseServerTime.
                    String updatedTime = value.isJsonNull() ? null : value.getAsString();
                    if(!StringUtils.isNullOrEmpty(updatedTime)) {
                        dataObject.setUpdated(BelsatroUtil.time().parseServerTime(updatedTime));
                    }
                    break;
                case "ad":
                    // Handled like the header: null clears the ad, otherwise the managed copy from
                    // copyToRealmOrUpdate is stored.
                    BelsatroAdData adData = value.isJsonNull() ? null : BelsatroAdData.readAdData(realm, value.getAsJsonObject());
                    if(adData != null) {
                        adData = realm.copyToRealmOrUpdate(adData);
                    }
                    dataObject.setAd(adData);
                    break;
                case "footer_article":
                    BelsatroArticleData footer = value.isJsonNull() ? null : BelsatroArticleData.readSingleArticle(realm, value.getAsJsonObject());
                    if(footer != null) {
                        footer = realm.copyToRealmOrUpdate(footer);
                    }
                    dataObject.setFooter_article(footer);
                    break;
                case "custom_data":
                    // The object is stored as its serialized string, and getCustom_data parses it
                    // back on each read.
                    dataObject.setCustom_data(value.getAsJsonObject().toString());
                    break;
                case "is_followable":
                    dataObject.setIs_followable(value.getAsBoolean());
                    break;
                case "divider_height":
                    dataObject.setDivider_height(value.getAsInt());
                    break;
                case "is_push_enabled":
                    dataObject.setIs_push_enabled(value.getAsBoolean());
                    break;

            }

        }

        // Either the stored feed, already updated in place, or a new unmanaged feed that the
        // caller still has to copy into the realm.
        return dataObject;
    }

    //<editor-fold desc="Setters & Getters">
    public String getFeed_key() {
        return feed_key;
    }

    public void setFeed_key(String feed_key) {
        this.feed_key = feed_key;
    }

    public BelsatroArticleData getHeader_article() {
        return header_article;
    }

    public void setHeader_article(BelsatroArticleData header_article) {
        this.header_article = header_article;
    }

    public BelsatroArticleData getFooter_article() {
        return footer_article;
    }

    public void setFooter_article(BelsatroArticleData footer_article) {
        this.footer_article = footer_article;
    }

    public BelsatroFeedPageData getFirst_page() {
        return first_page;
    }

    public void setFirst_page(BelsatroFeedPageData first_page) {
        this.first_page = first_page;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public BelsatroAdData getAd() {
        return ad;
    }

    public void setAd(BelsatroAdData ad) {
        this.ad = ad;
    }

    public int getTotal_pages() {
        return total_pages;
    }

    public void setTotal_pages(int total_pages) {
        this.total_pages = total_pages;
    }

    public int getTotal_count() {
        return total_count;
    }

    public void setTotal_count(int total_count) {
        this.total_count = total_count;
    }

    public Date getFirebaseDataUpdate() {
        return firebaseDataUpdate;
    }

    public void setFirebaseDataUpdate(Date firebaseDataUpdate) {
        this.firebaseDataUpdate = firebaseDataUpdate;
    }

    public Date getUpdated() {
        return updated;
    }

    public void setUpdated(Date updated) {
        this.updated = updated;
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
    public void setInternalUpdateTime(Date internalUpdateTime) {
        this.internalUpdateTime = internalUpdateTime;
    }

    @Override
    public boolean hasActiveData() {
        return DataUpdateUtil.isDataUpdated(this);
    }

    public BelsatroStyle getStyle() {
        return style;
    }

    public void setStyle(BelsatroStyle style) {
        this.style = style;
    }

    /**
     * Builds a new JSONObject from the stored string on every call, so changes to the result are
     * not saved. Returns null when nothing is stored or when parsing fails; a failure is only
     * logged at info level.
     */
    public JSONObject getCustom_data() {
        JSONObject customData = null;
        try {
            if (custom_data != null) {
                customData = new JSONObject(custom_data);
            }
        }
        catch (JSONException e) {
            Logger2.logInfo(TAG, "Unable to make custom data JSON");
        }
        return customData;
    }

    public void setCustom_data(String custom_data) {
        this.custom_data = custom_data;
    }

    public boolean isIs_followable() {
        return is_followable;
    }

    public void setIs_followable(boolean is_followable) {
        this.is_followable = is_followable;
    }

    public int getDivider_height() {
        return divider_height;
    }

    public void setDivider_height(int divider_height) {
        this.divider_height = divider_height;
    }

    public BelsatroFollowData getFollow() {
        return follow;
    }

    public void setFollow(BelsatroFollowData follow) {
        this.follow = follow;
    }

    public boolean isIs_push_enabled() {
        return is_push_enabled;
    }

    public void setIs_push_enabled(boolean is_push_enabled) {
        this.is_push_enabled = is_push_enabled;
    }

    public String getInternal_owner() {
        return internal_owner;
    }

    public void setInternal_owner(String internal_owner) {
        this.internal_owner = internal_owner;
    }
//</editor-fold>

}
