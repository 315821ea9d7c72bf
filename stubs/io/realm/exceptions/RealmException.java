/*
 * Stand-in for Realm's RealmException (io.realm 10.x): thrown by the in-memory object store when an
 * object can't be made or read.
 */
package io.realm.exceptions;

public class RealmException extends RuntimeException {
    public RealmException(String detailMessage) {
        super(detailMessage);
    }

    public RealmException(String detailMessage, Throwable exception) {
        super(detailMessage, exception);
    }
}
