package app.core;

import com.belsatro.sdk.R;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import util.ResultCallback;

import util.StringUtils;

import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.app.BelsatroAppData;
import com.belsatro.sdk.db.realm.model.app.BelsatroNavigationData;

import app.log.Logger2;

import io.realm.Realm;

import app.resources2.StringRes;

import events.WorkService;

import com.belsatro.studio.content.BelsatroOtherAppLaunchActivity;

/**
 * Resolves the screen opened at start. Lookup order is the "belsatro_alt_screen" preference, then
 * the cached startScreenKey, then the stored "belsatro_start_screen", then the app data's default
 * navigation item.
 */
public class StartSettings {
    private String startScreenKey;
    private Runnable pendingCallback;
    private Intent intent;

    StartSettings() {}

    private static void deliverScreen(ResultCallback callback, String screen) {
        callback.onResult(screen);
    }

    private BelsatroAppData loadAppData(Realm transactionRealm) {
        BelsatroAppData dbItem = BelsatroAppData.getAppData(transactionRealm, getAppKey());
        if(dbItem != null) {
            // Detaches the object so it can still be read after the read transaction closes.
            dbItem = transactionRealm.copyFromRealm(dbItem);
        }
        return dbItem;
    }

    private void applyAppData(ResultCallback callback, BelsatroAppData item) {
        // Have fetched settings, update them
        if (item != null) {
            BelsatroNavigationData defaultNavItem = item.getDefault_nav_item();
            if (defaultNavItem != null) {
                setStartScreenKey(defaultNavItem.getScreen_key());
            }
        }

        // The callback always fires, with null or an empty key when neither preferences nor app
        // data supplied one.
        callback.onResult(startScreenKey);
    }

    private void deliverStartScreen(ResultCallback callback) {
        callback.onResult(startScreenKey);
    }

    private void loadStartScreen(ResultCallback callback) {
        this.startScreenKey = BelsatroSettings.getPreferences().getString("belsatro_start_screen", null);
        // An empty stored key counts as missing and falls through to app data.
        if (TextUtils.isEmpty(startScreenKey)) {
            Logger2.logDebug("CStartSettings", "loadStartScreenKeySync()");
            BelsatroRealmHelper.read(this::loadAppData)
                .onResult(item -> applyAppData(callback, item))
                .runTransactionAsync();
        }
        else {
            WorkService.runOnMain(() -> deliverStartScreen(callback));
        }
    }

    public String getAppKey() {
        String key = BelsatroSettings.getPreferences().getString("belsatro_alt_app", null);
        // A null or empty alternative app falls back to the default_app_key resource.
        if (StringUtils.isNullOrEmpty(key)) {
            key = BelsatroSettings.getResourceString(R.string.default_app_key);
        }
        Logger2.logDebug("CStartSettings", "Starting app: %s", key);
        return key;
    }

    public String getDefaultAppKey() {
        return BelsatroSettings.getResourceString(R.string.default_app_key);
    }

    /**
     * Gets the stored Intent
     *
     * @return Intent
     */
    public Intent getStartIntent() {
        return intent;
    }

    public void whenReady(ResultCallback callback) {
        String startScreenKey = BelsatroSettings.getPreferences().getString("belsatro_alt_screen", null);
        if (TextUtils.isEmpty(startScreenKey)) {
            startScreenKey = this.startScreenKey;
            // Only null triggers loading. A cached empty key is delivered as it is.
            if (startScreenKey == null) {
                // The keys has not been loaded from database, load them up
                loadStartScreen(callback);
                return;
            }
        }

        Logger2.logDebug("CStartSettings", "Starting screen: %s", startScreenKey);
        // The lambda needs an effectively final copy of the reassigned local.
        String screenKey = startScreenKey;
        WorkService.runOnMain(() -> deliverScreen(callback, screenKey));
    }

    /**
     * Runs the pending callback if one is set
     */
    public void runPendingCallback() {
        // Read once into a local, so a concurrent reset to null between check and run cannot
        // throw. The callback is not cleared and runs on every call.
        Runnable pendingCallback = this.pendingCallback;
        if (pendingCallback != null) {
            pendingCallback.run();
        }
    }

    /**
     * Allows the use of an alternative app
     *
     * @param appKey Alternative app key to be used, pass NULL to reset
     */
    public void setAltAppKey(String appKey) {
        BelsatroSettings.getPreferences().putString("belsatro_alt_app", appKey);
    }

    /**
     * Opens another app: remembers it as the alternative app, as setAltAppKey does, and starts its
     * launch screen, which shows that app's splash and opens its default screen.
     *
     * @param appKey Key of the app to open
     */
    public void openApp(String appKey) {
        setAltAppKey(appKey);
        Context context = BelsatroSettings.getContext();
        context.startActivity(new Intent(context, BelsatroOtherAppLaunchActivity.class)
                .putExtra("intent_app_key", appKey)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * Allows the use of an alternative screen
     *
     * @param screenKey Alternative screen key to be used, pass NULL to reset
     */
    public void setAltScreenKey(String screenKey) {
        BelsatroSettings.getPreferences().putString("belsatro_alt_screen", screenKey);
    }

    /**
     * Resets the alternative app and screen (on logout), so the next start uses the default app
     * and its start screen.
     */
    public void clear() {
        setAltAppKey(null);
        setAltScreenKey(null);
        setStartScreenKey(null);
    }

    /**
     * Sets the pending Runnable
     *
     * @param pendingCallback Runnable run by runPendingCallback()
     */
    public void setPendingCallback(Runnable pendingCallback) {
        this.pendingCallback = pendingCallback;
    }

    /**
     * Sets the Intent
     *
     * @param intent Intent to be stored
     */
    public void setIntent(Intent intent) {
        this.intent = intent;
    }

    /**
     * Sets the default screen loaded
     *
     * @param startScreenKey String screen key to be loaded as the default screen
     */
    public void setStartScreenKey(String startScreenKey) {
        Logger2.logDebug("CStartSettings", "setStartScreenKey: %s", startScreenKey);
        this.startScreenKey = startScreenKey;
        // Also persisted. A null key removes the stored preference, because putString removes on
        // null.
        BelsatroSettings.getPreferences().putString("belsatro_start_screen", this.startScreenKey);
    }
}
