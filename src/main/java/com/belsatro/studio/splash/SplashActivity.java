/*
 * Drives the splash screen: it registers named background tasks as Futures, waits until each is
 * done or cancelled, then opens the start screen with any extra intents. App data loading, dynamic
 * link lookup, the Play update check and the consent check each complete their FutureTask from
 * callbacks and then call scheduleSplashEnd. That call restarts a short delay before
 * proceedWhenReady checks every task. A 10-second timeout opens the next screen anyway, unless the
 * consent task is still pending. SplashFragment supplies the delay, extra intents and popup
 * handling, and it can hold back the consent check.
 */
package com.belsatro.studio.splash;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.core.content.ContextCompat;

import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.BelsatroImageData;
import com.belsatro.sdk.db.realm.model.app.BelsatroAppData;
import com.belsatro.sdk.db.realm.model.app.BelsatroSplashData;
import com.belsatro.sdk.db.realm.model.app.BelsatroUpdatePolicy;
import com.belsatro.sdk.db.realm.model.article.BelsatroArticleData;
import com.belsatro.sdk.db.realm.model.consent.BelsatroConsentData;
import com.belsatro.sdk.db.realm.model.consent.BelsatroUserConsentData;
import com.belsatro.sdk.db.realm.model.consent.ConsentSettingsData;
import com.belsatro.sdk.db.realm.model.feed.TopicData;
import com.belsatro.sdk.service.analytics.AnalyticDispatcher;
import com.belsatro.sdk.service.analytics.BelsatroAnalytic;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.google.android.gms.tasks.Task;

import androidx.activity.result.contract.ActivityResultContracts;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import app.image.article.ArticleImageFragment;
import app.image.article.FragmentProvider;
import app.ui2.BaseActivity;
import app.resources2.CacheHelpers;
import app.content.BelsatroContentClickListener;
import app.core.BelsatroSettings;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import app.event.AppEventLogger;
import events.WorkService;
import com.belsatro.sdk.R;
import com.belsatro.app.StudioApplication;
import util.StringUtils;

public class SplashActivity extends BaseActivity {

    private ActivityResultLauncher consentLauncher;
    /**
     * Shared by startConsentCheck, launchConsentIfNeeded and onConsentResult; it is replaced each
     * time a consent check starts.
     */
    private FutureTask consentTask;
    private ConsentSettingsData consentSettings;

    /** Checks overall tasks until splash expiration. */
    private final Map pendingTasks = new HashMap();
    /**
     * Replaced by the fragment's delay once app data is loaded; a value of 0 or less falls back to
     * 600, so it stays positive.
     */
    private long splashDelay = 600; // Check if there is a delay for the splash screen. (Default: 600)

    private SplashFragment splashFragment;
    /**
     * Set only when an update is available and the policy is "suggested" or "forced"; it is
     * started after the content screen and adds its popup bundle.
     */
    private Intent updateIntent;
    /**
     * Built from a dynamic link; it is used only when the launch extras give no internal url.
     */
    private BelsatroContentClickListener deepLinkTarget;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The fragment is shown before any task starts, so it is already hosted when app data
        // arrives in onAppDataReady.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        setStatusBarColor(ContextCompat.getColor(this, R.color.status_bar));

        // Read splash fragment.
        splashFragment = resolveSplashFragment();
        if (splashFragment != null) {
            splashFragment.onHostAttached(this);
            showFragment(R.id.splash_fragment_container, splashFragment);
        }

        // Each Future counts toward areAllTasksDone until it is run or cancelled. The consent
        // launcher below must be registered here in onCreate, before the activity is started, as
        // the Activity Result API requires.
        registerTask(loadAppData(), "Load app data");
        registerTask(fetchDynamicLink(), "Dynamic Deep Link task");

