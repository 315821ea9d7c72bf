/*
 * Email-and-password sign-in provider built on BelsatroStudioAuth. login and register start the
 * matching Firebase Auth task and pass a successful AuthResult to the base class, which completes
 * the backend registration. resetPassword sends a reset email and reports success directly with
 * isNewUser set to false. Failures go through the base class's error mapping, and cancellations
 * become the generic -1 status. The two check methods validate input before these calls, and
 * isEnabled reports whether the app profile lists the email method.
 */
package com.belsatro.studio.profile;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.belsatro.sdk.BelsatroSDK;
import com.belsatro.sdk.activity.BelsatroBaseActivity;
import com.belsatro.sdk.db.realm.model.BelsatroRealmString;
import com.belsatro.sdk.db.realm.model.app.BelsatroAppData;
import com.belsatro.sdk.db.realm.model.app.StudioAppProfile;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.studio.android.R;
import com.google.firebase.auth.FirebaseAuth;

public class StudioEmailAuth extends BelsatroStudioAuth {

    static final int ERROR_CODE_INVALID_EMAIL = 1301;
    static final int ERROR_CODE_EMAIL_ALREADY_IN_USE = 1302;
    static final int ERROR_CODE_INVALID_PASSWORD = 1103;
    private static final String EMAIL_AUTH_ID = "email";
    private static final String TAG = "StudioEmailAuth";

    /**
     * A cancellation has no exception, so these handlers pass null and the base class maps it to
     * status -1.
     */
    private void onResetPasswordFailure() {
        internalOnError(null);
    }

    private void onLoginFailure() {
        internalOnError(null);
    }

    private void onRegisterFailure() {
        internalOnError(null);
    }

    /**
     * No account is created or registered here, so success is reported as an existing user.
     */
    private void onResetPasswordSuccess(Void aVoid) {
        onSuccess(false);
    }

    /**
     * Returns a localized error message, or null when the email is non-empty and passes the server
     * email check.
     */
    String checkForErrorEmail(String email) {
        final boolean isValid = !TextUtils.isEmpty(email) && BelsatroUtil.api().isValidServerEmail(email);

        if (!isValid) {
            return BelsatroSettings.getString(R.string.belsatro_invalid_email);
        }

        return null;
    }

    String checkForErrorPassword(String password) {
        // Accepts 6 to 100 characters inclusive; for example, a 5-character password returns the
        // error string and a 6-character one returns null.
        final boolean isValid = !TextUtils.isEmpty(password) && password.length() >= 6 && password.length() <= 100;

        if (!isValid) {
            return BelsatroSettings.getString(R.string.belsatro_password_not_valid);
        }

        return null;
    }

    @Override
    public boolean isEnabled() {
        final BelsatroAppData data = BelsatroSDK.getBelsatroAppData();
        if (data == null) {
            return false;
        }

        final StudioAppProfile profile = data.getStudio_app_profile();
        if (profile == null) {
            return false;
        }

        for (BelsatroRealmString method : profile.getAuth_methods()) {
            final String authMethodId = method.getValue();
            QLog.d(TAG, "%s / %s", EMAIL_AUTH_ID, authMethodId);
            if (EMAIL_AUTH_ID.equals(authMethodId)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void attachActivity(BelsatroBaseActivity activity) {

    }

    @Override
    public View getView(ViewGroup container) {
        return null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    /**
     * Returns "email", which has no case in the base class ranking and so sorts at the default
     * position 0.
     */
    @Override
    public String getId() {
        return EMAIL_AUTH_ID;
    }

    /**
     * Returns at once; the result arrives later through the listeners set on the base class.
     */
    public StudioEmailAuth login(String email, String password) {
        FirebaseAuth.getInstance()
                .signInWithEmailAndPassword(email, password)
                .addOnSuccessListener(this::internalOnSuccess)
                .addOnFailureListener(this::internalOnError)
                .addOnCanceledListener(this::onLoginFailure);
        return this;
    }

    /**
     * Takes the password first and the email second, the reverse of login; Firebase receives them
     * in email, password order.
     */
    public StudioEmailAuth register(String password, String email) {
        FirebaseAuth.getInstance()
                .createUserWithEmailAndPassword(email, password)
                .addOnSuccessListener(this::internalOnSuccess)
                .addOnFailureListener(this::internalOnError)
                .addOnCanceledListener(this::onRegisterFailure);

        return this;
    }

    /**
     * On success this skips the backend registration and goes straight to onSuccess(false).
     */
    BelsatroStudioAuth resetPassword(String email) {
        FirebaseAuth.getInstance()
                .sendPasswordResetEmail(email)
                .addOnSuccessListener(this::onResetPasswordSuccess)
                .addOnFailureListener(this::internalOnError)
                .addOnCanceledListener(this::onResetPasswordFailure);

        return this;
    }

}
