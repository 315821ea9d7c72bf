/*
 * Holds one navigation entry: a title, icons, an internal url with an error fallback url, a screen
 * key, toolbar and close flags, a target frame, custom data and a style. The BelsatroRealm Gson
 * parser fills the plain fields, then a key loop sets icon, alt_icon, style and custom_data by
 * hand. readData keeps these detached; readNavigation copies them into the given Realm. Instance
 * methods open the entry's link through BelsatroContentClickListener. The static helpers build the
 * fragment for a content bundle, map a target frame to a container id and send an analytics event.
 */
package com.belsatro.sdk.db.realm.model.app;

import com.belsatro.sdk.R;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.annotation.StringDef;

import com.belsatro.sdk.activity.content.BaseContentFragment;
import com.belsatro.sdk.activity.content.ContentPagerAdapter;
import com.belsatro.sdk.db.realm.BelsatroRealm;
import com.belsatro.sdk.db.realm.model.BelsatroImageData;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.service.analytics.BelsatroAnalytic;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;

import io.realm.Realm;
import io.realm.RealmObject;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.content.BelsatroContentClickListener;
import app.log.Logger2;
import app.core.BelsatroSettings;
import util.StringUtils;

@SuppressWarnings({"unused"})
public class BelsatroNavigationData extends RealmObject {

    private static final String TAG = "BelsatroNavigationData";

    @Expose
    private String title;
    // Excluded from Gson deserialization; the key loop in readData or readNavigation sets it
    // instead.
    @Expose(deserialize = false)
    private BelsatroImageData icon;
    @Expose(deserialize = false)
    private BelsatroImageData alt_icon;
    @Expose
    private String internal_url;
    @Expose
    private String screen_key;
    @Expose
    private String error_internal_url;
    @Expose
    private boolean is_toolbar_hidden;
    @Expose
    private boolean is_close_current_screen;
    @Expose
    private String target_frame_id;
    // Gson neither reads nor writes this field. It holds the "custom_data" object as JSON text,
    // and getCustom_data parses it again on demand.
    @Expose(deserialize = false, serialize = false)
    private String custom_data;
    @Expose(deserialize = false)
    private BelsatroStyle style;

    public BelsatroNavigationData() {

    }

    public static BelsatroNavigationData readData(JsonObject json) {
        if ( json == null ) {
            return null;
        }

        // Gson fills the scalar fields first. The loop then overwrites the nested fields that the
        // parse skips, so these two steps must stay in this order.
        BelsatroNavigationData data = BelsatroRealm.getExposeGsonParser().fromJson(json, BelsatroNavigationData.class);

        for ( Map.Entry<String, JsonElement> entry : json.entrySet() ) {
            switch (entry.getKey()){
                case "icon":
                    data.setIcon(BelsatroImageData.readData(entry.getValue().getAsJsonObject()));
                    break;
                case "alt_icon":
                    data.setAlt_icon(BelsatroImageData.readData(entry.getValue().getAsJsonObject()));
                    break;
                case "style":
                    data.setStyle(BelsatroStyle.readData(entry.getValue().getAsJsonObject()));
                    break;
                case "custom_data":
                    // Stored as the object's JSON text, because a Realm field can't hold a
                    // JsonObject. The value must be a JSON object, or getAsJsonObject throws.
                    data.setCustom_data(entry.getValue().getAsJsonObject().toString());
                    break;
            }
        }

        return data;
    }

    // Same parse as readData, but nested objects become managed rows in realm, so a write
    // transaction must be open. The returned entry itself stays unmanaged.
    public static BelsatroNavigationData readNavigation(Realm realm, JsonObject json) {
        if ( json == null ) {
            return null;
        }

        BelsatroNavigationData data = BelsatroRealm.getExposeGsonParser().fromJson(json, BelsatroNavigationData.class);

        for ( Map.Entry<String, JsonElement> entry : json.entrySet() ) {
            switch (entry.getKey()){
                case "icon":
                    BelsatroImageData icon = BelsatroImageData.readSingleImage(realm, entry.getValue().getAsJsonObject());
                    if ( icon != null ) {
                        // Images use copyToRealmOrUpdate, which reuses the stored row with the
                        // same primary key. The style below uses copyToRealm and gets a new row
                        // each time.
                        icon = realm.copyToRealmOrUpdate(icon);
                    }
                    data.setIcon(icon);
                    break;
                case "alt_icon":
                    BelsatroImageData alt_icon = BelsatroImageData.readSingleImage(realm, entry.getValue().getAsJsonObject());
                    if ( alt_icon != null ) {
                        alt_icon = realm.copyToRealmOrUpdate(alt_icon);
                    }
                    data.setAlt_icon(alt_icon);
                    break;
                case "style":
                    BelsatroStyle style = BelsatroStyle.readStyle(realm, entry.getValue().getAsJsonObject());
                    if(style != null){
                        style = realm.copyToRealm(style);
                    }
                    data.setStyle(style);
                    break;
                case "custom_data":
                    data.setCustom_data(entry.getValue().getAsJsonObject().toString());
                    break;
            }
        }

        return data;
    }

    @Override
    public boolean equals(Object obj) {
        if ( obj instanceof BelsatroNavigationData) {
            return TextUtils.equals(this.internal_url, ((BelsatroNavigationData) obj).getInternal_url());
        }
        return false;
    }

