/*
 * Runs the sign-up screen. It builds the email form and any provider login buttons. It styles and
 * fills the screen from the app profile's register phase. A primary tap validates the fields and
 * registers with email. If the email is already used, it logs in with the same credentials
 * instead. Success logs analytics, clears the back stack, finishes the activity and opens the
 * profile content. The secondary button goes to the sign-in screen. Auth callbacks and analytics
 * builders are fields set while the screen is built or opened, and are logged or cleared later in
 * the lifecycle.
 */
package com.belsatro.studio.profile;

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

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.belsatro.sdk.BelsatroSDK;
import com.belsatro.sdk.activity.BelsatroBaseActivity;
import com.belsatro.sdk.activity.content.BelsatroContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.content.OnBelsatroContentClick;
import com.belsatro.sdk.db.realm.model.app.BelsatroAppData;
import com.belsatro.sdk.db.realm.model.app.StudioAppProfile;
import com.belsatro.sdk.db.realm.model.app.StudioProfilePhase;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.service.analytics.CABuilder;
import com.belsatro.sdk.service.analytics.BelsatroAnalytic;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.request.ErrorData;
import com.belsatro.sdk.util.OnBackListener;
import com.belsatro.sdk.util.click.OnTogglePasswordVisibilityClick;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.view.article.BelsatroArticleView;
import com.belsatro.studio.BelsatroStudioApplication;
import com.belsatro.studio.android.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class StudioSignUpFragment extends BelsatroContentFragment implements OnBackListener {

    /**
     * These keys are put into the arguments passed to the sign-in and reset-password fragments,
     * and read back from this fragment's own arguments. FILLED_* prefill the fields;
     * IS_FROM_BACK_STACK marks a fragment that was pushed on top of another.
     */
    final String FILLED_EMAIL = "intent_filled_email";
    final String FILLED_PASSWORD = "intent_filled_password";
    final String IS_FROM_BACK_STACK = "intent_is_from_back_stack";

    View backgroundView;
    Button secondaryButton;
    View secondaryButtonDivider;
    CardView secondaryButtonLayout;
    TextView errorText;

    TextView titleTextView;

    CardView emailInputLayout;
    CardView passwordInputLayout;
    EditText emailEditText;
    EditText passwordEditText;
    ImageButton passwordVisibilityToggleButton;

    CardView okButtonLayout;
    TextView okText;
    ProgressBar okButtonLoadingSpinner;

    TextView bottomTextView;
    BelsatroArticleView articleView;
    ImageButton poweredByBelsatroLogo;

    /**
     * Created in analyticOpen only when no non-anonymous user is signed in; otherwise they stay
     * null, which is why success and cancel logging check for null.
     */
    private CABuilder analyticRegister;
    private CABuilder analyticLogin;

    /**
     * Set by updateContent; while it is null, onPrimaryButtonClick ignores taps.
     */
    private StudioAppProfile studioAppProfile;
    /**
     * Replaced by the application's email auth in updateAuthProviders when one is provided, and
     * set to null in onDestroy.
     */
    StudioEmailAuth emailAuth = new StudioEmailAuth();
    LinearLayout providersLayout;
    View providersDivider;
    TextView forgotPassordText;
    View emailLayout;
    /**
     * Makes openProfile run once, so the activity is finished and the profile opened only a single
     * time even if success is reported more than once.
     */
    private boolean isProfileOpened = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootLayout is an inherited field; clearFocus later uses its window token to hide the
        // keyboard.
        rootLayout = inflater.inflate(R.layout.studio_sign_up_fragment, container, false);
        backgroundView = rootLayout.findViewById(R.id.studio_profile_background_view);
        secondaryButtonDivider = rootLayout.findViewById(R.id.studio_profile_secondary_button_divider);

        emailLayout = rootLayout.findViewById(R.id.studio_sign_up_email_layout);
        forgotPassordText = rootLayout.findViewById(R.id.studio_sign_up_forgot_password);
        providersDivider = rootLayout.findViewById(R.id.studio_sign_up_providers_divider);

        providersLayout = rootLayout.findViewById(R.id.studio_provider_layout);
        errorText = rootLayout.findViewById(R.id.studio_sign_up_error_text);

        titleTextView = rootLayout.findViewById(R.id.studio_profile_title_text_view);

        emailInputLayout = rootLayout.findViewById(R.id.studio_profile_input_email_layout);
        passwordInputLayout = rootLayout.findViewById(R.id.studio_profile_input_password_layout);
        emailEditText = rootLayout.findViewById(R.id.studio_profile_input_email_edit_text);
        passwordEditText = rootLayout.findViewById(R.id.studio_profile_input_password_edit_text);
        // The focus listeners only write debug logs.
        emailEditText.setOnFocusChangeListener((view, hasFocus) -> onEmailFocusChange(view, hasFocus));
        passwordEditText.setOnFocusChangeListener((view, hasFocus) -> onPasswordFocusChange(view, hasFocus));

        passwordVisibilityToggleButton = rootLayout.findViewById(R.id.studio_profile_input_password_visibility_toggle_button);
        okButtonLayout = rootLayout.findViewById(R.id.studio_profile_ok_button_card);
        okText = rootLayout.findViewById(R.id.studio_sign_up_ok_text);
        okButtonLoadingSpinner = rootLayout.findViewById(R.id.studio_profile_ok_button_loading_spinner);

        bottomTextView = rootLayout.findViewById(R.id.studio_profile_bottom_text_view);
        secondaryButtonLayout = rootLayout.findViewById(R.id.studio_profile_secondary_button_layout);
        secondaryButton = rootLayout.findViewById(R.id.studio_profile_secondary_button);

        articleView = rootLayout.findViewById(R.id.studio_profile_article_view);
        poweredByBelsatroLogo = rootLayout.findViewById(R.id.studio_profile_powered_by_belsatro_view);

        articleView.setThumbnails(false);
        articleView.setRecyclerNestedScrollingEnabled(false);

        passwordVisibilityToggleButton.setOnClickListener(new OnTogglePasswordVisibilityClick(passwordVisibilityToggleButton, passwordEditText));
        forgotPassordText.setOnClickListener(this::onForgotPasswordClick);
        okText.setOnClickListener(this::onPrimaryButtonClick);
        secondaryButton.setOnClickListener(this::onSecondaryButtonClick);

        BelsatroUtil.text(secondaryButton).html(BelsatroSettings.getString(R.string.belsatro_sign_in));

        // Prefills only on first creation; after a state restore the saved field contents are kept
        // rather than overwritten by the original arguments.
        Bundle bundle = getArguments();
        if (bundle != null && savedInstanceState == null) {
            emailEditText.setText(bundle.getString(FILLED_EMAIL));
            passwordEditText.setText(bundle.getString(FILLED_PASSWORD));
        }
        // The form is filled before analyticOpen, which creates the analytics builders only when
        // no non-anonymous user is signed in.
        updateContent();

        analyticOpen();

        return rootLayout;
    }

    /**
     * Does nothing without an activity. Provider buttons come only from a
     * BelsatroStudioApplication and only from enabled auths.
     */
    protected void updateAuthProviders() {
        final BelsatroBaseActivity activity = (BelsatroBaseActivity) getActivity();
        if (activity == null) {
            return;
        }
        // Provider auths and the email auth come from the application object, so they outlive this
        // fragment; onDestroy later removes the callbacks registered here.
        Context context = activity.getApplicationContext();
        List<BelsatroStudioAuth> authList = new ArrayList<>();
        // Old buttons are removed first, so calling this again (each time content is refreshed)
        // does not add a second copy of each button.
        providersLayout.removeAllViews();
        if (context instanceof BelsatroStudioApplication) {
            BelsatroStudioApplication app = (BelsatroStudioApplication) context;
            Collection<BelsatroStudioAuth> auths = app.getStudioProviderAuths();
            if (auths != null) {
                for (BelsatroStudioAuth auth : auths) {
                    if (auth.isEnabled()) {
                        // Only enabled auths get this fragment's success and error handlers and a
                        // button; disabled ones are skipped.
                        auth.onSuccess(this::onLoginSuccess);
                        auth.onError(this::onLoginError);
                        authList.add(auth);
                    }
                }
            }
            StudioEmailAuth studioEmailAuth = app.getEmailAuth();
            if (studioEmailAuth != null) {
                emailAuth = studioEmailAuth;
            }
        }
        // The email form is hidden when there is no email auth or it is disabled; the providers
        // can still be shown alone.
        emailLayout.setVisibility(emailAuth != null && emailAuth.isEnabled() ? View.VISIBLE : View.GONE);

        // With no enabled providers, the provider area and its divider are both hidden and nothing
        // more is done.
        if (authList.isEmpty()) {
            providersLayout.setVisibility(View.GONE);
            providersDivider.setVisibility(View.GONE);
            return;
        }
        providersLayout.setVisibility(View.VISIBLE);
        // The divider between providers and email form shows only when both parts are visible.
        providersDivider.setVisibility(emailAuth == null || !emailAuth.isEnabled() ? View.GONE : View.VISIBLE);

        for (BelsatroStudioAuth auth : authList) {
            // Each auth builds its own button view for this layout and is given the activity
            // before the view is added.
            View view = auth.getView(providersLayout);
            auth.attachActivity(activity);
            providersLayout.addView(view);
        }
    }

    @Override
    protected void updateContent(BelsatroScreenActivity activity, Bundle arg) {
        // Anonymous users are treated as not signed in, so they still see the form; a signed-in
        // non-anonymous user gets no content update.
        if (BelsatroSettings.user().isLoggedIn() && !BelsatroSettings.user().isAnonymous()) {
            return;
        }
        // App data is looked up by the app key string resource; if it or its studio profile is
        // missing, the screen keeps its layout defaults.
        BelsatroAppData appData = BelsatroSDK.getBelsatroAppData(BelsatroSettings.getString(R.string.belsatro_app_key)).getData();
        if (appData == null) {
            return;
        }
        studioAppProfile = appData.getStudio_app_profile();
        if (studioAppProfile == null) {
            return;
        }

        updateAuthProviders();

        // Hide or show forgot password text.
        forgotPassordText.setVisibility(studioAppProfile.isIs_forgot_your_password_enabled() ? View.VISIBLE : View.GONE);

        // getAppProfilePhase returns the register phase here; because it is protected, a subclass
        // can return another phase and reuse the rest of this method.
        StudioProfilePhase appProfilePhase = getAppProfilePhase(studioAppProfile);
        if (appProfilePhase == null) {
            return;
        }
        stylize(appProfilePhase.getStyle(), this);

        // While hidden the title is left alone; onHiddenChanged calls updateContent again when the
        // fragment is shown, which then sets it.
        if (!isHidden()) {
            setTitle(appProfilePhase.getTitle());
        }

        BelsatroUtil.text(bottomTextView)
                .html(appProfilePhase.getBottom_text())
                .makeLinksClickable();

        BelsatroUtil.text(titleTextView)
                .makeLinksClickable();

        // With a non-empty link, tapping the logo opens that link in the browser; with an empty
        // link the tap handler is removed but the logo stays visible.
        if (appProfilePhase.getIs_powered_by_belsatro()) {
            if (!TextUtils.isEmpty(appProfilePhase.getPowered_by_belsatro_link())) {
                poweredByBelsatroLogo.setOnClickListener(new OnBelsatroContentClick()
                        .setTarget("web")
                        .setWebUrl(appProfilePhase.getPowered_by_belsatro_link())
                        .setOpenInBrowser(true)
                );
            } else {
                poweredByBelsatroLogo.setOnClickListener(null);
            }
            poweredByBelsatroLogo.setVisibility(View.VISIBLE);
        } else {
            poweredByBelsatroLogo.setVisibility(View.GONE);
        }
        articleView.update(appProfilePhase.getArticle());
    }

    /**
     * Starts from a white background and a gray primary color, and takes each color from its hex
     * string only when that string is non-null. The OK label uses the contrast color of the
     * primary color. The spinner color is derived from the background color. Each view is
     * null-checked, so calling this before the views exist changes nothing.
     */
    protected static void stylize(BelsatroStyle style, StudioSignUpFragment fragment) {
        @ColorInt int backgroundColor = Color.WHITE;
        @ColorInt int primaryColor = Color.GRAY;
        if (style != null) {
            if (style.getBackground_color() != null) {
                backgroundColor = BelsatroUtil.color().hexToColor(style.getBackground_color());
            }
            if (style.getPrimary_color() != null) {
                primaryColor = BelsatroUtil.color().hexToColor(style.getPrimary_color());
            }
        }
        if (fragment.backgroundView != null) {
            fragment.backgroundView.setBackgroundColor(backgroundColor);
        }
        if (fragment.okText != null) {
            fragment.okText.setTextColor(BelsatroUtil.color().getContrastColor(primaryColor));
            fragment.okButtonLayout.setCardBackgroundColor(primaryColor);
        }
        if (fragment.okButtonLoadingSpinner != null) {
            BelsatroUtil.color().setupSpinnerColor(fragment.okButtonLoadingSpinner, backgroundColor);
        }
        if (fragment.secondaryButton != null) {
            BelsatroUtil.view(fragment.secondaryButton).setupRippleBackground(Color.TRANSPARENT, primaryColor, primaryColor);
        }
    }

    /**
     * Chooses which profile phase supplies the style, title, bottom text, powered-by logo and
     * article.
     */
    protected StudioProfilePhase getAppProfilePhase(StudioAppProfile appProfile) {

        return appProfile.getRegister();
    }

    private void onEmailFocusChange(View view, boolean hasFocus) {
        d("%s: email onFocusChange[%s] isHidden[%s]", this.getClass().getSimpleName(), hasFocus, isHidden());
    }

    private void onPasswordFocusChange(View view, boolean hasFocus) {
        d("%s: password onFocusChange[%s] isHidden[%s]", this.getClass().getSimpleName(), hasFocus, isHidden());
    }

    /**
     * Does nothing until the profile is loaded or while any field is invalid. Otherwise it locks
     * the form into the loading state before the request; onLoginError unlocks it, while success
     * finishes the activity instead.
     */
    protected void onPrimaryButtonClick(View view) {
        if (studioAppProfile == null) {
            return;
        }

        if (!isAllInputsValid()) {
            return;
        }
        final String email = emailEditText.getText().toString();
        final String password = passwordEditText.getText().toString();

        setIsLoadingRequest(true);

        performEmailAuth(email, password);
    }

    /**
     * Both checks run before the result is combined, so one tap marks both fields. For example, if
     * checkForErrorEmail returns a message and checkForErrorPassword returns null or empty, the
     * email field shows the message, the password field's error is cleared, and false is returned.
     * Without an email auth, nothing is checked and false is returned.
     */
    protected boolean isAllInputsValid() {
        if (emailAuth == null) {
            return false;
        }

        String password = passwordEditText.getText().toString();
        String email = emailEditText.getText().toString();
        boolean validPassword = !setError(passwordEditText, emailAuth.checkForErrorPassword(password));
        boolean validEmail = !setError(emailEditText, emailAuth.checkForErrorEmail(email));
        return validEmail && validPassword;
    }

    /**
     * Registration is tried first; its failure goes to retryLogin together with the typed
     * credentials, so a login can be attempted instead.
     */
    protected void performEmailAuth(String email, String password) {
        emailAuth.register(password, email)
                .onSuccess(this::onLoginSuccess)
                .onError((errorCode, errors) -> retryLogin(email, password, errorCode, errors));
    }

    /**
     * retryLogin calls this only with STATUS_CODE_EMAIL_USED as errorCode. onLoginError therefore
     * shows the "email already in use" message on the email field when the fallback login also
     * fails.
     */
    private void onEmailLoginError(int errorCode, List<ErrorData> errors, int retryErrorCode, List<ErrorData> retryErrors) {
        onLoginError(errorCode, errors);
    }

    /**
     * An email that is already registered is treated as a login attempt with the same email and
     * password. Any other registration error is shown directly.
     */
    private void retryLogin(String email, String password, int errorCode, List<ErrorData> errors) {
        w("error[%d]", errorCode);
        if (BelsatroStudioAuth.STATUS_CODE_EMAIL_USED == errorCode) {
            emailAuth.login(email, password)
                    .onSuccess(this::onLoginSuccess)
                    .onError((retryErrorCode, retryErrors) -> onEmailLoginError(errorCode, errors, retryErrorCode, retryErrors));
        } else {
            onLoginError(errorCode, errors);
        }
    }

    /**
     * Also receives provider auth errors. Loading ends first, so the inputs are enabled again.
     * Each ErrorData is routed by code: invalid password goes to the password field; invalid email
     * and already-in-use go to the email field; anything else goes to the general error text,
     * where a later message replaces an earlier one. A null list clears all three error displays.
     * A register fail event with a null reason is logged in every case.
     */
    protected void onLoginError(int errorCode, List<ErrorData> errors) {

        setIsLoadingRequest(false);

        if (BelsatroStudioAuth.STATUS_CODE_EMAIL_USED == errorCode) {
            setError(emailEditText, BelsatroSettings.getString(R.string.belsatro_email_already_in_use));
        } else {
            if (errors != null) {
                for (ErrorData error : errors) {
                    w("[%d]error: Title: %s, Message: %s", error.getCode(), error.getTitle(), error.getMessage());
                    switch (error.getCode()) {
                        case StudioEmailAuth.ERROR_CODE_INVALID_PASSWORD:
                            setError(passwordEditText, error.getMessage());
                            break;
                        case StudioEmailAuth.ERROR_CODE_INVALID_EMAIL:
                        case StudioEmailAuth.ERROR_CODE_EMAIL_ALREADY_IN_USE:
                            setError(emailEditText, error.getMessage());
                            break;
                        default:
                            setError(error.getMessage());
                            break;
                    }
                }
            } else {
                setError(null);
                setError(passwordEditText, null);
                setError(emailEditText, null);
            }
        }
        analyticRegisterFail(null);
    }

    /**
     * isRegister picks which builder logs success. Both builders are null when a non-anonymous
     * user was already signed in when the form opened, and then nothing is logged.
     */
    protected void onLoginSuccess(boolean isRegister) {

        if (isRegister) {
            if (analyticRegister != null) {
                analyticRegister.setAction("success").log();
            }
        } else {
            if (analyticLogin != null) {
                analyticLogin.setAction("success").log();
            }
        }

        // The back stack is emptied before the profile is opened, so the sign-in and sign-up
        // screens are no longer on it.
        clearBackStack();

        openProfile(true);
    }

    /**
     * Copies the arguments, so this fragment's own bundle is not changed. The reset screen gets
     * the email typed so far and is marked as pushed from the back stack.
     */
    protected void onForgotPasswordClick(View v) {
        Bundle bundle = getArguments() != null ? new Bundle(getArguments()) : new Bundle();
        Fragment addFragment = new StudioResetPasswordFragment();
        bundle.putBoolean(IS_FROM_BACK_STACK, true);
        bundle.putString(FILLED_EMAIL, emailEditText.getText().toString());
        addFragment.setArguments(bundle);
        addOnTop(addFragment, true);
    }

    /**
     * If this fragment was itself pushed on top of another, going back returns to the screen it
     * came from instead of stacking another sign-in screen. Otherwise sign-in is pushed with both
     * typed values and the back-stack mark.
     */
    protected void onSecondaryButtonClick(View v) {
        Fragment addFragment = new StudioSignInFragment();
        Bundle bundle = getArguments() != null ? new Bundle(getArguments()) : new Bundle();
        if (bundle.getBoolean(IS_FROM_BACK_STACK)) {
            pressBack();
        } else {
            bundle.putBoolean(IS_FROM_BACK_STACK, true);
            bundle.putString(FILLED_EMAIL, emailEditText.getText().toString());
            bundle.putString(FILLED_PASSWORD, passwordEditText.getText().toString());
            addFragment.setArguments(bundle);
            addOnTop(addFragment, true, true);
        }
    }

    /**
     * Hiding drops the keyboard; showing again refreshes everything, including the title that was
     * skipped while the fragment was hidden.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            clearFocus();
        }
        if (!hidden) {
            updateContent();
        }
    }

    /**
     * A hidden fragment lets the back press pass on; a visible one reports whether popBackStack
     * handled it.
     */
    @Override
    public boolean onBackPressed() {
        if (isHidden()) {
            return false;
        }
        return popBackStack();
    }

    /**
     * If a non-anonymous user is already signed in, only an error event is logged and the builders
     * stay null. Otherwise register and login timers start now, and a separate register event is
     * tied to this fragment's lifecycle with open and close actions.
     */
    protected void analyticOpen() {
        if (BelsatroSettings.user().isLoggedIn() && !BelsatroSettings.user().isAnonymous()) {
            BelsatroAnalytic.event("register").setAction("error").addData("reason", "Sign up form was opened even though user is already signed in!").log();
            return;
        }

        analyticRegister = BelsatroAnalytic.event("register").setStartTimeNow();
        analyticLogin = BelsatroAnalytic.event("login").setStartTimeNow();

        BelsatroAnalytic.event("register").setAction("open", "close").startObservingLifecycle(this);
    }

    /**
     * The only caller passes a null reason.
     */
    private void analyticRegisterFail(String reason) {
        BelsatroAnalytic.event("register").setAction("fail").addData("reason", reason).log();
    }

    /**
     * A cancel is logged only when the user is still not signed in and the register builder
     * exists. It records which fields held text: email typed and password empty gives "[email]";
     * both empty gives "[]".
     */
    @Override
    public void onDestroyView() {
        if (!BelsatroSettings.user().isLoggedIn() || BelsatroSettings.user().isAnonymous()) {
            if (analyticRegister != null) {
                List<String> fields = new ArrayList<>();

                if (!TextUtils.isEmpty(emailEditText.getText())) {
                    fields.add("email");
                }
                if (!TextUtils.isEmpty(passwordEditText.getText())) {
                    fields.add("password");
                }

                analyticRegister.setAction("cancel");
                analyticRegister.addData("fields", String.format("[%s]", TextUtils.join(",", fields)));
                analyticRegister.log();
            }
        }
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the keyboard whenever the fragment pauses.
        clearFocus();
    }

    /**
     * Disables both fields and both buttons. While loading, the OK label is kept in a view tag and
     * blanked so only the spinner shows. When loading ends, it is restored from the tag. An empty
     * label is not cached, so the previous cached value remains. For example, "Sign up" is stored,
     * the label becomes "", and "Sign up" comes back on error.
     */
    protected void setIsLoadingRequest(boolean isLoading) {
        emailEditText.setEnabled(!isLoading);
        passwordEditText.setEnabled(!isLoading);
        okText.setEnabled(!isLoading);
        secondaryButton.setEnabled(!isLoading);

        if (isLoading) {
            CharSequence text = okText.getText();
            if (!TextUtils.isEmpty(text)) {
                okText.setTag(R.id.studio_profile_cached_text, text.toString());
            }
            okText.setText("");
        } else {
            Object cachedText = okText.getTag(R.id.studio_profile_cached_text);
            if (cachedText != null) {
                okText.setText(cachedText.toString());
            }
        }
        okButtonLoadingSpinner.setVisibility(isLoading ? View.VISIBLE : View.GONE);
    }

    /*
     * Clear focus and hide keyboard.
     */
    private void clearFocus() {
        // Besides hiding the keyboard now, the soft input mode keeps it hidden when the window
        // gains focus again. This needs rootLayout's window token.
        if (getActivity() != null) {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(rootLayout.getWindowToken(), 0);
        }
    }

    private void clearBackStack() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        // popBackStack only queues a pop, so the entry count does not drop during the loop. For
        // example, with 3 entries the loop runs 3 times and queues 3 pops.
        FragmentManager fm = activity.getSupportFragmentManager();
        // Pop entries while counting through the back stack
        for (int i = 0; i < fm.getBackStackEntryCount(); i++) {
            fm.popBackStack();
        }
    }

    /**
     * Hides this fragment and removes every other fragment in the same container. It then replaces
     * or adds the given fragment, tagged with its simple class name. When the container view is a
     * ViewGroup, it uses replace plus validateViewGroup; otherwise it uses add. commitNow applies
     * all of this before returning. Nothing happens without a base activity or while this fragment
     * is not added.
     */
    protected void supportReplaceFragmentSelf(Fragment fragment, boolean animate) {
        BelsatroBaseActivity activity = getBaseActivity();
        if (activity != null && isAdded()) {

            FragmentManager fragmentManager;
            try {
                // If the parent manager cannot be obtained, the error is logged and the activity's
                // manager is used instead.
                fragmentManager = getParentFragmentManager();
            } catch (Throwable throwable) {
                e(throwable, "Error getting ParentFragmentManager");
                fragmentManager = activity.getSupportFragmentManager();
            }

            FragmentTransaction ft = fragmentManager.beginTransaction();
            if (animate) {
                // The four animations are the enter, exit, pop-enter and pop-exit animations of
                // the transaction.
                ft.setCustomAnimations(
                        com.belsatro.sdk.R.anim.slide_in_bottom,
                        com.belsatro.sdk.R.anim.go_down,
                        com.belsatro.sdk.R.anim.come_up,
                        com.belsatro.sdk.R.anim.slide_out_bottom
                );
            }

            ft.hide(this);
            // Take out other fragments sharing this container
            for (Fragment supportFragment : fragmentManager.getFragments()) {
                if (supportFragment != null && supportFragment.getId() == getId() && supportFragment != this) {
                    ft.remove(supportFragment);
                }
            }
            if (fragment != null) {
                View addedView = activity.findViewById(getId());
                if (addedView instanceof ViewGroup) {
                    ft.replace(getId(), fragment, fragment.getClass().getSimpleName());
                    validateViewGroup(fragment, (ViewGroup) addedView);
                } else {
                    ft.add(getId(), fragment, fragment.getClass().getSimpleName());
                }
            }
            ft.commitNow();
        }
    }

    /**
     * Marks the profile as opened before doing anything else, then finishes the activity with a
     * slide-in-from-bottom transition and opens the profile via its internal URL.
     */
    private void openProfile(boolean animate) {
        if (isProfileOpened) {
            return;
        }
        isProfileOpened = true;
        Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
            activity.overridePendingTransition(R.anim.slide_in_bottom, R.anim.stay_in_place);
        }
        OnBelsatroContentClick.internalUrl("belsatro://studio/profile").openContent();
    }

    @Override
    protected Boolean isSwipeToClose() {
        // Swipe-to-close is turned off for this screen.
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Handlers are removed only when an activity is still attached. The application-owned
        // provider auths then no longer refer to this fragment, and the email auth field is set to
        // null.
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (emailAuth != null) {
            emailAuth.onSuccess(null);
            emailAuth.onError(null);
            emailAuth = null;
        }
        Application application = activity.getApplication();
        if (application instanceof BelsatroStudioApplication) {
            Collection<BelsatroStudioAuth> studioProviderAuths = ((BelsatroStudioApplication) application).getStudioProviderAuths();
            if (studioProviderAuths != null) {
                for (BelsatroStudioAuth studioAuth : studioProviderAuths) {
                    studioAuth.onSuccess(null);
                    studioAuth.onError(null);
                }
            }
        }
    }

    /**
     * Returns true when an error was shown. A null or empty string clears the field's error and
     * returns false, which isAllInputsValid treats as valid.
     */
    protected boolean setError(EditText targetEditText, String errorString) {
        if (!TextUtils.isEmpty(errorString)) {
            targetEditText.setError(errorString);
            return true;
        }
        targetEditText.setError(null);
        return false;
    }

    /**
     * The general error line is hidden whenever the message is null or empty.
     */
    protected void setError(String errorString) {
        errorText.setText(errorString);
        errorText.setVisibility(TextUtils.isEmpty(errorString) ? View.GONE : View.VISIBLE);
    }

    /**
     * Sets the title as HTML and always makes it visible.
     */
    void setTitle(String title) {
        BelsatroUtil.text(titleTextView).html(title);
        titleTextView.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean handleMessage(@NonNull Message msg) {
        // A message whose what is 49 refreshes the content and is reported as handled; every other
        // message goes to the base class.
        switch (msg.what) {
            case 49:
                d("App update");
                updateContent();
                return true;
        }

        return super.handleMessage(msg);
    }

}
