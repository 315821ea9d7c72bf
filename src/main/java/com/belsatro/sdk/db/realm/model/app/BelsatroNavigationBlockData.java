/*
 * Parses a navigation block JSON into a Realm model: orientation, scroll flag, optional header and
 * footer articles, a style and an ordered list of navigation entries. Each nested object is copied
 * into the given Realm as soon as it is read, so parsing must run inside a write transaction.
 * Articles go through copyToRealmOrUpdate, which replaces a stored row that has the same primary
 * key. Style and navigation entries go through copyToRealm and add new rows on each parse. The
 * block itself is returned unmanaged.
 */
package com.belsatro.sdk.db.realm.model.app;

import com.belsatro.sdk.db.realm.model.article.BelsatroArticleData;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;

import java.util.Map;

public class BelsatroNavigationBlockData extends RealmObject {

    /**
     * Kept as the raw string from JSON, without checking it against any fixed set of values.
     */
    private String orientation;
    private RealmList<BelsatroNavigationData> nav_list;
    private BelsatroArticleData header;
    private BelsatroArticleData footer;
    /**
     * Stays false when the JSON has no "is_scroll" key.
     */
    private boolean is_scroll;
    private BelsatroStyle style;

    public BelsatroNavigationBlockData() {

    }

    /**
     * Returns null for a null json. Any key not handled by the switch is skipped, so extra server
     * fields don't break parsing.
     */
    public static BelsatroNavigationBlockData readNavigationBlock(Realm realm, JsonObject json) {
        if ( json == null ) {
            return null;
        }

        BelsatroNavigationBlockData data = new BelsatroNavigationBlockData();

        for ( Map.Entry<String, JsonElement> entry : json.entrySet() ) {
            switch (entry.getKey()){
                case "orientation":
                    data.setOrientation(entry.getValue().getAsString());
                    break;
                case "header_article":
                    // Header and footer accept an explicit JSON null and leave the field null. The
                    // "style" and "nav_list" values must be non-null, or the getAs calls throw.
                    BelsatroArticleData header = entry.getValue().isJsonNull() ? null : BelsatroArticleData.readSingleArticle(realm, entry.getValue().getAsJsonObject());
                    if ( header != null ) {
                        header = realm.copyToRealmOrUpdate(header);
                    }
                    data.setHeader(header);
                    break;
                case "footer_article":
                    BelsatroArticleData footer = entry.getValue().isJsonNull() ? null : BelsatroArticleData.readSingleArticle(realm, entry.getValue().getAsJsonObject());
                    if ( footer != null ) {
                        footer = realm.copyToRealmOrUpdate(footer);
                    }
                    data.setFooter(footer);
                    break;
                case "is_scroll":
                    data.setIs_scroll(entry.getValue().getAsBoolean());
                    break;
                case "style":
                    BelsatroStyle style = BelsatroStyle.readStyle(realm, entry.getValue().getAsJsonObject());
                    if(style != null){
                        style = realm.copyToRealm(style);
                    }
                    data.setStyle(style);
                    break;
                case "nav_list":
                    // The list is rebuilt from the array in array order, so entry i in the JSON is
                    // entry i in nav_list. An empty array gives an empty list, not null.
                    JsonArray array = entry.getValue().getAsJsonArray();
                    RealmList<BelsatroNavigationData> navigation_list = new RealmList<>();
                    for ( int i = 0; i < array.size(); i++ ) {
                        JsonObject navigation_json = array.get(i).getAsJsonObject();
                        BelsatroNavigationData navigation = BelsatroNavigationData.readNavigation(realm, navigation_json);
                        if ( navigation != null ) {
                            // Each entry's own icons and style are already managed by
                            // readNavigation, and the entry is then copied as a new row.
                            navigation = realm.copyToRealm(navigation);
                        }
                        navigation_list.add(navigation);
                    }
                    // Replaces any previous list rather than merging into it.
                    data.setNav_list(navigation_list);
                    break;
            }
        }

        return data;
    }

    // getter and setter methods
    public String getOrientation() {
        return orientation;
    }

    public void setOrientation(String orientation) {
        this.orientation = orientation;
    }

    public RealmList<BelsatroNavigationData> getNav_list() {
        return nav_list;
    }

    public void setNav_list(RealmList<BelsatroNavigationData> nav_list) {
        this.nav_list = nav_list;
    }

    public BelsatroArticleData getHeader() {
        return header;
    }

    public void setHeader(BelsatroArticleData header) {
        this.header = header;
    }

    public BelsatroArticleData getFooter() {
        return footer;
    }

    public void setFooter(BelsatroArticleData footer) {
        this.footer = footer;
    }

    public boolean isIs_scroll() {
        return is_scroll;
    }

    public void setIs_scroll(boolean is_scroll) {
        this.is_scroll = is_scroll;
    }

    public BelsatroStyle getStyle() {
        return style;
    }

    public void setStyle(BelsatroStyle style) {
        this.style = style;
    }
}
