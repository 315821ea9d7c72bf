/*
 * Reuses the auth form as a password-reset screen: onCreateView hides the password card, provider
 * list, social buttons, forgot-password link and submit button, and relabels the submit text.
 * validateForm checks only the email, and registerWithEmail asks authProvider to send a reset for
 * it. Success shows a done toast, clears loading and goes back to the previous screen, while an
 * error only clears loading. The sign-up action also goes back.
 */
package app.auth;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.db.realm.model.app.StudioAppProfile;
import com.belsatro.sdk.db.realm.model.app.StudioProfilePhase;
import com.belsatro.sdk.service.web.request.ErrorData;
import com.belsatro.studio.android.R;

import java.util.List;

import app.core.BelsatroSettings;

public class ForgotPasswordFragment extends AuthFormFragment {

    /**
     * Only the loading state is reset; statusCode and errorList are not shown to the user.
     */
    private void onPasswordResetError(int statusCode, List<ErrorData> errorList) {
        setLoading(false);
    }

    private void onPasswordResetSuccess() {
        Toast.makeText(getContext(), BelsatroSettings.getResourceString(R.string.belsatro_done), Toast.LENGTH_SHORT).show();
        setLoading(false);
        goBack();
    }

    /**
     * Has the result listener's shape; the provider and new-user flag mean nothing for a reset, so
     * both are dropped.
     */
    private void handleResetSuccess(AuthProvider provider, boolean isNewUser) {
        onPasswordResetSuccess();
    }

    @Override
    protected boolean validateForm() {
        // Without a provider no email can be checked, so the form stays invalid.
        if (authProvider == null) {
            return false;
        }

        final String email = emailInput.getText().toString();
        final String errorText = authProvider.validateEmail(email);
        // Valid only when showFieldError returns false for the provider's error text for this
        // email.
        return !showFieldError(emailInput, errorText);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base view is built first so the fields hidden below already exist.
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        forgotPasswordText.setVisibility(View.GONE);
        providerContainer.setVisibility(View.GONE);
        passwordCard.setVisibility(View.GONE);
        socialAuthContainer.setVisibility(View.GONE);
        submitButton.setVisibility(View.GONE);
        submitText.setText(R.string.belsatro_forgot_password);
        return rootView;
    }

    @Override
    protected StudioProfilePhase getRegisterPhase(StudioAppProfile profile) {
        // No profile phase styles this form.
        return null;
    }

    @Override
    protected void onSignUpClick(View v) {
        // Sign-up leads back here rather than opening another form.
        goBack();
    }

    @Override
    protected void registerWithEmail(String email, String password) {
        // The password argument is not used here. Listeners are attached after sendPasswordReset
        // starts the request.
        authProvider
                .sendPasswordReset(email)
                .setResultListener(this::handleResetSuccess)
                .setErrorListener(this::onPasswordResetError);
    }

    @Override
    protected void loadAppData() {

    }

    @Override
    protected void updateContent(BelsatroScreenActivity parentActivity, Bundle arguments) {
        super.updateContent(parentActivity, arguments);
        // The description repeats the forgot-password title string.
        showDescription(parentActivity.getString(R.string.belsatro_forgot_password));
    }
}
