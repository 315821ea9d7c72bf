package com.belsatro.sdk.db.realm.model.sup;

import com.belsatro.sdk.db.realm.model.feed.TopicData;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import app.log.Logger2;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Map;

/**
 * Realm model for a user's own page (sup) in a feed, keyed by key. The page's text lives in the
 * article articleKey names; topic is what followers of the page follow.
 */
public class BelsatroSUPData extends RealmObject {

    private static final String TAG = "BelsatroSUPData";

    @PrimaryKey
    private String key;
    private String user_id;
    private String feed_key;
    private String title;
    private String description;
    private String articleKey;
    private TopicData topic;

    public static BelsatroSUPData getSup(Realm realm, String key) {
        return realm.where(BelsatroSUPData.class).equalTo("key", key).findFirst();
    }

    public static BelsatroSUPData getSupForFeed(Realm realm, String feedKey) {
        return realm.where(BelsatroSUPData.class).equalTo("feed_key", feedKey).findFirst();
    }

    /**
     * Builds a new unmanaged sup from the JSON; a stored topic with the same key is updated in
     * place. Returns null for null JSON or JSON without a key.
     */
    public static BelsatroSUPData readData(Realm realm, JsonObject jsonObject) {
        if (jsonObject == null || !jsonObject.has("key") || jsonObject.get("key").isJsonNull()) {
            Logger2.logInfo(TAG, "Error loading JSON");
            return null;
        }

        BelsatroSUPData data = new BelsatroSUPData();
        for (Map.Entry<String, JsonElement> entry : jsonObject.entrySet()) {
            if (entry.getValue().isJsonNull()) {
                continue;
            }
            switch (entry.getKey()) {
                case "key":
                    data.key = entry.getValue().getAsString();
                    break;
                case "user_id":
                    data.user_id = entry.getValue().getAsString();
                    break;
                case "feed_key":
                    data.feed_key = entry.getValue().getAsString();
                    break;
                case "title":
                    data.title = entry.getValue().getAsString();
                    break;
                case "description":
                    data.description = entry.getValue().getAsString();
                    break;
                case "article_key":
                    data.articleKey = entry.getValue().getAsString();
                    break;
                case "topic": {
                    // The topic id is a string under "topic", which readTopicData reads from the
                    // object itself.
                    TopicData topic = TopicData.readTopicData(realm, jsonObject);
                    if (topic != null) {
                        topic = realm.copyToRealmOrUpdate(topic);
                    }
                    data.topic = topic;
                    break;
                }
            }
        }
        return data;
    }

    public String getKey() {
        return key;
    }

    public String getArticleKey() {
        return articleKey;
    }

    public TopicData getTopic() {
        return topic;
    }
}
