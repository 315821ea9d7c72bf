/*
 * Stand-in for Realm's RealmChangeListener (io.realm 10.x): told by the in-memory object store
 * when a committed write transaction changed the object it listens to.
 */
package io.realm;

public interface RealmChangeListener<T> {
    void onChange(T t);
}
