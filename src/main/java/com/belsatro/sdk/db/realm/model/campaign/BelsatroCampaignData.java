/*
 * Stores a campaign record in Realm whose fields are filled from JSON by Gson. readData runs the
 * parser from BelsatroRealm.getExposeGsonParser and then stamps internalUpdateTime with the
 * current time. hasActiveData and getInternalActiveUpdateTime pass this object to DataUpdateUtil
 * for freshness checks.
 */
package com.belsatro.sdk.db.realm.model.campaign;

import com.belsatro.sdk.db.realm.BelsatroRealm;
import com.belsatro.sdk.db.realm.model.DataUpdateInterface;

import com.google.gson.JsonObject;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import app.helper.DataUpdateUtil;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

public class BelsatroCampaignData extends RealmObject implements DataUpdateInterface {

    @SerializedName("title")
    @Expose
    private String title;

    /**
     * Primary key, read from either the "campaignKey" or the "campaign_id" JSON name through
     * Gson's alternate names.
     */
    @SerializedName(value = "campaignKey", alternate = "campaign_id")
    @Expose
    @PrimaryKey
    private String campaignKey;

    /**
     * Gson converts start and end from JSON, so the date format accepted depends on how that
     * parser is configured.
     */
    @SerializedName("start")
    @Expose
    private Date start;

    @SerializedName("end")
    @Expose
    private Date end;

    @SerializedName("is_auth_required")
    @Expose
    private boolean isAuthRequired;

    @SerializedName("link")
    @Expose
    private String link;

    @SerializedName("article_key")
    @Expose
    @SuppressWarnings({"nomannualchanges", "unused"})
    private String articleKey;

    @SuppressWarnings({"nomannualchanges", "unused"})
    private String myCode;

    /**
     * Written by readData with the parse time and read back by getInternalUpdateTime.
     */
    @SuppressWarnings("unused")
    private Date internalUpdateTime;

    /**
     * Gson builds a new unmanaged instance each call, with no lookup of an existing row. Storing
     * it is left to the caller, and the stamp records when this JSON was read.
     */
    public static BelsatroCampaignData readData(JsonObject jsonObject) {
        BelsatroCampaignData campaignData = BelsatroRealm.getExposeGsonParser().fromJson(jsonObject, BelsatroCampaignData.class); // gson data parser
        campaignData.setInternalUpdateTime(new Date());
        return campaignData;
    }

    public String getArticleKey() {
        return articleKey;
    }

    public void setArticleKey(String articleKey) {
        this.articleKey = articleKey;
    }

    public boolean isAuthRequired() {
        return isAuthRequired;
    }

    public void setAuthRequired(boolean authRequired) {
        isAuthRequired = authRequired;
    }

    public String getCampaignKey() {
        return campaignKey;
    }

    public void setCampaignKey(String campaignKey) {
        this.campaignKey = campaignKey;
    }

    public Date getEnd() {
        return end;
    }

    public void setEnd(Date end) {
        this.end = end;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getMyCode() {
        return myCode;
    }

    public void setMyCode(String myCode) {
        this.myCode = myCode;
    }

    public Date getStart() {
        return start;
    }

    public void setStart(Date start) {
        this.start = start;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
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
