/*
 * Stores image records in Realm and turns server JSON into them. Instances carry the image fields
 * plus local bookkeeping: update time, the last list id and a comma-delimited set of list ids.
 * readImages walks a streamed response and parses each array element with readSingleImage. It then
 * merges the list membership, saves each image with copyToRealmOrUpdate, and caches the next-page
 * token. The query helpers read rows back by id, by list set or by list id. readData builds a
 * detached copy without touching a Realm. Reads that create or modify rows need the caller's Realm
 * to be in a write transaction.
 */
package com.belsatro.sdk.db.realm.model;

import util.StringUtils;

import com.belsatro.sdk.db.realm.model.app.BelsatroAnimationData;
import com.belsatro.sdk.service.image.ImageRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import app.media2.ImageSize;
import app.core.BelsatroSettings;
import app.helper.DataUpdateUtil;
import app.helper.ImageChooserUtil;
import app.log.Logger2;
import app.resources2.RealmModelHelper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;
import io.realm.annotations.PrimaryKey;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

/**
 * Each instance is one image row keyed by image_id; fields annotated with Expose and
 * SerializedName mirror server JSON keys, while internalUpdateTime, listID and listSet are filled
 * in locally by the readers below.
 */
public class BelsatroImageData extends RealmObject implements ImageIdentifierInterface, DataUpdateInterface {

    private static final String TAG = "ImageData";

    /**
     * Sort options for getImages; each constant pairs a Realm field name with a direction, and
     * CREATED, the only one, orders newest first.
     */
    public enum ImageSort {
        CREATED("created", Sort.DESCENDING);

        private final String value;
        private final Sort sort;
        ImageSort(String value, Sort sort) {
            this.value = value;
            this.sort = sort;
        }
        /**
         * These static accessors take the constant as an argument, so getImages reads both the
         * field name and the direction through the enum.
         */
        static Sort getSortDirection(ImageSort sort)  {
            return sort.sort;
        }
        static String getFieldName(ImageSort sort)  {
            return sort.value;
        }
        public String getValue() {
            return this.value;
        }
    }

    // Realm primary key
    @Expose
    @SerializedName("image_id")
    @PrimaryKey private String image_id;

    // image fields
    @Expose @SerializedName("created") private Date created;
    @Expose @SerializedName("title") private String title;
    /**
     * Stays 0 when the JSON has no ratio key, because the readers only set fields whose keys are
     * present.
     */
    @Expose @SerializedName("ratio") private double ratio;
    @Expose @SerializedName("image_text") private String image_text;
    @Expose @SerializedName("mini_data") private String mini_data;
    @Expose @SerializedName("animation") private BelsatroAnimationData animation;
    @Expose @SerializedName("is_icon") private boolean is_icon;

    /**
     * Set to the current time by readData, and by readSingleImage whenever it rewrites a stored
     * image.
     */
    private Date internalUpdateTime;

    /**
     * readImages sets this to the list being read, so it holds the last list the image arrived in,
     * while listSet can accumulate several.
     */
    private int listID;
    // IDs of the lists this image belongs to
    private String listSet;

    @Override
    public BelsatroImageData getImage() {
        return this;
    }

    @Override
    public String getImage_id() {
        return image_id;
    }

    public String getTitle() {
        return title;
    }

    public Date getCreated() {
        return created;
    }

    public double getRatio() {
        return ratio;
    }

    public void setImage_id(String val) {
        image_id = val;
    }

    public void setListID(int val) {
        listID = val;
    }

    public void setListSet(String val) {
        listSet = val;
    }

    public void setImage_text(String val) {
        image_text = val;
    }

    public void setMini_data(String val) {
        mini_data = val;
    }

    public void setTitle(String val) {
        title = val;
    }

    public void setCreated(Date val) {
        created = val;
    }

    public void setRatio(double val) {
        ratio = val;
    }

    public boolean is_icon() { return is_icon; }

    public void setIs_icon(boolean is_icon) {
        this.is_icon = is_icon;
    }

    public void setAnimation(BelsatroAnimationData animation) {
        this.animation = animation;
    }

    public BelsatroAnimationData getAnimation() {
        return animation;
    }

    public String getImage_text() {
        return image_text;
    }

    public String getMini_data() {
        return mini_data;
    }

    /**
     * Both active-data methods hand this object to DataUpdateUtil, so their results come from that
     * helper rather than from fields read here.
     */
    @Override
    public Date getInternalActiveUpdateTime() {
        return DataUpdateUtil.getUpdateDate(this);
    }

    @Override
    public boolean hasActiveData() {
        return DataUpdateUtil.isDataUpdated(this);
    }

    public String getListSet() {
        return listSet;
    }

    public int getListID() {
        return listID;
    }

