// Stand-in for Play Billing's internal builder zzfa of the log event message zzfb (not served).
package com.google.android.gms.internal.play_billing;

public final class zzfa {

    private int eventType;
    private zzfj result;

    zzfa() {
    }

    /** Sets the reported billing result from its builder. */
    public zzfa zzi(zzfh result) {
        this.result = result.zzc();
        return this;
    }

    /** Sets the event type. */
    public zzfa zzk(int eventType) {
        this.eventType = eventType;
        return this;
    }

    /** Builds the message. */
    public zzfb zzc() {
        return new zzfb(eventType, result);
    }
}
