/*
 * Holds the settings of one embedded animation as a Realm object and builds it from a Gson
 * JsonObject. readData lets the Expose-aware Gson parser fill the plain fields, then walks the
 * object's keys itself to copy lottie_animation as a string and custom_data as serialized JSON
 * text. Public getters and setters go through the realmGet$/realmSet$ pairs, so a Realm proxy
 * subclass that overrides those pairs serves stored values while a plain instance uses the fields
 * directly. getCustom_data turns the stored text back into a JSONObject on each call.
 */
package com.belsatro.sdk.db.realm.model.app;

import com.belsatro.sdk.db.realm.BelsatroRealm;

import app.log.Logger2;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.com_belsatro_sdk_db_realm_model_app_BelsatroAnimationDataRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BelsatroAnimationData extends RealmObject
        implements com_belsatro_sdk_db_realm_model_app_BelsatroAnimationDataRealmProxyInterface {

    private static final String TAG = "BelsatroAnimationData";

    @Expose
    private String embedded_animation_id;

    /**
     * Marked as neither serialized nor deserialized, so Gson leaves it empty and readData fills it
     * from the "lottie_animation" key.
     */
    @Expose(serialize = false, deserialize = false)
    private String lottie_animation;

    /**
     * The JSON key is "is_pause" rather than the field name, so {"is_pause": true} sets this field
     * to true; the other boolean fields follow the same "is_" pattern.
     */
    @Expose
    @SerializedName("is_pause")
    private boolean pause;

    @Expose
    @SerializedName("is_auto_play")
    private boolean auto_play;

    @Expose
    private int repeat_count;

    @Expose
    private int min_frame;

    @Expose
    private int max_frame;

    @Expose
    @SerializedName("is_background")
    private boolean background;

    /**
     * Kept as JSON text because the field is a String; getCustom_data parses it back on demand.
     */
    @Expose(serialize = false, deserialize = false)
    private String custom_data;

    public BelsatroAnimationData() {
        // A Realm proxy subclass gets its object context injected here before any accessor runs; a
        // plain unmanaged instance skips this.
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    /**
     * Returns null for null input; otherwise returns a new unmanaged object, and keys other than
     * the two handled in the loop only reach it through Gson.
     */
    public static BelsatroAnimationData readData(final JsonObject json) {
        if(json == null)
            return null;

        final Gson gson = BelsatroRealm.getExposeGsonParser();
        BelsatroAnimationData data = gson.fromJson(json, BelsatroAnimationData.class);
        // Fields excluded from Gson are read by hand
        for(Map.Entry<String, JsonElement> entry : json.entrySet()) {
            final String key = entry.getKey();
            switch(key) {
                case "lottie_animation" :
                    // getAsString expects a primitive value; a nested object or array under this
                    // key makes Gson throw.
                    data.setLottie_animation(entry.getValue().getAsString());
                    break;
                case "custom_data" :
                    // The value must be a JSON object, or getAsJsonObject throws; the object is
                    // stored as its text, so {"a":1} becomes the string {"a":1}.
                    data.setCustom_data(entry.getValue().getAsJsonObject().toString());
                    break;
            }
        }
        return data;
    }

    /**
     * The realmGet$/realmSet$ methods only read and write the fields; the public accessors below
     * call them instead of the fields so that proxy overrides take effect.
     */
    @Override
    public String realmGet$embedded_animation_id() {
        return embedded_animation_id;
    }

    @Override
    public void realmSet$embedded_animation_id(final String embedded_animation_id) {
        this.embedded_animation_id = embedded_animation_id;
    }

    @Override
    public String realmGet$lottie_animation() {
        return lottie_animation;
    }

    @Override
    public void realmSet$lottie_animation(final String lottie_animation) {
        this.lottie_animation = lottie_animation;
    }

    @Override
    public boolean realmGet$pause() {
        return pause;
    }

    @Override
    public void realmSet$pause(final boolean pause) {
        this.pause = pause;
    }

    @Override
    public boolean realmGet$auto_play() {
        return auto_play;
    }

    @Override
    public void realmSet$auto_play(final boolean auto_play) {
        this.auto_play = auto_play;
    }

    @Override
    public int realmGet$repeat_count() {
        return repeat_count;
    }

    @Override
    public void realmSet$repeat_count(final int repeat_count) {
        this.repeat_count = repeat_count;
    }

    @Override
    public int realmGet$min_frame() {
        return min_frame;
    }

    @Override
    public void realmSet$min_frame(final int min_frame) {
        this.min_frame = min_frame;
    }

    @Override
    public int realmGet$max_frame() {
        return max_frame;
    }

    @Override
    public void realmSet$max_frame(final int max_frame) {
        this.max_frame = max_frame;
    }

    @Override
    public boolean realmGet$background() {
        return background;
    }

    @Override
    public void realmSet$background(final boolean background) {
        this.background = background;
    }

    @Override
    public String realmGet$custom_data() {
        return custom_data;
    }

    @Override
    public void realmSet$custom_data(final String custom_data) {
        this.custom_data = custom_data;
    }

    public String getEmbedded_animation_id() {
        return realmGet$embedded_animation_id();
    }

    public void setEmbedded_animation_id(final String embedded_animation_id) {
        realmSet$embedded_animation_id(embedded_animation_id);
    }

    public String getLottie_animation() {
        return realmGet$lottie_animation();
    }

    public void setLottie_animation(final String lottie_animation) {
        realmSet$lottie_animation(lottie_animation);
    }

    public boolean isPause() {
        return realmGet$pause();
    }

    public void setPause(final boolean pause) {
        realmSet$pause(pause);
    }

    public boolean isAuto_play() {
        return realmGet$auto_play();
    }

    public void setAuto_play(final boolean auto_play) {
        realmSet$auto_play(auto_play);
    }

    public int getRepeat_count() {
        return realmGet$repeat_count();
    }

    public void setRepeat_count(final int repeat_count) {
        realmSet$repeat_count(repeat_count);
    }

    public int getMin_frame() {
        return realmGet$min_frame();
    }

    public void setMin_frame(final int min_frame) {
        realmSet$min_frame(min_frame);
    }

    public int getMax_frame() {
        return realmGet$max_frame();
    }

    public void setMax_frame(final int max_frame) {
        realmSet$max_frame(max_frame);
    }

    public boolean isBackground() {
        return realmGet$background();
    }

    public void setBackground(final boolean background) {
        realmSet$background(background);
    }

    /**
     * Builds a new JSONObject from the stored text on every call, so changes to the returned
     * object are not written back; unset or unparsable text yields null, the latter with a log
     * line.
     */
    public JSONObject getCustom_data() {
        try {
            if(realmGet$custom_data() == null)
                return null;
            return new JSONObject(realmGet$custom_data());
        } catch(JSONException e) {
            Logger2.logInfo(TAG, "Unable to make custom data JSON");
        }
        return null;
    }

    public void setCustom_data(final String custom_data) {
        realmSet$custom_data(custom_data);
    }
}
