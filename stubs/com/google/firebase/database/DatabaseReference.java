// Stand-in for com.google.firebase.database.DatabaseReference (firebase-database, not served): a
// location in the in-memory tree of a FirebaseDatabase.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class DatabaseReference {

    private final FirebaseDatabase database;
    private final String path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    /**
     * The listener hears the current value, then every change, until it is removed.
     */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.addListener(path, listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        database.removeListener(path, listener);
    }

    public Task<Void> removeValue() {
        database.write(Collections.singletonMap(path, null));
        return Tasks.forResult(null);
    }

    /**
     * Each key is a path below this location; a null value deletes what is there.
     */
    public Task<Void> updateChildren(Map<String, Object> update) {
        Map<String, Object> valuesByPath = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : update.entrySet()) {
            String child = FirebaseDatabase.normalize(entry.getKey());
            valuesByPath.put(path.isEmpty() ? child : path + "/" + child, entry.getValue());
        }
        database.write(valuesByPath);
        return Tasks.forResult(null);
    }

    @Override
    public String toString() {
        return database.getUrl() + "/" + path;
    }
}
