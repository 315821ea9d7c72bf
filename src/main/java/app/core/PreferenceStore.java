/*
 * Wraps a private SharedPreferences file that is opened on a WorkService thread, so construction
 * does not block the caller. loadPreferences publishes the file and replays queued puts in call
 * order under the same lock that addPendingAction takes. A put racing with the load is therefore
 * either replayed or run directly, never dropped. Each put given a null value removes the key
 * instead of storing it. Writes go through apply, so they reach memory at once and disk later.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;

import events.WorkService;

import com.belsatro.sdk.util.engine.BelsatroUtil;

import app.log.Logger2;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Wraps the "belsatro_sdk_preferences" file, which is opened on a WorkService thread. Until it is
 * loaded, writes are queued and reads return the caller's default.
 */
public class PreferenceStore {
    /**
     * Stays null until loadPreferences finishes; it is assigned once and after that only read.
     */
    private SharedPreferences prefs;
    /**
     * Writes requested before loading; guarded by its own monitor and emptied after each replay.
     */
    private final List<Runnable> pendingActions;

    PreferenceStore(Context appContext) {
        pendingActions = new ArrayList<>();

        // Load shared preferences asynchronously
        WorkService.execute(() -> loadPreferences(appContext));
    }

    private void addPendingAction(Runnable action) {
        synchronized (pendingActions) {
            // Checked again under the lock because the load may have finished after the caller's
            // unlocked check. Queuing at that point would leave the action in a list that has
            // already been replayed and will not be run again.
            if (prefs != null) {
                action.run();
                return;
            }
            Logger2.logInfo("BelsatroPreferences", "addPendingAction()");
            pendingActions.add(action);
        }
    }

    private void loadPreferences(Context appContext) {
        long startTime = System.currentTimeMillis();
        // The file name is fixed, and MODE_PRIVATE keeps the file readable only by this app.
        SharedPreferences loaded = appContext.getSharedPreferences("belsatro_sdk_preferences", Context.MODE_PRIVATE);
        long endTime = System.currentTimeMillis();
        Logger2.logDebug("BelsatroPreferences", "Preferences loaded: %s", BelsatroUtil.time().logTime(endTime - startTime));
        // prefs is assigned and the queue replayed inside one lock, so no action can be queued
        // between the two steps.
        synchronized (pendingActions) {
            prefs = loaded;
            runPendingActions();
        }
    }

    /**
     * The retry helpers call the public put again, which now finds prefs set and writes through
     * the editor.
     */
    private void retryPutBoolean(String key, Boolean value) {
        putBoolean(key, value);
    }

    private void retryPutFloat(String key, Float value) {
        putFloat(key, value);
    }

    private void retryPutInt(String key, Integer value) {
        putInt(key, value);
    }

    private void retryPutLong(String key, Long value) {
        putLong(key, value);
    }

    private void retryPutStringSet(String key, Set<String> value) {
        putStringSet(key, value);
    }

    private void retryPutString(String key, String value) {
        putString(key, value);
    }

    private void logLoadedValue(Object result) {
        if (result != null) {
            Logger2.logInfo("BelsatroPreferences", "preferences loading, returning type[%s] value[%s]", result.getClass(), result);
        }
        else {
            Logger2.logInfo("BelsatroPreferences", "preferences loading, returning value[null]");
        }
    }

    private void runPendingActions() {
        synchronized (pendingActions) {
            // Actions run in the order queued, so when two queued puts target one key the later
            // one wins.
            for (Runnable action : pendingActions) {
                action.run();
            }
            pendingActions.clear();
        }
    }

    public void putLong(String key, Long value) {
        if (prefs == null) {
            addPendingAction(() -> retryPutLong(key, value));
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        // Null means delete: putLong(key, null) removes the key, so a later getLong returns the
        // caller's default.
        if (value == null) {
            editor.remove(key);
        }
        else {
            editor.putLong(key, value);
        }
        // apply updates the in-memory values at once and writes the file in the background without
        // reporting failure.
        editor.apply();
    }

    public void putStringSet(String key, Set<String> value) {
        if (prefs == null) {
            addPendingAction(() -> retryPutStringSet(key, value));
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (value == null) {
            editor.remove(key);
        }
        else {
            editor.putStringSet(key, value);
        }
        editor.apply();
    }

    public void putString(String key, String value) {
        if (prefs == null) {
            addPendingAction(() -> retryPutString(key, value));
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (value == null) {
            editor.remove(key);
        }
        else {
            editor.putString(key, value);
        }
        editor.apply();
    }

    public Boolean getBoolean(String key, boolean defValue) {
        // Besides the not-loaded case, a missing key also returns defValue here without calling
        // getBoolean.
        if (prefs == null || !prefs.contains(key)) {
            logLoadedValue(defValue);
            return defValue;
        }
        return prefs.getBoolean(key, defValue);
    }

    public float getFloat(String key, float defValue) {
        if (prefs == null) {
            logLoadedValue(defValue);
            return defValue;
        }
        return prefs.getFloat(key, defValue);
    }

    public int getInt(String key, int defValue) {
        // Before loading, a queued write is not visible: putInt("a", 3) followed by getInt("a", 0)
        // returns 0 until the replay runs.
        if (prefs == null) {
            logLoadedValue(defValue);
            return defValue;
        }
        return prefs.getInt(key, defValue);
    }

    public long getLong(String key, long defValue) {
        if (prefs == null) {
            logLoadedValue(defValue);
            return defValue;
        }
        return prefs.getLong(key, defValue);
    }

    public Set<String> getStringSet(String key) {
        // A new empty set is built on each call and returned when the file is not loaded or lacks
        // the key, so callers get an empty set rather than null.
        Set<String> defValue = new HashSet<>();
        if (prefs == null || !prefs.contains(key)) {
            logLoadedValue(defValue);
            return defValue;
        }
        return prefs.getStringSet(key, defValue);
    }

    public String getString(String key, String defValue) {
        if (prefs == null) {
            logLoadedValue(defValue);
            return defValue;
        }
        return prefs.getString(key, defValue);
    }

    public void putBoolean(String key, Boolean value) {
        if (prefs == null) {
            addPendingAction(() -> retryPutBoolean(key, value));
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (value == null) {
            editor.remove(key);
        }
        else {
            editor.putBoolean(key, value);
        }
        editor.apply();
    }

    public void putFloat(String key, Float value) {
        if (prefs == null) {
            addPendingAction(() -> retryPutFloat(key, value));
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (value == null) {
            editor.remove(key);
        }
        else {
            editor.putFloat(key, value);
        }
        editor.apply();
    }

    public void putInt(String key, Integer value) {
        if (prefs == null) {
            addPendingAction(() -> retryPutInt(key, value));
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (value == null) {
            editor.remove(key);
        }
        else {
            editor.putInt(key, value);
        }
        editor.apply();
    }
}
