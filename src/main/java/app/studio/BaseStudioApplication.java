package app.studio;

import app.event.AppEventLogger;
import com.belsatro.studio.notifications.topic.BelsatroStudioTopicManager;
import android.app.Application;
import android.content.Intent;

import com.belsatro.sdk.R;
import com.belsatro.sdk.service.analytics.AnalyticDispatcher;
import com.belsatro.studio.splash.SplashActivity;
import com.firebase.ui.auth.AuthUI;

import app.analytics.FirebaseAnalyticsHelper;
import app.auth.AuthProvider;
import app.core.BelsatroSettings;
import app.auth.EmailAuth;
import app.image.article.FragmentProvider;
import app.login.AppleAuthButton;
import app.login.AuthMethodButton;
import app.resources2.CacheHelpers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Base of the app's Application. onCreate sets the SDK going (CacheHelpers.init runs
 * BelsatroSettings.init and the services it starts) and builds the sign-in providers. The app sets
 * its splash provider with setSettings; SplashActivity reads it back with getSettings.
 */
public class BaseStudioApplication extends Application {

    private FragmentProvider settings;
    /**
     * The social sign-in providers, highest priority first. Which of them a screen shows is decided
     * by the app data's auth methods (AuthProvider.isAvailableFor).
     */
    private final List<AuthProvider> providers = new ArrayList<>();
    private EmailAuth provider;

    @Override
    public void onCreate() {
        super.onCreate();

        CacheHelpers.init(this);
        AnalyticDispatcher.setListener(new FirebaseAnalyticsHelper(this));
        AppEventLogger.setClient(new BelsatroStudioTopicManager());
        // A tapped notification opens the app through its launcher, unless a push stored its own intent.
        BelsatroSettings.getStartSettings().setIntent(new Intent(this, SplashActivity.class));

        providers.add(new AuthMethodButton(new AuthUI.IdpConfig.GoogleBuilder().build())
                .setLabel(getString(R.string.auth_method_google)));
        providers.add(new AuthMethodButton(new AuthUI.IdpConfig.FacebookBuilder().build())
                .setLabel(getString(R.string.auth_method_facebook)));
        providers.add(new AuthMethodButton(new AuthUI.IdpConfig.PhoneBuilder().build())
                .setLabel(getString(R.string.auth_method_phone)));
        providers.add(new AppleAuthButton()
                .setLabel(getString(R.string.auth_method_apple)));
        Collections.sort((List) providers);

        provider = new EmailAuth();
    }

    /**
     * Sets the provider of the splash fragment.
     */
    public void setSettings(FragmentProvider settings) {
        this.settings = settings;
    }

    /**
     * Null until setSettings is called; SplashActivity then shows its default splash.
     */
    public FragmentProvider getSettings() {
        return settings;
    }

    public Collection<AuthProvider> getProviders() {
        return providers;
    }

    public EmailAuth getProvider() {
        return provider;
    }
}
