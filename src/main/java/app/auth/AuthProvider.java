/*
 * Drives a sign-in from a Firebase result to app registration and reports the outcome to
 * listeners. Subclasses pass an AuthResult to onAuthResult, which fetches the user's ID token and
 * sends it in a ProfileLoginRequest. On success the result listener fires, the profile is marked
 * edited and settings refresh, and a new user's photo may be uploaded. Every failure path ends in
 * notifyError with a numeric code. Providers also sort by a fixed priority keyed on the id string
 * from handleBack().
 */
package app.auth;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.callbacks.ProgressListener;
import app.core.BelsatroSettings;
import app.image.request.UploadImageRequest;
import app.log.Logger2;
import app.login.ProfileLoginRequest;
import app.ui2.BaseActivity;

import com.belsatro.sdk.db.realm.model.app.BelsatroAppData;
import com.belsatro.sdk.service.image.ImageLoader;
import com.belsatro.sdk.service.image.ImageRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.firebase.ui.auth.data.model.FirebaseAuthUIAuthenticationResult;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuthException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.auth.UserInfo;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class AuthProvider implements Comparable {

    /**
     * Only assigned through setLauncher; protected so subclasses can start their own activity
     * flows with it.
     */
    protected ActivityResultLauncher launcher;

    private ErrorListener errorListener;
    private ResultListener resultListener;

    private boolean reauthRequested = false;

    /**
     * Package-private and returns this, so LoginFragment can chain it with setResultListener. Each
     * call replaces the previous listener.
     */
    AuthProvider setErrorListener(ErrorListener errorListener) {
        this.errorListener = errorListener;
        return this;
    }

    /**
     * Does nothing when no error listener is set, so failures before setErrorListener are only
     * logged.
     */
    protected void notifyError(int code, List errors) {
        if (errorListener != null) {
            errorListener.onError(code, errors);
        }
    }

    AuthProvider setResultListener(ResultListener resultListener) {
        this.resultListener = resultListener;
        return this;
    }

    /**
     * The provider is passed back so one listener can serve several providers.
     */
    protected void notifyResult(AuthProvider provider, boolean isNewUser) {
        if (resultListener != null) {
            resultListener.onResult(provider, isNewUser);
        }
    }

    public abstract void attachHost(BaseActivity activity);

    public abstract View createProviderView(ViewGroup parent);

    /**
     * The returned string is used as a provider id: getProviderPriority switches on it, and
     * LoginFragment matches it against the current Firebase user's provider ids.
     */
    public abstract String handleBack();

    public abstract boolean isAvailableFor(BelsatroAppData appData);

    public abstract void onActivityResult(FirebaseAuthUIAuthenticationResult result);

    /**
     * Joins each error onto its own tab-indented line for the log, then forwards the original
     * list. For code 5 and errors [a, b] the log shows "error[5]" followed by "\n\tError:
     * a\n\tError: b". A null list logs just "error[5]".
     */
    protected void handleError(int code, @Nullable List errors) {
        StringBuilder sb = new StringBuilder();
        if (errors != null) {
            Iterator iterator = errors.iterator();
            while (iterator.hasNext()) {
                sb.append("\n\tError: ").append(iterator.next());
            }
        }
        Logger2.logInfo("AcmeStudioAuth", "error[%d]%s", code, sb);

        notifyError(code, errors);
    }

    /**
     * The isNewUser flag passed on is whatever request.isSignedIn() returns. The photo upload is
     * attempted only when that flag is true and a URI exists.
     */
    private void onRegistrationSuccess(ProfileLoginRequest request, Uri profileImageUri) {
        boolean isNewUser = request.isSignedIn();
        Logger2.logDebug("AcmeStudioAuth", "Acme Registration success, isNewUser[%s]", isNewUser);
        if (isNewUser && profileImageUri != null) {
            setProfileImage(profileImageUri);
        }

        notifyResult(this, isNewUser);

        // Runs after the result listener, so a listener that finishes its activity still has this
        // store update and the settings refresh applied.
        BelsatroSettings.getDataStore().markProfileEdited();
        BelsatroSettings.getInstance().refresh();
    }

    private void onRegistrationError(ProfileLoginRequest request, int result) {
        handleError(result, request.getErrors());
    }

    public void setReauthRequested(boolean reauthRequested) {
        this.reauthRequested = reauthRequested;
    }

    public void setLauncher(ActivityResultLauncher launcher) {
        this.launcher = launcher;
    }

    /**
     * Higher numbers sort first: password 2, phone 1, google.com and any unknown id 0,
     * facebook.com -1, apple -2.
     */
    private int getProviderPriority() {
        switch (handleBack()) {
            case "password":
                return 2;
            case "phone":
                return 1;
            case "apple":
                return -2;
            case "facebook.com":
                return -1;
            case "google.com":
            default:
                return 0;
        }
    }

    @Override
    public int compareTo(@NonNull Object o) {
        AuthProvider other = (AuthProvider) o;
        return compareProviderPriority(other);
    }

    /**
     * Arguments are reversed to give descending priority. Comparing password (2) with phone (1)
     * gives Integer.compare(1, 2) = -1, so password sorts ahead of phone.
     */
    public int compareProviderPriority(AuthProvider other) {
        return Integer.compare(other.getProviderPriority(), getProviderPriority());
    }

    /**
     * A success callback can still carry a null token. That case is routed to onError(null), which
     * reports code -1.
     */
    private void onFirebaseLoginSuccess(Uri tempImageUri, FirebaseUser user, GetTokenResult result) {
        String token = result.getToken();
        if (token != null) {
            Logger2.logDebug("AcmeStudioAuth", "Firebase login success\nimage: %s", tempImageUri);
            registerWithToken(user, token, tempImageUri);
        } else {
            onError(null);
        }
    }

    /**
     * Loads the image through ImageLoader with the listener attached as a transformation. The
     * upload starts only once the loader reports the image saved to a local file.
     */
    protected void setProfileImage(Uri tempImageUri) {
        Logger2.logDebug("AcmeStudioAuth", "setProfileImage: %s", tempImageUri);
        if (tempImageUri == null) {
            return;
        }

        ProgressListener listener = new ProgressListener() {
            @Override
            public void onProgress(int value) {

            }

            @Override
            public void onFileSaved(File file) {
                // The saved file's absolute path becomes the URI handed to UploadImageRequest.
                Uri localImageUri = Uri.parse(file.getAbsolutePath());
                UploadImageRequest imageRequest = new UploadImageRequest(-28, localImageUri, null, null);
                imageRequest.setSuccessListener(() -> saveProfileImage(imageRequest))
                        .onFinish();
            }

            @Override
            public void onVolumeChanged(float value) {

            }

            // Stores the image id returned by the finished upload as the profile image id.
            private static void saveProfileImage(UploadImageRequest request) {
                String profileImageId = request.getImageId();
                BelsatroSettings.getDataStore().setProfileImageId(profileImageId);
            }
        };

        ImageRequest imageRequest = new ImageRequest(tempImageUri.toString()).setTransformation(listener);
        ImageLoader.getInstance().load(imageRequest);
    }

    /**
     * The user argument is not read here; only the token and image URI go into the request and its
     * callbacks.
     */
    protected void registerWithToken(FirebaseUser user, @NonNull String token, Uri tempImageUri) {
        ProfileLoginRequest request = new ProfileLoginRequest(token);
        request.setSuccessListener(() -> onRegistrationSuccess(request, tempImageUri))
                .setErrorListener(result -> onRegistrationError(request, result))
                .onFinish();
    }

    /**
     * A null user is reported as code -1 through onError(null) before any token request is made.
     */
    protected void refreshUserProfile(FirebaseUser user) {
        if (user == null) {
            Logger2.logInfo("AcmeStudioAuth", "FirebaseUser is null");
            onError(null);
            return;
        }

        Uri tempImageUri = null;

        // request a large profile picture for Facebook users
        for (UserInfo info : user.getProviderData()) {
            // Applies only when the user has a photo URL. If several facebook.com entries exist,
            // the last one sets the URI.
            if ("facebook.com".equals(info.getProviderId()) && user.getPhotoUrl() != null) {
                Map<String, String> queryParams = new HashMap<>();
                queryParams.put("type", "large");
                tempImageUri = BelsatroUtil.api().addUrlParams(user.getPhotoUrl(), queryParams);
            }
        }
        if (tempImageUri == null) {
            tempImageUri = user.getPhotoUrl();
        }

        // Copied into an effectively final local so the success lambda can capture it.
        Uri finalTempImageUri = tempImageUri;
        // getIdToken(false) returns the cached token unless it needs refreshing. Failure goes to
        // onError, and cancellation goes through onAuthCanceled, which reports it as code -1.
        user.getIdToken(false).addOnSuccessListener(result -> onFirebaseLoginSuccess(finalTempImageUri, user, result))
                .addOnFailureListener(this::onError)
                .addOnCanceledListener(this::onAuthCanceled);
    }

    protected void onAuthResult(AuthResult result) {
        refreshUserProfile(result.getUser());
    }

    /**
     * Maps any exception to a code: -84 for a FirebaseAuthException whose code is
     * ERROR_EMAIL_ALREADY_IN_USE, -1 otherwise, including null. The error list sent to listeners
     * is always null.
     */
    protected void onError(Exception e) {
        Logger2.logInfoThrowable(e, "AcmeStudioAuth", "error: %s", e != null ? e.getMessage() : "null");
        int errorCode = -1;
        String failureCode = "";
        if (e instanceof FirebaseAuthException) {
            failureCode = ((FirebaseAuthException) e).getErrorCode();
        }
        if ("ERROR_EMAIL_ALREADY_IN_USE".equals(failureCode)) {
            errorCode = -84;
        }
        notifyError(errorCode, null);
    }

    private void onAuthCanceled() {
        onError(null);
    }

    public interface ResultListener {

        void onResult(AuthProvider provider, boolean isNewUser);

    }

    public interface ErrorListener {

        void onError(int errorCode, List errors);

    }

}
