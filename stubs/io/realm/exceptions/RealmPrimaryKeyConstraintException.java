/*
 * Stand-in for Realm's RealmPrimaryKeyConstraintException (io.realm 10.x): thrown by the in-memory
 * object store when a new object would repeat a stored @PrimaryKey value.
 */
package io.realm.exceptions;

public class RealmPrimaryKeyConstraintException extends RealmException {
    public RealmPrimaryKeyConstraintException(String detailMessage) {
        super(detailMessage);
    }
}