    @Override
    public void setInternalUpdateTime(Date val) {
        internalUpdateTime = val;
    }

    @Override
    public Date getInternalUpdateTime() {
        return this.internalUpdateTime;
    }


    @Override
    public String toString() {
        return "{\"image_id\":' \"" + image_id + "\"}";
    }

    //----------------------------------------------------------------------------------------------

    public static void deleteImage(Realm pRealm, String pImageID)
    {
        // Looks up by primary key and does nothing when no image matches; deleteFromRealm, like
        // other Realm writes, needs an open write transaction on pRealm.
        RealmObject image = BelsatroImageData.getImage(pRealm, pImageID);
        if (image != null) {
            image.deleteFromRealm();
        }
    }

    public static BelsatroImageData getImage(Realm pRealm, String pImageKey)
    {
        // findFirst yields null when no row has this image_id, which both deleteImage and
        // readImages check for.
        return pRealm.where(BelsatroImageData.class).equalTo("image_id", pImageKey).findFirst();
    }

    //----------------------------------------------------------------------------------------------

    public static RealmResults<BelsatroImageData> getImages(Realm pRealm, Integer listId)
    {
        // Defaults to newest first by created; a null listId applies no list filter and returns
        // every stored image.
        return getImages(pRealm, listId, ImageSort.CREATED);
    }

        public static RealmResults<BelsatroImageData> getImages(Realm pRealm, Integer listId, ImageSort sort)
    {
        RealmQuery<BelsatroImageData> query = pRealm.where(BelsatroImageData.class);
        if (listId != null) {
            // listSet holds each list ID between commas, so list 3 does not match lists 13 or 35.
            query.contains("listSet", "," + listId + ",");
        }
        // The enum supplies both the field name and the direction; for example, CREATED gives the
        // field "created" sorted descending.
        return query.sort(ImageSort.getFieldName(sort), ImageSort.getSortDirection(sort)).
                findAll();
    }

    //----------------------------------------------------------------------------------------------

    public static RealmResults<BelsatroImageData> getUserImages(Realm pRealm, String pListId)
    {
        RealmQuery<BelsatroImageData> query = pRealm.where(BelsatroImageData.class);
        if (!StringUtils.isNullOrEmpty(pListId)) {
            // Matches images whose int listID equals the String hash code of pListId; a null or
            // empty pListId applies no filter and returns all images newest first.
            query.equalTo("listID", pListId.hashCode());
        }
        return query.sort("created", Sort.DESCENDING).findAll();
    }


    // Builds an unmanaged image from json
    public static BelsatroImageData readData(JsonObject pJson)
    {
        // A null object yields null; otherwise image_id must be present, because Gson's get
        // returns null for a missing key and getAsString would then throw.
        if (pJson == null) return null;

        String imageId = pJson.get("image_id").getAsString();
        // Created with new rather than through Realm, so the object stays detached and its
        // animation is not copied into any Realm.
        BelsatroImageData image = new BelsatroImageData();
        image.setImage_id(imageId);
        image.setInternalUpdateTime(new Date());

        // Keys not named in the switch, including image_id itself, are ignored.
        for (Map.Entry<String, JsonElement> entry : pJson.entrySet()) {

            switch (entry.getKey()) {
                case "image_text":
                    image.setImage_text(entry.getValue().getAsString());
                    break;
                case "ratio":
                    image.setRatio(entry.getValue().getAsDouble());
                    break;
                case "title":
                    image.setTitle(entry.getValue().getAsString());
                    break;
                case "mini_data":
                    image.setMini_data(entry.getValue().getAsString());
                    break;
                case "created":
                    image.setCreated(BelsatroUtil.time().parseServerTime(entry.getValue().getAsString()));
                    break;
                case "animation":
                    image.setAnimation(BelsatroAnimationData.readData(entry.getValue().getAsJsonObject()));
                    break;
                case "is_icon":
                    image.setIs_icon(entry.getValue().getAsBoolean());
                    break;
            }
        }
        return image;
    }


