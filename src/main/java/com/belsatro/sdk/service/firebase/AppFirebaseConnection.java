/*
 * Watches the "apps/<key>" node and, on each change, compares the update time parsed from the
 * snapshot with the internal update time stored for this app in Realm. When the remote time is
 * newer, or either time is missing, it runs a FetchAppDataRequest that carries the remote time. A
 * successful request calls the inherited notifyListener, which reaches the registered listener if
 * one is set.
 */
package com.belsatro.sdk.service.firebase;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.fetch.FetchAppDataRequest;
import app.request.ApiService;
import app.log.Logger2;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.app.BelsatroAppData;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import io.realm.Realm;

import java.util.Date;
import java.util.Map;

public class AppFirebaseConnection extends FirebaseConnection {

    private final String key;

    private AppFirebaseConnection(@NonNull String appKey) {
        key = appKey;
    }

    /**
     * The remote time goes into the request as given, null included. The success callback is the
     * base notifyListener, so the listener fires only after the request succeeds.
     */
    private void fetchAppData(@Nullable Date internalFirebaseUpdateTime) {
        ApiService.getInstance().execute(
                new FetchAppDataRequest(key, internalFirebaseUpdateTime)
                        .setSuccessListener(this::notifyListener));
    }

    private Date getLocalUpdateTime() {
        // Reads through the Realm helper and yields null when no app row exists for this key. A
        // null here later forces a fetch.
        return BelsatroRealmHelper.<Date>read(realm -> readUpdateTime(realm)).getData();
    }

    public static AppFirebaseConnection create(@NonNull String key) {
        return new AppFirebaseConnection(key);
    }

    @Nullable
    private Date readUpdateTime(@NonNull Realm realm) {
        BelsatroAppData dbData = BelsatroAppData.getAppData(realm, key);
        if (dbData != null) {
            return dbData.getInternalUpdateTime();
        }
        return null;
    }

    @Override
    String getPath() {
        return "apps/" + key;
    }

    @Override
    protected void onDataChange(@NonNull Map data) {
        Date firebaseUpdateTime = FirebaseTimeParser.parseUpdatedTime(data);
        Date localUpdateTime = getLocalUpdateTime();

        // Example: remote 12:05 against local 12:00 fetches. Equal times log only, because after()
        // is strict. A null on either side fetches.
        if (firebaseUpdateTime == null ||
                localUpdateTime == null ||
                firebaseUpdateTime.after(localUpdateTime)) {
            fetchAppData(firebaseUpdateTime);
        } else {
            Logger2.logDebug(getLogTag(), "No need to update firebase timestamp[%s]", BelsatroUtil.time().timeServerFormat(firebaseUpdateTime));
        }
    }

}
