/*
 * Answers WebView requests for location, camera capture and file choosing by running the matching
 * Android permission prompt, settings screen or chooser, then reports the outcome to the WebView
 * callback. Each request stores what to do on success in pendingAction and on failure in
 * pendingFallback, and the launcher result handlers run one of them later. A new request
 * overwrites both, so only the latest request's pair runs. On the location path a return from
 * settings retries the whole request, and a refusal while GPS is off starts a three-second
 * cooldown during which later requests are refused at once.
 */
package app.web.permissions;

import com.belsatro.sdk.R;
import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Settings;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCaller;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.core.BelsatroSettings;
import app.log.TaggedLogger;

import events.WorkService;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.resources2.StringRes;

public class WebPermissionHandler extends TaggedLogger {
    /**
     * Null when the caller is neither a Fragment nor an Activity, or when the Fragment is not yet
     * attached; a null context sends location requests straight to the system settings screen.
     */
    private final Context context;

    private final ActivityResultLauncher<Intent> settingsLauncher;
    private final ActivityResultLauncher<String[]> permissionLauncher;
    private final ActivityResultLauncher<Intent> fileChooserLauncher;

    /**
     * Callback from the latest openFileChooser call; chooser results are delivered to it.
     */
    private ValueCallback filePathCallback;

    /**
     * The success and failure steps of the most recent request, handed to WorkService.runOnMain by
     * the result handlers.
     */
    private Runnable pendingAction = null;
    private Runnable pendingFallback;

    /**
     * End of the current cooldown in epoch milliseconds; 0 means no cooldown has started, so the
     * first request is never refused for this reason.
     */
    private long lastDenialTime = 0;

    public WebPermissionHandler(ActivityResultCaller caller) {
        if (caller instanceof Fragment) {
            context = ((Fragment) caller).getContext();
        } else if (caller instanceof Activity) {
            context = (Context) caller;
        } else {
            context = null;
        }

        // All three launchers are registered here because registerForActivityResult has to be
        // called before the caller is started, so the handler must be built during the caller's
        // setup.
        permissionLauncher = caller.registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(),
                this::onMultiPermissionResult);

