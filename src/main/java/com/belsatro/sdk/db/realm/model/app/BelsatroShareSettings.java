/*
 * Holds the sharing settings of the app as a Realm object: link host, analytics tags, store ids,
 * share text and two images. readData first maps the @Expose string fields from the JSON in one
 * step with the Gson parser from BelsatroRealm. It then walks the same JSON again for icon and
 * image only, parsing each with BelsatroImageData and writing it to Realm before linking it. The
 * settings object it returns is unmanaged, but the nested images are written during parsing, so a
 * write transaction must already be open.
 */
package com.belsatro.sdk.db.realm.model.app;

import com.belsatro.sdk.db.realm.BelsatroRealm;
import com.belsatro.sdk.db.realm.model.BelsatroImageData;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import com.google.gson.annotations.Expose;

import io.realm.Realm;
import io.realm.RealmObject;

import java.util.Map;
import java.util.Set;

public class BelsatroShareSettings extends RealmObject {
    @Expose
    private String dynamic_link_host;
    @Expose
    private String analytics_campaign;
    @Expose
    private String analytics_source;
    @Expose
    private String analytics_medium;
    @Expose
    private String web_url;
    @Expose
    private String ios_app_id;
    @Expose
    private String ios_store_id;
    @Expose
    private String android_app_id;
    @Expose
    private String title;
    @Expose
    private String description;
    private BelsatroImageData image;
    private BelsatroImageData icon;
    @Expose
    private String share_button_text;

    public static BelsatroShareSettings readData(Realm realm, JsonObject o) {
        if (o == null) {
            return null;
        }

        // One Gson pass fills the string fields; the loop below then sets the two image links on
        // the same object.
        BelsatroShareSettings settings = (BelsatroShareSettings) BelsatroRealm.getExposeGsonParser().fromJson(o, BelsatroShareSettings.class);

        Set<Map.Entry<String, JsonElement>> set = o.entrySet();
        for (Map.Entry<String, JsonElement> entry : set) {
            // Only icon and image are handled here; any other key is either taken by the Gson pass
            // above or ignored.
            switch(entry.getKey()) {
                case "icon":
                    // getAsJsonObject throws for a value that is not a JSON object. data is
                    // declared in this case, and because switch cases share one scope, the image
                    // case below assigns the same variable; putting braces around this case would
                    // break that.
                    BelsatroImageData data = BelsatroImageData.readSingleImage(realm, entry.getValue().getAsJsonObject());
                    if(data != null) {
                        // copyToRealmOrUpdate needs BelsatroImageData to declare a primary key. An
                        // image already stored under the same key is overwritten rather than
                        // duplicated.
                        data = realm.copyToRealmOrUpdate(data);
                    }
                    // A null reader result is set as well, so the icon link ends up empty rather
                    // than keeping an older value.
                    settings.setIcon(data);
                    break;
                case "image":
                    data = BelsatroImageData.readSingleImage(realm, entry.getValue().getAsJsonObject());
                    if(data != null) {
                        data = realm.copyToRealmOrUpdate(data);
                    }
                    settings.setImage(data);
                    break;
            }
        }

        // Unmanaged settings whose icon and image links already point at stored images.
        return settings;
    }

    public String getAnalytics_campaign() {
        return analytics_campaign;
    }

    public void setAnalytics_campaign(String analytics_campaign) {
        this.analytics_campaign = analytics_campaign;
    }

    public String getAnalytics_medium() {
        return analytics_medium;
    }

    public void setAnalytics_medium(String analytics_medium) {
        this.analytics_medium = analytics_medium;
    }

    public String getAnalytics_source() {
        return analytics_source;
    }

    public void setAnalytics_source(String analytics_source) {
        this.analytics_source = analytics_source;
    }

    public String getAndroid_app_id() {
        return android_app_id;
    }

    public void setAndroid_app_id(String android_app_id) {
        this.android_app_id = android_app_id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDynamic_link_host() {
        return dynamic_link_host;
    }

    public void setDynamic_link_host(String dynamic_link_host) {
        this.dynamic_link_host = dynamic_link_host;
    }

    public BelsatroImageData getIcon() {
        return icon;
    }

    public void setIcon(BelsatroImageData icon) {
        this.icon = icon;
    }

    public BelsatroImageData getImage() {
        return image;
    }

    public void setImage(BelsatroImageData image) {
        this.image = image;
    }

    public String getIos_app_id() {
        return ios_app_id;
    }

    public void setIos_app_id(String ios_app_id) {
        this.ios_app_id = ios_app_id;
    }

    public String getIos_store_id() {
        return ios_store_id;
    }

    public void setIos_store_id(String ios_store_id) {
        this.ios_store_id = ios_store_id;
    }

    public String getShare_button_text() {
        return share_button_text;
    }

    public void setShare_button_text(String share_button_text) {
        this.share_button_text = share_button_text;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getWeb_url() {
        return web_url;
    }

    public void setWeb_url(String web_url) {
        this.web_url = web_url;
    }
}
