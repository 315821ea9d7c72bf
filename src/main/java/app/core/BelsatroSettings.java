/*
 * Holds one process-wide instance that owns the SDK's shared settings objects and the application
 * Context, and exposes them through static getters. init builds the instance once, starts the
 * worker, image, request, database, vote and notification services, and then runs a start-up sync;
 * refresh repeats that sync. The sync asynchronously fetches the signed-in user's profile when
 * none is stored. On a worker thread it also deletes cached images older than 30 days. Every
 * getter except getContext dereferences the instance directly, so init must run before any of
 * them.
 */
package app.core;

import android.content.Context;

import androidx.core.content.ContextCompat;

import events.WorkService;

import com.belsatro.sdk.db.realm.BelsatroRealm;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.user.BelsatroMyProfile;
import com.belsatro.sdk.service.image.ImageLoader;
import com.belsatro.sdk.service.notifications.NotificationHelper;
import com.belsatro.sdk.util.engine.InitHelper;

import io.realm.Realm;

import java.util.Calendar;

import app.contest2.VoteService;

import app.request.ApiService;

import app.request.RequestManager;

import app.web.request.FetchMyProfileRequest;

import app.font.FontManager;

import app.log.TaggedLogger;

public class BelsatroSettings extends TaggedLogger {
    /**
     * Set once by init and never reset; a second init call throws instead of replacing it.
     */
    private static BelsatroSettings instance;

    private final StartSettings startSettings;
    private final ComponentHolder components;
    private final Context context;
    private final AppSettings cache;
    private final PreferenceStore preferences;
    private final ImageSaveListeners imageListeners;
    private final UserProfileManager dataStore;
    private final ConsentSettings consentSettings;

    private BelsatroSettings(Context context) {
        super();
        this.startSettings = new StartSettings();
        this.components = new ComponentHolder();
        this.imageListeners = new ImageSaveListeners();
        this.dataStore = new UserProfileManager();
        this.consentSettings = new ConsentSettings();
        this.context = context;
        this.cache = new AppSettings(context);
        this.preferences = new PreferenceStore(context);
    }

    private void syncOnStart() {
        // Fetch the user profile if it is missing
        BelsatroRealmHelper.transaction(this::updateProfile).runTransactionAsync();
        // Cleanup old images
        WorkService.execute(BelsatroSettings::cleanupOldImages);
    }

    /**
     * Like most getters here, this throws NullPointerException if called before init, because
     * instance is still null.
     */
    public static AppSettings getCache() {
        return instance.cache;
    }

    public static ConsentSettings getConsentSettings() {
        return instance.consentSettings;
    }

    public static ComponentHolder getComponents() {
        return instance.components;
    }

    public static boolean getResourceBoolean(int boolResId) {
        return instance.context.getResources().getBoolean(boolResId);
    }

    public static int getResourceColor(int colorResId) {
        return ContextCompat.getColor(instance.context, colorResId);
    }

    /**
     * Unlike the other getters, this one checks for a missing instance and reports it as
     * IllegalStateException rather than NullPointerException.
     */
    public static Context getContext() {
        if (instance == null) {
            throw new IllegalStateException("Belsatro SDK has not been initialized correctly");
        }
        return instance.context;
    }

    public static PreferenceStore getPreferences() {
        return instance.preferences;
    }

    public static int getResourceDimension(int integerResId) {
        return instance.context.getResources().getDimensionPixelSize(integerResId);
    }

    public static int getResourceInteger(int integerResId) {
        return instance.context.getResources().getInteger(integerResId);
    }

    public static String getResourceString(int stringResId, Object... args) {
        return instance.context.getString(stringResId, args);
    }

    public static UserProfileManager getDataStore() {
        return instance.dataStore;
    }

    public static StartSettings getStartSettings() {
        return instance.startSettings;
    }

    public static ImageSaveListeners getImageListeners() {
        return instance.imageListeners;
    }

    public static BelsatroSettings getInstance() {
        return instance;
    }

    /**
     * Runs the start-up sync again, e.g. after a sign-in changed the user.
     */
    public void refresh() {
        syncOnStart();
    }

    /**
     * Initializes the SDK settings
     */
    public static void init(Context context) {
        if (instance != null) {
            throw new IllegalStateException("BelsatroSettings is already initialized");
        }
        // WorkService is started before the constructor runs, since PreferenceStore's constructor
        // already submits its load through WorkService.execute.
        WorkService.init(5);
        FontManager.init();
        // Assigned before the remaining services start, so the static getters are usable while
        // they initialise.
        instance = new BelsatroSettings(context);
        ImageLoader.init(context, 0, "images/", 5, 5);
        ImageLoader.getInstance().setDebugMode(false);
        RequestManager.init();
        ApiService.init();
        BelsatroRealm.init(context);
        VoteService.init();
        NotificationHelper.init(context);
        InitHelper.loadWebIntercepts(context);

        // Runs last because updateProfile needs BelsatroRealm and ApiService, both initialised
        // above.
        instance.syncOnStart();
    }

    /**
     * Runs inside the Realm transaction started by syncOnStart. A request is sent only when the
     * user is logged in and no profile is stored yet. A logged-out user, or an existing profile,
     * only produces a log line.
     */
    private void updateProfile(Realm realm) {
        boolean loggedIn = dataStore.isLoggedIn();
        BelsatroMyProfile profile = dataStore.loadMyProfile(realm);
        ApiService apiService = ApiService.getInstance();
        if (loggedIn && profile == null) {
            // Load up the logged in users profile
            apiService.execute(new FetchMyProfileRequest());
        } else {
            logDebug("Not updating profile");
        }
    }

    private static void cleanupOldImages() {
        // The cutoff is the current time minus 30 calendar days; Calendar.add rolls back across
        // month and year boundaries, so early in a month the cutoff falls in the previous month.
        Calendar delete = Calendar.getInstance();
        delete.add(Calendar.DAY_OF_MONTH, -30);
        ImageLoader.getInstance().deleteImagesOlderThan(delete.getTimeInMillis());
    }
}
