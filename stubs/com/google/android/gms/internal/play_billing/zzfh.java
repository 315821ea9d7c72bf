// Stand-in for Play Billing's internal builder zzfh of the log message zzfj (not served).
package com.google.android.gms.internal.play_billing;

public final class zzfh {

    private int responseCode;
    private String debugMessage;
    private int callCode;

    zzfh() {
    }

    /** Sets the billing result's response code. */
    public zzfh zzj(int responseCode) {
        this.responseCode = responseCode;
        return this;
    }

    /** Sets the billing result's debug message. */
    public zzfh zzi(String debugMessage) {
        this.debugMessage = debugMessage;
        return this;
    }

    /** Sets the code of the call that gave the result. */
    public zzfh zzk(int callCode) {
        this.callCode = callCode;
        return this;
    }

    /** Builds the message. */
    public zzfj zzc() {
        return new zzfj(responseCode, debugMessage, callCode);
    }
}
