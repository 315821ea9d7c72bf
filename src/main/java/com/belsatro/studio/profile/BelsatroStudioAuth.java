/*
 * Base class for sign-in providers that turns a Firebase sign-in into a registration with the
 * app's backend and reports the outcome to listeners. A subclass passes its AuthResult to
 * internalOnSuccess, which picks a profile image URI, fetches the user's Firebase ID token and
 * sends it in a FirebaseProviderRegistrationRequest. When registration succeeds for a new user,
 * that user's image is downloaded and uploaded as the profile image, and then onSuccess fires.
 * Failures at each step go through one of the internalOnError overloads to the StudioAuthError
 * listener. Listeners are set through the chained onError and onSuccess setters and must be set
 * before the flow starts, because an unset listener is skipped without notice.
 */
package com.belsatro.studio.profile;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.belsatro.sdk.activity.OnBelsatroActivityResultHandler;
import com.belsatro.sdk.service.image.ImageLoader;
import com.belsatro.sdk.service.image.ImageRequest;
import com.belsatro.sdk.service.image.ImageLoadListener;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.request.ErrorData;
import com.belsatro.sdk.service.web.request.image.UploadImageRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.studio.profile.auth.FirebaseProviderRegistrationRequest;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.FirebaseAuthException;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.auth.UserInfo;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BelsatroStudioAuth implements Comparable<BelsatroStudioAuth>, OnBelsatroActivityResultHandler {

    /**
     * Status passed to the error listener when Firebase reports ERROR_EMAIL_ALREADY_IN_USE; other
     * Firebase errors map to -1.
     */
    public static final int STATUS_CODE_EMAIL_USED = -84;
    private static final String TAG = "BelsatroStudioAuth";
    private StudioAuthError onError;
    private StudioAuthSuccess onSuccess;

    /**
     * Last step on the Firebase side: the token string becomes the credential for the backend
     * registration.
     */
    private void performFirebaseLogin(final Uri imageUri, GetTokenResult token) {
        final String idToken = token.getToken();
        QLog.d(TAG, "Firebase login success, image: %s", imageUri);
        performBelsatroRegister(idToken, imageUri);
    }

    /**
     * A canceled token fetch carries no exception, so it is reported with the generic -1 status.
     */
    private void onUserResolveError() {
        internalOnError(null);
    }

    /**
     * The image is uploaded only for a new user, so an existing account's profile picture is not
     * replaced at each sign-in.
     */
    private void onRegistrationSuccess(FirebaseProviderRegistrationRequest request, Uri imageUri) {
        final boolean newUser = request.isNewUser();
        QLog.d(TAG, "Belsatro Registration success, isNewUser[%s]", newUser);

        if (newUser && imageUri != null) {
            setProfileImage(imageUri);
        }

        onSuccess(newUser);
    }

    private void onRegistrationError(FirebaseProviderRegistrationRequest request, int statusCode) {
        internalOnError(statusCode, request.getErrorList());
    }

    private void onError(int statusCode, List<ErrorData> errorList) {
        if (onError != null) {
            onError.onError(statusCode, errorList);
        }
    }

    public abstract View getView(ViewGroup container);

    public abstract boolean isEnabled();

    public abstract String getId();

    /**
     * Works out the user's image and ID token; a null user ends the flow at once with status -1.
     */
    protected void handleFirebaseUser(FirebaseUser user) {
        if (user == null) {
            QLog.w(TAG, "FirebaseUser is null");
            internalOnError(null);
            return;
        }

        Uri imageUri = null;
        // For a facebook.com provider entry with a photo, the photo URL gets type=large added as a
        // parameter; if there are several such entries, the last one wins.
        for (UserInfo userInfo : user.getProviderData()) {
            final String authProviderId = userInfo.getProviderId();
            if ("facebook.com".equals(authProviderId) && user.getPhotoUrl() != null) {
                final Map<String, String> params = new HashMap<>();
                params.put("type", "large");
                imageUri = BelsatroUtil.api().addUrlParams(user.getPhotoUrl(), params);
            }
        }

        // Other providers, and Facebook without a photo, fall back to the plain photo URL; this
        // may still be null, and then the later image upload is skipped.
        if (imageUri == null) {
            imageUri = user.getPhotoUrl();
        }

        //Fetch the user's ID token before registering with Belsatro
        final Uri finalImageUri = imageUri;
        // Passing false lets Firebase return the cached token instead of forcing a refresh.
        user.getIdToken(false)
                .addOnSuccessListener(result -> performFirebaseLogin(finalImageUri, result))
                .addOnFailureListener(this::internalOnError)
                .addOnCanceledListener(BelsatroStudioAuth.this::onUserResolveError);
    }

    /**
     * Logs each error title on its own line, then forwards the status and list unchanged; with a
     * null list only the status is logged.
     */
    protected void internalOnError(int statusCode, List<ErrorData> errors) {
        final StringBuilder builder = new StringBuilder();
        if (errors != null) {
            for (ErrorData errorData : errors) {
                builder.append("\n\tError: ").append(errorData.getTitle());
            }
        }
        QLog.w(TAG, "error[%d]%s", statusCode, builder);
        onError(statusCode, errors);
    }

    protected void internalOnSuccess(AuthResult result) {
        handleFirebaseUser(result.getUser());
    }

    protected void onSuccess(boolean isNewUser) {
        if (onSuccess != null) {
            onSuccess.onSuccess(isNewUser);
        }
    }

    /**
     * The arguments are swapped, so higher positions sort first: password (2), phone (1),
     * google.com and unknown ids (0), facebook.com (-1), apple (-2). For example, comparing
     * password with facebook.com gives Integer.compare(-1, 2) < 0, so password comes first.
     */
    @Override
    public int compareTo(BelsatroStudioAuth o) {
        return Integer.compare(o.getIdPosition(), this.getIdPosition());
    }

    private int getIdPosition() {
        switch (getId()) {
            case "facebook.com":
                return -1;
            case "apple":
                return -2;
            case "phone":
                return 1;
            case "password":
                return 2;
            case "google.com":
            default:
                return 0;
        }
    }

    /**
     * These package-private setters return this so calls can be chained; calling one again
     * replaces the earlier listener.
     */
    BelsatroStudioAuth onError(StudioAuthError listener) {
        this.onError = listener;
        return this;
    }

    BelsatroStudioAuth onSuccess(StudioAuthSuccess listener) {
        this.onSuccess = listener;
        return this;
    }

    /**
     * The request is captured in both lambdas so the callbacks can read isNewUser and the error
     * list from it after it completes.
     */
    protected void performBelsatroRegister(final String idToken, final Uri imageUri) {
        final FirebaseProviderRegistrationRequest registrationRequest = new FirebaseProviderRegistrationRequest(idToken);
        registrationRequest
                .setOnSuccessListener(() -> this.onRegistrationSuccess(registrationRequest, imageUri))
                .setOnErrorListener(errorCode -> this.onRegistrationError(registrationRequest, errorCode))
                .runRequest();
    }

    /**
     * Downloads the remote image to a local file and uploads that file; when the upload succeeds,
     * the returned image id becomes the user's profile image in settings.
     */
    protected void setProfileImage(Uri uri) {
        QLog.d(TAG, "setProfileImage: %s", uri);
        if (uri == null) {
            return;
        }

        ImageLoader.getInstance().load(
                new ImageRequest(uri.toString()).setImageLoadListener(new ImageLoadListener() {
                    @Override
                    public void onSuccess(File image) {
                        // Wraps the downloaded file's local path as a Uri for the upload request.
                        final Uri uri = Uri.parse(image.getAbsolutePath());
                        final UploadImageRequest request = new UploadImageRequest(-28, uri, null, null);
                        request.setOnSuccessListener(() -> {
                            //Updates the profile image id with the id of the uploaded image.
                            final String imageId = request.getImageID();
                            BelsatroSettings.user().updateProfileImage(imageId);
                        }).runRequest();
                    }

                    @Override
                    public void onFail(int errorCode) {

                    }

                    @Override
                    public void onProgress(float percent) {

                    }
                })
        );
    }

    /**
     * Maps an exception to a status: a FirebaseAuthException with code ERROR_EMAIL_ALREADY_IN_USE
     * gives STATUS_CODE_EMAIL_USED; anything else, including null or a non-Firebase exception,
     * gives -1. No error list is passed on.
     */
    protected void internalOnError(Exception e) {
        QLog.w(TAG, "error: %s", e != null ? e.getMessage() : "null");
        final String errorCode = e instanceof FirebaseAuthException ? ((FirebaseAuthException) e).getErrorCode() : "";
        final int statusCode = "ERROR_EMAIL_ALREADY_IN_USE".equals(errorCode) ? STATUS_CODE_EMAIL_USED : -1;
        onError(statusCode, null);
    }

    /**
     * errorList is null for Firebase-side failures and comes from the registration request for
     * backend failures.
     */
    public interface StudioAuthError {
        void onError(int statusCode, List<ErrorData> errorList);
    }

    /**
     * isNewUser comes from the backend registration, except after a password reset in
     * StudioEmailAuth, which always reports false.
     */
    public interface StudioAuthSuccess {
        void onSuccess(boolean isNewUser);
    }

}
