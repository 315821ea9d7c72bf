/*
 * Builds a toolbar record from JSON: title and subtitle are copied as text, and style and image
 * are parsed by their own readers, stored in the given Realm and attached. One overload takes a
 * ready JsonObject; the other first turns a JsonReader into one through BelsatroUtil and hands it
 * to the first. Unknown keys are skipped. The toolbar object itself is returned unstored while
 * holding stored children, and the Realm writes need an open write transaction.
 */
package com.belsatro.sdk.db.realm.model.app;

import com.belsatro.sdk.db.realm.model.BelsatroImageData;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.realm.Realm;
import io.realm.RealmObject;

import java.util.Map;
import java.util.Set;

import com.google.gson.stream.JsonReader;

@SuppressWarnings("unused")
public class BelsatroToolbarData extends RealmObject {

    private String title;
    private String subtitle;
    private BelsatroStyle style;
    private BelsatroImageData image;

    public BelsatroToolbarData() {
    }

    /**
     * Null input gives null; each field whose key is absent stays null.
     */
    public static BelsatroToolbarData readToolbarData(Realm realm, JsonObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }

        BelsatroToolbarData toolbarData = new BelsatroToolbarData();
        Set<Map.Entry<String, JsonElement>> entries = jsonObject.entrySet();

        for (Map.Entry<String, JsonElement> entry : entries) {
            JsonElement val = entry.getValue();

            // These case labels have no braces, so style and imageData share one scope across the
            // whole switch, and a new case cannot declare a variable with either name.
            switch (entry.getKey()) {
                case "style":
                    BelsatroStyle style = BelsatroStyle.readStyle(realm, val.getAsJsonObject());
                    if (style != null) {
                        // A new stored style is added on every call, whereas the image below is
                        // merged by primary key through copyToRealmOrUpdate.
                        style = realm.copyToRealm(style);
                    }
                    toolbarData.setStyle(style);
                    break;
                case "title":
                    // getAsString throws for an object or a JSON null here, which ends the read;
                    // the same holds for subtitle.
                    toolbarData.setTitle(val.getAsString());
                    break;
                case "image":
                    BelsatroImageData imageData = BelsatroImageData.readSingleImage(realm, val.getAsJsonObject());
                    if (imageData != null) {
                        imageData = realm.copyToRealmOrUpdate(imageData);
                    }
                    toolbarData.setImage(imageData);
                    break;
                case "subtitle":
                    toolbarData.setSubtitle(val.getAsString());
                    break;
            }
        }

        return toolbarData;
    }

    /**
     * Parses jsonSource through BelsatroUtil and delegates to the reader above, so a null parse
     * result also yields null.
     */
    public static BelsatroToolbarData readToolbarData(Realm realm, JsonReader jsonSource) {
        JsonObject readObject = BelsatroUtil.api().readJsonObject(jsonSource);
        BelsatroToolbarData toolbarData = readToolbarData(realm, readObject);
        return toolbarData;
    }

    public BelsatroImageData getImage() {
        return image;
    }

    public BelsatroStyle getStyle() {
        return style;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getTitle() {
        return title;
    }

    public void setImage(BelsatroImageData image) {
        this.image = image;
    }

    public void setStyle(BelsatroStyle style) {
        this.style = style;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