        // Ready the consent launcher.
        consentLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onConsentResult);

        // Wait for 10 seconds or force through whatever is complete.
        WorkService.postMainDelayed(timeoutRunnable, TimeUnit.SECONDS.toMillis(10));
    }

    /**
     * Handles view outside of splash fragment.
     */
    @Override
    public void setStatusBarColor(int color) {
        // On API 23 and up, icon contrast follows the colour. On older versions the icons can't
        // change, so the colour is darkened to 80% instead.
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        int sdkVersion = Build.VERSION.SDK_INT;
        if (sdkVersion >= Build.VERSION_CODES.M) {
            // Set status bar icons
            boolean darkIcons = BelsatroUtil.color().isDarkColor(color);
            // A dark background clears the light-status-bar flag so the icons are drawn light.
            if (darkIcons) {
                window.getDecorView().setSystemUiVisibility(window.getDecorView().getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            } else {
                // This replaces the whole visibility value with only the light flag, which gives
                // dark icons on a light bar.
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
        } else {
            // Darken the status bar color
            color = BelsatroUtil.color().getDarkerColor(color, 0.80f);
        }

        window.setStatusBarColor(color);
        // On API 29 and up the system keeps enough contrast behind the bar.
        if (sdkVersion >= Build.VERSION_CODES.Q) {
            window.setStatusBarContrastEnforced(true);
        }
    }

    /**
     * Returns null when the application is not a StudioApplication or has no settings, and
     * onAppDataReady then creates an ArticleImageFragment instead.
     */
    private SplashFragment resolveSplashFragment() {
        Context context = getApplicationContext();
        if (context instanceof StudioApplication) {
            FragmentProvider settings = ((StudioApplication) context).getSettings();
            if (settings != null) {
                return settings.getFragment();
            }
        }
        return null;
    }

    /**
     * Read from Realm and return app data
     */
    private static BelsatroAppData readAppData(Realm realm) {
        BelsatroAppData data = BelsatroAppData.getAppData(realm, BelsatroSettings.getStartSettings().getAppKey());
        // copyFromRealm gives an unmanaged copy, so the data can be used after the read
        // transaction closes.
        return data != null ? realm.copyFromRealm(data) : null;
    }

    /** Load cached data asynchronously */
    private void loadAppDataAsync(FutureTask future) {
        // Runs the Realm read off the main thread and passes the result, possibly null, to
        // onAppDataReady.
        BelsatroRealmHelper.read(SplashActivity::readAppData)
                .onResult(data -> onAppDataReady(future, data)).runTransactionAsync();
    }

    private void onAppDataReady(FutureTask future, BelsatroAppData data) {
        // Missing data cancels the app-data task. A cancelled task counts as done, so it can't
        // block the splash, but nothing further is set up.
        if (data == null) {
            logDebug("App data is null");
            future.cancel(true);
            return;
        }

        // Kept in a field because the deferred runnable reads it later through
        // onConsentSettingsReady.
        this.consentSettings = data.getConsent();

        Runnable runnable = () -> this.onConsentSettingsReady();
        // The consent check runs now, unless an existing splash fragment keeps the runnable to run
        // later.
        if (this.consentSettings != null) {
            // The splash fragment may defer the consent check
            if (this.splashFragment == null || !this.splashFragment.deferUntilReady(runnable)) {
                // Runs when there is no fragment or the fragment declines to defer; otherwise the
                // fragment must call the runnable or the consent task is never registered.
                runnable.run();
            }
        }

        // A null policy gives a task that is already cancelled, which counts as done.
        registerTask(checkForAppUpdate(data.getUpdate_policy()), "Check for an app update on Google Play");

        // This will ensure that topic's notification will be subscribed to APP only when app is opened first time
        TopicData app_wide_topic = data.getApp_wide_topic();
        // Sends the topic event at most once per install: the preference flag is set before
        // sending, and a topic already logged by AppEventLogger is skipped.
        if (app_wide_topic != null && !BelsatroSettings.getPreferences().getBoolean("shared_preference_app_wide_topic_subscribed", false) && !AppEventLogger.hasEvent(app_wide_topic.getTopicId())) {
            BelsatroSettings.getPreferences().putBoolean("shared_preference_app_wide_topic_subscribed", Boolean.TRUE);
            AppEventLogger.sendEvent(app_wide_topic.getTopicId());
        }

        // Tell the cache about the fallback screen.
        BelsatroSettings.getCache().setFallbackScreenKey(data.getNavigation_fallback_screen_key());

        BelsatroSplashData splashData = data.getSplash_screen();
        // A fragment supplied by the application takes precedence; the default is created only
        // when none was resolved.
        if (this.splashFragment == null) {
            this.splashFragment = new ArticleImageFragment();

            // Create arguments for the fragment
            Bundle args = new Bundle();
            // The launch extras are passed on. An article key wins over an image id when the
            // splash data has both.
            args.putBundle("intent_launch_intent_extras", getIntent().getExtras());
            if (splashData != null) {
                BelsatroArticleData articleData = splashData.getArticle();
                BelsatroImageData imageData = splashData.getImage();

                if (articleData != null) {
                    args.putString("intent_article_key", articleData.getArticle_key());
                } else if (imageData != null) {
                    args.putString("intent_image_id", imageData.getImage_id());
                }
            }
            this.splashFragment.setArguments(args);

            showFragment(R.id.splash_fragment_container, this.splashFragment);
        }
        this.splashFragment.onAppDataLoaded(data);

        long delay = this.splashFragment.getSplashDelay();
        // For example, a fragment returning 0 or -1 gives 600 ms, and one returning 1500 gives
        // 1500 ms.
        this.splashDelay = delay <= 0 ? 600L : delay;
        logVerbose("app setup complete");

        // The app-data task finishes only after login completes or fails, through
        // AnonymousLoginCallback; a logged-in user finishes it at once.
        if (!BelsatroSettings.getDataStore().isLoggedIn()) {
            // Log in anonymously when no user is logged in.
            CacheHelpers.login(new AnonymousLoginCallback(this, future));
        } else {
            future.run();
            scheduleSplashEnd();
        }
    }

    /** Starts the consent check for the start consent of the app. */
    private void onConsentSettingsReady() {
        // Does nothing if the settings are null; startConsentCheck may return null, which
        // registerTask ignores.
        ConsentSettingsData settings = this.consentSettings;
        if (settings != null) {
            registerTask(startConsentCheck(settings.getStartConsent()), "consent");
        }
    }

    /**
     * Load app specific data.
     */
    private Future loadAppData() {
        // The callable only marks completion; the task is done when a callback runs or cancels it.
        FutureTask future = new FutureTask(() -> trueForAppData());
        CacheHelpers.appLoader(BelsatroSettings.getStartSettings().getAppKey())
                .setUpdateInterval(TimeUnit.DAYS.toMillis(7)).setDataListener(data -> this.onAppDataFetched(future, (BelsatroAppData) data)).refresh();
        return future;
    }

    private static Boolean trueForAppData() {
        return Boolean.TRUE;
    }

    private void onAppDataFetched(FutureTask future, BelsatroAppData data) {
        logVerbose("App data fetched!");
        loadAppDataAsync(future);
        AnalyticDispatcher.flush();
    }

    /**
     * A task with the same name replaces the earlier one, and null is ignored; access is
     * synchronized on the map.
     */
    void registerTask(Future task, String name) {
        if (task == null) return;
        synchronized (pendingTasks) {
            pendingTasks.put(name, task);
        }
    }

    /**
     * Cancelled tasks and null entries do not block; only a task whose isDone is false makes the
     * result false.
     */
    private boolean areAllTasksDone() {
        synchronized (pendingTasks) {
            boolean allDone = true;
            for (Object task : pendingTasks.keySet()) {
                Future future = (Future) pendingTasks.get(task);
                if (future != null) {
                    if (future.isDone()) {
                        // isDone is also true for a cancelled task, so this branch only changes
                        // the log message.
                        if (future.isCancelled()) {
                            logInfo("task[%s] is canceled", task);
                        } else {
                            logWarn("task[%s] is done", task);
                        }
                    } else {
                        logVerbose("task[%s] not done", task);
                        allDone = false;
                    }
                } else {
                    logInfo("task[%s] is null", task);
                }
            }
            return allDone;
        }
    }

    /** Check for update and inflate dialog */
    private Future checkForAppUpdate(BelsatroUpdatePolicy policy) {
        // Finished in onUpdateCheckResult or onUpdateCheckFailed, so a failed check does not hold
        // the splash.
        FutureTask task = new FutureTask(() -> trueForUpdateCheck());

        if (policy == null) {
            task.cancel(true);
            scheduleSplashEnd();
            return task;
        }

        // Asks Google Play for update information; the listeners fire later on the Task's callback
        // thread.
        Task updateInfoTask = AppUpdateManagerFactory.create(this.getApplicationContext()).getAppUpdateInfo();
        updateInfoTask.addOnSuccessListener(info -> onUpdateCheckResult(policy, task, (AppUpdateInfo) info));
        updateInfoTask.addOnFailureListener(error -> onUpdateCheckFailed(task, error));
        return task;
    }

    private static Boolean trueForUpdateCheck() {
        return Boolean.TRUE;
    }

    /** Prepare the update intent when the update policy asks for it */
    private void onUpdateCheckResult(BelsatroUpdatePolicy policy, FutureTask task, AppUpdateInfo info) {
        // 2: an update is available
        if (info.updateAvailability() == 2) {
            String key = policy.getPolicy();
            // Other policy values keep updateIntent null, so no update screen follows.
            if ("suggested".equals(key) || "forced".equals(key)) {
                updateIntent = new BelsatroContentClickListener().applyUpdatePolicy(policy).createIntent(this);
            }
        }
        // Runs whether or not an update was found, so the check alone never blocks the splash.
        task.run();
        scheduleSplashEnd();
    }

    private void onUpdateCheckFailed(FutureTask task, Exception error) {
        logInfoThrowable(error, "App update check fail");
        task.run();
        scheduleSplashEnd();
    }

    /** Fetch the dynamic link that opened the app */
    private Future fetchDynamicLink() {
        // The task ends in one of three ways: a success runs it, while a failure, cancellation or
        // the post-completion timeout cancels it.
        FutureTask task = new FutureTask(() -> trueForDeepLink());

        FirebaseDynamicLinks.getInstance()
                .getDynamicLink(getIntent())
                .addOnCompleteListener(taskResult -> onDeepLinkComplete(task, taskResult))
                .addOnCanceledListener(() -> onDeepLinkCancelled(task))
                .addOnSuccessListener(this, data -> onDeepLinkSuccess(task, data))
                .addOnFailureListener(this, error -> onDeepLinkFailure(task, error));
        return task;
    }

    private static Boolean trueForDeepLink() {
        return Boolean.TRUE;
    }

    private void onDeepLinkComplete(FutureTask task, Task taskResult) {
        logVerbose("DeepLink on Complete");
        // Gives the success or failure listener 300 ms to settle the task before it is forced to
        // cancelled.
        WorkService.postMainDelayed(() -> this.cancelIfNotDone(task), 300);
    }

    /**
     * Also schedules the end check, since a cancelled task now counts as done.
     */
    private void cancelIfNotDone(FutureTask task) {
        if (!task.isDone()) {
            task.cancel(true);
            scheduleSplashEnd();
        }
    }

    private void onDeepLinkCancelled(FutureTask task) {
        logInfo("DeepLink get cancelled");
        task.cancel(true);
        scheduleSplashEnd();
    }

    private void onDeepLinkSuccess(FutureTask task, PendingDynamicLinkData data) {
        // Get deeplink from result (may be null if no link is found)
        Uri deepLink = data != null ? data.getLink() : null;
        if (deepLink != null) {
            logWarn("DeepLink: %s", deepLink);
            // The target is kept for launchNextScreen, where it yields to an internal url from the
            // launch extras.
            deepLinkTarget = BelsatroUtil.link(deepLink.toString()).clickFromUrl();
        } else {
            logVerbose("Deeplink is null");
        }

        task.run();
        scheduleSplashEnd();
    }

    private void onDeepLinkFailure(FutureTask task, Exception error) {
        logInfoThrowable(error, "getDynamicLink:onFailure");
        task.cancel(true);
        scheduleSplashEnd();
    }

    /** Check for consent and inflate consent screen when needed */
    public Future startConsentCheck(BelsatroConsentData consentData) {
        // Returns null without a consent or a launcher; registerTask then stores nothing, so the
        // splash does not wait for consent.
        if (consentData == null || this.consentLauncher == null) {
            return null;
        }

        this.consentTask = new FutureTask(() -> trueForConsent());
        // The Realm query runs asynchronously, so the returned task stays pending until the stored
        // consent is checked or the consent screen returns.
        BelsatroRealmHelper.read(realm -> { launchConsentIfNeeded(consentData, realm); }).runTransactionAsync();
        return this.consentTask;
    }

    private static Boolean trueForConsent() {
        return Boolean.TRUE;
    }

    private void launchConsentIfNeeded(BelsatroConsentData consent, Realm realm) {
        final String consentKey = consent.getKey();
        final int consentVersion = consent.getVersion();

        // Check if consent has already been provided.
        final BelsatroUserConsentData consentData = realm.where(BelsatroUserConsentData.class).equalTo("consentKey", consentKey).findFirst();
        // Consent is shown again when none is stored or the stored version is older. For example,
        // stored version 2 with required 3 launches the screen, while stored 3 with required 3
        // completes the task.
        if ((consentData == null) || (consentData.getVersion() < consentVersion)) {
            // Launch.
            String url = String.format("belsatro://consent/%s", consentKey);
            Intent intent = BelsatroContentClickListener.fromLink(url).buildIntent(this, false);
            if (this.consentLauncher != null) {
                logVerbose("handleStartConsent");
                this.consentLauncher.launch(intent);
            }
        } else {
            logVerbose("consent has already been given: %s", consentData.toString());
            // No result will come from the launcher, so the task is completed here; otherwise the
            // splash would wait on it.
            this.consentTask.run();
        }
    }

    private void onConsentResult(ActivityResult result) {
        int resultCode = result.getResultCode();

        logVerbose("onConsentResultListener: %s", resultCode);

        if (this.consentTask != null) {
            // Any result other than RESULT_OK cancels the task; both outcomes count as done.
            if (resultCode == RESULT_OK) {
                this.consentTask.run();
            } else {
                this.consentTask.cancel(true);
            }
        }

        // onSplashTimeout skips while consent is pending, so this call is what leads to leaving
        // the splash afterwards.
        scheduleSplashEnd();
    }

    /** Start app content screen */
    private void startScreen(Intent intent, String screenKey) {
        logVerbose("start screen: %s", screenKey);

        // The content screen comes first in the stack. It is followed by the external intent, the
        // update intent and the fragment's extras, so the last of these ends up on top.
        Intent screenIntent = new BelsatroContentClickListener().setOpaque(true).setScreenKey(screenKey).createIntent(this);
        List intents = new ArrayList<>();
        intents.add(screenIntent);

        if (intent != null) {
            intents.add(intent);
        }
        if (updateIntent != null) {
            intents.add(updateIntent);
        }
        if (splashFragment != null) {
            intents.addAll(splashFragment.getExtraIntents(this));
        }

        // With only the content screen, it is started alone; otherwise the whole list goes to
        // startActivities as one stack.
        if (intents.size() == 1 && screenIntent != null) {
            ContextCompat.startActivity(this, screenIntent, null);
        } else {
            ContextCompat.startActivities(this, (Intent[]) intents.toArray(new Intent[0]));
        }
        // The splash closes so that Back does not return to it.
        finish();
    }

    /** Launch the next screen once all tasks are done */
    private void proceedWhenReady() {
        // After the timeout has already launched the next screen, later task completions must not
        // launch it a second time.
        if (splashTimedOut) {
            return;
        }
        // A task still pending means a later scheduleSplashEnd, from that task's callback, will
        // call this method again.
        if (!areAllTasksDone()) {
            logVerbose("Not all tasks completed");
            return;
        }

        // Cancel runnable and launch screen activity.
        WorkService.removeMainCallbacks(timeoutRunnable);

        // The timeout is removed first, so it cannot launch a second time.
        trackAppOpen();
        launchNextScreen();
    }

    private void trackAppOpen() {
        // Track the app open event.
        BelsatroAnalytic.create("app")
                .addTags("open")
                .addString("key", CacheHelpers.getCurrentAppId())
                .send();
    }

    /**
     * Chooses the external intent, gathers popup bundles and, unless the fragment reports a popup,
     * starts the screen once the start settings provide a screen key.
     */
    private void launchNextScreen() {
        // Create an intent from an internal url given in the launch extras.
        Intent externalIntent = null;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String url = extras.getString("intent_internal_url");
            // "intent_internal_url" is read first; "internal_url" is used only when the first is
            // null or empty.
            if (StringUtils.isNullOrEmpty(url)) {
                url = extras.getString("internal_url");
            }

            if (!StringUtils.isNullOrEmpty(url)) {
                logVerbose("internal_url: " + url);
                BelsatroContentClickListener clickListener = BelsatroUtil.link(url).clickFromUrl();
                if (clickListener != null) {
                    externalIntent = clickListener.createIntent(this);
                }
            }
        }

        // A url from the launch extras takes priority over the dynamic link.
        if (externalIntent == null && deepLinkTarget != null) {
            externalIntent = deepLinkTarget.createIntent(this);
        }

        // Popup bundles from the external intent and then the update intent are gathered in that
        // order.
        ArrayList popups = new ArrayList();
        if (externalIntent != null) {
            Bundle bundle = externalIntent.getBundleExtra("intent_popup_bundle");
            if (bundle != null) {
                popups.add(bundle);
            }
        }
        if (updateIntent != null) {
            Bundle bundle = updateIntent.getBundleExtra("intent_popup_bundle");
            if (bundle != null) {
                popups.add(bundle);
            }
        }

        // When the fragment reports a popup, no screen is started and the splash is not finished
        // here.
        if (splashFragment != null && splashFragment.hasPopupShown(popups)) {
            return;
        }

        // Read startup screen from settings.
        Intent finalExternalIntent = externalIntent;
        BelsatroSettings.getStartSettings().whenReady(screenKey -> startScreen(finalExternalIntent, (String) screenKey));
    }

    /** Exit splash after given delay (postDelayed) */
    void scheduleSplashEnd() {
        // Each call restarts the delay, so the check runs splashDelay ms after the most recent
        // task completion. For example, completions at 0 and 400 ms with a 600 ms delay lead to
        // one check at 1000 ms.
        logVerbose("Schedule splash end for: %d", splashDelay);

        // Removing the posted runnable first keeps only one pending end check.
        WorkService.removeMainCallbacks(endSplashRunnable);
        if (splashDelay > 0) {
            WorkService.postMainDelayed(endSplashRunnable, splashDelay);
        } else {
            logWarn("Splash fragment handles when splash screen is ready");
        }
    }

    /**
     * Posted by scheduleSplashEnd; these fields are initialized with the instance, before onCreate
     * posts them.
     */
    private final Runnable endSplashRunnable = this::proceedWhenReady;
    /**
     * Set only by the timeout; it makes later proceedWhenReady calls return early.
     */
    private boolean splashTimedOut;
    /**
     * Posted once in onCreate with a 10-second delay and removed when proceedWhenReady launches
     * normally.
     */
    private final Runnable timeoutRunnable = this::onSplashTimeout;

    /**
     * Splash is waiting for given amount of time. If splash is ready too long,
     * start app even if some of the network calls are still on run.
     */
    private void onSplashTimeout() {
        // Don't ruin user activation by executing after 10 seconds while consent screen is active.
        Future task = (Future) pendingTasks.get("consent");
        // The timeout returns without re-posting; onConsentResult later schedules the normal end
        // check.
        if (task != null && !task.isDone() && !task.isCancelled()) {
            // Filter away if consent task hasn't completed yet.
            return;
        }

        if (!areAllTasksDone()) {
            logInfo("not all tasks completed, proceeding to skip");
        }
        // Launching from here skips trackAppOpen, which only the normal path in proceedWhenReady
        // calls.
        splashTimedOut = true;
        WorkService.removeMainCallbacks(endSplashRunnable);
        launchNextScreen();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Back is handed to the base activity's handler.
        handleBackPressed();
    }
}
