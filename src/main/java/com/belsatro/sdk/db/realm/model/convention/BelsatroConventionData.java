/*
 * Holds one convention as Gson maps it from JSON and Realm stores it: title, image, start and end
 * dates, custom data, and nested lists of days, venues and search helps. The key is the Realm
 * primary key, so saving a convention whose key is already stored targets that same row. On a
 * managed Realm copy, the setters must run inside a Realm write transaction. The two
 * DataUpdateInterface methods at the end pass this object to DataUpdateUtil, which works out the
 * active update date and whether the data counts as updated.
 */
package com.belsatro.sdk.db.realm.model.convention;

import com.belsatro.sdk.db.realm.BelsatroCustomData;
import com.belsatro.sdk.db.realm.model.BelsatroImageData;
import com.belsatro.sdk.db.realm.model.DataUpdateInterface;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

import app.helper.DataUpdateUtil;

public class BelsatroConventionData extends RealmObject implements DataUpdateInterface {

    /**
     * Gson accepts either "convention_key" or "key" when reading and always writes
     * "convention_key".
     */
    @PrimaryKey
    @Expose
    @SerializedName(value = "convention_key", alternate = {"key"})
    private String key;

    @Expose
    @SerializedName("title")
    private String title;

    @Expose
    @SerializedName("image")
    private BelsatroImageData image;

    @Expose
    @SerializedName("start")
    private Date start;

    @Expose
    @SerializedName("end")
    private Date end;

    /**
     * Update date supplied in the JSON, kept separate from internalUpdateTime below.
     */
    @Expose
    @SerializedName("updated")
    private Date updated;

    @Expose
    @SerializedName("custom_data")
    private BelsatroCustomData customData;

    @Expose
    @SerializedName("days")
    private RealmList<BelsatroConventionDayData> days;

    @Expose
    @SerializedName("venues")
    private RealmList<BelsatroVenueData> venues;

    @Expose
    @SerializedName("search_helps")
    private RealmList<BelsatroSearchHelp> searchHelps;

    private Date internalUpdateTime;

    public String getKey() {
        return key;
    }

    public String getTitle() {
        return title;
    }

    public BelsatroImageData getImage() {
        return image;
    }

    public Date getStart() {
        return start;
    }

    public Date getEnd() {
        return end;
    }

    public BelsatroCustomData getCustomData() {
        return customData;
    }

    public RealmList<BelsatroConventionDayData> getDays() {
        return days;
    }

    public RealmList<BelsatroVenueData> getVenues() {
        return venues;
    }

    public RealmList<BelsatroSearchHelp> getSearchHelps() {
        return searchHelps;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setImage(BelsatroImageData image) {
        this.image = image;
    }

    public void setStart(Date start) {
        this.start = start;
    }

    public void setEnd(Date end) {
        this.end = end;
    }

    public void setCustomData(BelsatroCustomData customData) {
        this.customData = customData;
    }

    public void setDays(RealmList<BelsatroConventionDayData> days) {
        this.days = days;
    }

    public void setVenues(RealmList<BelsatroVenueData> venues) {
        this.venues = venues;
    }

    public void setSearchHelps(RealmList<BelsatroSearchHelp> searchHelps) {
        this.searchHelps = searchHelps;
    }

    @Override
    public Date getInternalUpdateTime() {return internalUpdateTime;}

    @Override
    public void setInternalUpdateTime(Date internalUpdateTime) {this.internalUpdateTime = internalUpdateTime;}

    public Date getUpdated() {
        return updated;
    }

    public void setUpdated(Date updated) {
        this.updated = updated;
    }

    /**
     * Not stored in a field: DataUpdateUtil computes this from the object on each call, as it does
     * for hasActiveData below.
     */
    @Override
    public Date getInternalActiveUpdateTime() {return DataUpdateUtil.getUpdateDate(this);}

    @Override
    public boolean hasActiveData() {return DataUpdateUtil.isDataUpdated(this);}
}
