/*
 * Parses a follow-settings JSON object into a Realm model: a topic, follow and unfollow texts, and
 * a style. readData builds a detached object with a detached style. readFollow reads the style
 * through the given Realm and copies it in, so it needs an open write transaction. Keys outside
 * the switch are ignored, and a null json gives null.
 */
package com.belsatro.sdk.db.realm.model.app;

import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.realm.Realm;
import io.realm.RealmObject;

import java.util.Map;

public class BelsatroFollowData extends RealmObject {

    private String topic;
    private String follow_text;
    private String unfollow_text;
    private BelsatroStyle style;

    public BelsatroFollowData() {

    }

    /**
     * Missing keys leave their fields null. The loop applies keys in the JSON object's own order,
     * each setting its field once. The "style" value must be a JSON object, because
     * getAsJsonObject throws on any other element, JSON null included.
     */
    public static BelsatroFollowData readData(JsonObject json) {
        if ( json == null ) {
            return null;
        }

        BelsatroFollowData data = new BelsatroFollowData();

        for ( Map.Entry<String, JsonElement> entry : json.entrySet() ) {
            switch (entry.getKey()){
                case "topic":
                    data.setTopic(entry.getValue().getAsString());
                    break;
                case "follow_text":
                    data.setFollow_text(entry.getValue().getAsString());
                    break;
                case "unfollow_text":
                    data.setUnfollow_text(entry.getValue().getAsString());
                    break;
                case "style":
                    data.setStyle(BelsatroStyle.readData(entry.getValue().getAsJsonObject()));
                    break;
            }
        }

        return data;
    }

    /**
     * Only the style becomes a Realm-managed row; the returned object stays unmanaged until the
     * caller stores it or attaches it to a managed parent.
     */
    public static BelsatroFollowData readFollow(Realm realm, JsonObject json) {
        if ( json == null ) {
            return null;
        }

        BelsatroFollowData data = new BelsatroFollowData();

        for ( Map.Entry<String, JsonElement> entry : json.entrySet() ) {
            switch (entry.getKey()){
                case "topic":
                    data.setTopic(entry.getValue().getAsString());
                    break;
                case "follow_text":
                    data.setFollow_text(entry.getValue().getAsString());
                    break;
                case "unfollow_text":
                    data.setUnfollow_text(entry.getValue().getAsString());
                    break;
                case "style":
                    BelsatroStyle style = BelsatroStyle.readStyle(realm, entry.getValue().getAsJsonObject());
                    if(style != null){
                        // copyToRealm adds a new style row on every call and returns the managed
                        // copy. Reassigning the variable makes data reference that row instead of
                        // the detached instance.
                        style = realm.copyToRealm(style);
                    }
                    data.setStyle(style);
                    break;
            }
        }

        return data;
    }

    public String getTopic() {
        return topic;
    }

    public String getFollow_text() {
        return follow_text;
    }

    public String getUnfollow_text() {
        return unfollow_text;
    }

    public BelsatroStyle getStyle() {
        return style;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public void setFollow_text(String follow_text) {
        this.follow_text = follow_text;
    }

    public void setUnfollow_text(String unfollow_text) {
        this.unfollow_text = unfollow_text;
    }

    public void setStyle(BelsatroStyle style) {
        this.style = style;
    }
}
