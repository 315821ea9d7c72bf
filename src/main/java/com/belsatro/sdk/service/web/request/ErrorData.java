package com.belsatro.sdk.service.web.request;

import com.belsatro.sdk.db.realm.BelsatroRealm;
import com.google.gson.reflect.TypeToken;

import df.e_2;

import kf.a_2;

import app.log.Logger2;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns a response body that has an "errors" field into a list of ErrorData.
 */
public abstract class ErrorData {

    /**
     * Never returns null. A missing "errors" field, a null parse or an exception all give an empty
     * list, and a list parsed before an exception is kept.
     */
    public static List parseErrors(a_2 stream) {
        e_2 gson = BelsatroRealm.getGsonParser();
        List errorDatas = null;
        try {
            stream.f();
            while (stream.F()) {
                String name = stream.n0();
                Logger2.logDebug("ErrorData", "reader.nextName[%s]", name);
                switch (name) {
                    case "errors":
                        errorDatas = gson.n(stream, new TypeToken<List<ErrorData>>() {
                        }.getType());
                        break;
                    default:
                        Logger2.logDebug("ErrorData", "Skipping[%s]: ", name);
                        stream.U0();
                        break;
                }

            }
        } catch (Exception e) {
            Logger2.logInfoThrowable(e, "ErrorData", "Problem storing event details");
        }

        if (errorDatas == null) {
            errorDatas = new ArrayList<>();
        }

        return errorDatas;
    }
}
