/*
 * Base for connections that each watch one path. A subclass supplies the path, handles snapshots
 * in onDataChange, and reports completion through notifyListener. startConnection2 hands this
 * object to the FirebaseCallback taken from the settings cache and registers it as a lifecycle
 * observer. onDestroy disconnects it. onPause and onResume disconnect and reconnect only when
 * supportsLifecycle returns true.
 */
package com.belsatro.sdk.service.firebase;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import app.core.BelsatroSettings;
import app.firebase.FirebaseCallback;
import app.log.Logger2;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import java.lang.ref.WeakReference;
import java.util.Map;

public abstract class FirebaseConnection implements DefaultLifecycleObserver {

    /**
     * Weak, so the connection does not keep the owner reachable. It stays null until
     * startConnection2 runs.
     */
    private WeakReference lifecycleOwnerRef;
    /**
     * A single listener; setting a new one replaces the old.
     */
    private UpdateListener listener;

    abstract String getPath();

    public static interface UpdateListener {
        void onUpdate();
    }

    protected abstract void onDataChange(@NonNull Map data);

    @Override
    public void onResume(@NonNull LifecycleOwner lifecycleOwner) {
        if(supportsLifecycle()) {
            // The owner may have been collected, and then no reconnect happens.
            LifecycleOwner owner = (LifecycleOwner) lifecycleOwnerRef.get();
            if (owner != null) {
                Logger2.logDebug(getLogTag(), "Observer: onResume()");
                startConnection2(owner);
            } else {
                Logger2.logInfo(getLogTag(), "Unable to resume, no weak lifecycle");
            }
        } else {
            Logger2.logDebug(getLogTag(), "onResume not supported");
        }
    }

    String getLogTag() {
        // Built from getPath, so a subclass's tag follows its current path, e.g. "FbC[feeds/abc]".
        return String.format("FbC[%s]", getPath());
    }

    /**
     * False by default: pausing keeps the connection open and resuming does nothing.
     */
    protected boolean supportsLifecycle() {
        return false;
    }

    @Override
    public void onPause(@NonNull LifecycleOwner lifecycleOwner) {
        if(supportsLifecycle()) {
            Logger2.logDebug(getLogTag(), "Observer: onPause()");
            FirebaseCallback callback = BelsatroSettings.getCache().getTheme();
            if (callback != null) {
                callback.disconnect(FirebaseConnection.this);
            }
        } else {
            Logger2.logDebug(getLogTag(), "onPause not supported");
        }
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner lifecycleOwner) {
        Logger2.logDebug(getLogTag(), "Observer: onDestroy()");
        // Destroy disconnects whatever supportsLifecycle returns.
        FirebaseCallback callback = BelsatroSettings.getCache().getTheme();
        if (callback != null) {
            callback.disconnect(FirebaseConnection.this);
        }
    }

    public FirebaseConnection setListener(UpdateListener listener) {
        this.listener = listener;
        return this;
    }

    void notifyListener() {
        if(listener != null) {
            listener.onUpdate();
        }
    }

    public void startConnection2(@NonNull LifecycleOwner lifecycleOwner) {
        // Stored before the callback check, even when no callback exists, so a later onResume
        // reconnects to the same owner.
        this.lifecycleOwnerRef = new WeakReference<>(lifecycleOwner);

        FirebaseCallback callback = BelsatroSettings.getCache().getTheme();
        if (callback != null) {
            Logger2.logDebug(getLogTag(), "startConnection()");
            callback.connect(FirebaseConnection.this);

            // The lifecycle observer is registered only when a callback exists. Without one, this
            // object receives no lifecycle events.
            BelsatroUtil.Lifecycle().startLifecycleObserving(lifecycleOwner, this);

        } else {
            Logger2.logInfo(getLogTag(), "FirebaseConnectionInterface is not set");
        }
    }

}
