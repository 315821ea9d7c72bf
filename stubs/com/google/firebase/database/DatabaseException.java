// Stand-in for com.google.firebase.database.DatabaseException (firebase-database, not served): a
// misuse of the database, e.g. a URL that does not belong to it.
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {

    public DatabaseException(String message) {
        super(message);
    }
}
