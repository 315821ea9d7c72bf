/*
 * Holds the rating rules for a contest as a Realm object and builds it from a JSON object sent by
 * the server. Each of the two parsers walks the JSON entries and routes each known key to its
 * setter. The "subrating_configs" array is handed to SubRatingData, which builds the list of
 * sub-ratings. The parsers differ only in that step: readData leaves the sub-ratings unmanaged,
 * while readRatingConfig copies each one into the given Realm.
 */
package com.belsatro.sdk.db.realm.model.contest;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;

import java.util.Map;

public class RatingConfig extends RealmObject {

    /**
     * These four scalars are set only by the parsers or setters; a key missing from the JSON
     * leaves 0 or false.
     */
    private int max_rating;
    private boolean is_submit_button;
    private boolean is_all_ratings_required;
    private int max_votes_per_participant;
    /**
     * Stays null unless the JSON has a "subrating_configs" key, which is why hasSubRatings checks
     * for null first.
     */
    private RealmList<SubRatingData> subrating_configs;

    public int getMax_rating() {
        return max_rating;
    }

    public boolean isIs_submit_button() {
        return is_submit_button;
    }

    public boolean isIs_all_ratings_required() {
        return is_all_ratings_required;
    }

    public int getMax_votes_per_participant() {
        return max_votes_per_participant;
    }

    public RealmList<SubRatingData> getSubrating_configs() {
        return subrating_configs;
    }

    /**
     * Returns null for null input, otherwise a new unmanaged RatingConfig whose sub-ratings come
     * from SubRatingData.readData and are unmanaged too, so nothing here touches a Realm.
     */
    public static RatingConfig readData(JsonObject json_data) {
        if(json_data == null) {
            return null;
        }
        RatingConfig rconfig = new RatingConfig();
        for (Map.Entry<String,JsonElement> entry : json_data.entrySet()) {
            String key = entry.getKey();
            JsonElement element = entry.getValue();
            // Keys not listed here are skipped, so extra server fields do not break parsing.
            switch (key) {
                case "subrating_configs":
                    // Gson's getAsJsonArray throws if the value is not an array, including a JSON
                    // null, so a malformed "subrating_configs" aborts the whole parse.
                    JsonArray subRatingsJson = element.getAsJsonArray();
                    if(subRatingsJson != null) {
                        rconfig.setSubrating_configs(SubRatingData.readData(subRatingsJson));
                    }
                    break;
                case "is_all_ratings_required":
                    // Gson's getAsBoolean and getAsInt throw on values they cannot convert, so a
                    // bad flag or count also aborts the parse.
                    rconfig.setIs_all_ratings_required(element.getAsBoolean());
                    break;
                case "is_submit_button":
                    rconfig.setIs_submit_button(element.getAsBoolean());
                    break;
                case "max_votes_per_participant":
                    rconfig.setMax_votes_per_participant(element.getAsInt());
                    break;
                case "max_rating":
                    rconfig.setMax_rating(element.getAsInt());
                    break;
            }
        }
        return rconfig;
    }

    /**
     * Same key handling as readData, but each sub-rating is copied into realm through
     * SubRatingData.readSubRatings, which calls copyToRealm and so needs an open write transaction
     * on realm. The returned RatingConfig itself is still a plain new object, and the caller must
     * store or copy it.
     */
    public static RatingConfig readRatingConfig(Realm realm, JsonObject json_data) {
        if(json_data == null) {
            return null;
        }
        RatingConfig rconfig = new RatingConfig();
        for (Map.Entry<String,JsonElement> entry : json_data.entrySet()) {
            String key = entry.getKey();
            JsonElement element = entry.getValue();
            switch (key) {
                case "subrating_configs":
                    JsonArray subRatingsJson = element.getAsJsonArray();
                    if(subRatingsJson != null) {
                        rconfig.setSubrating_configs(SubRatingData.readSubRatings(realm, subRatingsJson));
                    }
                    break;
                case "is_all_ratings_required":
                    rconfig.setIs_all_ratings_required(element.getAsBoolean());
                    break;
                case "is_submit_button":
                    rconfig.setIs_submit_button(element.getAsBoolean());
                    break;
                case "max_votes_per_participant":
                    rconfig.setMax_votes_per_participant(element.getAsInt());
                    break;
                case "max_rating":
                    rconfig.setMax_rating(element.getAsInt());
                    break;
            }
        }
        return rconfig;
    }

    public void setMax_rating(int max_rating) {
        this.max_rating = max_rating;
    }

    public void setIs_submit_button(boolean is_submit_button) {
        this.is_submit_button = is_submit_button;
    }

    public void setIs_all_ratings_required(boolean is_all_ratings_required) {
        this.is_all_ratings_required = is_all_ratings_required;
    }

    public void setMax_votes_per_participant(int max_votes_per_participant) {
        this.max_votes_per_participant = max_votes_per_participant;
    }

    public void setSubrating_configs(RealmList<SubRatingData> subrating_configs) {
        this.subrating_configs = subrating_configs;
    }

    /**
     * False both when the list was never set and when the JSON held an empty array.
     */
    public boolean hasSubRatings() {
        return subrating_configs != null && !subrating_configs.isEmpty();
    }
}
