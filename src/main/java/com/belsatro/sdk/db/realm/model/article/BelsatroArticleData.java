/*
 * Holds one article as a Realm model and builds it from server JSON in two ways. readData makes a
 * detached article whose image, navigation, styles and field lists come from the nested types'
 * readData methods. readSingleArticle looks the key up in the given Realm and may return the
 * stored article untouched. Otherwise it writes the JSON values onto the stored or new article,
 * copying each nested object into the Realm as it goes. Both methods need an "article_key" entry
 * and skip keys they do not know. Image choosing and update checks are handed to helper utilities,
 * with this article as the argument.
 */
package com.belsatro.sdk.db.realm.model.article;

import android.text.TextUtils;

import com.belsatro.sdk.db.realm.model.BelsatroImageData;
import com.belsatro.sdk.db.realm.model.DataUpdateInterface;
import com.belsatro.sdk.db.realm.model.ImageIdentifierInterface;
import com.belsatro.sdk.db.realm.model.app.BelsatroNavigationData;
import com.belsatro.sdk.service.image.ImageRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import app.helper.DataUpdateUtil;
import app.helper.ImageChooserUtil;
import app.media2.ImageSize;
import app.resources2.RealmModelHelper;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.gson.stream.JsonReader;

import app.log.Logger2;

import org.json.JSONException;
import org.json.JSONObject;

import util.StringUtils;

/**
 * Database element that holds information about single article.
 */
