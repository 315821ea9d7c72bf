/*
 * Realm model that keeps arbitrary JSON as raw text in a single string field and builds a
 * JSONObject from it only on request.
 */
package com.belsatro.sdk.db.realm;

import io.realm.RealmObject;

import app.log.Logger2;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("JavadocLinkAsPlainText")
public class BelsatroCustomData extends RealmObject {
    private final static String TAG = "BelsatroCustomData";

    private String customData;

    public BelsatroCustomData() {
    }

    /**
     * Parses a new JSONObject on every call, so edits to the returned object are not stored.
     * Returns null when nothing is stored or the text is not a JSON object, for example [1,2].
     */
    public JSONObject getJSON() {
        if (customData == null) return null;

        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(customData);
        } catch (JSONException e) {
            Logger2.logInfo(TAG, "Unable to make custom data JSON");
        }

        return jsonObject;
    }

    public String getString() {
        return this.customData;
    }

    public void setCustomData(String customData) {
        this.customData = customData;
    }
}
