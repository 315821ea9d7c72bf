// Stand-in for Play Billing's internal builder zzfe of the log message zzff (not served).
package com.google.android.gms.internal.play_billing;

public final class zzfe {

    private int responseCode;

    zzfe() {
    }

    /** Sets the response code. */
    public zzfe zzj(int responseCode) {
        this.responseCode = responseCode;
        return this;
    }

    /** Builds the message. */
    public zzff zzc() {
        return new zzff(responseCode);
    }
}
