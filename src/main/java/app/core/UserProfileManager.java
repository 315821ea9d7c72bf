/*
 * Manages the signed-in user's session and profile: user ID, token, anonymous flag, full name and
 * followed topics live in the shared preferences store, while the profile itself sits in the Realm
 * database and is reached through BelsatroRealmHelper transactions. Login goes through
 * loginAnonymously's authentication request, and applyMyProfile stores a received profile's
 * identity and broadcasts it on the EventBus. After login, openFirebaseConnection opens a live
 * profile connection whose first update triggers pushProfileToFirebase, and pushes are refused
 * until that first sync. logout closes the connection, clears preferences and the local profile
 * tables and notifies listeners; profileFilled caches the completeness check until
 * markProfileEdited or clearUserSession resets it.
 */
package app.core;

import android.text.TextUtils;

import androidx.lifecycle.ProcessLifecycleOwner;

import util.ProfileConstants;
import util.ResultCallback;
import util.StringUtils;

import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.BelsatroImageData;
import com.belsatro.sdk.db.realm.model.contest.MyContestParticipation;
import com.belsatro.sdk.db.realm.model.location.BelsatroCityData;
import com.belsatro.sdk.db.realm.model.user.BelsatroMyProfile;
import com.belsatro.sdk.service.firebase.UserMyProfileFirebaseConnection;
import com.belsatro.sdk.service.web.request.ProviderError;

import app.city.SingleCityLoader;
import app.firebase.FirebaseCallback;
import app.log.Logger2;
import app.log.TaggedLogger;
import app.request.ApiService;
import app.web.request.AuthenticationRequest;
import app.web.request.ProfileUpdateRequest;
import okhttp3.Response;
import events.EventBus;
import events.EventListener;
import events.WorkService;

import io.realm.Realm;

import java.util.HashSet;
import java.util.Set;

public class UserProfileManager extends TaggedLogger {
    /**
     * Cached result of the completeness check; null means not yet computed or invalidated, which
     * makes isProfileFilled read the database again.
     */
    private Boolean profileFilled = null;
    private UserMyProfileFirebaseConnection connection;
    /**
     * Set on the first update from the live connection and reset by clearUserSession;
     * pushProfileToFirebase does nothing while it is false.
     */
    private boolean firstSyncDone = false;
    /**
     * Told null on logout and the profile in applyMyProfile; both uses check it for null first.
     */
    private ResultCallback listener;

    UserProfileManager(){}

    /**
     * Resets the sync flag and cached completeness along with the stored identity, so a following
     * session starts from a fresh first sync and a fresh completeness check.
     */
    private void clearUserSession() {
        // Close connection
        if (this.connection != null) {
            this.connection.disconnect(null);
            this.connection = null;
        }

        this.firstSyncDone = false;
        this.profileFilled = null;

        // Delete profile id, token and anonymous flag
        setUserToken(null);
        setAnonymous(null);
        setUserId(null);

        // Delete local db
        BelsatroRealmHelper.transaction(UserProfileManager::deleteProfileData).runTransactionAsync();
    }

    /**
     * loadMyProfile returns a detached copy, so the new city only lands in the database once
     * copyToRealmOrUpdate writes it back inside the transaction.
     */
    private void updateCityData(String cityID, Realm realm) {
        BelsatroMyProfile myProfile = loadMyProfile(realm);
        if (myProfile != null) {
            myProfile.setCityData(BelsatroCityData.getCity(realm, cityID));
            realm.copyToRealmOrUpdate(myProfile);
        }
    }

    private void updateCityInBackground(String cityID) {
        BelsatroRealmHelper.transaction((r) -> { updateCityData(cityID, r); }).runTransactionAsync();
    }

    private static void deleteProfileData(Realm realm){
        realm.delete(BelsatroMyProfile.class);
        realm.delete(MyContestParticipation.class);
    }

