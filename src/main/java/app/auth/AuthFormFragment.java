/*
 * Drives an email sign-up form plus optional third-party sign-in buttons, and checks for
 * LoginFragment2 and LoginFragment change its validation, consents and forgot-password link. Setup
 * runs in two loads. updateContent fetches the app by key, and applyProfile fills texts, style,
 * the powered-by button, the article and consents. applyProfile then calls loadAppData, whose
 * applyAppData swaps in the application's EmailAuth and builds a button for each available
 * provider. Submitting validates, locks the form with setLoading and calls signUp; the outcome
 * returns through listeners on the provider, ending in onAuthSuccess or onRegisterFailure.
 */
package app.auth;

import com.belsatro.sdk.R;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.firebase.ui.auth.FirebaseAuthUIActivityResultContract;
import com.firebase.ui.auth.data.model.FirebaseAuthUIAuthenticationResult;
import app.consent.ConsentView;
import app.content.BelsatroContentClickListener;
import app.core.BelsatroSettings;
import app.res.AttrIds;
import app.res.StringIds;
import app.resources2.CacheHelpers;
import app.screens.PasswordToggle;
import com.belsatro.app.StudioApplication;
import app.ui2.BaseActivity;

import util.BackHandler;
import util.BackHandlers;
import util.StringUtils;

