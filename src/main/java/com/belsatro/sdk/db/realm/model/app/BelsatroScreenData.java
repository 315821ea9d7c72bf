/*
 * Stores one app screen's layout settings in Realm under its screen_key and builds them from a
 * Gson JSON object. readScreenData creates an unmanaged screen and walks every top-level JSON
 * entry. Nested objects such as navigation buttons, nav blocks, toolbar, style and ads are parsed
 * by their own readers, copied into the given Realm and then linked; scalar entries are set
 * directly, and keys it does not know are ignored. The screen it returns is still unmanaged, so
 * storing it is left to the caller, while its nested copies are already in Realm, so a write
 * transaction must be open during parsing. getScreen fetches a stored screen by key, and freshness
 * checks are handed to DataUpdateUtil.
 */
package com.belsatro.sdk.db.realm.model.app;

import app.helper.DataUpdateUtil;
import app.log.Logger2;

import com.belsatro.sdk.db.realm.model.DataUpdateInterface;
import com.belsatro.sdk.db.realm.model.article.BelsatroAdData;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;
import java.util.Map;
import java.util.Set;

import com.google.gson.stream.JsonReader;

import org.json.JSONException;
import org.json.JSONObject;

public class BelsatroScreenData extends RealmObject implements DataUpdateInterface {
    /**
     * Primary key: getScreen matches on this value, and readScreenData returns null for JSON that
     * lacks it.
     */
    @PrimaryKey
    private String screen_key;
    /**
     * readScreenData sets this to the current time on every parse; it is exposed through the
     * DataUpdateInterface getters that DataUpdateUtil is given.
     */
    private Date internalUpdateTime;
    private BelsatroNavigationData top_left_button;
    private BelsatroNavigationData top_right_button;
    private BelsatroNavigationBlockData bottom_nav;
    private BelsatroNavigationBlockData top_nav;
    private BelsatroNavigationBlockData menu_nav;
    private BelsatroNavigationData default_nav_item;
    private BelsatroStyle style;
    private BelsatroToolbarData toolbar;
    private BelsatroAdData ad_top;
    private BelsatroAdData ad_bottom;
    private BelsatroAdData ad_over;
    private boolean swipe_to_close;
    private boolean full_screen;
    private String title;
    /**
     * Held as serialized JSON text: readScreenData writes it with JsonObject.toString, and
     * getCustom_data parses it back on every call.
     */
    private String custom_data;
    private static final String TAG = "BelsatroScreenData";

    public static BelsatroScreenData getScreen(Realm realm, String screenKey) {
        // findFirst yields null when no stored screen has this key, so callers must handle a
        // missing screen.
        BelsatroScreenData screenData = realm.where(BelsatroScreenData.class)
                .equalTo("screen_key", screenKey)
                .findFirst();
        return screenData;
    }

    public static BelsatroScreenData readScreenData(Realm realm, final JsonReader source){
        // Reads one whole JSON object from the stream through BelsatroUtil, then parses it with
        // the JsonObject overload.
        return readScreenData(realm, BelsatroUtil.api().readJsonObject(source));
    }

