package com.belsatro.sdk.db.realm.model.location;

import com.belsatro.sdk.util.engine.BelsatroUtil;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.stream.JsonReader;

import app.log.Logger2;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Map;

/**
 * Realm model for a city from the geo API, keyed by its id (the location uuid a profile links
 * to).
 */
public class BelsatroCityData extends RealmObject {

    private static final String TAG = "BelsatroCityData";

    @PrimaryKey
    private String id;
    private String name;
    private String state_full_name;
    private String countryCode;

    public static BelsatroCityData getCity(Realm realm, String id) {
        return realm.where(BelsatroCityData.class).equalTo("id", id).findFirst();
    }

    /**
     * Reads the next JSON object of the reader as a new unmanaged city. countryCode and
     * stateFullName are used when the object has no value of its own for them; either may be
     * null. Returns null when there is no object or it has no id.
     */
    public static BelsatroCityData readCity(JsonReader reader, String countryCode, String stateFullName) {
        JsonObject json = BelsatroUtil.api().readJsonObject(reader);
        if (json == null) {
            Logger2.logInfo(TAG, "Error loading JSON");
            return null;
        }

        BelsatroCityData city = new BelsatroCityData();
        city.setCountryCode(countryCode);
        city.setState_full_name(stateFullName);
        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
            if (entry.getValue().isJsonNull()) {
                continue;
            }
            switch (entry.getKey()) {
                case "id":
                    city.setId(entry.getValue().getAsString());
                    break;
                case "name":
                    city.setName(entry.getValue().getAsString());
                    break;
                case "state_full_name":
                    city.setState_full_name(entry.getValue().getAsString());
                    break;
                case "countryCode":
                    city.setCountryCode(entry.getValue().getAsString());
                    break;
            }
        }
        return city.getId() != null ? city : null;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getState_full_name() {
        return state_full_name;
    }

    public void setState_full_name(String state_full_name) {
        this.state_full_name = state_full_name;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }
}
