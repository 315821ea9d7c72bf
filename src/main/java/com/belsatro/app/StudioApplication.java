/*
 * At start-up this initializes the database manager with a URL string resource, registers profile,
 * contest and video factories and a splash factory, and installs a vote listener. It then starts a
 * login when the cache reports no logged-in user, stores a new shop manager in the cache and sets
 * the font provider. The vote listener ignores the id it is given: each result shows the
 * anonymous-voting-disabled notice and then opens the profile link, both on the main thread.
 */
package com.belsatro.app;

import android.widget.Toast;

import app.content.BelsatroContentClickListener;
import app.contest2.StringCallback;
import app.contest2.VoteService;
import app.core.BelsatroSettings;
import app.firebase2.FirebaseDatabaseManager;
import app.font.FontManager;
import app.font2.FontCustomizer;
import app.log.Logger2;
import app.resources2.CacheHelpers;
import app.screen.ContestFragmentFactory;
import app.screen.ProfileContentFactory;
import app.screen.StudioSplashFactory;
import app.screen.VideoViewFactory;
import app.shop.BelsatroShopManager;
import app.studio.BaseStudioApplication;

import com.belsatro.missuniverse.R;
import com.belsatro.sdk.service.web.request.ProviderError;

import events.EventListener;
import events.WorkService;

public class StudioApplication extends BaseStudioApplication {

    private final StringCallback anonymousVotingListener = new StringCallback() {
        // Built once with the application and reused for every vote result, so the profile link is
        // fixed here.
        final private BelsatroContentClickListener clickListener = new BelsatroContentClickListener().setLink("belsatro://studio/profile");

        private void showAnonymousDisabled() {
            Toast.makeText(getApplicationContext(), R.string.belsatro_anonymous_voting_disabled, Toast.LENGTH_LONG).show();
            // onClick is called with no view; only the link set on the listener drives the
            // navigation.
            clickListener.onClick(null);
        }

        @Override
        public void onResult(String id) {
            // The Toast and the navigation are posted to the main thread, whatever thread onResult
            // is called on.
            WorkService.runOnMain(this::showAnonymousDisabled);
        }
    };

    @Override
    public void onCreate() {
        // The base application is set up first, before any factory or settings below are
        // registered.
        super.onCreate();

        // register custom Factory
        FirebaseDatabaseManager.init(getString(R.string.firebase_url));

        // Each component type has its own registration, so these three calls are independent of
        // one another.
        BelsatroSettings.getComponents().registerProfileFactory(new ProfileContentFactory());

        BelsatroSettings.getComponents().registerContestFactory(new ContestFragmentFactory());

        BelsatroSettings.getComponents().registerVideoFactory(new VideoViewFactory());

        setSettings(new StudioSplashFactory());

        // listen for anonymous voting event
        VoteService.getInstance().setListener(anonymousVotingListener);

        // login with anonymous user
        if (!CacheHelpers.isLoggedIn()) {
            // The outcome is only logged. A failed login does not stop start-up, and no retry is
            // made here.
            CacheHelpers.login(new EventListener() {
                @Override
                public void onEvent(int requestCode) {
                    // anonymous login succeeded
                    Logger2.logDebug(StudioApplication.class.getSimpleName(), "Anonymous login success.");
                }

                // The log line joins the request code and the provider's error code.
                @Override
                public void onError(int requestCode, ProviderError providerError) {
                    //anonymous login failed
                    Logger2.logDebug(StudioApplication.class.getSimpleName(), "Anonymous login failed with error code " + requestCode + ".\n" + providerError.getCode());
                }
            });
        }

        // ContentPagerAdapter only creates a ShopFragment for the "shop" screen type once a shop
        // manager is in the cache, so that screen depends on this assignment.
        BelsatroShopManager shopManager = new BelsatroShopManager();
        BelsatroSettings.getCache().setShopManager(shopManager);

        // set custom font provider
        FontManager.getInstance().setProvider(new FontCustomizer());

    }

}