    // Sets only the link, not a screen key, unlike navigateToScreen.
    public BelsatroContentClickListener getOnBelsatroClickListener() {
        return new BelsatroContentClickListener().setLink(getInternal_url());
    }

    // With no screen key, the cache's default screen key is used instead. Content is then
    // opened with that key and the internal url.
    public void navigateToScreen() {
        String screenKey = getScreen_key();
        if ( StringUtils.isNullOrEmpty(screenKey) ) {
            screenKey = BelsatroSettings.getCache().getDefaultScreenKey();
        }

        new BelsatroContentClickListener()
                .setScreenKey(screenKey)
                .setLink(getInternal_url())
                .openContent();
    }

    // getter and setter methods
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public BelsatroImageData getIcon() {
        return icon;
    }

    public void setIcon(BelsatroImageData icon) {
        this.icon = icon;
    }

    public String getInternal_url() {
        return internal_url;
    }

    public String getScreen_key() {
        return screen_key;
    }

    public void setScreen_key(String screen_key) {
        this.screen_key = screen_key;
    }

    public void setInternal_url(String internal_url) {
        this.internal_url = internal_url;
    }

    public BelsatroImageData getAlt_icon() {
        return alt_icon;
    }

    public void setAlt_icon(BelsatroImageData alt_icon) {
        this.alt_icon = alt_icon;
    }

    public boolean isIs_toolbar_hidden() {
        return is_toolbar_hidden;
    }

    public void setIs_toolbar_hidden(boolean is_toolbar_hidden) {
        this.is_toolbar_hidden = is_toolbar_hidden;
    }

    public boolean isIs_close_current_screen() {
        return is_close_current_screen;
    }

    public void setIs_close_current_screen(boolean is_close_current_screen) {
        this.is_close_current_screen = is_close_current_screen;
    }

    public String getTarget_frame_id() {
        return target_frame_id;
    }

    public String getError_internal_url() {
        return error_internal_url;
    }

    public void setError_internal_url(String error_internal_url) {
        this.error_internal_url = error_internal_url;
    }

    public void setTarget_frame_id(String target_frame_id) {
        this.target_frame_id = target_frame_id;
    }

    public void setCustom_data(String custom_data) {
        this.custom_data = custom_data;
    }

    // Parses the stored text again on each call and returns a new object. It returns null when
    // nothing is stored, or when the text can't be parsed; the parse failure is logged at info
    // level.
    public @Nullable JSONObject getCustom_data() {
        JSONObject json = null;
        try{
            if(custom_data == null){
                return null;
            }
            json = new JSONObject(custom_data);
        }catch (JSONException e){
            Logger2.logInfo(TAG, "Unable to make custom data JSON");
        }
        return json;
    }

    public BelsatroStyle getStyle() {
        return style;
    }

    public void setStyle(BelsatroStyle style) {
        this.style = style;
    }

    public static final String TARGET_FRAME_MAIN = "main";

    // Lint accepts only TARGET_FRAME_MAIN for Strings annotated with TargetFrame. The annotation
    // is source-only and has no effect at runtime.
    @StringDef({TARGET_FRAME_MAIN})
    @Retention(RetentionPolicy.SOURCE)
    public @interface TargetFrame {}

    // Builds the fragment for the content type that BelsatroUtil.link reads from the bundle. When
    // none can be built and "intent_error_internal_url" is set, the error url becomes the internal
    // url and the method calls itself once more. The returned fragment receives the same bundle
    // instance, so the caller's bundle is changed too.
    public static BaseContentFragment getTargetFrame(Context context, Bundle bundle) {
        BaseContentFragment fragment = ContentPagerAdapter.createFragment(context, BelsatroUtil.link(bundle).getType(), bundle);
        //Check for error_internal_url if content cannot be created right now.
        if ( fragment == null ) {
            String errorLink = bundle.getString("intent_error_internal_url");
            if ( !StringUtils.isNullOrEmpty(errorLink) ) {
                // Clearing the error key before the recursive call limits the retry to one.
                // Example: url A fails with error url B, so the second call tries B with no error
                // url; if B also fails, the result is null.
                bundle.putString("intent_error_internal_url", null);
                bundle.putString("intent_internal_url", errorLink);
                return getTargetFrame(context, bundle);
            }
        }
        if ( fragment != null ) {
            if ( TextUtils.equals(bundle.getString("intent_belsatro_content_type"), "web") ) {
                //Disable the control bar when web content is shown
                bundle.putBoolean("intent_control_bar_enabled", false);
            }
            fragment.setArguments(bundle);
        }
        return fragment;
    }

    // The argument is ignored. Every target frame maps to the same content container, the screen's
    // content frame, so a frame navigation replaces the screen's page instead of covering it.
    public static int getTargetFrameID(String target_frame_id) {
        return R.id.content_frame;
    }

    // Sends an "internal_url" analytics event, with the target frame as its label and the url and
    // screen as extra values.
    public static void analyticsInternalUrl(String url, String screen, String target_frame) {
        BelsatroAnalytic.create("internal_url")
                .addString("label", target_frame)
                .addString("url", url)
                .addString("screen", screen)
                .send();
    }
}
