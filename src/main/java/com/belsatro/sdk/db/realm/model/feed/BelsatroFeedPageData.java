/*
 * Stores one page of a feed in Realm, keyed by page_key. It points to its feed and its
 * neighbouring pages by key strings and holds an ordered list of stored articles. parseSinglePage
 * works like the feed parser: look the page up by key, return it untouched when
 * RealmModelHelper.isOutdated holds, otherwise reuse or create it, stamp internalUpdateTime and
 * apply each known key. BelsatroFeedData.parseSingleFeed calls it for "first_page" and copies the
 * result into the realm. Unlike the feed parser, nothing is cleared before the loop, so any key
 * missing from the JSON keeps its previous value.
 */
package com.belsatro.sdk.db.realm.model.feed;

import com.belsatro.sdk.db.realm.model.DataUpdateInterface;
import com.belsatro.sdk.db.realm.model.article.BelsatroArticleData;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;
import java.util.Map;

import com.google.gson.stream.JsonReader;

import app.resources2.RealmModelHelper;
import app.helper.DataUpdateUtil;

public class BelsatroFeedPageData extends RealmObject implements DataUpdateInterface {

    @PrimaryKey
    private String page_key;

    /**
     * A plain key string rather than a Realm link, so the owning feed has to be found with
     * BelsatroFeedData.getFeedData.
     */
    private String feed_key;

    private int page_number;
    private Date updated;

    /**
     * Pages are chained only by key strings; follow them with getFeedPageData, which gives null
     * for a key with no stored page.
     */
    private String next_page_key;
    private String previous_page_key;

    private RealmList<BelsatroArticleData> articles;

    private Date internalUpdateTime;

    /**
     * Returns null when no page with this key is stored.
     */
    public static BelsatroFeedPageData getFeedPageData(final  Realm realm, final String pageKey)  {
        return realm.where(BelsatroFeedPageData.class)
                .equalTo("page_key",pageKey).findFirst();
    }

    public static BelsatroFeedPageData parseSinglePage(final Realm realm, JsonReader source) {
        return parseSinglePage(realm, BelsatroUtil.api().readJsonObject(source));
    }

    public static BelsatroFeedPageData parseSinglePage(final Realm realm, JsonObject jsonObject) {
        if(jsonObject == null) return null;

        JsonElement jsonElement = jsonObject.get("page_key");
        // Only an absent key gives null here; a JSON null still reaches getAsString.
        if(jsonElement == null) return null;

        String primaryKey = jsonElement.getAsString();

        BelsatroFeedPageData dataObject = RealmModelHelper.findByPrimaryKey(realm, BelsatroFeedPageData.class, primaryKey);

        // An outdated stored page is returned as it is, without refreshing internalUpdateTime.
        if (dataObject != null && RealmModelHelper.isOutdated(dataObject, "updated", jsonObject)) {
            return dataObject;
        }

        // A new page is unmanaged until the caller copies it into the realm.
        if(dataObject == null) {
            dataObject = new BelsatroFeedPageData();
            dataObject.setPage_key(primaryKey);
        }

        dataObject.setInternalUpdateTime(new Date());

        for (Map.Entry<String, JsonElement> entry : jsonObject.entrySet()) {

            JsonElement value = entry.getValue();

            switch (entry.getKey()) {

                case "feed_key":
                    dataObject.setFeed_key(value.getAsString());
                    break;
                case "page_number":
                    dataObject.setPage_number(value.getAsInt());
                    break;
                case "updated":
                    // Unlike the feed parser, there is no check for null or empty here; the value
                    // goes straight to parseServerTime.
                    dataObject.setUpdated(BelsatroUtil.time().parseServerTime(value.getAsString()));
                    break;
                case "next_page_key":
                    dataObject.setNext_page_key(value.getAsString());
                    break;
                case "previous_page_key":
                    dataObject.setPrevious_page_key(value.getAsString());
                    break;
                case "articles":
                    // Builds a fresh list that replaces the previous one and keeps the JSON order.
                    // Elements for which readSingleArticle returns null are skipped, so an array
                    // of 3 with one such element yields 2 articles. copyToRealmOrUpdate merges
                    // each article with any stored one that has the same primary key, which needs
                    // an open write transaction.
                    RealmList<BelsatroArticleData> articles = new RealmList<>();
                    for (JsonElement element : value.getAsJsonArray()) {
                        BelsatroArticleData articleData = BelsatroArticleData.readSingleArticle(realm, element.getAsJsonObject());
                        if(articleData != null) {
                            articles.add(realm.copyToRealmOrUpdate(articleData));
                        }
                    }
                    dataObject.setArticles(articles);
                    break;

            }

        }

        // Either the stored page updated in place or a new unmanaged one.
        return dataObject;
    }

//<editor-fold desc="Setters & Getters">
    public String getPage_key() {
        return page_key;
    }

    public void setPage_key(String page_key) {
        this.page_key = page_key;
    }

    public String getFeed_key() {
        return feed_key;
    }

    public void setFeed_key(String feed_key) {
        this.feed_key = feed_key;
    }

    public int getPage_number() {
        return page_number;
    }

    public void setPage_number(int page_number) {
        this.page_number = page_number;
    }

    public Date getUpdated() {
        return updated;
    }

    public void setUpdated(Date updated) {
        this.updated = updated;
    }

    public String getNext_page_key() {
        return next_page_key;
    }

    public void setNext_page_key(String next_page_key) {
        this.next_page_key = next_page_key;
    }

    public String getPrevious_page_key() {
        return previous_page_key;
    }

    public void setPrevious_page_key(String previous_page_key) {
        this.previous_page_key = previous_page_key;
    }

    public RealmList<BelsatroArticleData> getArticles() {
        return articles;
    }

    public void setArticles(RealmList<BelsatroArticleData> articles) {
        this.articles = articles;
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
    public Date getInternalActiveUpdateTime() {
        return DataUpdateUtil.getUpdateDate(this);
    }

    @Override
    public boolean hasActiveData() {
        return DataUpdateUtil.isDataUpdated(this);
    }
    //</editor-fold>

}
