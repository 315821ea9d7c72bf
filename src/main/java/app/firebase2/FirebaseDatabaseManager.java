/*
 * Singleton that links FirebaseConnection objects to Realtime Database paths. connect makes one
 * ValueEventListener per connection; it passes map snapshots to
 * FirebaseConnectionHelper.updateAsync and is attached through startListening, which opens or
 * reuses one reference per path. disconnect detaches the listener and closes the reference once no
 * listeners remain on that path. The three maps are each guarded by their own lock. init must run
 * before use; saveData merges children and removeData deletes a path.
 */
package app.firebase2;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import androidx.lifecycle.ProcessLifecycleOwner;

import util.ResultCallback;

import com.belsatro.sdk.service.firebase.AppFirebaseConnection;
import com.belsatro.sdk.service.firebase.FirebaseConnection;
import com.belsatro.sdk.service.firebase.FirebaseConnectionHelper;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import app.core.BelsatroSettings;
import app.firebase.FirebaseCallback;
import app.log.Logger2;
import app.log.TaggedLogger;
import app.resources2.CacheHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseDatabaseManager extends TaggedLogger implements FirebaseCallback {

    /**
     * Null until init is called.
     */
    private static FirebaseDatabaseManager instance;

    private final FirebaseDatabase database;
    private final Map<String, DatabaseReference> openReferences = new HashMap<>();
    /**
     * Raw map from FirebaseConnection to its ValueEventListener.
     */
    private final Map connectionListeners = new HashMap<>();
    /**
     * Several listeners on one path share a single reference in openReferences.
     */
    private final Map<String, List<ValueEventListener>> pathListeners = new HashMap<>();
    private final String databaseUrl;

    private FirebaseDatabaseManager(String databaseUrl) {
        super("FirebaseHelper");
        this.databaseUrl = databaseUrl;
        database = FirebaseDatabase.getInstance(databaseUrl);
    }

    public static void init(final String databaseUrl) {
        // Later calls keep the first database URL but still re-register the instance and
        // reconnect.
        if (instance == null) instance = new FirebaseDatabaseManager(databaseUrl);
        BelsatroSettings.getCache().setTheme(instance);
        instance.reconnect();
    }

    /**
     * The callback receives the task's success flag; failures are also logged separately through
     * onSaveError.
     */
    private void onSaveComplete(String path, ResultCallback callback, Task<Void> task) {
        logDebug("saveData path[%s] isSuccessful[%s] isComplete[%s]", path, task.isSuccessful(), task.isComplete());
        if (callback != null)
            callback.onResult(task.isSuccessful());
    }

    private void onSaveError(String path, Exception e) {
        logInfoThrowable(e, "Error saving data to path[%s]", path);
    }

    private void onSaveStarted(String path, Task<Void> task) {
        logDebug("saveData path[%s] isSuccessful[%s] isComplete[%s]", path, task.isSuccessful(), task.isComplete());
    }

    private void onSaveFailure(String path, Exception e) {
        logInfoThrowable(e, "Error saving data to path[%s]", path);
    }

    /**
     * The listener list is updated under its own lock before the reference lock is taken. The
     * list's resulting emptiness decides whether the reference is closed, and a path with no list
     * has its reference closed too.
     */
    private void removeListener(final String path, final ValueEventListener listener) {
        List<ValueEventListener> listeners;

        // path listeners
        synchronized (pathListeners) {
            listeners = pathListeners.get(path);
            if (listeners != null) {
                listeners.remove(listener);
            }
            if (listeners == null || listeners.isEmpty()) {
                pathListeners.remove(path);
            }
        }
        // reference
        synchronized (openReferences) {
            DatabaseReference ref = openReferences.get(path);
            if (ref != null && listener != null) {
                ref.removeEventListener(listener);
            }
            // The reference stays open while other listeners still use this path.
            if (listeners == null || listeners.isEmpty()) {
                openReferences.remove(path);

                logDebug("Reference [%s] closed", path);
            }
        }

    }

    private void reconnect() {
        AppFirebaseConnection.create(CacheHelpers.getCurrentAppId()).startConnection2(ProcessLifecycleOwner.get());
        BelsatroSettings.getDataStore().openFirebaseConnection();
    }

    private void startListening(String path, final ValueEventListener listener) {
        DatabaseReference ref;
        // Reference
        synchronized (openReferences) {
            ref = openReferences.get(path);
            if (ref == null) {
                try {
                    // The path is appended to databaseUrl as is. A DatabaseException is logged and
                    // returns before any listener is recorded or attached.
                    ref = database.getReferenceFromUrl(databaseUrl + path);
                    Logger2.logDebug(tag, databaseUrl + path);
                } catch (com.google.firebase.database.DatabaseException e) {
                    logInfo("Database [%s] does not contain path %s", database.getReference(), path);
                    return;
                }
                logDebug("DB[%s] open: %s", database.getApp().getName(), ref.toString());
                openReferences.put(path, ref);
            } else {
                logDebug("Reference[%s] already open", path);
            }
        }
        // Path listeners
        synchronized (pathListeners) {
            List<ValueEventListener> listeners = pathListeners.get(path);
            if (listeners == null) {
                listeners = new ArrayList<>();
                pathListeners.put(path, listeners);
            }
            // Removing and then re-adding keeps attachment idempotent, so the same listener
            // appears once in the list and once on the reference.
            listeners.remove(listener);
            ref.removeEventListener(listener);
            listeners.add(listener);
            ref.addValueEventListener(listener);
        }
        logDebug("startListening: %s", path);
    }

    @Override
    public void disconnect(FirebaseConnection connection) {
        ValueEventListener listener;
        synchronized (connectionListeners) {
            // Dropping the mapping means a later connect builds a fresh listener.
            listener = (ValueEventListener) connectionListeners.remove(connection);
        }
        if (listener != null) {
            String path = FirebaseConnectionHelper.getPath(connection);
            removeListener(path, listener);
        }
    }

    @Override
    public void connect(final FirebaseConnection connection) {
        // Retrieve listener
        ValueEventListener listener;
        synchronized (connectionListeners) {
            // An existing listener is reused, so connecting twice does not double-attach.
            listener = (ValueEventListener) connectionListeners.get(connection);
        }
        // Set new if needed
        if (listener == null) {
            listener = new ValueEventListener() {
                @Override
                public void onCancelled(DatabaseError databaseError) {
                    logInfo("[%s] onCancelled code[%d] \nmsg: %s \ndetails: %s",
                            connection.getClass().getSimpleName(),
                            databaseError.getCode(), databaseError.getMessage(), databaseError.getDetails());
                }

                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    logDebug("onDataChange: %s", dataSnapshot);
                    Object val = dataSnapshot.getValue();
                    Map data = null;
                    // Null, primitive and list values all reach updateAsync as null data.
                    if (val instanceof Map) {
                        data = (Map) val;
                    }
                    FirebaseConnectionHelper.updateAsync(connection, data);
                }
            };
            synchronized (connectionListeners) {
                connectionListeners.put(connection, listener);
            }
        }
        // Listener paths
        String path = FirebaseConnectionHelper.getPath(connection);
        startListening(path, listener);
    }

    @Override
    public String getKey() {
        // The key is the signed-in Firebase user's uid, or null when nobody is signed in.
        FirebaseUser fbUser = FirebaseAuth.getInstance().getCurrentUser();
        if(fbUser != null) return fbUser.getUid();
        return null;
    }

    @Override
    public void saveData(final FirebaseConnection connection, final Map data) {
        final String path = FirebaseConnectionHelper.getPath(connection);
        // updateChildren writes only the given keys under the path; no result reaches the caller.
        database.getReference(path).updateChildren(data)
                .addOnCompleteListener(task -> onSaveStarted(path, task))
                .addOnFailureListener(exception -> onSaveFailure(path, exception));
    }

    @Override
    public void removeData(String path, ResultCallback callback) {
        // removeValue deletes the whole node at the path, and the callback learns whether this
        // succeeded.
        database.getReference(path).removeValue()
                .addOnCompleteListener(task -> onSaveComplete(path, callback, task))
                .addOnFailureListener(exception -> onSaveError(path, exception));
    }
}
