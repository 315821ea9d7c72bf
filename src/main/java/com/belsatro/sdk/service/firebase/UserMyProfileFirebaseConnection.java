package com.belsatro.sdk.service.firebase;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LifecycleOwner;

import com.belsatro.sdk.util.engine.BelsatroUtil;

import app.core.BelsatroSettings;
import app.firebase.FirebaseCallback;
import app.log.Logger2;

import util.ResultCallback;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Watches users/<key>, the signed-in Firebase user's node: tells its listener when the node
 * changes, writes the app's user to it and removes it when the account is deleted.
 */
public class UserMyProfileFirebaseConnection extends FirebaseConnection {

    private final String key;

    private UserMyProfileFirebaseConnection(@NonNull String key) {
        this.key = key;
    }

    public static UserMyProfileFirebaseConnection create(@NonNull String key) {
        return new UserMyProfileFirebaseConnection(key);
    }

    @Override
    String getPath() {
        return "users/" + key;
    }

    @Override
    protected void onDataChange(@NonNull Map data) {
        Logger2.logDebug(getLogTag(), "user data changed: %s", data.keySet());
        notifyListener();
    }

    /**
     * Writes the app's logged-in user id and the time to the user's node.
     */
    public void loadFromFirebase() {
        FirebaseCallback callback = BelsatroSettings.getCache().getTheme();
        if (callback == null) {
            Logger2.logInfo(getLogTag(), "FirebaseConnectionInterface is not set");
            return;
        }
        Map<String, Object> data = new HashMap<>();
        data.put("user_id", BelsatroSettings.getDataStore().getUserId());
        data.put("updated", BelsatroUtil.time().timeServerFormat(new Date()));
        callback.saveData(this, data);
    }

    /**
     * Removes the user's node; the callback gets whether that succeeded.
     */
    public void deleteUserData(ResultCallback callback) {
        FirebaseCallback firebase = BelsatroSettings.getCache().getTheme();
        if (firebase == null) {
            if (callback != null) {
                callback.onResult(false);
            }
            return;
        }
        firebase.removeData(getPath(), callback);
    }

    /**
     * Stops listening to the node, and to the owner's lifecycle when one is given.
     */
    public void disconnect(@Nullable LifecycleOwner lifecycleOwner) {
        FirebaseCallback callback = BelsatroSettings.getCache().getTheme();
        if (callback != null) {
            callback.disconnect(this);
        }
        if (lifecycleOwner != null) {
            lifecycleOwner.getLifecycle().removeObserver(this);
        }
    }
}
