// Stand-in for com.google.firebase.database.DataSnapshot (firebase-database, not served): the value
// at one location of the in-memory database, as it was when the snapshot was taken.
package com.google.firebase.database;

public class DataSnapshot {

    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    /**
     * A Map (String keys) for a node with children, a String, Long, Double or Boolean for a leaf,
     * null when the location holds nothing.
     */
    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + key + ", value = " + value + " }";
    }
}
