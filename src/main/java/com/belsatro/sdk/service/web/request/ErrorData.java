/*
 * Reads an error response body. parseErrors walks the top-level JSON object, maps the "errors"
 * array to a list of ErrorData with the shared Gson parser, and skips every other key.
 */
package com.belsatro.sdk.service.web.request;

import com.belsatro.sdk.db.realm.BelsatroRealm;
import com.google.gson.reflect.TypeToken;

import com.google.gson.Gson;

import com.google.gson.stream.JsonReader;

import app.log.Logger2;

import java.util.ArrayList;
import java.util.List;

public class ErrorData {

    public static List parseErrors(JsonReader stream) {
        Gson gson = BelsatroRealm.getGsonParser();
        List errorDatas = null;
        try {
            stream.beginObject();
            while (stream.hasNext()) {
                String name = stream.nextName();
                Logger2.logDebug("ErrorData", "reader.nextName[%s]", name);
                switch (name) {
                    case "errors":
                        errorDatas = gson.fromJson(stream, new TypeToken<List<ErrorData>>() {
                        }.getType());
                        break;
                    default:
                        Logger2.logDebug("ErrorData", "Skipping[%s]: ", name);
                        stream.skipValue();
                        break;
                }

            }
        } catch (Exception e) {
            // A read or mapping failure is logged, and any list already read is kept.
            Logger2.logInfoThrowable(e, "ErrorData", "Problem storing event details");
        }

        // A missing "errors" key or a failed read gives an empty list, so callers never get null.
        if (errorDatas == null) {
            errorDatas = new ArrayList<>();
        }

        return errorDatas;
    }
}