    public static String readImages(Realm pRealm, Integer listId, JsonReader reader)
    {
        // Stays null unless a non-null next value is read, and is still returned when parsing
        // stops early.
        String nextUrl = null;
        try {
            reader.beginObject();

            while (reader.hasNext()) {

                String name = reader.nextName();
                Logger2.logDebug(TAG, "ImageData reader.nextName[%s]", name);

                switch (name) {
                    case "search_results":
                    // All three keys are taken as the array of images, so responses that wrap the
                    // list under any of these names parse the same way.
                    case "images":
                    case "data":
                            reader.beginArray();
                            while (reader.hasNext()) {
                                // Each element comes back as a managed object, so this write and
                                // the ones below need pRealm to be inside a write transaction.
                                BelsatroImageData image = readSingleImage(pRealm, reader);
                                if (image != null) {

                                    // Merge with the list set of an already stored image
                                    BelsatroImageData existingImage = getImage(pRealm, image.getImage_id());
                                    // Each list ID is kept between commas: a stored ",3," read
                                    // again for list 5 becomes ",3,,5,". An id already contained is
                                    // not appended again.
                                    String listSet = "," + listId + ",";
                                    if (existingImage != null) {
                                        String existingListSet = existingImage.getListSet();
                                        if (existingListSet != null && !existingListSet.contains(listSet)) {
                                            listSet = existingImage.getListSet().concat(listSet);
                                        }
                                    }
                                    // listId is unboxed here, so this branch expects a non-null
                                    // list id.
                                    image.setListID(listId);
                                    image.setListSet(listSet);

                                    // Saves the image with its merged list fields, updating the
                                    // row that has the same primary key.
                                    pRealm.copyToRealmOrUpdate(image);
                                    Logger2.logError(TAG, "ImageData[%s] read", image.getImage_id());
                                }
                            }
                            reader.endArray();
                        break;
                    case "next":
                        // A JSON null must be consumed with nextNull, because nextString throws on
                        // a null token.
                        if (reader.peek() == JsonToken.NULL) {
                            reader.nextNull();
                        } else {
                            nextUrl = reader.nextString();
                        }
                        break;
                    default:
                        Logger2.logDebug(TAG, "Skipping[%s]: ", name);
                        // skipValue consumes the whole unknown value, nested objects included, so
                        // the next nextName call stays aligned with the stream.
                        reader.skipValue();
                        break;
                }
            }
            if (listId != null) {
                // The token is stored under the list id even when it is null.
                BelsatroSettings.getCache().putNextToken(listId, nextUrl);
            }
        } catch (Exception ex) {
            // Any exception stops reading at that point; it is logged and not rethrown, and
            // whatever nextUrl was read so far is returned.
            Logger2.logInfoThrowable(ex, TAG, "Problem storing event details");
        }
        return nextUrl;
    }


    public static BelsatroImageData readSingleImage(Realm pRealm, JsonReader reader)
    {
        // Reads one whole JSON object from the stream and delegates to the JsonObject overload.
        return readSingleImage(pRealm, BelsatroUtil.api().readJsonObject(reader));
    }


    public static BelsatroImageData readSingleImage(Realm pRealm, JsonObject pJson)
    {
        if (pJson == null) return null;

        // Get id
        String imageId = pJson.get("image_id").getAsString();
        // Reuses the stored row for this id when there is one, so the parsed values overwrite it
        // in place.
        BelsatroImageData image = RealmModelHelper.findByPrimaryKey(pRealm, BelsatroImageData.class, imageId);

        // Image haven't changed since last visit
        if (image != null && RealmModelHelper.isOutdated(image, "updated", pJson)) {
            return image;
        }
        if (image == null) {
            // Passing the id to createObject sets the primary key when the row is created.
            image = pRealm.createObject(BelsatroImageData.class, imageId);
        }
        image.setInternalUpdateTime(new Date());

        // Load image json to realm model
        Iterator it = pJson.entrySet().iterator();
        while (it.hasNext()) {
            // Only keys present in the JSON are written; a stored field whose key is missing from
            // the JSON keeps its old value.
            Map.Entry<String, JsonElement> entry = (Map.Entry)it.next();

            switch (entry.getKey()) {
                case "title":
                    image.setTitle(entry.getValue().getAsString());
                    break;
                case "created":
                    image.setCreated(BelsatroUtil.time().parseServerTime(entry.getValue().getAsString()));
                    break;
                case "is_icon":
                    image.setIs_icon(entry.getValue().getAsBoolean());
                    break;
                case "image_text":
                    image.setImage_text(entry.getValue().getAsString());
                    break;
                case "mini_data":
                    image.setMini_data(entry.getValue().getAsString());
                    break;
                case "ratio":
                    image.setRatio(entry.getValue().getAsDouble());
                    break;
                case "animation":
                    BelsatroAnimationData animation = BelsatroAnimationData.readData(entry.getValue().getAsJsonObject());
                    if (animation != null) {
                        // The parsed animation is detached, so it is copied into the Realm before
                        // being linked; a null result clears the link.
                        animation = pRealm.copyToRealm(animation);
                    }
                    image.setAnimation(animation);
                    break;
            }
        }
        return image;
    }


   @Override
   public ImageRequest getImageChooser() {
       // Both image chooser methods pass this image to ImageChooserUtil; the sized variant also
       // passes pSize.
       return ImageChooserUtil.getImageChooser2(this);
   }


   @Override
   public ImageRequest getImageChooser(ImageSize pSize) {
       return ImageChooserUtil.getImageChooserWithCallback(this, pSize);
   }
}
