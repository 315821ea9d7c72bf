// Stand-in for com.firebase.ui.auth.AuthUI (firebase-ui-auth, not usable without firebase-auth): the
// sign-in UI entry. Its intent names the providers to offer; FirebaseAuthUIActivityResultContract
// answers it: no provider of the UI is available here.
package com.firebase.ui.auth;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public final class AuthUI {

    static final String ACTION_SIGN_IN = "com.firebase.ui.auth.SIGN_IN";
    static final String EXTRA_PROVIDERS = "extra_providers";

    private static AuthUI instance;

    private AuthUI() {
    }

    /**
     * This stub needs no FirebaseApp, while the real getInstance uses the default FirebaseApp and
     * fails when none has been initialised.
     */
    public static synchronized AuthUI getInstance() {
        if (instance == null) {
            instance = new AuthUI();
        }
        return instance;
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    public final class SignInIntentBuilder {

        private final List<IdpConfig> providers = new ArrayList<>();
        private boolean smartLockEnabled = true;
        private int logo;
        private int theme;

        private SignInIntentBuilder() {
        }

        /**
         * A provider given twice is kept twice in this stub, while the real builder throws
         * IllegalArgumentException for it.
         */
        public SignInIntentBuilder setAvailableProviders(List<IdpConfig> idpConfigs) {
            providers.clear();
            providers.addAll(idpConfigs);
            return this;
        }

        public SignInIntentBuilder setIsSmartLockEnabled(boolean enabled) {
            smartLockEnabled = enabled;
            return this;
        }

        public SignInIntentBuilder setLogo(int logo) {
            this.logo = logo;
            return this;
        }

        public SignInIntentBuilder setTheme(int theme) {
            this.theme = theme;
            return this;
        }

        /**
         * The intent carries only an action and extras and starts no activity, while the real
         * builder's intent opens the sign-in screen.
         */
        public Intent build() {
            ArrayList<String> providerIds = new ArrayList<>();
            for (IdpConfig config : providers) {
                providerIds.add(config.getProviderId());
            }
            return new Intent(ACTION_SIGN_IN)
                    .putStringArrayListExtra(EXTRA_PROVIDERS, providerIds)
                    .putExtra("extra_smart_lock", smartLockEnabled)
                    .putExtra("extra_logo", logo)
                    .putExtra("extra_theme", theme);
        }
    }

    public static final class IdpConfig {

        private final String providerId;

        private IdpConfig(String providerId) {
            this.providerId = providerId;
        }

        public String getProviderId() {
            return providerId;
        }

        public static class Builder {

            private final String providerId;

            protected Builder(String providerId) {
                this.providerId = providerId;
            }

            public IdpConfig build() {
                return new IdpConfig(providerId);
            }
        }

        public static final class EmailBuilder extends Builder {
            public EmailBuilder() {
                super("password");
            }
        }

        public static final class PhoneBuilder extends Builder {
            public PhoneBuilder() {
                super("phone");
            }
        }

        public static final class GoogleBuilder extends Builder {
            public GoogleBuilder() {
                super("google.com");
            }
        }

        public static final class FacebookBuilder extends Builder {
            public FacebookBuilder() {
                super("facebook.com");
            }
        }
    }
}
