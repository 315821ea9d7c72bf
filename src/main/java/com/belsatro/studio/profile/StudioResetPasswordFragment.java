package com.belsatro.studio.profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.db.realm.model.app.StudioAppProfile;
import com.belsatro.sdk.db.realm.model.app.StudioProfilePhase;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.request.ErrorData;
import com.belsatro.studio.android.R;

import java.util.List;

/**
 * Reuses the sign-up screen, but only the email field and the primary button stay visible.
 */
public class StudioResetPasswordFragment extends StudioSignUpFragment {

    /**
     * Only clears the loading state, so the screen stays open and the user can submit again.
     */
    private void onPasswordResetError(int statusCode, List<ErrorData> errorList) {
        setIsLoadingRequest(false);
    }

    private void onPasswordResetSuccess() {
        Toast.makeText(getContext(), BelsatroSettings.getString(R.string.belsatro_done), Toast.LENGTH_SHORT).show();
        setIsLoadingRequest(false);
        finish();
    }

    private void handleResetSuccess(boolean isNewUser) {
        onPasswordResetSuccess();
    }

    @Override
    protected boolean isAllInputsValid() {
        if (emailAuth == null) {
            return false;
        }

        final String email = emailEditText.getText().toString();
        final String errorText = emailAuth.checkForErrorEmail(email);
        return !setError(emailEditText, errorText);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The views are hidden after the parent has inflated the layout, because
        // super.onCreateView creates them.
        layout = super.onCreateView(inflater, container, savedInstanceState);
        forgotPassordText.setVisibility(View.GONE);
        providersLayout.setVisibility(View.GONE);
        passwordInputLayout.setVisibility(View.GONE);
        providersDivider.setVisibility(View.GONE);
        secondaryButtonDivider.setVisibility(View.GONE);
        secondaryButton.setVisibility(View.GONE);
        okText.setText(R.string.belsatro_forgot_password);
        return layout;
    }

    @Override
    protected StudioProfilePhase getAppProfilePhase(StudioAppProfile profile) {
        return null;
    }

    @Override
    protected void onSecondaryButtonClick(View v) {
        pressBack();
    }

    @Override
    protected void performEmailAuth(String email, String password) {
        // The password argument is not used here. Listeners are attached after resetPassword
        // starts the request.
        emailAuth
                .resetPassword(email)
                .onSuccess(this::handleResetSuccess)
                .onError(this::onPasswordResetError);
    }

    @Override
    protected void updateAuthProviders() {

    }

    @Override
    protected void updateContent(BelsatroScreenActivity parentActivity, Bundle arguments) {
        super.updateContent(parentActivity, arguments);
        setTitle(parentActivity.getString(R.string.belsatro_forgot_password));
    }
}
