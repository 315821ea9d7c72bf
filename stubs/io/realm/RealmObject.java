/*
 * Stand-in for Realm's RealmObject (io.realm 10.x): base class of the model classes kept by the
 * in-memory object store (RealmStore). A model object is managed once the store holds it; the store
 * keeps the same Java object, so writes made through its setters are what later queries see.
 */
package io.realm;

import java.util.Collections;

public abstract class RealmObject implements RealmModel {
    // Set by RealmStore; transient so field copies and JSON parsers leave them alone.
    transient RealmStore realm$store;
    transient boolean realm$deleted;

    public final boolean isManaged() {
        return realm$store != null;
    }

    /**
     * Unmanaged objects are always valid; a managed one stops being valid once it is deleted.
     */
    public final boolean isValid() {
        return !realm$deleted;
    }

    public final void deleteFromRealm() {
        if (realm$store == null) {
            if (realm$deleted) {
                throw new IllegalStateException("Object is no longer valid to operate on. Was it deleted by another thread?");
            }
            throw new IllegalArgumentException("Object not managed by Realm, so it cannot be removed.");
        }
        realm$store.checkInTransaction();
        realm$store.delete(Collections.singletonList(this));
    }

    /**
     * The listener is told, on this thread's Looper, after each committed transaction that changed
     * this object or an object it links to.
     */
    public final <E extends RealmModel> void addChangeListener(RealmChangeListener<E> listener) {
        if (listener == null) {
            throw new IllegalArgumentException("Listener should not be null");
        }
        if (realm$store == null) {
            throw new IllegalArgumentException("Cannot add listener from this unmanaged RealmObject (created outside of Realm)");
        }
        realm$store.addObjectListener(this, listener);
    }
}
