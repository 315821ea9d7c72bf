/*
 * Realm model for one answer to a survey field, with typed slots for a boolean, a number, a
 * string, a list of strings and a list of images, filled from snake_case JSON keys. readAnswer
 * creates each string entry directly in Realm with createObject and saves images through
 * copyToRealmOrUpdate, so it needs a Realm in a write transaction. readData builds every nested
 * object as a standalone instance. Both return the answer itself as a new standalone object, which
 * the caller must save if needed.
 */
package com.belsatro.sdk.db.realm.model.survey;

import com.belsatro.sdk.db.realm.model.BelsatroImageData;
import com.belsatro.sdk.db.realm.model.BelsatroRealmString;

import app.log.Logger2;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;

import java.util.Map;

public class SurveyFieldAnswer extends RealmObject {

    private static final String TAG = "SurveyFieldAnswer";

    /**
     * Filled from "field_id"; neither reader requires it, so it stays null when the key is absent.
     */
    private String fieldID;
    /**
     * Primitive slots default to false and 0.0 when their key is missing, so a missing value looks
     * the same as false or zero.
     */
    private boolean valueBoolean;
    private double valueNumber;
    private String valueString;
    private RealmList<BelsatroRealmString> values;
    private RealmList<BelsatroImageData> images;

    /**
     * No null check on responseObject: a null argument throws NullPointerException at entrySet. A
     * key whose value has the wrong JSON type makes the matching Gson getter throw.
     */
    public static SurveyFieldAnswer readAnswer(Realm realm, JsonObject responseObject) {
        SurveyFieldAnswer result = new SurveyFieldAnswer();
        for (Map.Entry<String, JsonElement> dataEntry : responseObject.entrySet()) {
            String dataKey = dataEntry.getKey();
            switch (dataKey) {
                case "field_id":
                    result.setFieldID(dataEntry.getValue().getAsString());
                    break;
                case "value_boolean":
                    result.setValueBoolean(dataEntry.getValue().getAsBoolean());
                    break;
                case "value_number":
                    result.setValueNumber(dataEntry.getValue().getAsDouble());
                    break;
                case "value_string":
                    result.setValueString(dataEntry.getValue().getAsString());
                    break;
                case "values":
                    RealmList<BelsatroRealmString> valueList = new RealmList<>();
                    JsonArray valueArray = dataEntry.getValue().getAsJsonArray();
                    for (int i = 0; i < valueArray.size(); i++) {
                        // Each string is created as a stored Realm row right away, so these rows
                        // exist even if the answer object is never saved.
                        BelsatroRealmString value = realm.createObject(BelsatroRealmString.class);
                        value.setValue(valueArray.get(i).getAsString());
                        valueList.add(value);
                    }
                    result.setValues(valueList);
                    break;
                case "images":
                    RealmList<BelsatroImageData> imageList = new RealmList<>();
                    JsonArray imageArray = dataEntry.getValue().getAsJsonArray();
                    // Images that readSingleImage cannot build are skipped. For example, three
                    // array entries with one unreadable give a list of two.
                    for (int i = 0; i < imageArray.size(); i++) {
                        BelsatroImageData image = BelsatroImageData.readSingleImage(realm, imageArray.get(i).getAsJsonObject());
                        if (image != null) {
                            imageList.add(realm.copyToRealmOrUpdate(image));
                        }
                    }
                    result.setImages(imageList);
                    break;
                default:
                    // Unknown keys are logged and ignored.
                    Logger2.logDebug(TAG, "skipping[%s]", dataKey);
            }
        }
        return result;
    }

    /**
     * Standalone twin of readAnswer. It builds strings and images without a Realm, so it can run
     * outside a transaction. Like readAnswer, a null argument throws at entrySet.
     */
    public static SurveyFieldAnswer readData(JsonObject responseObject) {
        SurveyFieldAnswer result = new SurveyFieldAnswer();
        for (Map.Entry<String, JsonElement> dataEntry : responseObject.entrySet()) {
            String dataKey = dataEntry.getKey();
            switch (dataKey) {
                case "field_id":
                    result.setFieldID(dataEntry.getValue().getAsString());
                    break;
                case "value_boolean":
                    result.setValueBoolean(dataEntry.getValue().getAsBoolean());
                    break;
                case "value_number":
                    result.setValueNumber(dataEntry.getValue().getAsDouble());
                    break;
                case "value_string":
                    result.setValueString(dataEntry.getValue().getAsString());
                    break;
                case "values":
                    RealmList<BelsatroRealmString> valueList = new RealmList<>();
                    JsonArray valueArray = dataEntry.getValue().getAsJsonArray();
                    for (int i = 0; i < valueArray.size(); i++) {
                        BelsatroRealmString value = new BelsatroRealmString();
                        value.setValue(valueArray.get(i).getAsString());
                        valueList.add(value);
                    }
                    result.setValues(valueList);
                    break;
                case "images":
                    RealmList<BelsatroImageData> imageList = new RealmList<>();
                    JsonArray imageArray = dataEntry.getValue().getAsJsonArray();
                    for (int i = 0; i < imageArray.size(); i++) {
                        // Each result is added as returned, without the null filter that
                        // readAnswer applies, so list positions match the array.
                        BelsatroImageData image = BelsatroImageData.readData(imageArray.get(i).getAsJsonObject());
                        imageList.add(image);
                    }
                    result.setImages(imageList);
                    break;
                default:
                    // Same handling of unknown keys as readAnswer.
                    Logger2.logDebug(TAG, "skipping[%s]", dataKey);
            }
        }
        return result;
    }

    public String getFieldID() {
        return fieldID;
    }

    public void setFieldID(String fieldID) {
        this.fieldID = fieldID;
    }

    public boolean isValueBoolean() {
        return valueBoolean;
    }

    public void setValueBoolean(boolean valueBoolean) {
        this.valueBoolean = valueBoolean;
    }

    public double getValueNumber() {
        return valueNumber;
    }

    public void setValueNumber(double valueNumber) {
        this.valueNumber = valueNumber;
    }

    public String getValueString() {
        return valueString;
    }

    public void setValueString(String valueString) {
        this.valueString = valueString;
    }

    public RealmList<BelsatroRealmString> getValues() {
        return values;
    }

    public void setValues(RealmList<BelsatroRealmString> values) {
        this.values = values;
    }

    public RealmList<BelsatroImageData> getImages() {
        return images;
    }

    public void setImages(RealmList<BelsatroImageData> images) {
        this.images = images;
    }
}
