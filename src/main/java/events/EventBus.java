/*
 * Broadcasts integer-coded events, with an optional Bundle, to every registered Handler.Callback
 * through one shared instance. The callbacks are held weakly, so registering does not keep them
 * alive. sendWhat and sendEvent build a Message and hand it to sendMessage, which logs it and
 * hands delivery to WorkService.runOnMain. WorkService.init must therefore have run first. Adding,
 * removing and dispatching all lock on the callback map.
 */
package events;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import app.log.TaggedLogger;

import java.util.Set;
import java.util.WeakHashMap;

/**
 * Single point of communication within the app.
 * Events are sent as a what code with an optional bundle of related data and are
 * delivered to every registered callback on the main thread.
 */

public class EventBus extends TaggedLogger {

    private static final EventBus instance = new EventBus();

    /**
     * Keys are the callbacks themselves and are weakly held, so a callback nothing else references
     * drops out; the stored hash code value is never read here.
     */
    private final WeakHashMap callbacks = new WeakHashMap();

    private EventBus() {

    }

    public static EventBus getInstance() {
        return instance;
    }

    private void dispatchToCallbacks(final Message message) {
        synchronized (callbacks) {
            // Each callback gets its own copy from Message.obtain(message), so one handler
            // changing fields cannot affect the next. The boolean each returns is ignored, so
            // every callback sees every event.
            for (Handler.Callback callback : (Set<Handler.Callback>) callbacks.keySet()) {
                callback.handleMessage(Message.obtain(message));
            }
        }
    }

    public void addCallback(final Handler.Callback callback) {
        synchronized (callbacks) {
            // Registering the same callback twice only replaces its entry, so it is still called
            // once per event.
            callbacks.put(callback, callback.hashCode());
        }
    }

    public void sendWhat(int eventType) {
        sendEvent(eventType, null);
    }

    public void sendEvent(int eventType, Bundle data) {
        Message message = Message.obtain();
        if (data != null) {
            message.setData(data);
        }
        message.what = eventType;

        sendMessage(message);
    }

    public void sendMessage(final Message message) {
        logDebug(
                "dispatchEvent[%s] arg1[%d] arg2[%d] obj[%s]",
                message.what,
                message.arg1,
                message.arg2,
                message.obj == null ? "null" : message.obj
        );
        // Delivery runs inline when already on the main thread and is queued otherwise, so the
        // caller cannot assume callbacks have run when this returns.
        WorkService.runOnMain(() -> dispatchToCallbacks(message));
    }

    public void removeCallback(Handler.Callback callback) {
        synchronized (callbacks) {
            callbacks.remove(callback);
        }
    }

}
