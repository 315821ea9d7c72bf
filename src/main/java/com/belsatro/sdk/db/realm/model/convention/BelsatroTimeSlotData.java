/*
 * Describes one time slot of a convention as Gson reads it from JSON and Realm stores it, keyed by
 * its own primary key. Besides display text, dates, image, style and navigation, it holds
 * convention_key, day_id and venue_id as plain strings rather than Realm links, so Realm does not
 * check them against any stored convention, day or venue. Its image methods follow
 * ImageIdentifierInterface the same way as BelsatroVenueData and BelsatroSearchHelp, handing this
 * object to ImageChooserUtil.
 */
package com.belsatro.sdk.db.realm.model.convention;

import com.belsatro.sdk.db.realm.model.BelsatroImageData;
import com.belsatro.sdk.db.realm.model.ImageIdentifierInterface;
import com.belsatro.sdk.db.realm.model.app.BelsatroNavigationData;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

import app.media2.ImageSize;
import app.helper.ImageChooserUtil;
import com.belsatro.sdk.service.image.ImageRequest;

public class BelsatroTimeSlotData extends RealmObject implements ImageIdentifierInterface {
    /**
     * Gson reads the key from "key" or "timeslot_key" and writes "key", which is the reverse of
     * the naming in BelsatroConventionData. Realm keeps only one row per key.
     */
    @PrimaryKey
    @Expose
    @SerializedName(value = "key", alternate = {"timeslot_key"})
    private String key;

    /**
     * Update date supplied in the JSON. This class does not implement DataUpdateInterface, so
     * there is no internal update time alongside it.
     */
    @Expose
    @SerializedName("updated")
    private Date updated;

    /**
     * A plain copy of a convention key, not a reference; deleting that convention in Realm leaves
     * this value unchanged.
     */
    @Expose
    @SerializedName("convention_key")
    private String conventionKey;

    @Expose
    @SerializedName("title")
    private String title;

    @Expose
    @SerializedName("description")
    private String description;

    /**
     * Display text for the time, stored as received; nothing here derives it from start and end.
     */
    @Expose
    @SerializedName("time_text")
    private String timeText;

    @Expose
    @SerializedName("start")
    private Date start;

    @Expose
    @SerializedName("end")
    private Date end;

    @Expose
    @SerializedName("image")
    private BelsatroImageData image;

    @Expose
    @SerializedName("style")
    private BelsatroStyle style;

    @Expose
    @SerializedName("navigation")
    private BelsatroNavigationData navigation;

    /**
     * Key of an article, stored as a string; nothing in this class loads the article.
     */
    @Expose
    @SerializedName("article_key")
    private String articleKey;

    /**
     * Each time slot carries its own list of search helps, separate from the convention-wide list
     * in BelsatroConventionData.
     */
    @Expose
    @SerializedName("search_helps")
    private RealmList<BelsatroSearchHelp> searchHelps;

    /**
     * Plain string; Realm keeps no link from it to a BelsatroConventionDayData row.
     */
    @Expose
    @SerializedName("day_id")
    private String dayId;

    /**
     * The JSON name "venue_id" matches the alternate name that BelsatroVenueData accepts for its
     * id.
     */
    @Expose
    @SerializedName("venue_id")
    private String venueID;

    public String getKey() {
        return key;
    }

    public Date getUpdated() {
        return updated;
    }

    public String getConventionKey() {
        return conventionKey;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getTimeText() {
        return timeText;
    }

    public Date getStart() {
        return start;
    }

    public Date getEnd() {
        return end;
    }

    @Override
    public BelsatroImageData getImage() {
        return image;
    }

    public BelsatroStyle getStyle() {
        return style;
    }

    public BelsatroNavigationData getNavigation() {
        return navigation;
    }

    public String getArticleKey() {
        return articleKey;
    }

    public RealmList<BelsatroSearchHelp> getSearchHelps() {
        return searchHelps;
    }

    public String getDayId() {
        return dayId;
    }

    public String getVenueID() { return venueID; }


    public void setKey(String key) {
        this.key = key;
    }

    public void setUpdated(Date updated) {
        this.updated = updated;
    }

    public void setConventionKey(String conventionKey) {
        this.conventionKey = conventionKey;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setTimeText(String timeText) {
        this.timeText = timeText;
    }

    public void setStart(Date start) {
        this.start = start;
    }

    public void setEnd(Date end) {
        this.end = end;
    }

    public void setImage(BelsatroImageData image) {
        this.image = image;
    }

    public void setStyle(BelsatroStyle style) {
        this.style = style;
    }

    public void setNavigation(BelsatroNavigationData navigation) {
        this.navigation = navigation;
    }

    public void setArticleKey(String articleKey) {
        this.articleKey = articleKey;
    }

    public void setSearchHelps(RealmList<BelsatroSearchHelp> searchHelps) {
        this.searchHelps = searchHelps;
    }

    public void setDayId(String dayId) {
        this.dayId = dayId;
    }

    public void setVenueID(String venueID) { this.venueID = venueID; }

    @Override
    public String getImage_id() {
        // Returns null when the time slot has no image, so callers need not check the image first.
        return image == null ? null : image.getImage_id();
    }

    /**
     * Passes this object and the requested size to ImageChooserUtil's callback variant; the
     * no-argument overload below uses getImageChooser2 without a size.
     */
    @Override
    public ImageRequest getImageChooser(ImageSize size) {return ImageChooserUtil.getImageChooserWithCallback(this, size);}

    @Override
    public ImageRequest getImageChooser() {return ImageChooserUtil.getImageChooser2(this);}
}