    public static BelsatroScreenData readScreenData(Realm realm, final JsonObject o) {
        if (o == null) {
            return null;
        }

        JsonElement e = o.get("screen_key");
        // Without a key nothing is created or copied into Realm, so the nested objects below are
        // never written either.
        if (e == null) {
            return null;
        }

        String screenKey = e.getAsString();
        BelsatroScreenData screenData = new BelsatroScreenData();
        screenData.setScreen_key(screenKey);
        // The timestamp is the moment of parsing, not any time carried in the JSON.
        screenData.setInternalUpdateTime(new Date());

        Set<Map.Entry<String, JsonElement>> set = o.entrySet();
        // Each key is handled on its own and in any order, because every case only sets its own
        // field; the switch has no default, so extra keys are skipped.
        for (Map.Entry<String, JsonElement> entry : set) {
            switch(entry.getKey()) {
                case "top_left_button": {
                    // getAsJsonObject throws if the value is not a JSON object, including a JSON
                    // null, which aborts the whole parse.
                    BelsatroNavigationData data = BelsatroNavigationData.readNavigation(realm, entry.getValue().getAsJsonObject());
                    if (data != null) {
                        // The managed copy replaces the parsed object so the screen links to the
                        // stored row; plain copyToRealm never overwrites an existing object,
                        // unlike the ads below.
                        data = realm.copyToRealm(data);
                    }
                    // A null reader result is still set, so that link is cleared rather than left
                    // at an older value.
                    screenData.setTop_left_button(data);
                    break;
                }
                case "top_right_button": {
                    BelsatroNavigationData data = BelsatroNavigationData.readNavigation(realm, entry.getValue().getAsJsonObject());
                    if (data != null) {
                        data = realm.copyToRealm(data);
                    }
                    screenData.setTop_right_button(data);
                    break;
                }
                case "default_nav_item": {
                    BelsatroNavigationData data = BelsatroNavigationData.readNavigation(realm, entry.getValue().getAsJsonObject());
                    if (data != null) {
                        data = realm.copyToRealm(data);
                    }
                    screenData.setDefault_nav_item(data);
                    break;
                }
                case "menu_nav": {
                    BelsatroNavigationBlockData data = BelsatroNavigationBlockData.readNavigationBlock(realm, entry.getValue().getAsJsonObject());
                    if (data != null) {
                        data = realm.copyToRealm(data);
                    }
                    screenData.setMenu_nav(data);
                    break;
                }
                case "bottom_nav": {
                    BelsatroNavigationBlockData data = BelsatroNavigationBlockData.readNavigationBlock(realm, entry.getValue().getAsJsonObject());
                    if (data != null) {
                        data = realm.copyToRealm(data);
                    }
                    screenData.setBottom_nav(data);
                    break;
                }
                case "top_nav": {
                    BelsatroNavigationBlockData data = BelsatroNavigationBlockData.readNavigationBlock(realm, entry.getValue().getAsJsonObject());
                    if (data != null) {
                        data = realm.copyToRealm(data);
                    }
                    screenData.setTop_nav(data);
                    break;
                }
                case "toolbar": {
                    BelsatroToolbarData data = BelsatroToolbarData.readToolbarData(realm, entry.getValue().getAsJsonObject());
                    if (data != null) {
                        data = realm.copyToRealm(data);
                    }
                    screenData.setToolbar(data);
                    break;
                }
                case "style": {
                    BelsatroStyle data = BelsatroStyle.readStyle(realm, entry.getValue().getAsJsonObject());
                    if (data != null) {
                        data = realm.copyToRealm(data);
                    }
                    screenData.setStyle(data);
                    break;
                }
                case "ad_top": {
                    // An ad reader result of null leaves this slot empty, as with the other nested
                    // fields.
                    BelsatroAdData data = BelsatroAdData.readAdData(realm, entry.getValue().getAsJsonObject());
                    if(data != null) {
                        // Ads use copyToRealmOrUpdate, which needs BelsatroAdData to declare a
                        // primary key. An ad whose key is already stored is overwritten rather
                        // than duplicated, so screens sharing that ad see the update.
                        data = realm.copyToRealmOrUpdate(data);
                    }
                    screenData.setAd_top(data);
                    break;
                }
                case "ad_bottom": {
                    BelsatroAdData data = BelsatroAdData.readAdData(realm, entry.getValue().getAsJsonObject());
                    if(data != null) {
                        data = realm.copyToRealmOrUpdate(data);
                    }
                    screenData.setAd_bottom(data);
                    break;
                }
                case "ad_over": {
                    BelsatroAdData data = BelsatroAdData.readAdData(realm, entry.getValue().getAsJsonObject());
                    if(data != null) {
                        data = realm.copyToRealmOrUpdate(data);
                    }
                    screenData.setAd_over(data);
                    break;
                }
                case "swipe_to_close":
                    // Scalar flags are read straight from the JSON primitive; a missing key leaves
                    // the Java default of false.
                    screenData.setSwipe_to_close(entry.getValue().getAsBoolean());
                    break;
                case "full_screen":
                    screenData.setFull_screen(entry.getValue().getAsBoolean());
                    break;
                case "title":
                    screenData.setTitle(entry.getValue().getAsString());
                    break;
                case "custom_data":
                    // Only an object is accepted here: for example {"color":"red"} is stored as
                    // the text {"color":"red"}.
                    screenData.setCustom_data(entry.getValue().getAsJsonObject().toString());
                    break;
            }
        }

        // The nested objects are already in Realm, but the screen itself is not.
        return screenData;
    }

    /**
     * Realm needs a public no-argument constructor to create instances of model classes.
     */
    public BelsatroScreenData() {
    }

    /*******************
     * Getters/setters *
     ******************/

