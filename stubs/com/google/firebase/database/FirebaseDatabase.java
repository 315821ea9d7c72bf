// Stand-in for com.google.firebase.database.FirebaseDatabase (firebase-database, not served): one
// in-memory JSON tree per database URL, for this process. Writes go to the tree at once; value
// listeners hear the new value on the main thread.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.FirebaseApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseDatabase {

    private static final Map<String, FirebaseDatabase> instances = new HashMap<>();

    private final String url;
    private final Map<String, Object> root = new LinkedHashMap<>();
    /** Value listeners by path ("" is the root, else "a/b"). */
    private final Map<String, List<ValueEventListener>> listeners = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private FirebaseDatabase(String url) {
        this.url = url;
    }

    public static synchronized FirebaseDatabase getInstance(String url) {
        String key = trimSlashes(url);
        FirebaseDatabase database = instances.get(key);
        if (database == null) {
            database = new FirebaseDatabase(key);
            instances.put(key, database);
        }
        return database;
    }

    public FirebaseApp getApp() {
        return FirebaseApp.getInstance();
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, normalize(path));
    }

    /**
     * The URL must be this database's URL, optionally followed by a path.
     */
    public DatabaseReference getReferenceFromUrl(String url) {
        String trimmed = trimSlashes(url);
        if (!trimmed.equals(this.url) && !trimmed.startsWith(this.url + "/")) {
            throw new DatabaseException("Invalid URL (" + url + ") passed to getReference(). "
                    + "URL was expected to match configured Database URL: " + this.url);
        }
        return new DatabaseReference(this, normalize(trimmed.substring(this.url.length())));
    }

    String getUrl() {
        return url;
    }

    synchronized void addListener(String path, ValueEventListener listener) {
        List<ValueEventListener> list = listeners.get(path);
        if (list == null) {
            list = new ArrayList<>();
            listeners.put(path, list);
        }
        list.add(listener);
        deliver(listener, path, copy(read(path)));
    }

    synchronized void removeListener(String path, ValueEventListener listener) {
        List<ValueEventListener> list = listeners.get(path);
        if (list != null) {
            list.remove(listener);
            if (list.isEmpty()) {
                listeners.remove(path);
            }
        }
    }

    /**
     * Writes each value (null deletes) at its path, then tells every listener whose value changed.
     */
    synchronized void write(Map<String, Object> valuesByPath) {
        Map<String, Object> before = new HashMap<>();
        for (String path : listeners.keySet()) {
            before.put(path, copy(read(path)));
        }
        for (Map.Entry<String, Object> entry : valuesByPath.entrySet()) {
            set(entry.getKey(), toTreeValue(entry.getValue()));
        }
        for (Map.Entry<String, List<ValueEventListener>> entry : listeners.entrySet()) {
            Object after = copy(read(entry.getKey()));
            Object old = before.get(entry.getKey());
            if (after == null ? old != null : !after.equals(old)) {
                for (ValueEventListener listener : new ArrayList<>(entry.getValue())) {
                    deliver(listener, entry.getKey(), after);
                }
            }
        }
    }

    private void deliver(ValueEventListener listener, String path, Object value) {
        String key = path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
        DataSnapshot snapshot = new DataSnapshot(key, value);
        mainHandler.post(() -> {
            synchronized (this) {
                List<ValueEventListener> list = listeners.get(path);
                if (list == null || !list.contains(listener)) {
                    return;
                }
            }
            listener.onDataChange(snapshot);
        });
    }

    private Object read(String path) {
        Object node = root;
        if (path.isEmpty()) {
            return root.isEmpty() ? null : root;
        }
        for (String part : path.split("/")) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map) node).get(part);
        }
        return node;
    }

    @SuppressWarnings("unchecked")
    private void set(String path, Object value) {
        if (path.isEmpty()) {
            root.clear();
            if (value instanceof Map) {
                root.putAll((Map<String, Object>) value);
            }
            return;
        }
        String[] parts = path.split("/");
        List<Map<String, Object>> chain = new ArrayList<>();
        Map<String, Object> node = root;
        chain.add(node);
        for (int i = 0; i < parts.length - 1; i++) {
            Object child = node.get(parts[i]);
            if (!(child instanceof Map)) {
                if (value == null) {
                    return;
                }
                child = new LinkedHashMap<String, Object>();
                node.put(parts[i], child);
            }
            node = (Map<String, Object>) child;
            chain.add(node);
        }
        if (value == null) {
            node.remove(parts[parts.length - 1]);
        } else {
            node.put(parts[parts.length - 1], value);
        }
        // A node left without children is no longer there.
        for (int i = chain.size() - 1; i > 0; i--) {
            if (chain.get(i).isEmpty()) {
                chain.get(i - 1).remove(parts[i - 1]);
            }
        }
    }

    /**
     * Maps become String-keyed trees without empty nodes, lists become maps keyed "0", "1", ...,
     * whole numbers Longs and other numbers Doubles.
     */
    private static Object toTreeValue(Object value) {
        if (value instanceof Map) {
            Map<String, Object> node = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Object child = toTreeValue(entry.getValue());
                if (child != null) {
                    node.put(String.valueOf(entry.getKey()), child);
                }
            }
            return node.isEmpty() ? null : node;
        }
        if (value instanceof List) {
            Map<String, Object> node = new LinkedHashMap<>();
            List<?> list = (List<?>) value;
            for (int i = 0; i < list.size(); i++) {
                Object child = toTreeValue(list.get(i));
                if (child != null) {
                    node.put(String.valueOf(i), child);
                }
            }
            return node.isEmpty() ? null : node;
        }
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Number) {
            double d = ((Number) value).doubleValue();
            return d == Math.rint(d) && !Double.isInfinite(d) ? (Object) (long) d : (Object) d;
        }
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        // The library also accepts plain Java objects and maps their properties to children. This
        // stub throws for any value that is not a Map, List, Number, String, Boolean or null.
        throw new DatabaseException("Failed to parse node with class " + value.getClass());
    }

    private static Object copy(Object value) {
        if (value instanceof Map) {
            Map<String, Object> copy = new HashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                copy.put((String) entry.getKey(), copy(entry.getValue()));
            }
            return copy;
        }
        return value;
    }

    /**
     * This only collapses empty segments, so "/a//b/" becomes "a/b". The library rejects paths
     * containing '.', '#', '$', '[' or ']' with a DatabaseException, but this stub keeps such
     * characters.
     */
    static String normalize(String path) {
        StringBuilder sb = new StringBuilder();
        for (String part : path.split("/")) {
            if (!part.isEmpty()) {
                if (sb.length() > 0) {
                    sb.append('/');
                }
                sb.append(part);
            }
        }
        return sb.toString();
    }

    private static String trimSlashes(String url) {
        String s = url;
        while (s.endsWith("/")) {
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }
}
