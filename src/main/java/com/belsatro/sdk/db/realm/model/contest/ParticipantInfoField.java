/*
 * Models one titled value shown for a participant, with an icon, keyed by field_id, and builds it
 * from a JSON object. The two static readers fill the same four fields from the same keys and
 * differ only in how the icon is turned into BelsatroImageData. Both return a new unmanaged
 * object, which the caller must still copy into Realm to persist it.
 */
package com.belsatro.sdk.db.realm.model.contest;

import com.belsatro.sdk.db.realm.model.BelsatroImageData;

import com.google.gson.JsonObject;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.io.IOException;

public class ParticipantInfoField extends RealmObject {


    private BelsatroImageData icon;

    private String title;
    private String value;

    /**
     * Primary key, so two stored fields cannot share one field_id.
     */
    @PrimaryKey
    private String field_id;

    public ParticipantInfoField(){

    }

    /**
     * Returns null for a null object. Otherwise it builds an unmanaged field, with the icon read
     * by BelsatroImageData.readData.
     */
    public static ParticipantInfoField readData(JsonObject jsonObject){
        if(jsonObject == null){
            return null;
        }

        ParticipantInfoField field = new ParticipantInfoField();
        // Gson's get returns null for a missing member, so a missing field_id, title or value key
        // throws NullPointerException here; getAsJsonObject on a missing icon key passes null on
        // to the image reader.
        field.setField_id(jsonObject.get("field_id").getAsString());
        field.setIcon(BelsatroImageData.readData(jsonObject.getAsJsonObject("icon")));
        field.setTitle(jsonObject.get("title").getAsString());
        field.setValue(jsonObject.get("value").getAsString());

        return field;
    }

    /**
     * Sets the same fields as readData, but the icon goes through
     * BelsatroImageData.readSingleImage with the given realm, which can throw IOException.
     */
    public static ParticipantInfoField readInfo(Realm realm, JsonObject jsonObject) throws IOException {
        if(jsonObject == null){
            return null;
        }

        ParticipantInfoField field = new ParticipantInfoField();
        field.setField_id(jsonObject.get("field_id").getAsString());
        // If readSingleImage throws, the partly filled field is dropped and the IOException
        // reaches the caller.
        field.setIcon(BelsatroImageData.readSingleImage(realm, jsonObject.getAsJsonObject("icon")));
        field.setTitle(jsonObject.get("title").getAsString());
        field.setValue(jsonObject.get("value").getAsString());

        return field;
    }

    public BelsatroImageData getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }

    public String getValue() {
        return value;
    }

    public String getField_id() {
        return field_id;
    }

    public void setIcon(BelsatroImageData icon) {
        this.icon = icon;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setField_id(String field_id) {
        this.field_id = field_id;
    }
}
