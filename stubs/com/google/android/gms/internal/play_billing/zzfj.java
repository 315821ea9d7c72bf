// Stand-in for Play Billing's internal log message zzfj (not served): a billing result's response code and debug message, and the code of the call.
package com.google.android.gms.internal.play_billing;

public final class zzfj {

    final int responseCode;
    final String debugMessage;
    final int callCode;

    zzfj(int responseCode, String debugMessage, int callCode) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
        this.callCode = callCode;
    }

    /** A new builder of the message. */
    public static zzfh zzv() {
        return new zzfh();
    }
}
