/*
 * Asks for the POST_NOTIFICATIONS runtime permission at most twice, at least seven days apart, and
 * remembers each prompt time in preferences. The constructor registers the result launcher, so
 * AndroidX requires the helper to be built before the activity is started. requestPermission then
 * uses the stored times to decide whether to launch the system prompt.
 */
package app.notifications;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import app.core.BelsatroSettings;
import app.log.Logger2;

import com.belsatro.sdk.util.engine.BelsatroUtil;

import androidx.activity.result.contract.ActivityResultContracts;

import java.util.concurrent.TimeUnit;

public class NotificationPermissionHelper {
    /**
     * Stored prompt times in milliseconds, where -1 means that prompt has not happened yet; both
     * are read once, at construction.
     */
    private long firstPromptTime = BelsatroSettings.getPreferences().getLong("c-pref-notification-1", -1L);
    private long secondPromptTime = BelsatroSettings.getPreferences().getLong("c-pref-notification-2", -1L);

    private final ActivityResultLauncher permissionLauncher;

    public NotificationPermissionHelper(AppCompatActivity activity) {
        this.permissionLauncher = activity.registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                isGranted -> logResult((Boolean) isGranted)
        );
    }

    private static void logResult(Boolean isGranted) {
        Logger2.logDebug("C-NPHelper", "Permission result: %s", isGranted);
        isGranted.booleanValue();
    }

    public void requestPermission(AppCompatActivity activity) {
        // Below Android 13 notifications need no runtime permission, so nothing is asked or
        // stored.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return;
        }
        // When the permission is already granted, both times are set to now. If the permission is
        // later revoked, the two-prompt limit then already counts as reached.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            Logger2.logError("C-NPHelper", "Permission granted");
            firstPromptTime = BelsatroUtil.time().getMsNow();
            secondPromptTime = BelsatroUtil.time().getMsNow();
            BelsatroSettings.getPreferences().putLong("c-pref-notification-1", firstPromptTime);
            BelsatroSettings.getPreferences().putLong("c-pref-notification-2", secondPromptTime);
            return;
        }
        if (firstPromptTime > 0 && secondPromptTime > 0) {
            Logger2.logInfo("C-NPHelper", "No need to ask third time");
            return;
        }
        // After the first prompt, a second one waits until shouldUpdate reports the 7-day interval
        // (604,800,000 ms) as elapsed since firstPromptTime.
        if (firstPromptTime > 0 && !BelsatroUtil.time().shouldUpdate("C-NPHelper", firstPromptTime, TimeUnit.DAYS.toMillis(7))) {
            Logger2.logDebug("C-NPHelper", "Not asking 2nd time yet");
            return;
        }

        Logger2.logDebug("C-NPHelper", "Request permission");
        // The prompt time is saved before launching, so a launch that throws still uses up that
        // prompt.
        if (firstPromptTime <= 0) {
            firstPromptTime = BelsatroUtil.time().getMsNow();
            BelsatroSettings.getPreferences().putLong("c-pref-notification-1", firstPromptTime);
        } else if (secondPromptTime <= 0) {
            secondPromptTime = BelsatroUtil.time().getMsNow();
            BelsatroSettings.getPreferences().putLong("c-pref-notification-2", secondPromptTime);
        }

        try {
            permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
        } catch (Exception ec) {
            Logger2.logInfoThrowable(ec, "C-NPHelper", "Unable to request permission to POST_NOTIFICATIONS");
        }
    }

}
