// Stand-in for com.firebase.ui.auth.IdpResponse (firebase-ui-auth, not usable without
// firebase-auth): the answer of the sign-in UI, carried in its result intent.
package com.firebase.ui.auth;

import android.content.Intent;

import java.io.Serializable;

public class IdpResponse implements Serializable {

    static final String EXTRA_IDP_RESPONSE = "extra_idp_response";

    private final FirebaseUiException error;

    IdpResponse(FirebaseUiException error) {
        this.error = error;
    }

    /**
     * Null when the intent carries no response (e.g. the user backed out).
     */
    public static IdpResponse fromResultIntent(Intent resultIntent) {
        return resultIntent != null ? (IdpResponse) resultIntent.getSerializableExtra(EXTRA_IDP_RESPONSE) : null;
    }

    public FirebaseUiException getError() {
        return error;
    }

    Intent toIntent() {
        return new Intent().putExtra(EXTRA_IDP_RESPONSE, this);
    }
}
