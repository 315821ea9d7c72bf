/*
 * Stand-in for Realm's RealmModel (io.realm 10.x): marker interface of the objects the in-memory
 * object store in stubs/io/realm keeps.
 */
package io.realm;

public interface RealmModel {
}
