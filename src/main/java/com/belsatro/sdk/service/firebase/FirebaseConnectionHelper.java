package com.belsatro.sdk.service.firebase;

import java.util.Collections;
import java.util.Map;

import events.WorkService;

/**
 * Lets the database manager reach what a connection keeps to its package: its path, and its
 * handling of changed data.
 */
public abstract class FirebaseConnectionHelper {

    public static String getPath(FirebaseConnection connection) {
        return connection.getPath();
    }

    /**
     * Hands the changed data to the connection on a worker thread; a missing node arrives as an
     * empty map.
     */
    public static void updateAsync(final FirebaseConnection connection, final Map data) {
        final Map changed = data != null ? data : Collections.emptyMap();
        WorkService.execute(() -> connection.onDataChange(changed));
    }
}
