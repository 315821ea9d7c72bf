// Stand-in for com.firebase.ui.auth.ErrorCodes (firebase-ui-auth, not usable without firebase-auth).
package com.firebase.ui.auth;

public final class ErrorCodes {

    /** The identity provider failed or is not there. */
    public static final int PROVIDER_ERROR = 4;

    private ErrorCodes() {
    }
}
