/*
 * Stand-in for Realm's RealmObjectProxy (io.realm 10.x): the interface of generated managed
 * subclasses. The in-memory object store keeps plain model objects and makes no such subclasses, so
 * model constructors that test "instanceof RealmObjectProxy" take the plain path.
 */
package io.realm.internal;

public interface RealmObjectProxy {
    void realm$injectObjectContext();
}
