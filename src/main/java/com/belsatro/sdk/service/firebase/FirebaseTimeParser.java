package com.belsatro.sdk.service.firebase;

import com.belsatro.sdk.util.engine.BelsatroUtil;

import java.util.Date;
import java.util.Map;

/**
 * Reads the time a Firebase node says its data last changed.
 */
abstract class FirebaseTimeParser {

    /**
     * The "updated_firebase" value of the node, a server time text or a unix time in seconds; null
     * when it is missing or can't be read.
     */
    static Date parseUpdatedTime(Map data) {
        if (data == null) {
            return null;
        }
        Object updated = data.get("updated_firebase");
        if (updated instanceof Number) {
            return BelsatroUtil.time().parseUnixTimestamp((Number) updated);
        }
        if (updated instanceof String) {
            return BelsatroUtil.time().parseServerTime((String) updated);
        }
        return null;
    }
}