    /**
     * Runs inside the read transaction and also fills the cache, so later isProfileFilled calls
     * skip the database until the cache is reset.
     */
    private Boolean readProfileFilled(Realm realm) {
        BelsatroMyProfile myProfile = loadMyProfile(realm);
        Boolean isFilled = isProfileComplete(myProfile);
        this.profileFilled = isFilled;
        return isFilled;
    }

    private void notifyProfileFilled(ResultCallback listener, Boolean profileFilled){
        logDebug("isProfileFilled: %s", profileFilled);
        listener.onResult(profileFilled);
    }
    private void notifyCachedProfileFilled(ResultCallback listener){
        listener.onResult(this.profileFilled);
    }
    /**
     * Only the first update after the flag was cleared triggers a push; every later update is just
     * logged.
     */
    private void onFirebaseUpdate() {
        logDebug("user myProfile firebase connection update");

        // First sync done
        boolean firstSyncReceived = !this.firstSyncDone;
        this.firstSyncDone = true;

        // Check for first sync
        if (firstSyncReceived) {
            pushProfileToFirebase();
        }
    }

    private void setFullName(String fullName) {
        BelsatroSettings.getPreferences().putString("belsatro_user_full_name", fullName);
    }

    /**
     * Retrieves city data by given city ID from the database.
     * If given city ID is not found locally it is requested,
     * and the profile's city is updated once it has been loaded.
     */
    public BelsatroCityData findOrFetchCity(Realm realm, String cityID) {
        BelsatroCityData cityData = BelsatroCityData.getCity(realm, cityID);
        if (cityData != null) {
            // City found
            return realm.copyToRealmOrUpdate(cityData);
        }

        // City not found, perform request
        new SingleCityLoader(cityID).setSuccessListener(() -> updateCityInBackground(cityID)).onFinish();
        // No city found for given city id
        return null;
    }

    /**
     * Follow topic with specified name.
     * <p>
     * This is stored locally only; it does not query the remote API and does not require
     * a logged in session.
     *
     * @param name name of topic to follow
     */
    public void followTopic(String name) {
        // Null or empty names are ignored, and a name already present causes no write, so
        // preferences change only when the set really grows.
        if(TextUtils.isEmpty(name)) return;
        Set<String> set = getFollowedTopics();
        boolean contains = set.contains(name);
        if(contains) return;

        set.add(name);
        saveTopics(set);
    }

    /**
     * Three checks, each made only if the previous one passed: a gender other than
     * NO_GENDER_SELECTED, then a birthday or a non-empty age group, then a city. Example: a gender
     * and an age group but no city gives false.
     */
    boolean isProfileComplete(BelsatroMyProfile profile) {
        if (profile == null) {
            return false;
        }

        boolean isFilled;

        // Gender is selected
        ProfileConstants.Gender gender = ProfileConstants.Gender.fromValue(profile.getGender());
        isFilled = (gender != ProfileConstants.Gender.NO_GENDER_SELECTED);

        // Age or day of birth is selected
        if (isFilled) {
            boolean hasBirthDay = profile.getBirthDay() != null;
            boolean hasAgeGroup = !TextUtils.isEmpty(profile.getAgeGroup());
            isFilled = hasBirthDay || hasAgeGroup;
        }

        // City is selected
        if (isFilled) {
            isFilled = profile.getCityData() != null;
        }

        return isFilled;
    }

    public String getFullName() {
        return BelsatroSettings.getPreferences().getString("belsatro_user_full_name", null);
    }

    /**
     * Returns a detached copy via copyFromRealm, so edits to it persist only after
     * copyToRealmOrUpdate; null when no profile exists for the stored user ID.
     */
    public BelsatroMyProfile loadMyProfile(Realm realm){
        // Load original profile
        BelsatroMyProfile myProvider = BelsatroMyProfile.getMyProfile(realm, getUserId());

        if (myProvider == null) {
            logInfo("MyProfile is null");
            return null;
        }
        return realm.copyFromRealm(myProvider);
    }

