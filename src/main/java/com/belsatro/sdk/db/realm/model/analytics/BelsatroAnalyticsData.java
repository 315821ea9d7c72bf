package com.belsatro.sdk.db.realm.model.analytics;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * One stored analytic event, held as JSON text until it has been sent to the server.
 */
public class BelsatroAnalyticsData extends RealmObject {

    @PrimaryKey
    private String id;
    private String jsonString;
    private boolean sentToServer;

    public String getJsonString() {
        return jsonString;
    }

    public void setSentToServer(boolean sentToServer) {
        this.sentToServer = sentToServer;
    }
}
