// Stand-in for com.google.firebase.database.DatabaseError (firebase-database, not served): why a
// listener was cancelled. The in-memory database never cancels one.
package com.google.firebase.database;

public class DatabaseError {

    private final int code;
    private final String message;
    private final String details;

    DatabaseError(int code, String message, String details) {
        this.code = code;
        this.message = message;
        this.details = details;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getDetails() {
        return details;
    }
}