    public String getUserId(){
        return BelsatroSettings.getPreferences().getString("belsatro_user_id", null);
    }
    /**
     * User token belongs to logged in user.
     */
    public String getUserToken(){
        return BelsatroSettings.getPreferences().getString("belsatro_user_token", null);
    }
    /**
     * followTopic and unfollowTopic edit this copy and hand it to saveTopics; changing the copy
     * alone leaves the stored set untouched.
     */
    public Set<String> getFollowedTopics() {
        Set<String> set = BelsatroSettings.getPreferences().getStringSet("belsatro_topic_follow_set");
        // Return a modifiable copy of the stored set
        return new HashSet<>(set);
    }
    public boolean isAnonymous(){
        return BelsatroSettings.getPreferences().getBoolean("belsatro_is_anonymous", false);
    }
    /**
     * Both ID and token must be non-empty; an ID stored without a token counts as logged out.
     */
    public boolean isLoggedIn(){
        String userID = getUserId();
        String token = getUserToken();
        return !TextUtils.isEmpty(userID) && !TextUtils.isEmpty(token);
    }

    /**
     * Checks if user profile is filled with all necessary fields
     *
     * @param resultCallback what to do after checking profile
     */
    public void isProfileFilled(ResultCallback resultCallback) {
        // A cached value answers without touching the database but is still delivered through
        // WorkService.runOnMain; otherwise an async read computes the value, fills the cache and
        // passes it to the callback.
        Boolean cachedProfile = this.profileFilled;
        if (cachedProfile == null) {
            BelsatroRealmHelper.read(this::readProfileFilled).onResult((profileFilled) -> notifyProfileFilled(resultCallback, profileFilled)).runTransactionAsync();
        } else {
            logDebug("isProfileFilled: %s", cachedProfile);
            WorkService.runOnMain(() -> notifyCachedProfileFilled(resultCallback));
        }
    }

    /**
     * An empty provider ID fails with code -1 and "internal error"; an existing anonymous session
     * succeeds with 0 and no request; a non-anonymous session is logged out first so the new login
     * replaces it.
     */
    public void loginAnonymously(String altProviderID, EventListener listener) {
        // Validate alternative provider Id
        if(TextUtils.isEmpty(altProviderID)){
            logInfo("loginProviderAnonymous: altProviderID is empty");
            ProviderError error = new ProviderError();
            error.setCode("internal error");
            listener.onError(-1, error);
            return;
        }

        if(isLoggedIn() && isAnonymous()) {
            listener.onEvent(0);
            return;
        }

        if(isLoggedIn()) {
            logout();
        }

        ApiService.getInstance().execute(new AuthenticationRequest(altProviderID) {
            @Override
            public void onSuccess2(int resultCode, Response response) {
                // The base class handles the response first, then the listener receives the result
                // code.
                super.onSuccess2(resultCode, response);
                listener.onEvent(resultCode);
            }

            @Override
            public void handleError(int responseCode, ProviderError error) {
                // The base class handles the error first, then the listener receives the same code
                // and error.
                super.handleError(responseCode, error);
                listener.onError(responseCode, error);
            }
        });
    }

    /**
     * Nothing is left to handle once the session is gone.
     */
    public boolean isUnauthorizedHandled() {
        // True exactly when no user ID or token is stored.
        return !isLoggedIn();
    }

    /**
     * The server refused the session's token (HTTP 401), so the session ends.
     */
    public void handleUnauthorized() {
        logout();
    }

    /**
     * The stored profile changed, so the next isProfileFilled checks it again.
     */
    public void markProfileEdited() {
        this.profileFilled = null;
    }

    /**
     * Sets the uploaded image as the stored profile's image and sends the profile to the server.
     */
    public void setProfileImageId(String imageId) {
        // The image is set on a detached copy and written back in a background transaction;
        // requestProfileRefresh runs after the transaction without looking at its success flag.
        BelsatroRealmHelper.transaction(realm -> {
            BelsatroMyProfile myProfile = loadMyProfile(realm);
            if (myProfile != null) {
                myProfile.setImage(BelsatroImageData.getImage(realm, imageId));
                realm.copyToRealmOrUpdate(myProfile);
            }
        }).onAfterTransaction(success -> requestProfileRefresh()).runTransactionAsync();
    }

