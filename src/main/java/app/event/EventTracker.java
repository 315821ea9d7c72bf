/*
 * Contract for an event source that can send events, answer queries about them through callbacks,
 * report whether it contains one, and drop a registered callback.
 */
package app.event;

public interface EventTracker {

    void sendEvent(String eventName);

    void requestEvent(String eventName, ResultCallback callback);

    boolean contains(String eventName);

    void removeListener(String eventName, ResultCallback callback);

    /**
     * Receives the event name and whether that event occurred.
     */
    interface ResultCallback {
        void onResult(String name, boolean occurred);
    }
}
