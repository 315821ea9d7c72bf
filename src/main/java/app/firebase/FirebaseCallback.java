package app.firebase;

import com.belsatro.sdk.service.firebase.FirebaseConnection;

import util.ResultCallback;

import java.util.Map;

/**
 * The realtime database as the Firebase connections see it: start and stop listening on a
 * connection's path, write and remove data, and the signed-in user's key.
 */
public interface FirebaseCallback {

    void connect(FirebaseConnection connection);

    void disconnect(FirebaseConnection connection);

    /**
     * The signed-in Firebase user's id, or null.
     */
    String getKey();

    void saveData(FirebaseConnection connection, Map data);

    /**
     * The callback gets whether the removal succeeded.
     */
    void removeData(String path, ResultCallback callback);
}
