/*
 * Describes one day of a convention, with a title, two lines of text and a start and end date, as
 * Gson reads it from JSON and Realm stores it inside the days list of BelsatroConventionData.
 */
package com.belsatro.sdk.db.realm.model.convention;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;

import java.util.Date;

/**
 * There is no primary key, so Realm does not merge two days that share an id; each copy becomes
 * its own row.
 */
public class BelsatroConventionDayData extends RealmObject {

    @Expose
    @SerializedName("id")
    private String id;

    @Expose
    @SerializedName("title")
    private String title;

    @Expose
    @SerializedName("top_text")
    private String topText;

    @Expose
    @SerializedName("bottom_text")
    private String bottomText;

    /**
     * Gson converts start and end with its configured date handling, and either one stays null
     * when the JSON omits it.
     */
    @Expose
    @SerializedName("start")
    private Date start;

    @Expose
    @SerializedName("end")
    private Date end;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getTopText() {
        return topText;
    }

    public String getBottomText() {
        return bottomText;
    }

    public Date getStart() {
        return start;
    }

    public Date getEnd() {
        return end;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTopText(String topText) {
        this.topText = topText;
    }

    public void setBottomText(String bottomText) {
        this.bottomText = bottomText;
    }

    public void setStart(Date start) {
        this.start = start;
    }

    public void setEnd(Date end) {
        this.end = end;
    }
}
