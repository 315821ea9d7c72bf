// Stand-in for com.firebase.ui.auth.FirebaseUiException (firebase-ui-auth, not usable without
// firebase-auth): a sign-in UI failure with one of the ErrorCodes.
package com.firebase.ui.auth;

public class FirebaseUiException extends Exception {

    private final int errorCode;

    public FirebaseUiException(int code, String message) {
        super(message);
        this.errorCode = code;
    }

    public final int getErrorCode() {
        return errorCode;
    }
}
