/*
 * Provides a configurable sign-in button for one auth method, built on FirebaseUI and the
 * AuthProvider base. Fluent setters fix the colors, icon and label before createProviderView
 * inflates the card. A click shows progress, marks a sign-in as pending and launches the
 * FirebaseUI intent; onActivityResult acts only while that mark is set. attachHost must run before
 * clicks or results arrive, because progress changes go through the weakly held host.
 * isAvailableFor checks the mapped auth id against the app's studio profile.
 */
package app.login;

import com.belsatro.sdk.R;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.db.realm.model.BelsatroRealmString;
import com.belsatro.sdk.db.realm.model.app.BelsatroAppData;
import com.belsatro.sdk.db.realm.model.app.StudioAppProfile;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.google.firebase.auth.FirebaseAuth;

import app.auth.AuthProvider;
import app.log.Logger2;
import app.ui2.BaseActivity;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;

import com.firebase.ui.auth.AuthUI;
import com.firebase.ui.auth.IdpResponse;
import com.firebase.ui.auth.data.model.FirebaseAuthUIAuthenticationResult;

public class AuthMethodButton extends AuthProvider implements View.OnClickListener {
    protected final AuthUI.IdpConfig authMethod;
    protected final String providerId;
    /**
     * The provider id's hash narrowed to 16 bits and sign-extended, so it lies between -32768 and
     * 32767.
     */
    private final int providerHash;
    /**
     * The name the studio profile uses for this method, produced by toAuthId.
     */
    private final String authId;

    private int iconRes = R.drawable.default_auth_icon;

    /**
     * When null, no tint is applied and iconPadding is ignored too, because padding is set only
     * together with the tint.
     */
    private Integer iconTint = null;

    private int backgroundColor = Color.WHITE;

    /**
     * When null, createProviderView computes a contrast color from backgroundColor and stores it
     * here. Later views keep that color even if the background changes afterwards.
     */
    private Integer textColor = null;
    private String label;

    private int iconPadding = 0;
    /**
     * Set just before the sign-in intent launches, and cleared by the first result that reaches
     * this button.
     */
    private boolean pendingSignIn = false;

    private Integer elevation;

    /**
     * Held weakly so the button does not keep a finished activity alive; null until attachHost
     * runs.
     */
    protected WeakReference activityRef;

    public AuthMethodButton(AuthUI.IdpConfig authMethod) {
        this.authMethod = authMethod;
        this.providerId = authMethod.getProviderId();
        this.providerHash = (short) authMethod.getProviderId().hashCode();
        this.authId = toAuthId(providerId);
    }

    /**
     * Leaves authMethod null; AppleAuthButton uses this constructor and overrides onClick with its
     * own flow.
     */
    AuthMethodButton(String providerId) {
        this.authMethod = null;
        this.providerId = providerId;
        this.providerHash = (short) providerId.hashCode();
        this.authId = toAuthId(providerId);
    }

    /**
     * Maps Firebase provider ids to the names used in the studio profile. For example, "password"
     * becomes "email" and "phone" becomes "sms". Unlisted ids get a placeholder that matches only
     * if the profile lists that exact string.
     */
    private static String toAuthId(String providerId) {
        switch (providerId) {
            case "phone":
                return "sms";
            case "password":
                return "email";
            case "facebook.com":
                return "facebook";
            case "google.com":
                return "google";
            case "apple":
                return "apple";
            default:
                return "unknown-belsatro-auth-id";
        }
    }

    @Override
    public void onActivityResult(FirebaseAuthUIAuthenticationResult response) {
        // A result for a flow this button did not launch is ignored.
        if (!this.pendingSignIn) {
            Logger2.logInfo("C-FirebaseAuth", "Auth[%s] not used for this response", authId);
            return;
        }

        final Integer result = response.getResultCode();
        Logger2.logError("C-FirebaseAuth", "Auth[%s] used for this response: %s", authId, result);

        // Cleared before dispatch, so a repeated result for the same launch is ignored.
        this.pendingSignIn = false;

        final IdpResponse idpResponse = response.getIdpResponse();
        // RESULT_OK refreshes the profile from Firebase's current user. Otherwise the IdpResponse
        // error is reported, or null when there is no IdpResponse.
        if (result == Activity.RESULT_OK) {
            refreshUserProfile(FirebaseAuth.getInstance().getCurrentUser());
        } else if (idpResponse != null) {
            onError(idpResponse.getError());
        } else {
            onError(null);
        }
    }

