/*
 * Keeps callback listeners grouped under an integer key and fans image-save progress out to every
 * listener under one key. Each notify method looks up the key and returns if nothing was ever
 * registered. Otherwise it calls one ResultListener callback on each listener while holding the
 * lock on the outer map, which also guards addListener and removeListener. Listeners are held as
 * weak keys, so one no longer referenced elsewhere drops out without removeListener.
 */
package app.core;

import app.callbacks.ResultListener;

import app.log.Logger2;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class ImageSaveListeners {
    /**
     * Maps each key to a weak map whose values are only a registration number, used solely in
     * removeListener's debug log.
     */
    private final Map<Integer, WeakHashMap<ResultListener, Integer>> listenersByKey;

    ImageSaveListeners() {
        listenersByKey = new HashMap<>();
    }

    public void notifyFailed(int listenerIndex, String error) {
        synchronized (listenersByKey) {
            // If no listeners registered with this key, return early
            Map<ResultListener, Integer> listeners = listenersByKey.get(listenerIndex);
            if (listeners == null) {
                return;
            }
            Set<ResultListener> keys = listeners.keySet();
            // Callbacks run while the lock is held. A callback that adds or removes a listener
            // under the same key on this thread would change the key set during iteration and
            // throw ConcurrentModificationException.
            for (ResultListener listener : keys) {
                // WeakHashMap accepts a null key, so a listener added as null is skipped here.
                if (listener != null) {
                    listener.onFailed(error);
                }
            }
        }
    }

    public void notifyFinished(int listenerIndex) {
        synchronized (listenersByKey) {
            // If no listeners registered with this key, return early
            WeakHashMap<ResultListener, Integer> listeners = listenersByKey.get(listenerIndex);
            if (listeners == null) {
                return;
            }
            Set<ResultListener> keys = listeners.keySet();
            for (ResultListener listener : keys) {
                if (listener != null) {
                    listener.onOpen();
                }
            }
        }
    }

    public void notifyCancelled(int listenerIndex) {
        synchronized (listenersByKey) {
            // If no listeners registered with this key, return early
            WeakHashMap<ResultListener, Integer> listeners = listenersByKey.get(listenerIndex);
            if (listeners == null) {
                return;
            }
            Set<ResultListener> keys = listeners.keySet();
            for (ResultListener listener : keys) {
                if (listener != null) {
                    listener.onClose();
                }
            }
        }
    }

    public void notifyStarted(int listenerIndex) {
        synchronized (listenersByKey) {
            // If no listeners registered with this key, return early
            WeakHashMap<ResultListener, Integer> listeners = listenersByKey.get(listenerIndex);
            if (listeners == null) {
                return;
            }
            Set<ResultListener> keys = listeners.keySet();
            for (ResultListener listener : keys) {
                if (listener != null) {
                    listener.onRetry();
                }
            }
        }
    }

    public void notifySaved(int listenerIndex, String[] files) {
        synchronized (listenersByKey) {
            // If no listeners registered with this key, return early
            Map<ResultListener, Integer> listeners = listenersByKey.get(listenerIndex);
            if (listeners == null) {
                return;
            }
            Set<ResultListener> keys = listeners.keySet();
            for (ResultListener listener : keys) {
                if (listener != null) {
                    // Every listener receives the same files array instance.
                    listener.onItemsSelected(files);
                }
            }
        }
    }

    public void addListener(int listenerIndex, ResultListener listener) {
        synchronized (listenersByKey) {
            WeakHashMap<ResultListener, Integer> listeners = listenersByKey.get(listenerIndex);
            if (listeners == null) {
                listeners = new WeakHashMap<>();
            }
            // The value is the map size before insertion plus one. Adding A then B gives 1 and 2;
            // re-adding A overwrites its value with 3. After A is removed, a new listener also
            // gets 2, so values are not unique ids.
            listeners.put(listener, listeners.size() + 1);
            // Stores a newly created map; for an existing one this replaces the entry with the
            // same object.
            listenersByKey.put(listenerIndex, listeners);
        }
    }

    public void removeListener(int listenerIndex, ResultListener listener) {
        synchronized (listenersByKey) {
            WeakHashMap<ResultListener, Integer> listeners = listenersByKey.get(listenerIndex);
            if (listeners == null) {
                return;
            }
            if (listeners.containsKey(listener)) {
                Integer index = listeners.remove(listener);
                Logger2.logDebug("CImageSettings", "Image save listener[%s] removed", index);
            }
            // An emptied map stays under its key, so later notify calls find it and loop over
            // nothing.
            listenersByKey.put(listenerIndex, listeners);
        }
    }
}
