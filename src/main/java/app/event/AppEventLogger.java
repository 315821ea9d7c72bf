/*
 * Static front for a single EventTracker installed with setClient. Until a client is set, sends
 * are dropped, hasEvent returns false, and fetch or clear report false to the callback.
 */
package app.event;

import util.StringUtils;

public class AppEventLogger {

    private static final AppEventLogger INSTANCE = new AppEventLogger();
    private EventTracker client;

    public static void sendEvent(String eventName) {
        if (isReady()) INSTANCE.client.sendEvent(eventName);
    }

    public static void fetchEvent(String eventName, EventTracker.ResultCallback callback) {
        // A null or empty name, or a missing client, answers at once with occurred=false instead
        // of reaching the tracker.
        if (StringUtils.isNullOrEmpty(eventName) || !isReady()) {
            if (callback != null) callback.onResult(eventName, false);
            return;
        }
        INSTANCE.client.requestEvent(eventName, callback);
    }

    public static boolean hasEvent(String eventName) {
        if (!isReady()) return false;
        return INSTANCE.client.contains(eventName);
    }

    private static boolean isReady() {
        return INSTANCE.client != null;
    }

    public static void setClient(EventTracker eventTrackerHelper) {
        INSTANCE.client = eventTrackerHelper;
    }

    public static void clearEvent(String eventName, EventTracker.ResultCallback callback) {
        // Uses the same early false answer as fetchEvent.
        if (StringUtils.isNullOrEmpty(eventName) || !isReady()) {
            if (callback != null) callback.onResult(eventName, false);
            return;
        }

        // Clearing removes the callback registered for this name from the tracker.
        INSTANCE.client.removeListener(eventName, callback);
    }
}
