package app.auth;

import com.belsatro.sdk.R;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belsatro.sdk.db.realm.model.app.StudioAppProfile;
import com.belsatro.sdk.db.realm.model.app.StudioProfilePhase;

/**
 * The sign-in form that the sign-up form opens: the same form, styled by the app profile's login
 * phase, signing in with email and password instead of registering. Its sign-up button goes back
 * to the sign-up form it came from.
 */
public class LoginFragment2 extends AuthFormFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        submitText.setText(R.string.login_title);
        return rootView;
    }

    @Override
    protected StudioProfilePhase getRegisterPhase(StudioAppProfile appProfile) {
        return appProfile.getLogin();
    }

    @Override
    protected void registerWithEmail(String email, String password) {
        if (authProvider == null) {
            onRegisterFailure(-1, null);
            return;
        }
        authProvider
                .signIn(email, password)
                .setResultListener(this::onAuthSuccess)
                .setErrorListener(this::onRegisterFailure);
    }
}
