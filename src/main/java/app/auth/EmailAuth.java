/*
 * Handles email and password sign-in for the auth form through FirebaseAuth. The validation
 * helpers return null for good input and a localized message otherwise, and the form passes that
 * message to showFieldError. signIn, signUp and sendPasswordReset each start a Firebase task and
 * return this, so the caller chains setResultListener and setErrorListener on the same object.
 * Success goes to onAuthResult or notifyResult, and failure or cancellation goes to onError, with
 * null standing for a cancel.
 */
package app.auth;

import com.belsatro.sdk.R;
import android.view.View;
import android.view.ViewGroup;

import com.belsatro.sdk.db.realm.model.BelsatroRealmString;
import com.belsatro.sdk.db.realm.model.app.BelsatroAppData;
import com.belsatro.sdk.db.realm.model.app.StudioAppProfile;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.google.firebase.auth.FirebaseAuth;

import java.util.List;

import com.firebase.ui.auth.data.model.FirebaseAuthUIAuthenticationResult;
import app.core.BelsatroSettings;
import app.log.Logger2;
import app.res.StringIds;
import app.ui2.BaseActivity;

public class EmailAuth extends AuthProvider
{
    /**
     * Returns no button of its own; isAvailableFor only decides whether the form's email inputs
     * are shown.
     */
    @Override
    public View createProviderView(ViewGroup parent)
    {
        return null;
    }

    /**
     * Available only when the app profile lists the method name "email"; missing app data or a
     * missing profile means unavailable.
     */
    @Override
    public boolean isAvailableFor(BelsatroAppData appData)
    {
        if (appData == null)
        {
            return false;
        }

        StudioAppProfile profile = appData.getStudio_app_profile();
        if (profile == null)
        {
            return false;
        }

        List<BelsatroRealmString> providers = profile.getAuth_methods();
        // Stops at the first "email" entry and logs each entry it checks.
        for (BelsatroRealmString provider : providers)
        {
            String name = provider.getValue();

            Logger2.logDebug("StudioEmailAuth", "%s / %s", "email", name);

            if ("email".equals(name))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * A null email is rejected before the server-format check runs.
     */
    String validateEmail(String email)
    {
        if (email != null && BelsatroUtil.api().isValidServerEmail(email))
        {
            return null;
        }

        return BelsatroSettings.getResourceString(R.string.invalidEmail);
    }

    /**
     * Every rule is checked and each failure is logged, but any failure yields the same
     * invalidPassword message. For example, with a minimum of 8 and only digits required,
     * "abcdefgh" passes the length check but fails the digit rule, while "abcdefg1" passes.
     */
    String validatePassword(String password)
    {
        int minLength = BelsatroSettings.getResourceInteger(R.integer.minPasswordLength);
        boolean includeNumber = BelsatroSettings.getResourceBoolean(R.bool.requireNumber);
        boolean includeLowerCase = BelsatroSettings.getResourceBoolean(R.bool.requireLowerCase);
        boolean includeUpperCase = BelsatroSettings.getResourceBoolean(R.bool.requireUpperCase);
        boolean includeSpecial = BelsatroSettings.getResourceBoolean(R.bool.requireSpecialCharacter);

        boolean isError = false;
        // Length must lie between minLength and 100, both inclusive.
        if (password == null || password.length() < minLength || password.length() > 100)
        {
            Logger2.logInfo("StudioEmailAuth", "Password error (1): length error");
            isError = true;
        }

        if (includeNumber && !BelsatroUtil.text().isRegexHit(".*\\d.*", password))
        {
            Logger2.logInfo("StudioEmailAuth", "Password error (2): number is required");
            isError = true;
        }

        if (includeLowerCase && !BelsatroUtil.text().isRegexHit(".*[a-z].*", password))
        {
            Logger2.logInfo("StudioEmailAuth", "Password error (3): lower case character required");
            isError = true;
        }

        if (includeUpperCase && !BelsatroUtil.text().isRegexHit(".*[A-Z].*", password))
        {
            Logger2.logInfo("StudioEmailAuth", "Password error (4): upper case character required");
            isError = true;
        }

        // Any character outside ASCII letters and digits counts as special, including a space.
        if (includeSpecial && !BelsatroUtil.text().isRegexHit(".*[^a-zA-Z0-9].*", password))
        {
            Logger2.logInfo("StudioEmailAuth", "Password error (5): special character required");
            isError = true;
        }

        if (isError)
        {
            return BelsatroSettings.getResourceString(R.string.invalidPassword);
        }
        else
        {
            Logger2.logError("StudioEmailAuth", "password OK");
        }

        return null;
    }

    /**
     * Returns at once; the outcome arrives later through the task callbacks, so the caller sets
     * its listeners on the returned object.
     */
    public EmailAuth signIn(String email, String password)
    {
        FirebaseAuth
            .getInstance()
            .signInWithEmailAndPassword(email, password)
            .addOnSuccessListener(this::onAuthResult)
            .addOnFailureListener(this::onError)
            .addOnCanceledListener(this::onSignInCanceled);

        return this;
    }

    /**
     * A cancelled task is reported as an error with no exception.
     */
    private void onSignInCanceled()
    {
        this.onError(null);
    }

    /**
     * Takes the password before the email, the reverse of signIn.
     */
    public EmailAuth signUp(String password, String email)
    {
        FirebaseAuth
            .getInstance()
            .createUserWithEmailAndPassword(email, password)
            .addOnSuccessListener(this::onAuthResult)
            .addOnFailureListener(this::onError)
            .addOnCanceledListener(this::onSignUpCanceled);

        return this;
    }

    private void onSignUpCanceled()
    {
        this.onError(null);
    }

    AuthProvider sendPasswordReset(String email)
    {
        FirebaseAuth
            .getInstance()
            .sendPasswordResetEmail(email)
            .addOnSuccessListener(this::onResetSent)
            .addOnFailureListener(this::onError)
            .addOnCanceledListener(this::onResetCanceled);

        return this;
    }

    /**
     * Reports success through the shared result path, with false as the second argument.
     */
    private void onResetSent(Void result)
    {
        this.notifyResult(this, false);
    }

    private void onResetCanceled()
    {
        this.onError(null);
    }

    /**
     * Email sign-in calls FirebaseAuth directly and launches no activity, so there is no host to
     * keep and no activity result to handle.
     */
    @Override
    public void attachHost(BaseActivity host)
    {

    }

    @Override
    public void onActivityResult(FirebaseAuthUIAuthenticationResult result)
    {

    }

    @Override
    public String handleBack()
    {
        return "email";
    }
}
