/*
 * Reads a provider error body into a ProviderError that holds a code. parse walks the top-level
 * JSON object, maps the "error" value with the shared Gson parser and skips other keys. parse
 * never returns null, so callers can call getCode directly and get null when no code was found.
 */
package com.belsatro.sdk.service.web.request;

import com.belsatro.sdk.db.realm.BelsatroRealm;
import com.google.gson.reflect.TypeToken;

import com.google.gson.Gson;

import com.google.gson.stream.JsonReader;

import app.log.Logger2;

/**
 * A helper for reading error from the provider.
 */
public class ProviderError {

    private String code;

    public static ProviderError parse(JsonReader body) {
        ProviderError error = null;
        if (body != null) {
            Gson gson = BelsatroRealm.getGsonParser();
            try {
                body.beginObject();
                while (body.hasNext()) {
                    String name = body.nextName();
                    Logger2.logDebug("ProviderError", "reader.nextName[%s]", name);
                    switch (name) {
                        case "error":
                            error = gson.fromJson(body, new TypeToken<ProviderError>() {
                            }.getType());
                            // A JSON null under "error" maps to null, so the scan goes on to the
                            // remaining keys instead of returning.
                            if (error != null) {
                                return error;
                            }
                            break;

                        default:
                            Logger2.logDebug("ProviderError", "Skipping[%s]: ", name);
                            body.skipValue();
                            break;
                    }

                }
            } catch (Exception e) {
                Logger2.logInfoThrowable(e, "ProviderError", "Problem storing event details");
            }
        }
        // Reached for a null body, a failed read, or a body with no non-null "error". The result's
        // code is null, so toString gives "code: null".
        return new ProviderError();
    }

    public String getCode() {
        return code;
    }

    public void setCode(String message) {
        this.code = message;
    }

    @Override
    public String toString() {
        return String.format("code: %s", code);
    }
}
