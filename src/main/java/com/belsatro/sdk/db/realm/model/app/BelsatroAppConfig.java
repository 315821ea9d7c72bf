package com.belsatro.sdk.db.realm.model.app;

import io.realm.RealmObject;

/**
 * Switches of the app read from the "config" object of the app data. Mapped by the Gson parser,
 * so field names are the JSON keys.
 */
public class BelsatroAppConfig extends RealmObject {

    private boolean is_data_service_enabled;
    private boolean is_contest_firebase_connection;

    public boolean isIs_data_service_enabled() {
        return is_data_service_enabled;
    }

    public boolean isIs_contest_firebase_connection() {
        return is_contest_firebase_connection;
    }
}
