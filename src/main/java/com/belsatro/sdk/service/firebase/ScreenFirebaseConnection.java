/*
 * Watches the "screens/<key>" node. It requests the screen when the parsed remote update time is
 * newer than the stored internal time of the screen row with a matching screen_key, or when no
 * stored time exists. The request's success notifies the listener.
 */
package com.belsatro.sdk.service.firebase;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.app.BelsatroScreenData;

import app.fetch.FetchScreenRequest;
import app.log.Logger2;

import io.realm.Realm;

import java.util.Date;
import java.util.Map;

public class ScreenFirebaseConnection extends FirebaseConnection {

    private final String key;

    private ScreenFirebaseConnection(@NonNull String key) {
        this.key = key;
    }

    private void fetchScreen(@Nullable Date internalScreenUpdated) {
        new FetchScreenRequest(key, internalScreenUpdated).setSuccessListener(ScreenFirebaseConnection.this::notifyListener).onFinish();
    }

    private Date getLocalUpdateTime() {
        return BelsatroRealmHelper.<Date>read(realm -> readUpdateTime(realm)).getData();
    }

    public static ScreenFirebaseConnection create(@NonNull String key) {
        return new ScreenFirebaseConnection(key);
    }

    @Nullable
    private Date readUpdateTime(@NonNull Realm realm) {
        // Returns null when no row has this screen_key.
        BelsatroScreenData dbData = realm.where(BelsatroScreenData.class).equalTo("screen_key", key).findFirst();
        if (dbData != null) {
            return dbData.getInternalUpdateTime();
        }
        return null;
    }

    @Override
    String getPath() {
        return "screens/" + key;
    }

    @Override
    protected void onDataChange(@NonNull Map data) {
        Date firebaseUpdate = FirebaseTimeParser.parseUpdatedTime(data);
        Date localUpdate = getLocalUpdateTime();
        // A null remote time never fetches and is only logged. A null stored time with any remote
        // time fetches. Example: remote 08:00 against stored 07:59 fetches, and equal times do
        // not.
        if (firebaseUpdate != null && (localUpdate == null || firebaseUpdate.after(localUpdate))) {
            fetchScreen(firebaseUpdate);
        } else {
            Logger2.logDebug(getLogTag(), "No need to update firebase timestamp[%s]", firebaseUpdate);
        }
    }

}