        fileChooserLauncher = caller.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                this::onFileResult);

        // The settings screen shares the single-result handler, so coming back from it runs
        // pendingAction only on RESULT_OK and pendingFallback in every other case.
        settingsLauncher = caller.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                this::onSinglePermissionResult);
    }

    private boolean isCooldownOver() {
        // True once the clock passes lastDenialTime; for example, after setCooldown(3) at time T
        // it stays false until T + 3000 ms.
        return lastDenialTime < System.currentTimeMillis();
    }

    public static boolean isGpsEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /*---------------------------------------------------------------*/

    private void retryGpsRequest(String rootOrigin, GeolocationPermissions.Callback callback) {
        // Runs the whole check again, so if GPS is still off and no cooldown is active, the dialog
        // is shown once more.
        requestGpsPermission(rootOrigin, callback);
    }

    private void fallbackGpsDenied(GeolocationPermissions.Callback callback, String rootOrigin) {
        // If GPS is still off, a three-second cooldown starts and the page is refused, which ends
        // the retry loop; if GPS is now on, the request goes on to the permission check.
        if (context == null || !isGpsEnabled(context)) {
            setCooldown(3);
            callback.invoke(rootOrigin, false, false);
        } else {
            requestGpsPermission(rootOrigin, callback);
        }
    }

    private void openLocationSettings(DialogInterface dialog, int which) {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        settingsLauncher.launch(intent);
    }

    private static void onSettingsDialogCancel(GeolocationPermissions.Callback callback, String rootOrigin, DialogInterface dialog, int which) {
        callback.invoke(rootOrigin, false, false);
        dialog.dismiss();
    }

    private void showLocationDialog(final GeolocationPermissions.Callback callback, final String rootOrigin) {
        // The positive button opens location settings through settingsLauncher, whose result runs
        // the pending pair; the negative button and a back-cancel refuse at once without using the
        // pending pair.
        new AlertDialog.Builder(context)
                .setTitle(BelsatroSettings.getResourceString(R.string.locationDisabledTitle))
                .setMessage(BelsatroSettings.getResourceString(R.string.locationDisabledMessage))
                .setPositiveButton(R.string.openSettings, this::openLocationSettings)
                .setNegativeButton(R.string.cancel, (d, w) -> onSettingsDialogCancel(callback, rootOrigin, d, w))
                .setCancelable(true)
                .setOnCancelListener(d -> callback.invoke(rootOrigin, false, false))
                .create()
                .show();
    }

    private static void onGpsGranted(GeolocationPermissions.Callback callback, String rootOrigin) {
        // The third argument, false, tells the WebView not to remember the answer, so the page
        // asks again the next time.
        callback.invoke(rootOrigin, true, false);
    }

    private static void grantVideoCapture(PermissionRequest req) {
        // Only video capture is granted, even if the page also asked for audio or other resources.
        req.grant(new String[] { PermissionRequest.RESOURCE_VIDEO_CAPTURE });
    }

    /*---------------------------------------------------------------*/


    private void onMultiPermissionResult(Map<String, Boolean> result) {
        logDebug("multiPermissionRequest: %s", result);

        // An all-granted result runs pendingAction, or pendingFallback when no pendingAction is
        // set, and any denial runs pendingFallback. An empty result map counts as all granted.
        if (result.containsValue(false)) {
            logInfo("some permission not granted");
            if (pendingFallback != null) {
                WorkService.runOnMain(pendingFallback);
            }
        } else {
            // all permissions granted
            // here we try to resolve request
            logError("all requested permissions granted");
            if (pendingAction != null) {
                // retry request
                WorkService.runOnMain(pendingAction);
            } else if (pendingFallback != null) {
                WorkService.runOnMain(pendingFallback);
            }
        }
    }

    private void onFileResult(ActivityResult result) {
        int resultCode = result.getResultCode();
        logDebug("filePermissionRequest: %s", resultCode);

        Uri uri = null;
        Intent intent = result.getData();

        // Only intent.getData() is read. An OK result without a URI delivers an empty result to
        // the callback.
        if (resultCode == Activity.RESULT_OK && intent != null) {
            uri = intent.getData();
        } else {
            // A cancelled or failed chooser delivers an empty array, which tells the WebView that
            // the selection has ended.
            cancelFileChooser();
        }

        if (uri != null) {
            deliverFileUri(uri);
        } else if (resultCode == Activity.RESULT_OK && intent != null) {
            cancelFileChooser();
        }
    }

    private void onSinglePermissionResult(ActivityResult result) {
        logDebug("singlePermissionRequest: %s", result.getResultCode());

        if (result.getResultCode() == Activity.RESULT_OK && pendingAction != null) {
            WorkService.runOnMain(pendingAction);
        } else if (pendingFallback != null) {
            WorkService.runOnMain(pendingFallback);
        }
    }

    private void cancelFileChooser() {
        // file choosing was cancelled, deliver an empty result
        if (filePathCallback != null) {
            filePathCallback.onReceiveValue(new Uri[] {});
        }
    }

    private void deliverFileUri(Uri uri) {
        // notifies client and delivers uri data
        if (filePathCallback != null) {
            filePathCallback.onReceiveValue(new Uri[] { uri });
        }
    }

    private void setCooldown(int seconds) {
        // Stores the end time; for example, a call at 10000 ms with 3 stores 13000 ms.
        lastDenialTime = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(seconds);
    }

    /*===============================================================*/

    public void requestGpsPermission(String rootOrigin, GeolocationPermissions.Callback callback) {
        logDebug("gpsPermissionRequest: %s", rootOrigin);

        // A missing context is treated the same as GPS being off, because neither the provider nor
        // the permission can be checked without one.
        if (context == null || !isGpsEnabled(context)) {
            // During a cooldown the page gets an immediate refusal and no dialog is shown.
            if (!isCooldownOver()) {
                callback.invoke(rootOrigin, false, false);
                return;
            }

            // A RESULT_OK return from settings retries the request; any other result goes through
            // fallbackGpsDenied, which checks GPS once more.
            pendingAction = () -> retryGpsRequest(rootOrigin, callback);
            pendingFallback = () -> fallbackGpsDenied(callback, rootOrigin);

            if (context != null) {
                WorkService.runOnMain(() -> showLocationDialog(callback, rootOrigin));
            } else {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                settingsLauncher.launch(intent);
            }
        } else {
            // GPS is on, so only the fine location runtime permission is left to check.
            if (ContextCompat.checkSelfPermission(context,
                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                // A grant reports success to the page; a denial reports refusal and starts no
                // cooldown.
                pendingAction = () -> onGpsGranted(callback, rootOrigin);
                pendingFallback = () -> callback.invoke(rootOrigin, false, false);
                permissionLauncher.launch(new String[] {
                        Manifest.permission.ACCESS_FINE_LOCATION
                });
            } else {
                callback.invoke(rootOrigin, true, false);
            }
        }
    }

    public void handleWebPermissionRequest(PermissionRequest request) {
        if (request == null) {
            logDebug("onPermissionRequest: null");
            return;
        }

        List<String> resources = Arrays.asList(request.getResources());

        // The page is granted video capture only if both CAMERA and RECORD_AUDIO are granted, and
        // it is denied if either one is refused. Requests that do not include video capture get
        // neither a grant nor a deny call here.
        if (resources.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
            pendingAction = () -> grantVideoCapture(request);
            pendingFallback = request::deny;
            permissionLauncher.launch(new String[] {
                    Manifest.permission.CAMERA,
                    Manifest.permission.RECORD_AUDIO
            });
        }

        logDebug("onPermissionRequest: %s", Arrays.toString(resources.toArray()));
    }

    public void openFileChooser(ValueCallback callback, WebChromeClient.FileChooserParams params) {
        // The callback is stored before launching so that onFileResult can answer it; a later call
        // replaces it.
        filePathCallback = callback;
        Intent intent = params.createIntent();
        fileChooserLauncher.launch(intent);
    }
}
