/*
 * Builds a splash record from a JSON object by walking its entries. screen_key is copied as text,
 * while style, image and article are each parsed by their own class's reader, stored in the open
 * Realm, and attached as stored objects. Keys other than these four are ignored. The returned
 * record itself is not stored here, so the caller decides whether to copy it into the Realm. The
 * Realm calls need an active write transaction.
 */
package com.belsatro.sdk.db.realm.model.app;

import com.belsatro.sdk.db.realm.model.BelsatroImageData;
import com.belsatro.sdk.db.realm.model.article.BelsatroArticleData;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.realm.Realm;
import io.realm.RealmObject;

import java.util.Map;
import java.util.Set;

public class BelsatroSplashData extends RealmObject {

    private String screen_key;
    private BelsatroStyle style;
    private BelsatroImageData image;
    private BelsatroArticleData article;

    public BelsatroSplashData() {
    }

    /**
     * Returns null only for a null object; an empty object gives a record with all four fields
     * null.
     */
    public static BelsatroSplashData readSingleSplashData(Realm realm, JsonObject parentObject) {
        if (parentObject == null) {
            return null;
        }

        Set<Map.Entry<String, JsonElement>> entrySet = parentObject.entrySet();
        BelsatroSplashData splashData = new BelsatroSplashData();
        for (Map.Entry<String, JsonElement> entry : entrySet) {
            switch (entry.getKey()) {
                case "screen_key": {
                    splashData.setScreen_key(entry.getValue().getAsString());
                    break;
                }
                case "style": {
                    // Any non-object value, a JSON null included, makes getAsJsonObject throw
                    // IllegalStateException and ends the whole read.
                    BelsatroStyle belsatroStyle = BelsatroStyle.readStyle(realm, entry.getValue().getAsJsonObject());
                    if (belsatroStyle != null) {
                        // copyToRealm inserts a new style on each call, so reading the same splash
                        // twice stores two styles.
                        belsatroStyle = realm.copyToRealm(belsatroStyle);
                    }
                    splashData.setStyle(belsatroStyle);
                    break;
                }
                case "image": {
                    BelsatroImageData imageData = BelsatroImageData.readSingleImage(realm, entry.getValue().getAsJsonObject());
                    if (imageData != null) {
                        // copyToRealmOrUpdate, unlike the style step, replaces a stored image that
                        // has the same primary key instead of adding another.
                        imageData = realm.copyToRealmOrUpdate(imageData);
                    }
                    splashData.setImage(imageData);
                    break;
                }
                case "article": {
                    BelsatroArticleData articleData = BelsatroArticleData.readSingleArticle(realm, entry.getValue().getAsJsonObject());
                    if (articleData != null) {
                        articleData = realm.copyToRealmOrUpdate(articleData);
                    }
                    splashData.setArticle(articleData);
                    break;
                }
            }
        }

        return splashData;
    }

    public BelsatroArticleData getArticle() {
        return article;
    }

    public BelsatroImageData getImage() {
        return image;
    }

    public String getScreen_key() {
        return screen_key;
    }

    public BelsatroStyle getStyle() {
        return style;
    }

    public void setArticle(BelsatroArticleData article) {
        this.article = article;
    }

    public void setImage(BelsatroImageData image) {
        this.image = image;
    }

    public void setScreen_key(String screen_key) {
        this.screen_key = screen_key;
    }

    public void setStyle(BelsatroStyle style) {
        this.style = style;
    }
}