    public BelsatroAdData getAd_bottom() {
        return ad_bottom;
    }

    public void setAd_bottom(BelsatroAdData ad_bottom) {
        this.ad_bottom = ad_bottom;
    }

    public BelsatroAdData getAd_over() {
        return ad_over;
    }

    public void setAd_over(BelsatroAdData ad_over) {
        this.ad_over = ad_over;
    }

    public BelsatroAdData getAd_top() {
        return ad_top;
    }

    public void setAd_top(BelsatroAdData ad_top) {
        this.ad_top = ad_top;
    }

    public BelsatroNavigationBlockData getBottom_nav() {
        return bottom_nav;
    }

    public void setBottom_nav(BelsatroNavigationBlockData bottom_nav) {
        this.bottom_nav = bottom_nav;
    }

    /**
     * Builds a new JSONObject from the stored text on every call, so changes to the result are not
     * written back. Returns null when nothing is stored, and also when the text fails to parse,
     * which is only logged.
     */
    public JSONObject getCustom_data() {
        JSONObject object = null;
        try {
            if (custom_data == null) {
                return null;
            }
            object = new JSONObject(custom_data);
        } catch (JSONException e) {
            Logger2.logInfo(TAG, "Unable to make custom data JSON");
        }
        return object;
    }

    public void setCustom_data(String custom_data) {
        this.custom_data = custom_data;
    }

    /**
     * Falls back in order: the explicit default_nav_item, else the first entry of bottom_nav's
     * list, else null. For example, with no default set and a bottom nav listing [home, search],
     * the result is home. An empty list also gives null.
     */
    public BelsatroNavigationData getDefault_nav_item() {
        BelsatroNavigationData defaultItem = default_nav_item;
        if (defaultItem != null) {
            return defaultItem;
        }
        if (this.bottom_nav != null && !this.bottom_nav.getNav_list().isEmpty()) {
            RealmList<BelsatroNavigationData> list = this.bottom_nav.getNav_list();
            if (list != null) {
                return list.get(0);
            }
            return null;
        }

        return defaultItem;
    }

    public void setDefault_nav_item(BelsatroNavigationData default_nav_item) {
        this.default_nav_item = default_nav_item;
    }

    public boolean isFull_screen() {
        return full_screen;
    }

    public void setFull_screen(boolean full_screen) {
        this.full_screen = full_screen;
    }

    @Override
    public Date getInternalActiveUpdateTime() {
        return DataUpdateUtil.getUpdateDate(this);
    }

    @Override
    public Date getInternalUpdateTime() {
        // Raw stored parse time; see getInternalActiveUpdateTime for the value DataUpdateUtil
        // derives.
        return internalUpdateTime;
    }

    @Override
    public void setInternalUpdateTime(Date internalUpdateTime) {
        this.internalUpdateTime = internalUpdateTime;
    }

    public BelsatroNavigationBlockData getMenu_nav() {
        return menu_nav;
    }

    public void setMenu_nav(BelsatroNavigationBlockData menu_nav) {
        this.menu_nav = menu_nav;
    }

    public String getScreen_key() {
        return screen_key;
    }

    public void setScreen_key(String screen_key) {
        this.screen_key = screen_key;
    }

    public BelsatroStyle getStyle() {
        return style;
    }

    public void setStyle(BelsatroStyle style) {
        this.style = style;
    }

    public boolean isSwipe_to_close() {
        return swipe_to_close;
    }

    public void setSwipe_to_close(boolean swipe_to_close) {
        this.swipe_to_close = swipe_to_close;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public BelsatroToolbarData getToolbar() {
        return toolbar;
    }

    public void setToolbar(BelsatroToolbarData toolbar) {
        this.toolbar = toolbar;
    }

    public BelsatroNavigationData getTop_left_button() {
        return top_left_button;
    }

    public void setTop_left_button(BelsatroNavigationData top_left_button) {
        this.top_left_button = top_left_button;
    }

    public BelsatroNavigationBlockData getTop_nav() {
        return top_nav;
    }

    public void setTop_nav(BelsatroNavigationBlockData top_nav) {
        this.top_nav = top_nav;
    }

    public BelsatroNavigationData getTop_right_button() {
        return top_right_button;
    }

    public void setTop_right_button(BelsatroNavigationData top_right_button) {
        this.top_right_button = top_right_button;
    }

    @Override
    public boolean hasActiveData() {
        return DataUpdateUtil.isDataUpdated(this);
    }
}
