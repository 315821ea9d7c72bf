/*
 * Records per topic id whether the user follows it, and mirrors each change to the data store from
 * BelsatroSettings.getDataStore(). follow and unFollow upsert a TopicData, set its flag, write it
 * with copyToRealmOrUpdate and only then notify the data store, so they need an open write
 * transaction. The queries return one topic, the followed ones or all of them. readTopicData
 * resolves a topic from JSON without saving it.
 */
package com.belsatro.sdk.db.realm.model.feed;

import util.StringUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.annotations.PrimaryKey;

import java.util.List;

import app.core.BelsatroSettings;

public class TopicData extends RealmObject {

    @PrimaryKey
    private String topicId;
    private boolean following;

    /**
     * Creates the record when the topic is unknown, so following a new id adds a row; the realm
     * write happens before the data store call.
     */
    public static void follow(Realm realm, String topicId) {
        TopicData topicData = getTopic(realm, topicId);
        if (topicData == null) {
            topicData = new TopicData();
            topicData.setTopicId(topicId);
        }
        topicData.setFollowing(true);

        realm.copyToRealmOrUpdate(topicData);

        BelsatroSettings.getDataStore().followTopic(topicId);
    }

    /**
     * Also creates a record when none exists, stored with following false, so getAllTopics can
     * include topics that were never followed.
     */
    public static void unFollow(Realm realm, String topicId) {
        TopicData topicData = getTopic(realm, topicId);
        if (topicData == null) {
            topicData = new TopicData();
            topicData.setTopicId(topicId);
        }
        topicData.setFollowing(false);

        realm.copyToRealmOrUpdate(topicData);

        BelsatroSettings.getDataStore().unfollowTopic(topicId);
    }

    public static TopicData getTopic(final Realm realm, String topicId) {
        return realm.where(TopicData.class).equalTo("topicId", topicId).findFirst();
    }

    public static RealmResults<TopicData> getFollowedTopics(final Realm realm) {
        return realm.where(TopicData.class).equalTo("following", true)
                .findAll();
    }

    /**
     * Returns the query's RealmResults typed as a List, covering followed and unfollowed topics
     * alike.
     */
    public static List<TopicData> getAllTopics(final Realm realm) {
        return realm.where(TopicData.class)
                .findAll();
    }

    public static boolean isFollowingTopic(Realm realm, String topicId) {
        // A null or empty id returns false without querying, and so does an id with no stored
        // record.
        if(StringUtils.isNullOrEmpty(topicId)) return false;

        TopicData topic = realm.where(TopicData.class).equalTo("topicId", topicId).findFirst();

        if(topic == null) return false;

        return topic.isFollowing();
    }


    /**
     * Get TopicData object based on json object. Does NOT save the object in realm
     */
    public static TopicData readTopicData(final Realm realm, JsonObject jsonObject) {
        // Reads the id from the "topic" key. It returns the stored topic when one exists,
        // otherwise a new unmanaged one, and never changes the following flag.
        if(jsonObject == null) return null;

        JsonElement jsonElement = jsonObject.get("topic");
        if(jsonElement == null) return null;

        String topicId = jsonElement.getAsString();

        TopicData topicData = getTopic(realm, topicId);
        if (topicData == null) {
            topicData = new TopicData();
            topicData.setTopicId(topicId);
        }
        return topicData;
    }


    //<editor-fold desc="Getters & Setters">
    public String getTopicId() {
        return topicId;
    }

    public void setTopicId(String topicId) {
        this.topicId = topicId;
    }

    public boolean isFollowing() {
        return following;
    }

    public void setFollowing(boolean following) {
        this.following = following;
    }
//</editor-fold>

}
