/*
 * Stores one video record in Realm, with its playback streams, preview image, ad slots and
 * free-form custom data, and builds such records from Gson JSON. readSingleVideo looks up the
 * stored row by video_id, or makes a new unmanaged object, then overwrites only the fields present
 * in the JSON and copies nested image, stream and ad objects into the given Realm. readData builds
 * the same shape fully unmanaged, with no lookup and no writes. getVideoUrl and getAspectRatio
 * take the first non-null stream in the order hls, large, medium, small. hasVideo combines that
 * URL with external_link and embedded to decide whether anything is playable.
 */
package com.belsatro.sdk.db.realm.model;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import app.helper.ImageChooserUtil;
import app.log.Logger2;
import app.media2.ImageSize;

import com.belsatro.sdk.db.realm.BelsatroRealm;
import com.belsatro.sdk.db.realm.model.article.BelsatroAdData;
import com.belsatro.sdk.service.image.ImageRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.com_belsatro_sdk_db_realm_model_BelsatroVideoDataRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.util.Date;
import java.util.Map;

import com.google.gson.stream.JsonReader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ImageIdentifierInterface through the image field, so image choosers can handle videos
 * the same way as other models that carry an image.
 */
public class BelsatroVideoData extends RealmObject implements ImageIdentifierInterface,
        com_belsatro_sdk_db_realm_model_BelsatroVideoDataRealmProxyInterface {
    private static final String TAG = "BelsatroVideoData";
    /**
     * Primary key; getSingleVideo queries it by the literal name "video_id", so a rename must
     * update that query string too.
     */
    @PrimaryKey
    private String video_id;
    private String title;
    private String external_link;
    private String embedded;
    private long duration;
    private BelsatroImageData image;
    /**
     * First choice in the stream order used by getVideoUrl and getAspectRatio; neither reader here
     * fills it from JSON.
     */
    private BelsatroVideoStream hls;
    private BelsatroVideoStream large;
    private BelsatroVideoStream medium;
    private BelsatroVideoStream small;
    private int width;
    private int height;
    private String file_extension;
    private Date created;
    private String source;
    /**
     * Holds JSON object text rather than an object; getCustom_data parses it back on each read.
     */
    private String custom_data;

    // Ad data
    private BelsatroAdData ad_preroll;
    private BelsatroAdData ad_midroll;
    private BelsatroAdData ad_postroll;
    private BelsatroAdData ad_pause;

    /**
     * Returns the first row whose video_id equals videoId, or null if none exists; the result is
     * managed and bound to the given Realm.
     */
    public static BelsatroVideoData getSingleVideo(Realm realm, String videoId) {
        return realm.where(BelsatroVideoData.class).equalTo("video_id", videoId).findFirst();
    }

    /**
     * TextUtils.isEmpty treats null and "" alike, so a video whose only source is a stream with an
     * empty link counts as having no video.
     */
    public static boolean hasVideo(BelsatroVideoData video) {
        return video != null && (!TextUtils.isEmpty(video.getVideoUrl()) ||
                !TextUtils.isEmpty(video.getExternal_link()) ||
                !TextUtils.isEmpty(video.getEmbedded()));
    }

    /**
     * A Realm proxy subclass needs its object context injected when built; for a plain unmanaged
     * instance the instanceof test is false and nothing runs.
     */
    public BelsatroVideoData() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public String getVideo_id() {
        return realmGet$video_id();
    }

    public void setVideo_id(String video_id) {
        realmSet$video_id(video_id);
    }

    public String getTitle() {
        return realmGet$title();
    }

    public void setTitle(String title) {
        realmSet$title(title);
    }

    public String getExternal_link() {
        return realmGet$external_link();
    }

    public void setExternal_link(String external_link) {
        realmSet$external_link(external_link);
    }

    public String getEmbedded() {
        return realmGet$embedded();
    }

    public void setEmbedded(String embedded) {
        realmSet$embedded(embedded);
    }

    public long getDuration() {
        return realmGet$duration();
    }

    public void setDuration(long duration) {
        realmSet$duration(duration);
    }

    @Override
    public BelsatroImageData getImage() {
        return realmGet$image();
    }

    public void setImage(BelsatroImageData image) {
        realmSet$image(image);
    }

    /**
     * Passes this object as the image identifier, so the chooser reads getImage and getImage_id
     * from here.
     */
    @Override
    public ImageRequest getImageChooser() {
        return ImageChooserUtil.getImageChooser2(this);
    }

    @Override
    public ImageRequest getImageChooser(ImageSize sizePx) {
        return ImageChooserUtil.getImageChooserWithCallback(this, sizePx);
    }

    /**
     * Null-safe: a video with no image linked reports a null image id instead of throwing.
     */
    @Override
    public String getImage_id() {
        return getImage() != null ? getImage().getImage_id() : null;
    }

    public BelsatroVideoStream getHls() {
        return realmGet$hls();
    }

    public void setHls(BelsatroVideoStream hls) {
        realmSet$hls(hls);
    }

    public BelsatroVideoStream getLarge() {
        return realmGet$large();
    }

    public void setLarge(BelsatroVideoStream large) {
        realmSet$large(large);
    }

    public BelsatroVideoStream getMedium() {
        return realmGet$medium();
    }

    public void setMedium(BelsatroVideoStream medium) {
        realmSet$medium(medium);
    }

    public BelsatroVideoStream getSmall() {
        return realmGet$small();
    }

    public void setSmall(BelsatroVideoStream small) {
        realmSet$small(small);
    }

    public int getWidth() {
        return realmGet$width();
    }

    public void setWidth(int width) {
        realmSet$width(width);
    }

    public int getHeight() {
        return realmGet$height();
    }

    public void setHeight(int height) {
        realmSet$height(height);
    }

    public String getFile_extension() {
        return realmGet$file_extension();
    }

    public void setFile_extension(String file_extension) {
        realmSet$file_extension(file_extension);
    }

    public Date getCreated() {
        return realmGet$created();
    }

    public void setCreated(Date created) {
        realmSet$created(created);
    }

    public String getSource() {
        return realmGet$source();
    }

    public void setSource(String source) {
        realmSet$source(source);
    }

    /**
     * Builds a new JSONObject on every call, so edits to the returned object are not saved back.
     * Returns null both when nothing is stored and when the stored text is not valid JSON; the
     * latter is only logged at info level.
     */
    @Nullable
    public JSONObject getCustom_data() {
        try {
            if(realmGet$custom_data() == null) {
                return null;
            }

            return new JSONObject(realmGet$custom_data());
        } catch (JSONException e) {
            Logger2.logInfo(TAG, "Unable to make custom data JSON");
            return null;
        }
    }

    /**
     * Expects JSON object text; other text is kept as is, and getCustom_data later returns null
     * for it.
     */
    public void setCustom_data(String custom_data) {
        realmSet$custom_data(custom_data);
    }

    public BelsatroAdData getAd_preroll() {
        return realmGet$ad_preroll();
    }

    public void setAd_preroll(BelsatroAdData ad_preroll) {
        realmSet$ad_preroll(ad_preroll);
    }

    public BelsatroAdData getAd_midroll() {
        return realmGet$ad_midroll();
    }

    public void setAd_midroll(BelsatroAdData ad_midroll) {
        realmSet$ad_midroll(ad_midroll);
    }

    public BelsatroAdData getAd_postroll() {
        return realmGet$ad_postroll();
    }

    public void setAd_postroll(BelsatroAdData ad_postroll) {
        realmSet$ad_postroll(ad_postroll);
    }

    public BelsatroAdData getAd_pause() {
        return realmGet$ad_pause();
    }

    public void setAd_pause(BelsatroAdData ad_pause) {
        realmSet$ad_pause(ad_pause);
    }

    /**
     * Upsert reader. Null JSON or a missing video_id yields null. Otherwise the stored row for
     * that id is reused, or a new unmanaged object is made. Keys missing from the JSON leave
     * existing values as they are, and unknown keys are ignored. Setters on a managed row and the
     * copyToRealm calls write to the database, so this must run inside a write transaction on
     * realm. A newly made object comes back unmanaged, and the caller must copy it in to persist
     * it.
     */
    public static BelsatroVideoData readSingleVideo(Realm realm, @Nullable JsonObject videoJsonObject) {
        if (videoJsonObject == null) {
            return null;
        }

        JsonElement dataJsonElement = videoJsonObject.get("video_id");

        if(dataJsonElement == null) {
            return null;
        }

        // A JSON null value is a JsonNull, not Java null, so it passes the check above and
        // getAsString then throws.
        String id = dataJsonElement.getAsString();

        BelsatroVideoData singleVideoData = getSingleVideo(realm, id);

        if (singleVideoData == null) {
            // The id is set before any other field, so a later copy into Realm carries its primary
            // key.
            singleVideoData = new BelsatroVideoData();
            singleVideoData.setVideo_id(id);
        }

        Gson gsonParser = BelsatroRealm.getGsonParser();

        // Fields are applied in the JSON's entry order; each case replaces only its own field.
        for (Map.Entry<String, JsonElement> entry : videoJsonObject.entrySet()) {
            switch (entry.getKey()) {
                case "title":
                    singleVideoData.setTitle(entry.getValue().getAsString());
                    break;
                case "external_link":
                    singleVideoData.setExternal_link(entry.getValue().getAsString());
                    break;
                case "embedded":
                    singleVideoData.setEmbedded(entry.getValue().getAsString());
                    break;
                case "duration":
                    singleVideoData.setDuration(entry.getValue().getAsLong());
                    break;
                case "image":
                    // readSingleImage may return null, and then the image link is cleared.
                    // Otherwise copyToRealmOrUpdate stores the image, updating any row with the
                    // same primary key, and the managed copy is linked.
                    BelsatroImageData image = BelsatroImageData.readSingleImage(realm, entry.getValue().getAsJsonObject());
                    if(image != null) {
                        singleVideoData.setImage(realm.copyToRealmOrUpdate(image));
                    } else {
                        singleVideoData.setImage(null);
                    }
                    break;
                case "large":
                    // Gson maps the value to an unmanaged stream, and copyToRealm inserts it as a
                    // new managed object before it is linked. A JSON null makes fromJson return
                    // null, which copyToRealm rejects with an exception.
                    singleVideoData.setLarge(realm.copyToRealm(gsonParser.fromJson(entry.getValue(), BelsatroVideoStream.class)));
                    break;
                case "medium":
                    singleVideoData.setMedium(realm.copyToRealm(gsonParser.fromJson(entry.getValue(), BelsatroVideoStream.class)));
                    break;
                case "small":
                    singleVideoData.setSmall(realm.copyToRealm(gsonParser.fromJson(entry.getValue(), BelsatroVideoStream.class)));
                    break;
                case "width":
                    singleVideoData.setWidth(entry.getValue().getAsInt());
                    break;
                case "height":
                    singleVideoData.setHeight(entry.getValue().getAsInt());
                    break;
                case "source":
                    singleVideoData.setSource(entry.getValue().getAsString());
                    break;
                case "file_extension":
                    singleVideoData.setFile_extension(entry.getValue().getAsString());
                    break;
                case "created":
                    // The server time string is turned into a Date by the shared time helper; the
                    // format is defined there.
                    singleVideoData.setCreated(BelsatroUtil.time().parseServerTime(entry.getValue().getAsString()));
                    break;
                case "custom_data":
                    // The nested object is serialized back to text for storage. A value that is
                    // not a JSON object makes getAsJsonObject throw.
                    singleVideoData.setCustom_data(entry.getValue().getAsJsonObject().toString());
                    break;

                case "ad_preroll":
                    // A null result from readAdData clears the slot; otherwise the managed copy
                    // from copyToRealmOrUpdate is linked, not the parsed instance.
                    BelsatroAdData newPreroll = BelsatroAdData.readAdData(realm, entry.getValue().getAsJsonObject());
                    if(newPreroll != null) newPreroll = realm.copyToRealmOrUpdate(newPreroll);
                    singleVideoData.setAd_preroll(newPreroll);
                    break;
                case "ad_midroll":
                    BelsatroAdData newMidroll = BelsatroAdData.readAdData(realm, entry.getValue().getAsJsonObject());
                    if(newMidroll != null) newMidroll = realm.copyToRealmOrUpdate(newMidroll);
                    singleVideoData.setAd_midroll(newMidroll);
                    break;
                case "ad_postroll":
                    BelsatroAdData newPostroll = BelsatroAdData.readAdData(realm, entry.getValue().getAsJsonObject());
                    if(newPostroll != null) newPostroll = realm.copyToRealmOrUpdate(newPostroll);
                    singleVideoData.setAd_postroll(newPostroll);
                    break;
                case "ad_pause":
                    BelsatroAdData newPause = BelsatroAdData.readAdData(realm, entry.getValue().getAsJsonObject());
                    if(newPause != null) newPause = realm.copyToRealmOrUpdate(newPause);
                    singleVideoData.setAd_pause(newPause);
                    break;
                default:
                    break;
            }
        }

        return singleVideoData;
    }

    /**
     * Builds a detached object without touching any Realm, so it needs no transaction. Nested
     * image, stream and ad objects are unmanaged too, so the whole graph can be copied in later.
     * Unlike readSingleVideo, any non-null JSON gives an object, and a missing video_id leaves the
     * id null.
     */
    public static BelsatroVideoData readData(JsonObject videoJsonObject) {
        if (videoJsonObject == null) {
            return null;
        }

        JsonElement dataJsonElement = videoJsonObject.get("video_id");

        String id = dataJsonElement != null ? dataJsonElement.getAsString() : null;

        BelsatroVideoData singleVideoData = new BelsatroVideoData();
        singleVideoData.setVideo_id(id);

        Gson gsonParser = BelsatroRealm.getGsonParser();

        for (Map.Entry<String, JsonElement> entry : videoJsonObject.entrySet()) {
            switch (entry.getKey()) {
                case "title":
                    singleVideoData.setTitle(entry.getValue().getAsString());
                    break;
                case "external_link":
                    singleVideoData.setExternal_link(entry.getValue().getAsString());
                    break;
                case "embedded":
                    singleVideoData.setEmbedded(entry.getValue().getAsString());
                    break;
                case "duration":
                    singleVideoData.setDuration(entry.getValue().getAsLong());
                    break;
                case "image":
                    // Unmanaged image from readData; nothing is stored.
                    singleVideoData.setImage(BelsatroImageData.readData(entry.getValue().getAsJsonObject()));
                    break;
                case "large":
                    // A JSON null here simply leaves the stream null, since nothing is copied into
                    // Realm.
                    singleVideoData.setLarge(gsonParser.fromJson(entry.getValue(), BelsatroVideoStream.class));
                    break;
                case "medium":
                    singleVideoData.setMedium(gsonParser.fromJson(entry.getValue(), BelsatroVideoStream.class));
                    break;
                case "small":
                    singleVideoData.setSmall(gsonParser.fromJson(entry.getValue(), BelsatroVideoStream.class));
                    break;
                case "width":
                    singleVideoData.setWidth(entry.getValue().getAsInt());
                    break;
                case "height":
                    singleVideoData.setHeight(entry.getValue().getAsInt());
                    break;
                case "source":
                    singleVideoData.setSource(entry.getValue().getAsString());
                    break;
                case "file_extension":
                    singleVideoData.setFile_extension(entry.getValue().getAsString());
                    break;
                case "created":
                    singleVideoData.setCreated(BelsatroUtil.time().parseServerTime(entry.getValue().getAsString()));
                    break;
                case "custom_data":
                    singleVideoData.setCustom_data(entry.getValue().getAsJsonObject().toString());
                    break;

                case "ad_preroll":
                    singleVideoData.setAd_preroll(BelsatroAdData.readData(entry.getValue().getAsJsonObject()));
                    break;
                case "ad_midroll":
                    singleVideoData.setAd_midroll(BelsatroAdData.readData(entry.getValue().getAsJsonObject()));
                    break;
                case "ad_postroll":
                    singleVideoData.setAd_postroll(BelsatroAdData.readData(entry.getValue().getAsJsonObject()));
                    break;
                case "ad_pause":
                    singleVideoData.setAd_pause(BelsatroAdData.readData(entry.getValue().getAsJsonObject()));
                    break;
                default:
                    break;
            }
        }

        return singleVideoData;
    }

    /**
     * Parses one JSON object from the reader, which moves the reader past it, then applies the
     * JsonObject overload with the same null rules.
     */
    public static BelsatroVideoData readSingleVideo(Realm realm, JsonReader jsonSource) {
        return readSingleVideo(realm, BelsatroUtil.api().readJsonObject(jsonSource));
    }

    /**
     * Returns the link of the first non-null stream in the order hls, large, medium, small,
     * without falling through on an empty link. For example, if hls exists with a null link and
     * large has a link, the result is null.
     */
    public String getVideoUrl() {
        if(getHls() != null) {
            return getHls().getLink();
        }

        if(getLarge() != null) {
            return getLarge().getLink();
        }

        if(getMedium() != null) {
            return getMedium().getLink();
        }

        if(getSmall() != null) {
            return getSmall().getLink();
        }

        return null;
    }

    /**
     * Same stream order as getVideoUrl. Returns -1f when no stream exists, so callers must check
     * for a negative value before using it as a ratio. For example, with only medium set, medium's
     * ratio is returned.
     */
    public float getAspectRatio() {
        if(getHls() != null) {
            return getHls().getAspectRatio();
        }

        if(getLarge() != null) {
            return getLarge().getAspectRatio();
        }

        if(getMedium() != null) {
            return getMedium().getAspectRatio();
        }

        if(getSmall() != null) {
            return getSmall().getAspectRatio();
        }

        return -1f;
    }

    /**
     * These accessors read and write plain fields on unmanaged instances. A Realm proxy subclass
     * overrides them to reach the database, so the public getters and setters go through them
     * rather than through the fields.
     */
    @Override
    public String realmGet$video_id() {
        return video_id;
    }

    @Override
    public void realmSet$video_id(String video_id) {
        this.video_id = video_id;
    }

    @Override
    public String realmGet$title() {
        return title;
    }

    @Override
    public void realmSet$title(String title) {
        this.title = title;
    }

    @Override
    public String realmGet$external_link() {
        return external_link;
    }

    @Override
    public void realmSet$external_link(String external_link) {
        this.external_link = external_link;
    }

    @Override
    public String realmGet$embedded() {
        return embedded;
    }

    @Override
    public void realmSet$embedded(String embedded) {
        this.embedded = embedded;
    }

    @Override
    public long realmGet$duration() {
        return duration;
    }

    @Override
    public void realmSet$duration(long duration) {
        this.duration = duration;
    }

    @Override
    public BelsatroImageData realmGet$image() {
        return image;
    }

    @Override
    public void realmSet$image(BelsatroImageData image) {
        this.image = image;
    }

    @Override
    public BelsatroVideoStream realmGet$hls() {
        return hls;
    }

    @Override
    public void realmSet$hls(BelsatroVideoStream hls) {
        this.hls = hls;
    }

    @Override
    public BelsatroVideoStream realmGet$large() {
        return large;
    }

    @Override
    public void realmSet$large(BelsatroVideoStream large) {
        this.large = large;
    }

    @Override
    public BelsatroVideoStream realmGet$medium() {
        return medium;
    }

    @Override
    public void realmSet$medium(BelsatroVideoStream medium) {
        this.medium = medium;
    }

    @Override
    public BelsatroVideoStream realmGet$small() {
        return small;
    }

    @Override
    public void realmSet$small(BelsatroVideoStream small) {
        this.small = small;
    }

    @Override
    public int realmGet$width() {
        return width;
    }

    @Override
    public void realmSet$width(int width) {
        this.width = width;
    }

    @Override
    public int realmGet$height() {
        return height;
    }

    @Override
    public void realmSet$height(int height) {
        this.height = height;
    }

    @Override
    public String realmGet$file_extension() {
        return file_extension;
    }

    @Override
    public void realmSet$file_extension(String file_extension) {
        this.file_extension = file_extension;
    }

    @Override
    public Date realmGet$created() {
        return created;
    }

    @Override
    public void realmSet$created(Date created) {
        this.created = created;
    }

    @Override
    public String realmGet$source() {
        return source;
    }

    @Override
    public void realmSet$source(String source) {
        this.source = source;
    }

    @Override
    public String realmGet$custom_data() {
        return custom_data;
    }

    @Override
    public void realmSet$custom_data(String custom_data) {
        this.custom_data = custom_data;
    }

    @Override
    public BelsatroAdData realmGet$ad_preroll() {
        return ad_preroll;
    }

    @Override
    public void realmSet$ad_preroll(BelsatroAdData ad_preroll) {
        this.ad_preroll = ad_preroll;
    }

    @Override
    public BelsatroAdData realmGet$ad_midroll() {
        return ad_midroll;
    }

    @Override
    public void realmSet$ad_midroll(BelsatroAdData ad_midroll) {
        this.ad_midroll = ad_midroll;
    }

    @Override
    public BelsatroAdData realmGet$ad_postroll() {
        return ad_postroll;
    }

    @Override
    public void realmSet$ad_postroll(BelsatroAdData ad_postroll) {
        this.ad_postroll = ad_postroll;
    }

    @Override
    public BelsatroAdData realmGet$ad_pause() {
        return ad_pause;
    }

    @Override
    public void realmSet$ad_pause(BelsatroAdData ad_pause) {
        this.ad_pause = ad_pause;
    }
}
