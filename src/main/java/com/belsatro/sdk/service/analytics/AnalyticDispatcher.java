package com.belsatro.sdk.service.analytics;

import app.core.AnalyticsListener;

import app.log.Logger2;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * All state is static, so one listener is shared by every analytic.
 */
public abstract class AnalyticDispatcher {

    private static AnalyticsListener listener;
    private static final Set handlers = new HashSet();

    /**
     * Runs on the caller's thread. Without a listener, nothing is delivered, but the event is
     * still logged.
     */
    static void dispatch(BelsatroAnalytic action) {
        if (action == null) {
            Logger2.logInfo("BelsatroAnalytics", "AnalyticAction was null");
            return;
        }
        if (listener != null) {
            listener.onAnalytics(action);
        }

        // No handler is ever registered; a registered one would fail here
        Iterator iterator = handlers.iterator();
        if (iterator.hasNext()) {
            throw null;
        }
        Logger2.logDebug("BelsatroAnalytics", action.toString());
    }

    /**
     * Sets the listener that will receive {@link BelsatroAnalytic}
     */
    public static void setListener(AnalyticsListener listener) {
        // Replaces any previous listener. Passing null stops delivery.
        AnalyticDispatcher.listener = listener;
    }

    /**
     * Tells the listener that analytics are finished.
     */
    public static void flush() {
        // Does nothing when no listener is set.
        if (listener != null) {
            listener.onFinished();
        }
    }
}
