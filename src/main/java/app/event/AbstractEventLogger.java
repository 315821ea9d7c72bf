/*
 * Sends an event name to a given tracker as a request with no callback.
 */
package app.event;

public abstract class AbstractEventLogger {

    public static void logEvent(EventTracker tracker, String event) {
        tracker.requestEvent(event, null);
    }

}
