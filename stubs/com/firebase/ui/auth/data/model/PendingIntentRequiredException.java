// Stand-in for com.firebase.ui.auth.data.model.PendingIntentRequiredException (firebase-ui-auth, not
// usable without firebase-auth): an operation that needs the user, through a pending intent started
// for a result with the request code.
package com.firebase.ui.auth.data.model;

import android.app.PendingIntent;

public class PendingIntentRequiredException extends Exception {

    private final PendingIntent pendingIntent;
    private final int requestCode;

    public PendingIntentRequiredException(PendingIntent pendingIntent, int requestCode) {
        this.pendingIntent = pendingIntent;
        this.requestCode = requestCode;
    }
}
