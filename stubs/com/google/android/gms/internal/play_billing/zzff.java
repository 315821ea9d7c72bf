// Stand-in for Play Billing's internal log message zzff (not served): a response code alone.
package com.google.android.gms.internal.play_billing;

public final class zzff {

    final int responseCode;

    zzff(int responseCode) {
        this.responseCode = responseCode;
    }

    /** A new builder of the message. */
    public static zzfe zzv() {
        return new zzfe();
    }
}
