/*
 * Holds app-wide settings: display strings loaded from resources in a debug or normal variant,
 * backend hosts, preference-backed flags and identifiers, and in-memory paging tokens and
 * callbacks. Most getters and setters read or write the shared preferences store reached through
 * BelsatroSettings.getPreferences(), so those values outlast this object, while the strings, theme
 * callback, shop handler and token map live only in this instance. applyAppData takes app data
 * from the server: it checks the app key, then copies config flags and profile IDs into
 * preferences, and a provider ID appearing for the first time starts an anonymous login.
 * setDebugMode reloads the strings so they always match the current mode.
 */
package app.core;

import com.belsatro.sdk.R;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.belsatro.sdk.db.realm.model.app.BelsatroAppConfig;
import com.belsatro.sdk.db.realm.model.app.BelsatroAppData;
import com.belsatro.sdk.db.realm.model.app.StudioAppProfile;
import com.belsatro.sdk.util.engine.InitHelper;

import app.firebase.FirebaseCallback;
import app.log.Logger2;
import app.log.TaggedLogger;
import com.belsatro.sdk.db.realm.model.app.BelsatroNavigationData;
import app.resources2.CacheHelpers;
import app.resources2.StringRes;
import app.resources2.ViewIds2;
import shop.ShopCallbacks;
import util.StringUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class AppSettings extends TaggedLogger {

    /**
     * Paging tokens keyed by Integer: putNextToken uses an event code directly and
     * putNextTokenForList uses a list ID's hashCode, so both kinds of key share one key space.
     */
    private final Map nextTokens;
    private String appTagline;
    private String appDescription;
    private String appName;
    private String appTitle;
    /**
     * Starts false in the constructor; while true, loadStrings picks the debug variant of each
     * string.
     */
    private boolean debugMode;
    private FirebaseCallback theme;
    private ShopCallbacks menuHandler;

    AppSettings(Context context){
        this.debugMode = false;
        this.nextTokens = new HashMap();
        loadStrings(context);
    }
    
    /**
     * Called from the constructor and from setDebugMode after the flag changes, so the four
     * strings always reflect the current debugMode.
     */
    private void loadStrings(Context context){
        appName = debugMode ? context.getString(R.string.app_name_debug) : context.getString(R.string.app_name);
        appTitle = debugMode ? context.getString(R.string.app_title_debug) : context.getString(R.string.app_title);
        appDescription = debugMode ? context.getString(R.string.app_description_debug) : context.getString(R.string.app_description);
        appTagline = debugMode ? context.getString(R.string.app_tagline_debug) : context.getString(R.string.app_tagline);
    }

    /**
     * Always returns null, so callers get no default navigation from this class.
     */
    public BelsatroNavigationData getDefaultNavigation() { return null; }

    public String getAppTitle(){
        return this.appTitle;
    }
    public String getHomeLabel(){
        // Read from resources on each call rather than cached in a field like the other labels.
        return BelsatroSettings.getContext().getString(R.string.home_label);
    }

    /**
     * The backend hosts come from the string resources; each may carry a port and a base path
     * ("host:port/path"), which ApiUtilEngine.makeUrl splits off.
     */
    public String getApiHost() {
        return BelsatroSettings.getResourceString(R.string.api_host);
    }

    public String getDataServiceHost() {
        return BelsatroSettings.getResourceString(R.string.data_service_host);
    }

    public String getPsfHost() {
        return BelsatroSettings.getResourceString(R.string.psf_host);
    }

    /**
     * The language of the device, sent with every API request.
     */
    public String getLanguage() {
        // Example: a device set to English yields "en", the ISO language code without a country
        // part.
        return Locale.getDefault().getLanguage();
    }

    public String getAppName() {
        return this.appName;
    }

    public String getDefaultScreenKey(){
        // Null when no fallback screen has been stored; setFallbackScreenKey writes the same
        // preference key.
        return BelsatroSettings.getPreferences().getString("belsatro_app_fallback_screen", null);
    }

    public FirebaseCallback getTheme(){
        return this.theme;
    }

    public int getJpegQuality(){
        return 75;
    }
    public int getMaxImageSize(){
        return 1440;
    }

    public String getAppDescription() {
        return this.appDescription;
    }

    /**
     * Reads the token that putNextTokenForList stored under the list ID's hashCode; a null ID is
     * logged and yields null, and an ID that was never stored also yields null from the map.
     */
    public String getNextToken(String listID) {
        if(listID == null){
            logInfo("empty listID when getting next token");
            return null;
        }
        int key = listID.hashCode();
        return (String) this.nextTokens.get(key);
    }

    /**
     * Rounds the column count up so columns are at most targetWidthDp wide, then, if that makes
     * them narrower than minimumWidthDp, floors the count by the minimum instead. Example:
     * screenWidthDp 360, density 3, widthFactor 1 gives 1080; with target 300, ceil(3.6) = 4
     * columns of 270; with minimum 280 that is too narrow, so (int)(1080 / 280) = 3. A result of 0
     * (width below the minimum) falls back to the default_column_count resource.
     */
    public int getOptimalColumnCount(Context context, float targetWidthDp, float minimumWidthDp, float widthFactor) {
        Resources res = context.getResources();
        // This value is screenWidthDp multiplied by density and widthFactor, and the target and
        // minimum widths are compared against that product.
        float screenWidthDp = res.getConfiguration().screenWidthDp * res.getDisplayMetrics().density * widthFactor;
        int columns = (int) Math.ceil(screenWidthDp / targetWidthDp);
        if ((double) screenWidthDp / columns < minimumWidthDp) {
            columns = (int) ((double) screenWidthDp / minimumWidthDp);
        }
        if (columns > 0) {
            return columns;
        }
        return res.getInteger(R.integer.default_column_count);
    }

    /**
     * In portrait or square screens the max_content_width dimension is returned unchanged; in
     * landscape (width greater than height) it is replaced by 70% of the pixel width. Example: a
     * 2400 x 1080 screen gives (int)(2400 * 0.7) = 1680.
     */
    public int getMaxContentWidth(){
        Resources res = BelsatroSettings.getContext().getResources();

        DisplayMetrics displayMetrics = res.getDisplayMetrics();
        int maxWidth = BelsatroSettings.getResourceDimension(R.dimen.max_content_width);
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;

        if(width > height) {
            // Landscape mode: limit content to 70% of the screen width
            int diff = Math.abs(width - height);

            maxWidth = (int) (displayMetrics.widthPixels * 0.7);
        }

        Logger2.logDebug(tag,"getOptimalMaxContentWidth() screenSize[%s, %s] maxWidth: %s", displayMetrics.widthPixels, displayMetrics.heightPixels, maxWidth);

        return maxWidth;
    }

    public String getProviderId() {
        // Returns an empty string, not null, when unset; setProviderId tests with isNullOrEmpty,
        // so both count as no provider.
        return BelsatroSettings.getPreferences().getString("BELSATRO_PROVIDER_ID", "");
    }

    public ShopCallbacks getShopManager() {
        return menuHandler;
    }

    /**
     * Reads the versionName of this app's own package; if the package manager cannot find it, the
     * failure is logged and "unknown" is returned.
     */
    public String getAppVersion() {
        Context context = BelsatroSettings.getContext();
        String versionName;
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e1) {
            logInfoThrowable(e1, "Problem getting package info");
            versionName = "unknown";
        }
        return versionName;
    }

    public String getAppTagline() {
        return this.appTagline;
    }

    public boolean isFirebaseEnabled(){
        // Defaults to true when never stored, so the contest connection counts as enabled until
        // applyAppData stores a config that says otherwise.
        boolean isEnabled = BelsatroSettings.getPreferences().getBoolean("belsatro_contest_firebase_connection_enabled", true);
        return isEnabled;
    }

    void setContestFirebaseEnabled(boolean isEnabled){
        BelsatroSettings.getPreferences().putBoolean("belsatro_contest_firebase_connection_enabled", isEnabled);
    }

    public void setDataServiceEnabled2(boolean isEnabled){
        logDebug("setDataServiceEnabled(%s)", isEnabled);

        BelsatroSettings.getPreferences().putBoolean("belsatro_data_service_enabled", isEnabled);
    }

    public void setTrackingEnabled(boolean isEnabled){
        logDebug("setTrackingEnabled(%s)", isEnabled);

        BelsatroSettings.getPreferences().putBoolean("belsatro_tracking_enabled", isEnabled);
    }
    public void setPushToken(String token) {
        BelsatroSettings.getPreferences().putString("BELSATRO_FCM_TOKEN", token);
    }

    public void setFallbackScreenKey(String screen){
        BelsatroSettings.getPreferences().putString("belsatro_app_fallback_screen", screen);
    }

    public void setTheme(FirebaseCallback callback){
        this.theme= callback;
    }
    void setFirebaseKey(String key) {
        logDebug("setFirebaseKey: %s", key);
        BelsatroSettings.getPreferences().putString("BELSATRO_FIREBASE_KEY", key);
    }

    /**
     * The event code is used as the map key as is; a later call with the same code replaces the
     * earlier token.
     */
    public void putNextToken(int event, String nextToken) {
        logDebug("[%d]NextToken: %s", event, nextToken);
        nextTokens.put(event, nextToken);
    }
    /**
     * A null list ID is ignored without logging; otherwise the token goes under listID.hashCode(),
     * the same key getNextToken reads.
     */
    public void putNextTokenForList(String listID, String nextToken){
        if(listID == null) return;
        logDebug("[%s]NextToken: %s", listID, nextToken);
        nextTokens.put(listID.hashCode(), nextToken);
    }

    /**
     * The old ID is read before the overwrite because the anonymous login must only run on the
     * change from no provider to a provider. Example: "" to "abc" calls
     * CacheHelpers.loginAnonymously, while "abc" to "xyz" or "abc" to "" does not.
     */
    void setProviderId(String newProviderId) {
        logDebug("setProviderID: %s", newProviderId);

        String oldProviderId = getProviderId();
        // Set new alternative provider ID
        BelsatroSettings.getPreferences().putString("BELSATRO_PROVIDER_ID", newProviderId);

        // Were we previously without a provider ID and now we have one
        if(StringUtils.isNullOrEmpty(oldProviderId) && !StringUtils.isNullOrEmpty(newProviderId)){
            CacheHelpers.loginAnonymously();
        }
    }

    public void setShopManager(ShopCallbacks handler) {
        this.menuHandler = handler;
    }

    /**
     * Uses the context held by BelsatroSettings, so the strings returned by getAppName and the
     * other getters switch variant at once.
     */
    public void setDebugMode(boolean enabled){
        this.debugMode = enabled;
        loadStrings(BelsatroSettings.getContext());
    }

    /**
     * Steps run in order: null check, app key check, optional config flags, then the profile,
     * which is required for the provider ID, Firebase key and web intercepts.
     */
    public void applyAppData(BelsatroAppData appData){
        if(appData == null) {
            logInfo("AppData is null");
            return;
        }
        // equals is called on the app data's key, so that key must be non-null; data carrying
        // another app key is dropped without applying anything.
        if(!appData.getApp_key().equals(BelsatroSettings.getStartSettings().getAppKey())){
            logDebug("App key does not match apps personal app key");
            return;
        }

        BelsatroAppConfig config = appData.getConfig();
        // A missing config skips only the two flags; processing still continues to the profile.
        if(config != null) {
            setDataServiceEnabled2(config.isIs_data_service_enabled());
            setContestFirebaseEnabled(config.isIs_contest_firebase_connection());
        }
        StudioAppProfile appProfile = appData.getStudio_app_profile();
        if(appProfile == null) {
            logInfo("AppProfile is null");
            return;
        }
        // setProviderId may start an anonymous login when this is the first non-empty provider ID.
        setProviderId(appProfile.getAlt_provider_id());
        setFirebaseKey(appProfile.getFirebase_project_key());

        // Reached only when the app key matched and a profile was present.
        InitHelper.loadWebIntercepts(BelsatroSettings.getContext());
    }
}