public class BelsatroArticleData extends RealmObject
        implements ImageIdentifierInterface, DataUpdateInterface {
    /**
     * Log tag used when the stored custom data cannot be parsed as JSON.
     */
    private static final String TAG = "ArticleData";

    /**
     * Unique identifier of article.
     */
    @PrimaryKey
    private String article_key;

    /**
     * Creation date of article.
     */
    private Date created;

    /**
     * Raw JSON object as string that holds all custom data for article.
     */
    private String custom_data;

    /**
     * Raw description of article.
     */
    private String description;

    /**
     * List of fields that has information about element like images, text and other components.
     */
    private RealmList<ArticleFieldData> fields;

    /**
     * Image of article.
     */
    private BelsatroImageData image;

    /**
     * Image id kept on the article itself; getImage_id reads it only when no image object is
     * linked.
     */
    private String image_id;

    /**
     * Time when article was updated locally.
     */
    private Date internalUpdateTime;

    /**
     * Article navigation information.
     */
    private BelsatroNavigationData navigation;

    private BelsatroStyle style;

    /**
     * Fields read from the "thumbnail_fields" array, kept apart from the main fields list and
     * never touching internalUpdateTime.
     */
    private RealmList<ArticleFieldData> thumbnail_fields;

    private BelsatroStyle thumbnail_style;

    /**
     * Time when article raw data was updated.
     */
    private Date updated;

    /**
     * Article title.
     */
    private String title;

    /**
     * Realm needs a public no-argument constructor to create model instances.
     */
    public BelsatroArticleData() {}

    /**
     * Method that returns model class from realm database. Note that return model can be null or invalid.
     * @param realm Realm version data file which contains models.
     * @param article_key Unique identifier of article.
     * @return Article data / null.
     */
    public static BelsatroArticleData getArticle(Realm realm, String article_key) {
        // Matches on the primary key, so at most one article can be found; findFirst gives null
        // when none matches.
        return realm.where(BelsatroArticleData.class).equalTo("article_key", article_key).findFirst();
    }

    /**
     * Method to read article data from JSON.
     * @param ob JSON object.
     * @return Parsed object / null if invalid.
     */
    public static BelsatroArticleData readData(JsonObject ob) {
        if(ob == null) {
            return null;
        }
        // Without a key no object is built, since article_key is the primary key both readers
        // depend on.
        String article_key;
        JsonElement et = ob.get("article_key");
        if(et != null) {
            article_key = et.getAsString();
        } else {
            return null;
        }

        BelsatroArticleData res = new BelsatroArticleData();
        res.setArticle_key(article_key);
        // Entries are handled in the JSON object's own order; the "article_key" entry and any
        // unknown key fall through the switch untouched.
        Set<Map.Entry<String, JsonElement>> set = ob.entrySet();
        for(Map.Entry<String, JsonElement> en : set) {
            switch (en.getKey()) {

                case "image":
                    // Nested values go through each type's readData, so nothing here touches a
                    // Realm and the result is a detached object.
                    JsonObject obih = en.getValue().getAsJsonObject();
                    BelsatroImageData imq = BelsatroImageData.readData(obih);
                    res.setImage(imq);
                    break;
                case "created":
                    // A JSON null or an empty string leaves the date unset instead of being
                    // parsed.
                    String created = en.getValue().isJsonNull() ? null : en.getValue().getAsString();
                    if(!TextUtils.isEmpty(created)) {
                        res.setCreated(BelsatroUtil.time().parseServerTime(created));
                    }
                    break;
                case "updated":
                    String updated = en.getValue().isJsonNull() ? null : en.getValue().getAsString();
                    if(!TextUtils.isEmpty(updated)) {
                        res.setUpdated(BelsatroUtil.time().parseServerTime(updated));
                    }
                    break;
                case "title":
                    res.setTitle(en.getValue().getAsString());
                    break;
                case "description":
                    res.setDescription(en.getValue().getAsString());
                    break;
                case "navigation": {
                    JsonObject cdob = en.getValue().getAsJsonObject();
                    BelsatroNavigationData rnav = BelsatroNavigationData.readData(cdob);
                    res.setNavigation(rnav);
                    break;
                }
                case "fields":
                    JsonArray fob = en.getValue().getAsJsonArray();
                    RealmList<ArticleFieldData> fdata = new RealmList<>();
                    fdata.addAll(ArticleFieldData.readDataArray(fob));
                    res.setFields(fdata);
                    // The local update time is stamped only when a "fields" array is present, so
                    // article JSON without fields leaves internalUpdateTime null.
                    res.setInternalUpdateTime(new Date());
                    break;
                case "custom_data":
                    JsonObject obc = en.getValue().getAsJsonObject();
                    // Kept as the object's serialized text; getCustom_data parses it back on
                    // demand.
                    res.setCustom_data(obc.toString());
                    break;
                case "style":
                    JsonObject bbd = en.getValue().getAsJsonObject();
                    BelsatroStyle cs = BelsatroStyle.readData(bbd);
                    res.setStyle(cs);
                    break;
                case "thumbnail_style":
                    JsonObject bbdd = en.getValue().getAsJsonObject();
                    BelsatroStyle ccs = BelsatroStyle.readData(bbdd);
                    res.setThumbnail_style(ccs);
                    break;
                case "thumbnail_fields":
                    JsonArray thmfob = en.getValue().getAsJsonArray();
                    RealmList<ArticleFieldData> thmfdata = new RealmList<>();
                    thmfdata.addAll(ArticleFieldData.readDataArray(thmfob));
                    res.setThumbnail_fields(thmfdata);
                    break;
            }
        }
        return res;
    }

    /**
     * Reads the whole next JSON object from the stream into memory, then parses it through the
     * JsonObject overload.
     */
    public static BelsatroArticleData readSingleArticle(Realm realm, JsonReader in) {
        return readSingleArticle(realm, BelsatroUtil.api().readJsonObject(in));
    }

    /**
     * Reads article from JSON into the stored article with the same key, or into a new one.
     * A stored article that already has fields is returned as it is when the helper's "updated" check passes.
     */
    public static BelsatroArticleData readSingleArticle(Realm realm, JsonObject ob) {
        if(ob == null) {
            return null;
        }

        String article_key;
        JsonElement et = ob.get("article_key");
        if(et != null) {
            article_key = et.getAsString();
        } else {
            return null;
        }

        // A found article is managed by the Realm, so the setters below change the stored row and
        // need an open write transaction; a new article made below stays unmanaged and this method
        // does not add it to the Realm.
        BelsatroArticleData res = RealmModelHelper.findByPrimaryKey(realm, BelsatroArticleData.class, article_key);
        // A stored article with an empty field list never takes this early return, so it is always
        // re-read from the JSON.
        if(res != null && !res.getFields().isEmpty() && RealmModelHelper.isOutdated(res, "updated", ob)) {
            return res;
        }

        if(res == null) {
            res = new BelsatroArticleData();
            res.setArticle_key(article_key);
        }

        Set<Map.Entry<String, JsonElement>> set = ob.entrySet();
        for(Map.Entry<String, JsonElement> en : set) {
            switch (en.getKey()) {

                case "image":
                    JsonObject obih = en.getValue().getAsJsonObject();
                    // A null result from readSingleImage leaves the current image in place;
                    // otherwise copyToRealmOrUpdate replaces a stored image with the same primary
                    // key instead of adding a second one.
                    BelsatroImageData imq = BelsatroImageData.readSingleImage(realm, obih);
                    if(imq != null) {
                        res.setImage(realm.copyToRealmOrUpdate(imq));
                    }
                    break;
                case "created":
                    String created = en.getValue().isJsonNull() ? null : en.getValue().getAsString();
                    // Same rule as "updated": a JSON null or an empty string keeps whatever date
                    // the article already has.
                    if(!StringUtils.isNullOrEmpty(created)) {
                        res.setCreated(BelsatroUtil.time().parseServerTime(created));
                    }
                    break;
                case "updated":
                    String updated = en.getValue().isJsonNull() ? null : en.getValue().getAsString();
                    if(!TextUtils.isEmpty(updated)) {
                        res.setUpdated(BelsatroUtil.time().parseServerTime(updated));
                    }
                    break;
                case "title":
                    res.setTitle(en.getValue().getAsString());
                    break;
                case "description":
                    res.setDescription(en.getValue().getAsString());
                    break;
                case "navigation": {
                    JsonObject cdob = en.getValue().getAsJsonObject();
                    BelsatroNavigationData rnav =
                            BelsatroNavigationData.readNavigation(realm, cdob);
                    if(rnav != null) {
                        // copyToRealm adds a new stored navigation object on every read; the
                        // previously linked one is only unlinked, not deleted here.
                        res.setNavigation(realm.copyToRealm(rnav));
                    }
                    break;
                }
                case "fields":

                    JsonArray fields = en.getValue().getAsJsonArray();
                    RealmList<ArticleFieldData> fdata = new RealmList<>();
                    // Each parsed field is copied into the Realm one by one and the whole list is
                    // replaced, so order follows parseSFields and the old field objects are not
                    // removed by this method.
                    List<ArticleFieldData> parsed_fields = ArticleFieldData.parseSFields(realm, fields);
                    for(ArticleFieldData fs : parsed_fields) {
                        fdata.add(realm.copyToRealm(fs));
                    }

                    res.setFields(fdata);
                    // As in readData, internalUpdateTime is stamped only when the JSON carries
                    // "fields".
                    res.setInternalUpdateTime(new Date());
                    break;
                case "custom_data":
                    JsonObject obc = en.getValue().getAsJsonObject();
                    res.setCustom_data(obc.toString());
                    break;
                case "style":
                    JsonObject bbd = en.getValue().getAsJsonObject();
                    // Like navigation, a non-null style is added to the Realm as a new object, and
                    // a null result keeps the current style.
                    BelsatroStyle cs = BelsatroStyle.readStyle(realm, bbd);
                    if(cs != null) {
                        res.setStyle(realm.copyToRealm(cs));
                    }
                    break;
                case "thumbnail_style":
                    JsonObject bbdd = en.getValue().getAsJsonObject();
                    BelsatroStyle ccs = BelsatroStyle.readStyle(realm, bbdd);
                    if(ccs != null) {
                        res.setThumbnail_style(realm.copyToRealm(ccs));
                    }
                    break;
                case "thumbnail_fields":

                    JsonArray thmfields = en.getValue().getAsJsonArray();
                    RealmList<ArticleFieldData> thmfdata = new RealmList<>();
                    // Thumbnail fields go through the same copy-and-replace steps as the main
                    // fields.
                    List<ArticleFieldData> thm_parsed_fields = ArticleFieldData.parseSFields(realm, thmfields);
                    for(ArticleFieldData fs : thm_parsed_fields) {
                        thmfdata.add(realm.copyToRealm(fs));
                    }

                    res.setThumbnail_fields(thmfdata);
                    break;
            }
        }
        return res;
    }

    public String getArticle_key() {return article_key;}

    public void setArticle_key(String article_key) {
        this.article_key = article_key;
    }

    public Date getCreated() {return created;}

    public void setCreated(Date created) {
        this.created = created;
    }

    /**
     * @return Custom data for article as JSON object. Note that possibly null on invalid data.
     */
    public JSONObject getCustom_data() {
        // Parses the stored text anew on each call, so every call returns a separate JSONObject
        // and edits made to it are not saved back.
        try {
            if(custom_data == null) {
                return null;
            }
            // For example the text {"a":1} gives an object with key a, while invalid text such as
            // { throws JSONException, which is logged and turned into null.
            return new JSONObject(custom_data);
        } catch(JSONException et) {
            Logger2.logInfo(TAG, "Unable to make custom data JSON");
            return null;
        }
    }

    /**
     * Set custom data as raw JSON string. The string is not validated here.
     * @param custom_data JSON data as string.
     */
    public void setCustom_data(String custom_data) {
        // Callers pass serialized JSON, as readData does with the object's toString; bad text only
        // shows up later as null from getCustom_data.
        this.custom_data = custom_data;
    }

    public String getDescription() {return description;}

    public void setDescription(String description) {
        this.description = description;
    }

    public RealmList<ArticleFieldData> getFields() {
        return fields;
    }

    public void setFields(RealmList<ArticleFieldData> fields) {
        this.fields = fields;
    }

    @Override
    public BelsatroImageData getImage() {
        return image;
    }

    public void setImage(BelsatroImageData image) {
        this.image = image;
    }

    @Override
    public ImageRequest getImageChooser() {
        // Passes this article to the helper, which works from the image data this article exposes
        // through the interface.
        return ImageChooserUtil.getImageChooser2(this);
    }

    @Override
    public ImageRequest getImageChooser(ImageSize imageSize) {
        return ImageChooserUtil.getImageChooserWithCallback(this, imageSize);
    }

    @Override
    public String getImage_id() {
        // The linked image's id wins over the image_id field; with an image whose id is "x" and
        // image_id "y", the result is "x".
        if(getImage() != null) {
            return getImage().getImage_id();
        }
        return image_id;
    }

    public void setImage_id(String image_id) {
        this.image_id = image_id;
    }

    @Override
    public Date getInternalUpdateTime() {
        return internalUpdateTime;
    }

    @Override
    public void setInternalUpdateTime(Date internalUpdateTime) {
        this.internalUpdateTime = internalUpdateTime;
    }

    @Override
    public Date getInternalActiveUpdateTime() {
        // Worked out by DataUpdateUtil from this article on each call rather than read from a
        // stored field.
        return DataUpdateUtil.getUpdateDate(this);
    }

    @Override
    public boolean hasActiveData() {
        // Decided by DataUpdateUtil from this article each time it is asked.
        return DataUpdateUtil.isDataUpdated(this);
    }

    public BelsatroNavigationData getNavigation() {
        return navigation;
    }

    public void setNavigation(BelsatroNavigationData navigation) {
        this.navigation = navigation;
    }

    public BelsatroStyle getStyle() {
        return style;
    }

    public void setStyle(BelsatroStyle style) {
        this.style = style;
    }

    public RealmList<ArticleFieldData> getThumbnail_fields() {
        return thumbnail_fields;
    }

    public void setThumbnail_fields(RealmList<ArticleFieldData> thumbnail_fields) {
        this.thumbnail_fields = thumbnail_fields;
    }

    public BelsatroStyle getThumbnail_style() {
        return thumbnail_style;
    }

    public void setThumbnail_style(BelsatroStyle thumbnail_style) {
        this.thumbnail_style = thumbnail_style;
    }

    public Date getUpdated() {
        return updated;
    }

    public void setUpdated(Date updated) {
        this.updated = updated;
    }

    public String getTitle() {return title;}

    public void setTitle(String title) {
        this.title = title;
    }

}