    @Override
    protected void notifyResult(AuthProvider from, boolean success) {
        // Progress ends before the base class reports the result; handleError and onError follow
        // the same order.
        hideProgress();
        super.notifyResult(from, success);
    }

    public AuthMethodButton setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
        return this;
    }

    public AuthMethodButton setIconRes(int iconRes) {
        this.iconRes = iconRes;
        return this;
    }

    public AuthMethodButton setIconPadding(int iconPadding) {
        this.iconPadding = iconPadding;
        return this;
    }

    public AuthMethodButton setIconTint(int iconTint) {
        this.iconTint = iconTint;
        return this;
    }

    public AuthMethodButton setLabel(String label) {
        this.label = label;
        return this;
    }

    public AuthMethodButton setTextColor(int textColor) {
        this.textColor = textColor;
        return this;
    }

    protected void hideProgress() {
        // Requires attachHost to have run first. Hosts other than BelsatroScreenActivity, or a
        // collected activity, get no progress change.
        final BaseActivity activity = (BaseActivity) activityRef.get();
        if (activity instanceof BelsatroScreenActivity) {
            BelsatroScreenActivity screen = (BelsatroScreenActivity) activity;
            screen.startContentPhase3();
        }
    }

    protected void showProgress() {
        final BaseActivity activity = (BaseActivity) activityRef.get();
        if (activity instanceof BelsatroScreenActivity) {
            BelsatroScreenActivity screen = (BelsatroScreenActivity) activity;
            screen.startLoadingPhase3();
        }
    }

    @Override
    public void attachHost(BaseActivity activity) {
        this.activityRef = new WeakReference(activity);
    }

    /**
     * Returns the provider id, taken from the IdpConfig when there is one.
     */
    @Override
    public String handleBack() {
        if (authMethod == null)
            return providerId;
        return authMethod.getProviderId();
    }

    @Override
    public View createProviderView(ViewGroup parent) {
        final Context context = parent.getContext();
        final LayoutInflater inflater = LayoutInflater.from(context);

        // The layout's root must be a CardView, since it is cast below. Only the label receives
        // clicks, not the whole card.
        final View view = inflater.inflate(R.layout.auth_method_button, parent, false);

        final TextView labelText = view.findViewById(R.id.auth_method_label);
        labelText.setOnClickListener(this);
        labelText.setText(label);
        if (textColor == null) {
            textColor = BelsatroUtil.color().getContrastColor(backgroundColor);
        }

        labelText.setTextColor(textColor);

        final CardView cardView = (CardView) view;
        cardView.setCardBackgroundColor(backgroundColor);

        if (elevation != null) {
            cardView.setCardElevation(elevation);
        }

        final ImageView iconImg = view.findViewById(R.id.auth_method_icon);
        iconImg.setImageResource(this.iconRes);
        if (iconTint != null) {
            BelsatroUtil.image(iconImg).changeIconTint(iconTint).setPadding(iconPadding);
        }

        return view;
    }

    @Override
    public void onClick(View v) {
        showProgress();

        // The intent offers just this one provider, with Smart Lock off and the SDK's logo and
        // theme.
        Intent signInIntent = AuthUI.getInstance()
            .createSignInIntentBuilder()
            .setAvailableProviders(Collections.singletonList(authMethod))
            .setIsSmartLockEnabled(false)
            .setLogo(R.drawable.auth_logo)
            .setTheme(R.style.auth_theme)
            .build();
        // Set before launch so that onActivityResult accepts the result that comes back.
        this.pendingSignIn = true;
        this.launcher.launch(signInIntent);
    }

    @Override
    protected void handleError(int responseCode, List errors) {
        hideProgress();
        super.handleError(responseCode, errors);
    }

    @Override
    protected void onError(Exception exception) {
        hideProgress();
        super.onError(exception);
    }

    @Override
    public boolean isAvailableFor(BelsatroAppData app) {
        if (app == null)
            return false;

        final StudioAppProfile studioAppProfile = app.getStudio_app_profile();
        if (studioAppProfile == null)
            return false;

        // Returns true on the first profile entry equal to authId. A missing app or profile, or no
        // match, gives false.
        for (BelsatroRealmString am : studioAppProfile.getAuth_methods()) {
            final String value = am.getValue();
            if (authId.equals(value)) {
                Logger2.logDebug("C-FirebaseAuth", "%s / %s", authId, value);
                return true;
            } else {
                Logger2.logInfo("C-FirebaseAuth", "%s / %s", authId, value);
            }
        }

        return false;
    }

}
