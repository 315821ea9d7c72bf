// Stand-in for Play Billing's internal log event message zzfb (not served): an event type and the billing result it reports.
package com.google.android.gms.internal.play_billing;

public final class zzfb {

    final int eventType;
    final zzfj result;

    zzfb(int eventType, zzfj result) {
        this.eventType = eventType;
        this.result = result;
    }

    /** A new builder of the message. */
    public static zzfa zzv() {
        return new zzfa();
    }
}
