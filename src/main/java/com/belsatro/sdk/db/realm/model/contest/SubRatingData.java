/*
 * Turns a JSON array of sub-rating objects into a RealmList, keeping the array's order. Both
 * parsers read "max_votes", "title" and "subrating_id" and skip other keys. readData returns
 * unmanaged objects. readSubRatings instead stores each one in the given Realm and returns the
 * managed copies. RatingConfig calls one parser or the other depending on whether it was given a
 * Realm.
 */
package com.belsatro.sdk.db.realm.model.contest;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;

import java.util.Map;

public class SubRatingData extends RealmObject {

    /**
     * Neither parser sets currentAverage or icon_res, so after parsing they stay 0.0 and null
     * until a setter is called.
     */
    private double currentAverage;
    private String icon_res;
    private String id;
    private int maxVotes;
    private String title;

    public double getCurrentAverage() {
        return currentAverage;
    }

    public String getIcon_res() {
        return icon_res;
    }

    public String getId() {
        return id;
    }

    public int getMaxVotes() {
        return maxVotes;
    }

    public String getTitle() {
        return title;
    }

    /**
     * json_data must not be null, since its size is read at once; an empty array gives an empty
     * list.
     */
    public static RealmList<SubRatingData> readData(JsonArray json_data) {
        RealmList<SubRatingData> subRatings = new RealmList<>();
        for(int i = 0; i < json_data.size(); i++) {
            // The cast throws ClassCastException if an element is not a JSON object, for example a
            // JSON null inside the array.
            JsonObject obj = (JsonObject) json_data.get(i);
            SubRatingData subRating = new SubRatingData();
            for (Map.Entry<String,JsonElement> entry : obj.entrySet()) {
                String key = entry.getKey();
                JsonElement element = entry.getValue();

                // JSON names differ from field names: "max_votes" fills maxVotes and
                // "subrating_id" fills id.
                switch (key) {
                    case "max_votes":
                        subRating.setMaxVotes(element.getAsInt());
                        break;
                    case "title":
                        subRating.setTitle(element.getAsString());
                        break;
                    case "subrating_id":
                        subRating.setId(element.getAsString());
                        break;
                }
            }
            subRatings.add(subRating);
        }
        return subRatings;
    }

    /**
     * Same parsing as readData, but realm must be in a write transaction, because copyToRealm is
     * called for each element.
     */
    public static RealmList<SubRatingData> readSubRatings(Realm realm, JsonArray json_data) {
        RealmList<SubRatingData> subRatings = new RealmList<>();
        for(int i = 0; i < json_data.size(); i++) {
            JsonObject obj = (JsonObject) json_data.get(i);
            SubRatingData subRating = new SubRatingData();
            for (Map.Entry<String,JsonElement> entry : obj.entrySet()) {
                String key = entry.getKey();
                JsonElement element = entry.getValue();

                switch (key) {
                    case "max_votes":
                        subRating.setMaxVotes(element.getAsInt());
                        break;
                    case "title":
                        subRating.setTitle(element.getAsString());
                        break;
                    case "subrating_id":
                        subRating.setId(element.getAsString());
                        break;
                }
            }
            // The list holds the managed copy that copyToRealm returns, not the local subRating
            // object, so later changes to subRating do not reach the stored data.
            subRatings.add(realm.copyToRealm(subRating));
        }
        return subRatings;
    }

    public void setCurrentAverage(double currentAverage) {
        this.currentAverage = currentAverage;
    }

    public void setIcon_res(String icon_res) {
        this.icon_res = icon_res;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setMaxVotes(int maxVotes) {
        this.maxVotes = maxVotes;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
