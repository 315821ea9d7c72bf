/*
 * Stores one selectable option of a survey field and converts it between server JSON and Realm.
 * readData produces unmanaged options, while readValues creates a managed object per element in
 * the given Realm, so it needs an open write transaction. Both map value_id, value, color, image
 * and icon_resource onto setters and log any other key. Through ImageIdentifierInterface the
 * option hands its image and image id to ImageChooserUtil, and toJson writes the option back
 * without its id.
 */
package com.belsatro.sdk.db.realm.model.survey;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belsatro.sdk.db.realm.model.BelsatroImageData;
import com.belsatro.sdk.db.realm.model.ImageIdentifierInterface;

import com.belsatro.sdk.service.image.ImageRequest;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import app.log.Logger2;

import app.media2.ImageSize;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.helper.ImageChooserUtil;

public class SurveyFieldValueData extends RealmObject implements ImageIdentifierInterface {

    private static final String TAG = "SurveyFieldValueData";

    /**
     * Filled from the JSON key "value_id".
     */
    private String id;
    private String value;
    private String color;

    /**
     * Filled from the JSON key "icon_resource" and written back under the same key.
     */
    private String iconRes;

    @SuppressWarnings("unused")
    @Nullable
    private BelsatroImageData image;

    /**
     * Unmanaged parse; a null array gives an empty list, every element must be a JSON object, and
     * keys that are absent stay null.
     */
    @NonNull
    public static RealmList<SurveyFieldValueData> readData(@Nullable JsonArray arr) {
        RealmList<SurveyFieldValueData> dataList = new RealmList<>();
        if (arr == null) {
            return dataList;
        }

        for (int i = 0, s = arr.size(); i < s; i++) {
            JsonObject obj = arr.get(i).getAsJsonObject();
            SurveyFieldValueData data = new SurveyFieldValueData();

            for (Map.Entry<String, JsonElement> e : obj.entrySet()) {
                String key = e.getKey();

                switch (key) {
                    case "value_id": {
                        data.setId(e.getValue().getAsString());
                        break;
                    }
                    case "value": {
                        data.setValue(e.getValue().getAsString());
                        break;
                    }
                    case "color": {
                        data.setColor(e.getValue().getAsString());
                        break;
                    }
                    case "image": {
                        // The no-Realm image parser keeps the image unmanaged, matching this
                        // object.
                        data.setImage(BelsatroImageData.readData(e.getValue().getAsJsonObject()));
                        break;
                    }
                    case "icon_resource": {
                        data.setIconRes(e.getValue().getAsString());
                        break;
                    }
                    default: {
                        // skipping
                        Logger2.logDebug(TAG, "skipping[%s]" , key);
                        break;
                    }
                }
            }

            dataList.add(data);
        }
        return dataList;
    }

    @NonNull
    public static RealmList<SurveyFieldValueData> readValues(Realm realm, @Nullable JsonArray arr) {
        RealmList<SurveyFieldValueData> dataList = new RealmList<>();
        if (arr == null) {
            return dataList;
        }

        for (int i = 0, s = arr.size(); i < s; i++) {
            JsonObject obj = arr.get(i).getAsJsonObject();
            // A new managed object is created for every element, even if an option with the same
            // value_id is already stored.
            SurveyFieldValueData data = realm.createObject(SurveyFieldValueData.class);

            for (Map.Entry<String, JsonElement> e : obj.entrySet()) {
                String key = e.getKey();

                switch (key) {
                    case "value_id": {
                        data.setId(e.getValue().getAsString());
                        break;
                    }
                    case "value": {
                        data.setValue(e.getValue().getAsString());
                        break;
                    }
                    case "color": {
                        data.setColor(e.getValue().getAsString());
                        break;
                    }
                    case "image": {
                        // Realm-aware image reader, so the image can be linked from this managed
                        // option.
                        data.setImage(BelsatroImageData.readSingleImage(realm, e.getValue().getAsJsonObject()));
                        break;
                    }
                    case "icon_resource": {
                        data.setIconRes(e.getValue().getAsString());
                        break;
                    }
                    default: {
                        // skipping
                        Logger2.logDebug(TAG, "skipping[%s]" , key);
                        break;
                    }
                }
            }

            dataList.add(data);
        }
        return dataList;
    }

    public String getId() {
        return id;
    }

    public String getColor() {
        return color;
    }

    public String getIconRes() {
        return iconRes;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public @Nullable BelsatroImageData getImage() {
        return image;
    }

    /**
     * Delegates to ImageChooserUtil, passing this option as the image source.
     */
    @Override
    public ImageRequest getImageChooser() {
        return ImageChooserUtil.getImageChooser2(this);
    }

    @Override
    public ImageRequest getImageChooser(ImageSize maxSize) {
        return ImageChooserUtil.getImageChooserWithCallback(this, maxSize);
    }

    /**
     * Returns null when no image was parsed, instead of dereferencing a missing image.
     */
    @Nullable
    @Override
    public String getImage_id() {
        return image == null ? null : image.getImage_id();
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setIconRes(String iconRes) {
        this.iconRes = iconRes;
    }

    public void setImage(@Nullable BelsatroImageData image) {
        this.image = image;
    }

    /**
     * putOpt drops null values, so missing value, color or icon_resource are simply left out; the
     * option id is not written.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject();
        o.putOpt("value", value);
        o.putOpt("color", color);
        // This local variable shadows the field; only the image id string is emitted, not the
        // image object that "image" is parsed from.
        BelsatroImageData image = getImage();
        if (image != null) {
            o.putOpt("image", image.getImage_id());
        }
        o.putOpt("icon_resource", iconRes);
        return o;
    }
}