    public void logout(){
        // With no session this returns at once, so the listener call and the EventBus message only
        // happen when a session actually ends.
        if(!isLoggedIn()) return;

        // Clear local session
        clearUserSession();

        BelsatroSettings.getStartSettings().clear();

        // Notify listener
        if(this.listener != null){
            listener.onResult(null);
        }

        // Sent after all local session state has been cleared.
        EventBus.getInstance().sendWhat(10);
    }

    /**
     * Opens only when logged in, when no connection exists yet (so repeated calls keep the one
     * connection), and when a theme callback with a non-empty key is set. The connection is then
     * created from that key, started against the process lifecycle and given onFirebaseUpdate as
     * its listener.
     */
    public void openFirebaseConnection() {
        if(!isLoggedIn()) return;
        if(this.connection != null) return;
        FirebaseCallback theme = BelsatroSettings.getCache().getTheme();
        if(theme == null) return;

        Logger2.logDebug(tag, "openUserFirebaseConnection()");

        String fireKey = theme.getKey();
        if (StringUtils.isNullOrEmpty(fireKey)) {
            return;
        }

        this.connection = UserMyProfileFirebaseConnection.create(fireKey);
        this.connection.startConnection2(ProcessLifecycleOwner.get());
        this.connection.setListener(this::onFirebaseUpdate);
    }

    public void unfollowTopic(String name) {
        if(TextUtils.isEmpty(name)) return;
        Set<String> set = getFollowedTopics();
        if(!set.contains(name)) return;

        set.remove(name);
        saveTopics(set);
    }

    public void setAnonymous(Boolean isAnonymous) {
        BelsatroSettings.getPreferences().putBoolean("belsatro_is_anonymous", isAnonymous);
    }

    void setUserToken(String token){
        BelsatroSettings.getPreferences().putString("belsatro_user_token", token);
    }

    void saveTopics(Set<String> set) {
        BelsatroSettings.getPreferences().putStringSet("belsatro_topic_follow_set", set);
    }

    public void setUserId(String userID){
        BelsatroSettings.getPreferences().putString("belsatro_user_id", userID);
    }

    /**
     * Stores the profile's user ID, anonymous flag and full name; the token is replaced only when
     * the profile's pass is non-empty, so a profile without one keeps the current token. A message
     * with what 2, carrying the stored user ID as obj when present, goes on the EventBus before
     * the listener is told.
     */
    public void applyMyProfile(BelsatroMyProfile myProfile){
        if(myProfile == null) {
            return;
        }

        String userID = myProfile.getUserID();
        setUserId(userID);

        setAnonymous(myProfile.isAnonymous());
        setFullName(myProfile.getFullName());
        String token = myProfile.getPass();
        if (!TextUtils.isEmpty(token)) {
            setUserToken(token);
        }

        android.os.Message msg = android.os.Message.obtain();
        msg.what = 2;
        // Read back from preferences, so the message carries the value just stored by setUserId.
        String userId = getUserId();
        if(userId != null) {
            msg.obj = userId;
        }
        EventBus.getInstance().sendMessage(msg);

        if(listener != null) listener.onResult(myProfile);
    }

    /**
     * Refused before the first sync; onFirebaseUpdate calls this again once that sync arrives.
     */
    public void pushProfileToFirebase() {
        if (!this.firstSyncDone) {
            logInfo("Waiting for first user database sync");
            return;
        }

        // Copied to a local so the null check and the call use the same reference.
        UserMyProfileFirebaseConnection connection = this.connection;
        if (connection != null) {
            logDebug("updateMyProfileToFirebase");
            connection.loadFromFirebase();
        }
    }

    /**
     * Sends the given push token with the profile update; requestProfileRefresh sends the request
     * without one.
     */
    public void requestProfileUpdate(String fcmToken) {
        ApiService.getInstance().execute(new ProfileUpdateRequest(fcmToken));
    }
    public void requestProfileRefresh() {
        ApiService.getInstance().execute(new ProfileUpdateRequest());
    }
}
