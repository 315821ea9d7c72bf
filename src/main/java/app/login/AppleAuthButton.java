/*
 * Signs in with Apple through Firebase's OAuth provider flow. A click builds an "apple.com"
 * provider with the email and name scopes and a locale parameter, then Firebase runs the sign-in
 * against the host activity. Success goes to onAuthResult; failure goes to onError, which also
 * hides progress.
 */
package app.login;

import com.belsatro.sdk.R;
import android.view.View;

import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.OAuthProvider;

import app.core.BelsatroSettings;
import app.log.Logger2;
import app.ui2.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class AppleAuthButton extends AuthMethodButton {

    /**
     * Filled by an instance initializer, so the list holds exactly "email" and "name".
     */
    private final List scopes = new ArrayList() {
        {
            add("email");
            add("name");
        }
    };

    public AppleAuthButton() {
        // Uses the provider-id constructor, so authMethod stays null and the auth id becomes
        // "apple".
        super("apple");
    }

    private void onSignInSuccess(AuthResult authResult) {
        Logger2.logDebug("C-AppleAuth", "activitySignIn:onSuccess:" + authResult.getUser());
        onAuthResult(authResult);
    }

    private void onSignInFailure(Exception e) {
        Logger2.logInfoThrowable(e, "C-AppleAuth", "activitySignIn:onFailure");
        onError(e);
    }

    @Override
    public void onClick(View v) {
        final OAuthProvider.Builder provider = OAuthProvider.newBuilder("apple.com");

        provider.setScopes(scopes);
        provider.addCustomParameter("locale", BelsatroSettings.getResourceString(R.string.locale));

        final FirebaseAuth auth = FirebaseAuth.getInstance();
        // Nothing happens until attachHost has run, and only while the host activity is still
        // alive.
        if (activityRef == null)
            return;

        final BaseActivity activity = (BaseActivity) activityRef.get();
        if (activity == null)
            return;

        auth
            .startActivityForSignInWithProvider(activity, provider.build())
            .addOnSuccessListener(authResult -> onSignInSuccess(authResult))
            .addOnFailureListener(e -> onSignInFailure(e));
    }
}
