/*
 * Adapts the shared auth form into a re-authentication login screen. updateContent loads the
 * default app, which sets up the powered-by button and then triggers loadAppData. loadAppData
 * loads the current app and rebuilds the provider list. Only providers already linked to the
 * signed-in Firebase user are offered: social ones as views in providerContainer, email through
 * the inherited email form. Success from any provider sets RESULT_OK and finishes the hosting
 * activity.
 */
package app.auth;

import com.belsatro.sdk.R;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.content.BelsatroContentClickListener;
import app.core.BelsatroSettings;
import app.resources2.CacheHelpers;
import com.belsatro.app.StudioApplication;
import app.ui2.BaseActivity;

import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.db.realm.model.app.BelsatroAppData;
import com.belsatro.sdk.db.realm.model.app.StudioAppProfile;
import com.belsatro.sdk.db.realm.model.app.StudioProfilePhase;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LoginFragment extends AuthFormFragment {

    /**
     * Builds the set of provider ids on the current Firebase user and keeps only the app providers
     * that are available for appData and appear in that set. Each kept provider is flagged for
     * re-auth and wired to this fragment's callbacks before its view is added.
     */
    private void updateReauthOptions(@Nullable BelsatroAppData appData) {
        BaseActivity activity = (BaseActivity) getActivity();
        if (activity == null) return;

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

        // Stays empty when no user is signed in, so no provider matches and both provider
        // containers end up hidden.
        Set<String> providerIDs = new HashSet<>();
        if (user != null) {
            for (UserInfo info : user.getProviderData()) {
                providerIDs.add(info.getProviderId());
            }
        }

        Context context = activity.getApplicationContext();
        List<AuthProvider> providers = new ArrayList<>();

        // Cleared before rebuilding so repeated data loads don't stack duplicate provider views.
        providerContainer.removeAllViews();
        if (context instanceof StudioApplication) {
            StudioApplication application = (StudioApplication) context;

            Collection<AuthProvider> studioProviders = application.getProviders();
            if (studioProviders != null) {
                for (AuthProvider provider : studioProviders) {
                    if (!provider.isAvailableFor(appData)) continue;
                    if (providerIDs.contains(provider.handleBack())) {
                        provider.setReauthRequested(true);
                        logVerbose("re-auth with providerID[%s]", provider.handleBack());
                        provider
                                .setResultListener(this::onAuthSuccess)
                                .setErrorListener(this::onRegisterFailure);
                        providers.add(provider);
                    }
                }
            }

            // The email provider is taken when either its own id or "password" is linked. The
            // check does not depend on appData; availability is checked below for the container's
            // visibility.
            EmailAuth provider = application.getProvider();
            if (provider != null) {
                if (providerIDs.contains(provider.handleBack()) ||
                        providerIDs.contains("password")) {
                    provider.setReauthRequested(true);
                    this.authProvider = provider;
                }
            }
        }

        emailAuthContainer.setVisibility(authProvider != null && authProvider.isAvailableFor(appData) ? View.VISIBLE : View.GONE);
        // user is non-null here, since providerIDs can only hold entries when a user was found.
        // The email field is pre-filled with that user's address.
        if (authProvider != null && (providerIDs.contains(authProvider.handleBack()) || providerIDs.contains("password"))) {
            authProvider.setReauthRequested(true);
            String email = user.getEmail();
            emailInput.setText(email);
        }

        if (providers.isEmpty()) {
            providerContainer.setVisibility(View.GONE);
            socialAuthContainer.setVisibility(View.GONE);
        } else {
            providerContainer.setVisibility(View.VISIBLE);
            // Shown only when email sign-in is also available, so this container appears only when
            // both social and email options are present.
            socialAuthContainer.setVisibility(authProvider != null && authProvider.isAvailableFor(appData) ?
                    View.VISIBLE : View.GONE);
            for (AuthProvider provider : providers) {
                View view = provider.createProviderView(providerContainer);
                // attachHost is called after the view is created and before it is added to the
                // container.
                provider.attachHost(activity);
                providerContainer.addView(view);
            }
        }
    }

    /**
     * Stores the app profile, triggers the provider rebuild through loadAppData, then shows the
     * powered-by button according to the login phase. The button opens the configured link in a
     * browser, or has no click action when the link is empty.
     */
    private void updatePoweredByLink(@Nullable BelsatroAppData appData) {
        if (appData == null) return;
        appProfile = appData.getStudio_app_profile();
        if (appProfile == null) return;

        // Runs only when appData has a studio app profile, so without one the provider list is
        // never rebuilt.
        loadAppData();

        StudioProfilePhase view = getRegisterPhase(appProfile);
        if (view == null) {
            return;
        }
        if (view.getIs_powered_by_belsatro()) {
            if (!TextUtils.isEmpty(view.getPowered_by_belsatro_link())) {
                poweredByButton.setOnClickListener(new BelsatroContentClickListener()
                        .setContentType("web")
                        .setUrl(view.getPowered_by_belsatro_link())
                        .setOpenInBrowser(true));
            } else {
                poweredByButton.setOnClickListener(null);
            }
            poweredByButton.setVisibility(View.VISIBLE);
            return;
        }
        poweredByButton.setVisibility(View.GONE);
    }

    @Override
    protected void onSignUpClick(View v) {
        // A non-null arguments bundle is copied so the new fragment's flags and pre-filled values
        // don't alter this fragment's own arguments.
        AuthFormFragment fragment = new AuthFormFragment();

        Bundle args = getArguments() != null ? new Bundle(getArguments()) : new Bundle();
        // When this screen was itself opened from the form, it pops back instead of pushing
        // another copy, which prevents an ever-growing back stack.
        if (args.getBoolean("intent_is_from_back_stack")) {
            goBack();
            return;
        }
        args.putBoolean("intent_is_from_back_stack", true);
        args.putString("intent_filled_email", emailInput.getText().toString());
        args.putString("intent_filled_password", passwordInput.getText().toString());
        fragment.setArguments(args);

        addFragment(fragment, true);
    }

    @Override
    protected void registerWithEmail(String email, String password) {
        // Without an email provider, failure is reported as code -404 with no error list.
        if (authProvider == null) {
            onRegisterFailure(-404, null);
            return;
        }
        authProvider
                .signIn(email, password)
                .setResultListener(this::onAuthSuccess)
                .setErrorListener(this::onRegisterFailure);
    }

    @Override
    protected void loadAppData() {
        // Each refresh delivery reruns updateReauthOptions, which is why that method clears and
        // rebuilds the provider views.
        CacheHelpers.currentAppLoader()
                .setDataListener(object -> updateReauthOptions((BelsatroAppData) object))
                .refresh();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inherited form is reused with login texts, and the submit button, forgot-password
        // text and bottom area are hidden.
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        descriptionText.setText(R.string.login_title);
        descriptionText.setVisibility(View.VISIBLE);
        subtitleText.setText(R.string.login_subtitle);
        subtitleText.setVisibility(View.VISIBLE);
        submitText.setText(R.string.login_title);
        submitButton.setVisibility(View.GONE);
        forgotPasswordText.setVisibility(View.GONE);
        bottomContainer.setVisibility(View.GONE);
        bottomText.setVisibility(View.GONE);
        return rootView;
    }

    @Override
    protected void updateContent(BelsatroScreenActivity activity, Bundle params) {
        CacheHelpers.appLoader(BelsatroSettings.getResourceString(R.string.default_app_key))
                .setDataListener(object -> updatePoweredByLink((BelsatroAppData) object))
                .refresh();
    }

    @Override
    protected StudioProfilePhase getRegisterPhase(StudioAppProfile appProfile) {
        // Supplies the login phase, so the shared form logic and updatePoweredByLink read login
        // settings instead of registration settings.
        return appProfile.getLogin();
    }

    @Override
    protected void onAuthSuccess(AuthProvider provider, boolean isNewUser) {
        // isNewUser is ignored. The activity finishes with RESULT_OK only while the fragment is
        // still attached.
        Activity activity = getActivity();
        if (activity != null) {
            activity.setResult(Activity.RESULT_OK, null);
            activity.finish();
        }
    }

}
