/*
 * Reads an app update policy from JSON. The title and the update_policy text are copied as given,
 * and a nested article is parsed by its own reader and merged into the Realm by primary key before
 * it is attached. The returned policy object is not stored here, and the article write needs an
 * open Realm write transaction.
 */
package com.belsatro.sdk.db.realm.model.app;

import com.belsatro.sdk.db.realm.model.article.BelsatroArticleData;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.realm.Realm;
import io.realm.RealmObject;

import java.util.Map;
import java.util.Set;

@SuppressWarnings("unused")
public class BelsatroUpdatePolicy extends RealmObject {

    /**
     * These are known values of the policy text; the reader stores whatever string arrives and
     * does not check it against these two.
     */
    public static final String SUGGESTED = "suggested";
    public static final String FORCED = "forced";

    private String title;
    private BelsatroArticleData article;
    private String policy;

    public BelsatroUpdatePolicy() { }

    /**
     * Null input gives null; keys other than title, update_policy and article are ignored, and
     * absent ones leave their fields null.
     */
    public static BelsatroUpdatePolicy readUpdatePolicy(Realm realm, JsonObject json) {
        if(json == null) {
            return null;
        }

        BelsatroUpdatePolicy updatePolicy = new BelsatroUpdatePolicy();
        Set<Map.Entry<String, JsonElement>> entries = json.entrySet();
        for(Map.Entry<String, JsonElement> entry : entries) {
            JsonElement val = entry.getValue();

            switch (entry.getKey()) {
                case "title":
                    updatePolicy.setTitle(val.getAsString());
                    break;
                case "update_policy":
                    updatePolicy.setPolicy(val.getAsString());
                    break;
                case "article":
                    BelsatroArticleData articleData = BelsatroArticleData.readSingleArticle(realm, val.getAsJsonObject());
                    if (articleData != null) {
                        articleData = realm.copyToRealmOrUpdate(articleData);
                    }
                    updatePolicy.setArticle(articleData);
                    break;
            }
        }

        return updatePolicy;
    }

    public BelsatroArticleData getArticle() {
        return article;
    }

    public String getPolicy() {
        return policy;
    }

    public String getTitle() {
        return title;
    }

    public void setArticle(BelsatroArticleData article) {
        this.article = article;
    }

    public void setPolicy(String policy) {
        this.policy = policy;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