import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.content.BaseContentFragment;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.app.BelsatroAppData;
import com.belsatro.sdk.db.realm.model.app.StudioAppProfile;
import com.belsatro.sdk.db.realm.model.app.StudioProfilePhase;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.consent.BelsatroConsentData;
import com.belsatro.sdk.db.realm.model.consent.BelsatroConsentInterface;
import com.belsatro.sdk.db.realm.model.consent.BelsatroSubConsentData;
import com.belsatro.sdk.db.realm.model.consent.ConsentSettingsData;
import com.belsatro.sdk.service.analytics.BelsatroAnalytic;
import com.belsatro.sdk.service.analytics.AnalyticBuilder;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.view.article.BelsatroArticleView;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AuthFormFragment extends BaseContentFragment implements BackHandler
{
    // FRAGMENT PARAMS

    protected final String KEY_FILLED_EMAIL = "intent_filled_email";
    /**
     * Holds the typed password passed to the next form; onCreateView reads it only when there is
     * no saved state, so restored input is not overwritten.
     */
    protected final String KEY_FILLED_PASSWORD = "intent_filled_password";

    /**
     * Set to true on the arguments given to a form opened from this one; onSignUpClick sees it and
     * goes back instead of stacking yet another form.
     */
    protected final String KEY_IS_FROM_BACK_STACK = "intent_is_from_back_stack";

    // END FRAGMENT PARAMS

    protected View emailAuthContainer;
    /**
     * applyAppData shows this only when there is at least one provider button and email sign-in is
     * also available.
     */
    protected View socialAuthContainer;

    /**
     * Starts as a local EmailAuth so validation works before app data arrives. applyAppData
     * replaces it with the application's provider when that is non-null, and onDestroy sets it to null.
     */
    protected EmailAuth authProvider = new EmailAuth();
    /**
     * Emptied and rebuilt on every applyAppData call, with one child view per available provider.
     */
    protected LinearLayout providerContainer;

    /**
     * Holds one ConsentView per consent; saveConsents reads the user's choices back from these
     * children, so they are the only record of what was ticked.
     */
    protected LinearLayout consentContainer;

    protected CardView emailCard;
    protected CardView passwordCard;
    protected CardView buttonCard;

    protected EditText emailInput;
    protected EditText passwordInput;

    protected TextView errorText;
    protected TextView descriptionText;
    protected TextView subtitleText;
    protected TextView titleText;

    protected TextView submitText;
    protected TextView forgotPasswordText;
    protected TextView bottomText;
    protected Button submitButton;

    protected ImageButton togglePasswordButton;
    protected ImageButton poweredByButton;

    protected ProgressBar progressBar;

    protected BelsatroArticleView articleView;

    protected View backgroundView;

    /**
     * Null until applyProfile receives app data with a profile; onSubmitClick ignores taps while
     * it is null.
     */
    protected StudioAppProfile appProfile;
    
    protected View bottomContainer;

    protected CardView extraCard;

    /**
     * Both builders stay null when initAnalytics finds a signed-in, non-anonymous user, so every
     * later send is guarded by a null check.
     */
    protected AnalyticBuilder registerAnalytic;
    protected AnalyticBuilder loginAnalytic;

    // TODO: It could be possible to enter the sign up form even when the user is already signed in!
    protected void initAnalytics()
    {
        // Opening the form while already signed in is reported as an error event, and the early
        // return leaves both builders null, so no success or cancel event follows.
        if ( BelsatroSettings.getDataStore().isLoggedIn() && !BelsatroSettings.getDataStore().isAnonymous() )
        {
            BelsatroAnalytic.create("register")
                .addTags("error")
                .addString("reason", "Sign up form was opened even though user is already signed in!")
                .send();
            return;
        }

        // Track register
        registerAnalytic = BelsatroAnalytic.create("register").markStart();
        loginAnalytic = BelsatroAnalytic.create("login").markStart();

        // A separate register event tagged open and close is tied to this fragment's lifecycle,
        // independent of the two builders above.
        BelsatroAnalytic.create("register")
            .addTags("open", "close")
            .observeLifecycle(this);
    }

    /**
     * Every provider registered on the application, set in applyAppData and cast to AuthProvider
     * where used; while it is null, Firebase results are dropped.
     */
    private Collection authProviders;

    /**
     * Registered in a field initializer because AndroidX requires registerForActivityResult before
     * the fragment is created; applyAppData hands it to each available provider to launch with.
     */
    protected final ActivityResultLauncher activityResultLauncher = this.registerForActivityResult(new FirebaseAuthUIActivityResultContract(), this::onFirebaseActivityResult);

    private void onFirebaseActivityResult(FirebaseAuthUIAuthenticationResult result)
    {
        logVerbose("Firebase onActivityResult: %s", result.getIdpResponse());
        if (authProviders == null)
        {
            return;
        }

        // The result goes to every provider in authProviders, not only the visible ones, and each
        // provider's onActivityResult decides whether it applies; EmailAuth's does nothing.
        for (AuthProvider provider : (Collection<AuthProvider>)authProviders)
        {
            provider.onActivityResult(result);
        }
    }

    /**
     * Binds every view, wires listeners, pre-fills the fields from the arguments, then calls
     * initAnalytics; the content itself arrives later through updateContent and the app loaders.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.authForm, container, false);

        backgroundView = this.findViewById2(R.id.backgroundView);

        bottomContainer = this.findViewById2(R.id.bottomContainer);
        emailAuthContainer = this.findViewById2(R.id.emailAuthContainer);
        forgotPasswordText = (TextView) this.findViewById2(R.id.forgotPasswordText);
        socialAuthContainer = this.findViewById2(R.id.socialAuthContainer);
        providerContainer = (LinearLayout) this.findViewById2(R.id.providerContainer);
        errorText = (TextView) this.findViewById2(R.id.errorText);
        descriptionText = (TextView) this.findViewById2(R.id.descriptionText);
        subtitleText = (TextView) this.findViewById2(R.id.subtitleText);

        String title = BelsatroSettings.getResourceString(R.string.title);

        titleText = (TextView) this.findViewById2(R.id.titleText);
        // An empty title resource hides the title view instead of showing a blank one.
        titleText.setVisibility(StringUtils.isNullOrEmpty(title) ? View.GONE : View.VISIBLE);
        titleText.setText(title);
        // Type 1 is uniform auto-sizing, so a long title shrinks to fit.
        androidx.core.widget.TextViewCompat.setAutoSizeTextTypeWithDefaults(titleText, 1);

        emailCard = (CardView) this.findViewById2(R.id.emailCard);
        passwordCard = (CardView) this.findViewById2(R.id.passwordCard);
        emailInput = (EditText) this.findViewById2(R.id.emailInput);
        passwordInput = (EditText) this.findViewById2(R.id.passwordInput);
        emailInput.setOnFocusChangeListener(this::onEmailFocusChange);
        passwordInput.setOnFocusChangeListener(this::onPasswordFocusChange);

        // Password
        togglePasswordButton = (ImageButton) this.findViewById2(R.id.togglePasswordButton);

        // Submit button
        buttonCard = (CardView) this.findViewById2(R.id.buttonCard);
        submitText = (TextView) this.findViewById2(R.id.submitText);
        progressBar = (ProgressBar) this.findViewById2(R.id.progressBar);

        bottomText = (TextView) this.findViewById2(R.id.bottomText);
        extraCard = (CardView) this.findViewById2(R.id.extraCard);
        submitButton = (Button) this.findViewById2(R.id.submitButton);
        articleView = (BelsatroArticleView) this.findViewById2(R.id.articleView);
        poweredByButton = (ImageButton) this.findViewById2(R.id.poweredByButton);

        articleView.setThumbnails(false);
        articleView.setRecyclerNestedScrollingEnabled(false);

        // Hook up listeners
        PasswordToggle toggle = new PasswordToggle(this.togglePasswordButton, passwordInput);

        togglePasswordButton.setOnClickListener(toggle);

        forgotPasswordText.setOnClickListener(this::openForgotPassword);
        // submitText starts email sign-up through onSubmitClick, while submitButton opens
        // LoginFragment2 through onSignUpClick.
        submitText.setOnClickListener(this::onSubmitClick);
        submitButton.setOnClickListener(this::onSignUpClick);

        consentContainer = (LinearLayout) this.findViewById2(R.id.consentContainer);

        // Set button label
        String submitLabel = BelsatroSettings.getResourceString(R.string.submitLabel);
        BelsatroUtil.text(submitButton).html(submitLabel);

        Bundle params = this.getArguments();
        // Pre-fills only on first creation, so after a recreation the argument values do not
        // replace what the user had typed.
        if ( params != null && savedInstanceState == null )
        {
            emailInput.setText(params.getString(KEY_FILLED_EMAIL));
            passwordInput.setText(params.getString(KEY_FILLED_PASSWORD));
        }

        notifyViewCreated();

        // Runs once the views exist; onDestroyView later reads emailInput and passwordInput for
        // the cancel event.
        initAnalytics();

        return rootView;
    }

    /**
     * Application-owned providers outlive this fragment and hold method references to it through
     * their listeners, so the local provider and every application provider are detached here.
     * With no activity attached, the method returns before any of this.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();

        Activity activity = getActivity();
        if (activity == null)
        {
            return;
        }

        if (authProvider != null)
        {
            authProvider.setResultListener(null);
            authProvider.setErrorListener(null);
            // From here on, validateForm returns false and registerWithEmail reports -1.
            authProvider = null;
        }

        Application application = activity.getApplication();

        if (application instanceof StudioApplication)
        {
            Collection providers = ((StudioApplication)application).getProviders();
            if (providers != null)
            {
                for (Object object : providers)
                {
                    AuthProvider provider = (AuthProvider) object;
                    provider.setResultListener(null);
                    provider.setErrorListener(null);
                }
            }
        }
    }

    private void onEmailFocusChange(View view, boolean isFocused)
    {
        logVerbose("%s: email onFocusChange[%s] isHidden[%s]", getClass().getSimpleName(), isFocused, this.isHidden());
    }

    private void onPasswordFocusChange(View view, boolean isFocused)
    {
        logVerbose("%s: password onFocusChange[%s] isHidden[%s]", getClass().getSimpleName(), isFocused, this.isHidden());
    }

    /**
     * Leaving the form without a non-anonymous sign-in sends the register builder with a cancel
     * tag and the fields that had text. For example, only an email typed gives fields "[email]",
     * and nothing typed gives "[]".
     */
    @Override
    public void onDestroyView()
    {
        if (!BelsatroSettings.getDataStore().isLoggedIn() || BelsatroSettings.getDataStore().isAnonymous())
        {
            if (registerAnalytic != null)
            {
                List<String> filledFields = new ArrayList<>();
                if (!TextUtils.isEmpty(emailInput.getText())) filledFields.add("email");
                if (!TextUtils.isEmpty(passwordInput.getText())) filledFields.add("password");

                registerAnalytic.addTags("cancel");
                registerAnalytic.addString("fields", String.format("[%s]", TextUtils.join(",", filledFields)));

                registerAnalytic.send();
            }
        }

        super.onDestroyView();
    }

    /**
     * Hiding the form closes the keyboard; showing it again calls notifyViewCreated, the same call
     * made for message 49.
     */
    @Override
    public void onHiddenChanged(boolean hidden)
    {
        super.onHiddenChanged(hidden);

        if (hidden)
        {
            this.hideKeyboard();
        }

        if (!hidden)
        {
            this.notifyViewCreated();
        }
    }

    /**
     * Signed-in, non-anonymous users get no content. Otherwise the app is loaded by the appKey
     * resource, and applyProfile runs when the loader delivers data.
     */
    @Override
    protected void updateContent(BelsatroScreenActivity host, Bundle params)
    {
        if ( BelsatroSettings.getDataStore().isLoggedIn() && !BelsatroSettings.getDataStore().isAnonymous() )
            return;

        String appKey = BelsatroSettings.getResourceString(R.string.appKey);

        CacheHelpers
            .appLoader(appKey)
            .setDataListener((data) -> this.applyProfile((BelsatroAppData) data))
            .refresh();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The keyboard is closed on every pause as well as when the form is hidden.
        this.hideKeyboard();
    }

    @Override
    public boolean canHandleBack()
    {
        return BackHandlers.defaultHandle(this);
    }

    /**
     * Consumes message 49 by returning true; every other code falls through to the base handler.
     */
    @Override
    public boolean handleMessage(Message msg)
    {
        switch (msg.what)
        {
            // App update
            case 49:
            {
                this.logVerbose("App update");
                this.notifyViewCreated();
                return true;
            }
            default:
            {
                return super.handleMessage(msg);
            }
        }
    }

    /**
     * Subclasses can override this to pick another phase from the profile; applyProfile uses the
     * result for style and texts and stops if it is null.
     */
    protected StudioProfilePhase getRegisterPhase(StudioAppProfile appProfile)
    {
        return appProfile.getRegister();
    }

    /**
     * A hidden form declines back so the fragment on screen can take it; otherwise popBackStack's
     * result tells the caller whether back was consumed.
     */
    @Override
    public boolean handleBack()
    {
        if (this.isHidden())
        {
            return false;
        }

        return this.popBackStack();
    }

    /**
     * Requests one pop per entry counted at the start; FragmentManager pops asynchronously, so the
     * count does not shrink during the loop. Skips when detached, since the fragment manager comes
     * from the activity.
     */
    private void clearBackStack()
    {
        FragmentActivity activity = getActivity();
        if (activity == null || !isAdded())
        {
            return;
        }

        FragmentManager fm = activity.getSupportFragmentManager();
        for (int i = 0; i < fm.getBackStackEntryCount(); ++i)
        {
            fm.popBackStack();
        }
    }

    /**
     * Sets the window to keep the soft keyboard hidden and also hides it now using rootView's
     * window token; both need an attached activity and an inflated view.
     */
    private void hideKeyboard()
    {
        if (getActivity() == null || rootView == null)
        {
            return;
        }

        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
    }

    /**
     * The arguments are copied into a new Bundle, so this fragment's own arguments stay unchanged.
     */
    protected void onSignUpClick(View signUpButton)
    {
        Fragment fragment = new LoginFragment2();

        // Determine if this signup was opened from sign in ( if so then don't allow to
        // open both wind same time ).
        Bundle extras = getArguments() != null ? new Bundle(getArguments()) : new Bundle();
        if (extras.getBoolean(KEY_IS_FROM_BACK_STACK))
        {
            // Try to return back to old signup screen.
            this.goBack();
            return;
        }

        // The next form gets the flag plus the typed email and password, so its onCreateView fills
        // them in and its own onSignUpClick goes back here.
        extras.putBoolean(KEY_IS_FROM_BACK_STACK, true);
        extras.putString(KEY_FILLED_EMAIL, emailInput.getText().toString());
        extras.putString(KEY_FILLED_PASSWORD, passwordInput.getText().toString());
        fragment.setArguments(extras);

        this.addFragmentInternal(fragment, true, true);
    }


    /**
     * isSignup picks which builder receives the success tag. saveConsents reads the choices from
     * this form's consent views, so it runs before the host is finished.
     */
    protected void onAuthSuccess(AuthProvider provider, boolean isSignup)
    {
        if ( isSignup )
        {
            if ( registerAnalytic != null )
            {
                registerAnalytic.addTags("success")
                        .send();
            }
        }
        else
        {
            if ( loginAnalytic != null )
            {
                loginAnalytic.addTags("success")
                        .send();
            }
        }

        this.clearBackStack();
        this.saveConsents();

        Bundle params = this.getArguments();
        // A true "intent_sign_up_close_after_success" argument only finishes the host; otherwise
        // the activity finishes and the profile link is opened.
        if (params != null && params.getBoolean("intent_sign_up_close_after_success", false))
        {
            this.finishHost();
        }
        else
        {
            finishAndOpenProfile();
        }
    }

    /**
     * Set once by finishAndOpenProfile, so a second success callback cannot finish the activity or
     * open the profile again.
     */
    private boolean navigatedAway = false;

    private void finishAndOpenProfile()
    {
        if (navigatedAway)
        {
            return;
        }
        navigatedAway = true;

        Activity activity = getActivity();
        if (activity != null)
        {
            activity.finish();
            activity.overridePendingTransition(AttrIds.attrOne, AttrIds.attrTwo);
        }

        BelsatroContentClickListener
            .fromLink("belsatro://studio/profile")
            .openContent();
    }

    /**
     * Taps do nothing until applyProfile has set appProfile, or while validation fails. On
     * success, setLoading(true) locks the form and the sign-up request starts.
     */
    protected void onSubmitClick(View view)
    {
        if (appProfile == null)
        {
            return;
        }

        if (!this.validateForm())
        {
            return;
        }

        String email = emailInput.getText().toString();
        String password = passwordInput.getText().toString();

        this.setLoading(true);

        this.registerWithEmail(email, password);
    }

    /**
     * Returns false once onDestroy has released the provider. Each check goes through
     * showFieldError, which sets or clears the field's error and returns true only when it set
     * one, so a passing field has its old error cleared.
     */
    protected boolean validateForm()
    {
        if (authProvider == null)
        {
            return false;
        }

        boolean isValidForm = true;

        String password = passwordInput.getText().toString();
        String email = emailInput.getText().toString();

        // Password
        if ( !(this instanceof LoginFragment2) && !(this instanceof LoginFragment) )
        {
            boolean isPasswordValid = !showFieldError(passwordInput, authProvider.validatePassword(password));
            isValidForm = isPasswordValid;
        }

        // Runs only if no password error is showing yet, so the rules message is not replaced. For
        // example, on a login form with an empty password the rules block is skipped and
        // isValidForm is still true, so invalidPassword is shown here and the result becomes
        // false.
        if ( isValidForm && StringUtils.isNullOrEmpty(password) )
        {
            this.showFieldError(this.passwordInput, BelsatroSettings.getResourceString(R.string.invalidPassword));
            isValidForm = false;
        }

        // Email
        boolean isEmailValid = !showFieldError(emailInput, authProvider.validateEmail(email));
        isValidForm = isEmailValid && isValidForm;

        return isValidForm;
    }

    /**
     * Opens ForgotPasswordFragment with a copy of this form's arguments, marked as opened from the
     * back stack and carrying the typed email but not the password.
     */
    protected void openForgotPassword(View view)
    {
        Bundle newArgs = this.getArguments() != null ? new Bundle(this.getArguments()) : new Bundle();
        Fragment forgotPasswordFragment = new ForgotPasswordFragment();
        newArgs.putBoolean(KEY_IS_FROM_BACK_STACK, true);
        newArgs.putString(KEY_FILLED_EMAIL, emailInput.getText().toString());
        forgotPasswordFragment.setArguments(newArgs);

        this.addFragment(forgotPasswordFragment, true);
    }

    private void logRegisterFailure(String errorCode)
    {
        BelsatroAnalytic.create("register")
                .addTags("fail")
                .addString("reason", errorCode)
                .send();
    }

    /**
     * Always re-enables the form first. Code -84 puts the emailExists message on the email field.
     * Any other code with data shows nothing, and any other code without data clears all error
     * texts. Every path sends a fail event.
     */
    protected void onRegisterFailure(int errorCode, List data)
    {
        this.setLoading(false);

        if ( -84 == errorCode )
        {
            this.showFieldError(emailInput, BelsatroSettings.getResourceString(R.string.emailExists));
        }
        else
        if (data != null)
        {
            for (Object item : data)
            {
                // Error details are not shown
            }
        }
        else
        {
            this.showError(null);
            this.showFieldError(passwordInput, null);
            this.showFieldError(emailInput, null);
        }

        this.logRegisterFailure(null);
    }

    /**
     * The retry's own code and data are dropped and the original error is reported, so a failed
     * sign-in after -84 still shows the emailExists message.
     */
    private void onRegisterRetry(int errorCode, List data, int retryErrorCode, List retryData)
    {
        this.onRegisterFailure(errorCode, data);
    }

    private void onRegisterError(String email, String password, int errorCode, List data)
    {
        this.logInfo("error[%d]", errorCode);

        // -84 is that the user is already registered. Retry signing in.
        if ( -84 == errorCode )
        {
            // Sign-in reuses the same credentials and the same success handler, so an existing
            // account with the right password simply signs in; any failure goes to
            // onRegisterRetry.
            authProvider.signIn(email, password)
                    .setResultListener(this::onAuthSuccess)
                    .setErrorListener((retryErrorCode, retryData) -> this.onRegisterRetry(errorCode, data, retryErrorCode, retryData));
        }
        else
        {
            this.onRegisterFailure(errorCode, data);
        }
    }

    protected void registerWithEmail(String email, String password)
    {
        // authProvider becomes null in onDestroy; reporting -1 re-enables the form through
        // onRegisterFailure.
        if (authProvider == null)
        {
            this.onRegisterFailure(-1, null);
            return;
        }

        // signUp takes the password before the email. The listeners are set on the returned
        // provider after the request starts, and the error listener keeps email and password so a
        // -84 can retry as a sign-in.
        authProvider
            .signUp(password, email)
            .setResultListener(this::onAuthSuccess)
            .setErrorListener((errorCode, data) -> this.onRegisterError(email, password, errorCode, data));
    }

    /**
     * Null or empty text hides the error view.
     */
    protected void showError(String text)
    {
        errorText.setText(text);
        errorText.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    /**
     * Returns true only when an error was set; empty or null text clears the field's error, which
     * is how validateForm resets fields that pass.
     */
    protected boolean showFieldError(EditText field, String text)
    {
        if (!TextUtils.isEmpty(text))
        {
            field.setError(text);
            return true;
        }
        else
        {
            field.setError(null);
            return false;
        }
    }

    /**
     * Disables both inputs and both buttons while a request runs, and swaps the submit label for
     * the progress bar.
     */
    protected void setLoading(boolean isLoading)
    {
        this.emailInput.setEnabled(!isLoading);
        this.passwordInput.setEnabled(!isLoading);

        this.submitText.setEnabled(!isLoading);
        this.submitButton.setEnabled(!isLoading);

        if (isLoading)
        {
            CharSequence text = this.submitText.getText();
            // Only a non-empty label is saved to the tag, so a second setLoading(true) on an
            // already blank label keeps the original for setLoading(false) to restore.
            if (!TextUtils.isEmpty(text))
            {
                this.submitText.setTag(R.id.submitTextTag, text.toString());
            }

            this.submitText.setText("");
        }
        else
        {
            Object text = this.submitText.getTag(R.id.submitTextTag);
            if (text != null)
            {
                this.submitText.setText(text.toString());
            }
        }

        this.progressBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns without touching the container when the settings or their register consent are
     * missing, so any consent views already shown stay.
     */
    private void showRegisterConsent(ConsentSettingsData settings)
    {
        if (settings == null || settings.getRegisterConsent() == null)
        {
            return;
        }

        this.showConsents(settings.getRegisterConsent());
    }

    private void showConsents(BelsatroConsentData parentData)
    {
        // The container is cleared first so repeated profile loads do not duplicate views.
        // LoginFragment2 never shows consents, so saveConsents finds nothing to save there.
        consentContainer.removeAllViews();

        if (parentData == null || this instanceof LoginFragment2)
        {
            consentContainer.setVisibility(View.GONE);
            return;
        }

        consentContainer.setVisibility(View.VISIBLE);

        // Parent consent.
        consentContainer.addView(createConsentView(parentData));

        // Sub consent(s).
        for (BelsatroSubConsentData data : parentData.getSubConsents())
        {
            consentContainer.addView(createConsentView(data));
        }
    }

    /**
     * Each view is created with the "signup" UI location before its consent is set.
     */
    private View createConsentView(BelsatroConsentInterface consentData)
    {
        ConsentView consentView = new ConsentView(consentContainer.getContext());
        consentView.setUiLocation("signup");
        consentView.setConsent(consentData);

        return consentView;
    }

    /**
     * Reads each ConsentView's data and choice into a map and skips any other child; with no
     * consent views, nothing is written. A consent that appears twice keeps the last view's
     * choice.
     */
    private void saveConsents()
    {
        // Save accepted consents
        final Map<BelsatroConsentInterface, Boolean> acceptedConsentsMap = new HashMap<>();
        for (int i = 0; i < consentContainer.getChildCount(); i++)
        {
            View child = consentContainer.getChildAt(i);

            if (!(child instanceof ConsentView))
            {
                continue;
            }

            ConsentView cView = (ConsentView) child;
            acceptedConsentsMap.put(cView.getConsentData(), cView.isConsentGiven());
        }

        if (acceptedConsentsMap.isEmpty())
        {
            return;
        }

        // The Realm write runs asynchronously, and onConsentsSaved runs after the transaction.
        BelsatroRealmHelper
            .transaction((realm) -> { this.saveConsent2(acceptedConsentsMap, realm); })
            .onAfterTransaction(AuthFormFragment::onConsentsSaved)
            .runTransactionAsync();
    }

    /**
     * Skips entries with a null consent or a null choice and records each other entry inside the
     * given Realm transaction.
     */
    private void saveConsent2(Map<BelsatroConsentInterface, Boolean> acceptedConsentsMap, Realm realm)
    {
        for (BelsatroConsentInterface consent : acceptedConsentsMap.keySet())
        {
            Boolean isConsentAccepted = acceptedConsentsMap.get(consent);

            if (consent == null || isConsentAccepted == null)
            {
                continue;
            }

            BelsatroSettings.getConsentSettings().recordConsent(consent, isConsentAccepted, false, realm);

            logVerbose("saveConsent() Consent[%s] isConsent[%s]", consent.getTitle(), isConsentAccepted);
        }
    }

    /**
     * Syncs whether or not the transaction succeeded, because the success flag is not read.
     */
    private static void onConsentsSaved(boolean success)
    {
        BelsatroSettings.getConsentSettings().syncConsents();
    }

    /**
     * Expects the activity to be a BaseActivity, since the cast comes before the null check.
     * Providers come only from a StudioApplication context; any other application leaves the
     * container empty and the local EmailAuth in place.
     */
    private void applyAppData(BelsatroAppData appData)
    {
        BaseActivity activity = (BaseActivity) this.getActivity();
        if (activity == null)
        {
            return;
        }
        
        Context context = activity.getApplicationContext();
        
        List visibleProviders = new ArrayList();

        providerContainer.removeAllViews();

        if (context instanceof StudioApplication)
        {
            authProviders = ((StudioApplication) context).getProviders();
            if (authProviders != null)
            {
                for (Object object : authProviders)
                {
                    AuthProvider provider = (AuthProvider) object;

                    // Only available providers receive the launcher and this fragment's listeners;
                    // their failures go straight to onRegisterFailure, without the -84 sign-in
                    // retry.
                    if (provider.isAvailableFor(appData)) // Is enabled.
                    {
                        provider.setLauncher(activityResultLauncher);
                        
                        provider.setResultListener(this::onAuthSuccess);
                        provider.setErrorListener(this::onRegisterFailure);

                        visibleProviders.add(provider);
                    }
                }
            }

            // A null application provider leaves the current one in place, so validation keeps
            // working with the local instance.
            EmailAuth authProvider = ((StudioApplication) context).getProvider();
            if (authProvider != null)
            {
                this.authProvider = authProvider;
            }
        }

        // The email inputs appear only when the current provider reports itself available for this
        // app data.
        emailAuthContainer.setVisibility(this.authProvider != null && this.authProvider.isAvailableFor(appData) ?  View.VISIBLE : View.GONE);

        if (visibleProviders.isEmpty())
        {
            providerContainer.setVisibility(View.GONE);
            socialAuthContainer.setVisibility(View.GONE);
        }
        else
        {
            providerContainer.setVisibility(View.VISIBLE);
            // socialAuthContainer needs both at least one provider button and available email
            // sign-in to be shown.
            socialAuthContainer.setVisibility(this.authProvider != null && this.authProvider.isAvailableFor(appData) ? View.VISIBLE : View.GONE);

            for (Object object : visibleProviders)
            {
                AuthProvider provider = (AuthProvider) object;
                
                // Each view is created against providerContainer, and the provider is given the
                // activity before the view is added.
                View view = provider.createProviderView(providerContainer);
                provider.attachHost(activity);

                providerContainer.addView(view);
            }
        }
    }

    /**
     * Stops at null app data or a null profile, which leaves submit inert. Otherwise loadAppData
     * starts the second load before the phase is read, so providers are set up even when the
     * register phase is null.
     */
    private void applyProfile(BelsatroAppData appData)
    {
        if (appData == null)
        {
            return;
        }

        this.appProfile = appData.getStudio_app_profile();
        if (appProfile == null)
        {
            return;
        }

        this.loadAppData();

        // The forgot-password link is offered only on LoginFragment2, and only when the profile
        // enables it.
        if (this instanceof LoginFragment2)
        {
            forgotPasswordText.setVisibility(appProfile.isIs_forgot_your_password_enabled() ? View.VISIBLE : View.GONE);
        }
        else
        {
            forgotPasswordText.setVisibility(View.GONE);
        }

        StudioProfilePhase registerPhase = this.getRegisterPhase(appProfile);
        if (registerPhase == null)
        {
            return;
        }

        applyStyle(registerPhase.getStyle(), this);

        // The phase title goes into descriptionText only while the form is visible.
        if (!this.isHidden())
        {
            // Title
            this.showDescription(registerPhase.getTitle());
        }

        // Subtitle
        String descriptionText = registerPhase.getDescription();
        // The subtitle hides itself when the phase description is empty.
        BelsatroUtil.text(this.subtitleText).html(descriptionText).makeLinksClickable().setVisibility(StringUtils.isNullOrEmpty(descriptionText) ? View.GONE : View.VISIBLE);

        // Bottom text
        BelsatroUtil.text(bottomText).html(registerPhase.getBottom_text()).makeLinksClickable();

        // Make links clickable
        BelsatroUtil.text(this.descriptionText).makeLinksClickable();

        // With the powered-by flag on, the button is always shown; with a link it opens in the
        // browser, and without one a tap does nothing.
        if (registerPhase.getIs_powered_by_belsatro())
        {
            if (!TextUtils.isEmpty(registerPhase.getPowered_by_belsatro_link()))
            {
                poweredByButton.setOnClickListener(new BelsatroContentClickListener()
                        .setContentType("web")
                        .setUrl(registerPhase.getPowered_by_belsatro_link())
                        .setOpenInBrowser(true));
            }
            else
            {
                poweredByButton.setOnClickListener(null);
            }

            poweredByButton.setVisibility(View.VISIBLE);
        }
        else
        {
            poweredByButton.setVisibility(View.GONE);
        }

        articleView.setArticleData(registerPhase.getArticle());

        // Consents come from the app's consent settings, not from the phase.
        showRegisterConsent(appData.getConsent());
    }

    /**
     * Falls back to a white background and a gray primary colour when the style or either colour
     * is missing. The label gets a contrasting colour for the primary, and the spinner is tinted
     * from the background colour. Static, so it works only through the view fields of the form it
     * is given.
     */
    protected static void applyStyle(BelsatroStyle style, AuthFormFragment form)
    {
        int backgroundColor = Color.WHITE;
        int primaryColor = Color.GRAY;

        if (style != null)
        {
            if (style.getBackground_color() != null)
            {
                backgroundColor = BelsatroUtil.color().hexToColor(style.getBackground_color());
            }

            if (style.getPrimary_color() != null)
            {
                primaryColor = BelsatroUtil.color().hexToColor(style.getPrimary_color());
            }
        }

        // Background
        if (form.backgroundView != null)
        {
            form.backgroundView.setBackgroundColor(backgroundColor);
        }

        // Button structure
        if (form.submitText != null)
        {
            form.submitText.setTextColor(BelsatroUtil.color().getContrastColor(primaryColor));
            form.buttonCard.setCardBackgroundColor(primaryColor);
        }

        // Progress bar
        if (form.progressBar != null)
        {
            BelsatroUtil.color().setupSpinnerColor(form.progressBar, backgroundColor);
        }

        // Submit button
        if (form.submitButton != null)
        {
            BelsatroUtil.view(form.submitButton).setupRippleBackground(Color.TRANSPARENT, primaryColor, primaryColor);
        }
    }

    /**
     * Always makes the view visible, even for empty HTML.
     */
    void showDescription(String descriptionHtml)
    {
        BelsatroUtil.text(descriptionText).html(descriptionHtml);
        descriptionText.setVisibility(View.VISIBLE);
    }

    /**
     * Loads the current app and hands it to applyAppData; this is the second fetch, started from
     * applyProfile.
     */
    protected void loadAppData()
    {
        CacheHelpers
            .currentAppLoader()
            .setDataListener((data) -> this.applyAppData((BelsatroAppData) data))
            .refresh();
    }
}
