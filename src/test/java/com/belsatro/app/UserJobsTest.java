package com.belsatro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.service.web.request.ProviderError;
import com.belsatro.sdk.util.location.CitySearchView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.auth.ForgotPasswordFragment;
import app.auth.LoginFragment;
import app.auth.LoginFragment2;
import app.callbacks.ResultListener;
import app.consent.ConsentView;
import app.content.BelsatroContentClickListener;
import app.core.BelsatroSettings;
import app.core.UserProfileManager;
import app.imagepicker.SelectImageFragment;
import app.profile.ProfileFragment;
import events.EventListener;
import util.ProfileConstants;

/** Jobs J33-J41, J44: sign-in, profile, consent, images and city, against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppRun.FreshApp.class)
public class UserJobsTest {


    @org.junit.Before
    public void logs() {
        AppRun.backend().setLogging(true);
        org.robolectric.shadows.ShadowLog.stream = System.out;
    }

    /** J33: starting the app logs in anonymously with the app's provider and keeps the session. */
    @Test
    public void startLogsInAnonymously() {
        AppRun.startApp();
        UserProfileManager store = BelsatroSettings.getDataStore();
        AppRun.runUntil(10000, store::isLoggedIn);
        assertTrue(store.isLoggedIn());
        assertTrue(store.isAnonymous());
        String userId = store.getUserId();
        // A second anonymous login keeps the same session without asking the backend.
        int[] event = {-2};
        store.loginAnonymously("contests-app", new EventListener() {
            @Override
            public void onEvent(int eventId) {
                event[0] = eventId;
            }

            @Override
            public void onError(int eventId, ProviderError error) {
                event[0] = eventId;
            }
        });
        assertEquals(0, event[0]);
        assertEquals(userId, store.getUserId());
    }

    /** J35: the sign-up form registers a new e-mail account, signs in with it and opens the profile. */
    @Test
    public void signUpWithEmailOpensProfile() {
        String anonymousId = openProfileLinkUserId();
        signUp("new.user@example.com", "secret123");
        // The anonymous session became the account.
        assertEquals(anonymousId, BelsatroSettings.getDataStore().getUserId());
    }

    /** Sign-up rules: a password without a number is refused before any account is made. */
    @Test
    public void signUpRefusesWeakPassword() {
        BelsatroScreenActivity form = openProfileLink();
        submit(form.getWindow().getDecorView(), "weak.user@example.com", "secretpass");
        EditText password = form.findViewById(R.id.passwordInput);
        assertEquals(form.getString(R.string.invalidPassword), String.valueOf(password.getError()));
        assertTrue(BelsatroSettings.getDataStore().isAnonymous());
        assertTrue(password.isEnabled());
    }

    /**
     * Sign-up with an e-mail already in use: with the account's password it signs in to that account;
     * with another password the e-mail field says the account exists.
     */
    @Test
    public void signUpWithEmailInUse() {
        String userId = signUpAndLogOut("taken.user@example.com", "secret123");
        BelsatroScreenActivity form = openProfileLink();
        submit(form.getWindow().getDecorView(), "taken.user@example.com", "other123");
        EditText email = form.findViewById(R.id.emailInput);
        assertTrue(AppRun.runUntil(5000, () -> email.getError() != null));
        assertEquals(form.getString(R.string.emailExists), email.getError().toString());
        assertFalse(form.isFinishing());

        submit(form.getWindow().getDecorView(), "taken.user@example.com", "secret123");
        UserProfileManager store = BelsatroSettings.getDataStore();
        assertTrue(AppRun.runUntil(10000, () -> store.isLoggedIn() && !store.isAnonymous()));
        assertEquals(userId, store.getUserId());
    }

    /** J36: the login form that the sign-up form opens signs in to an existing account. */
    @Test
    public void loginWithExistingAccount() {
        String userId = signUpAndLogOut("login.user@example.com", "secret123");
        View login = openLoginForm();
        submit(login, "login.user@example.com", "secret123");
        UserProfileManager store = BelsatroSettings.getDataStore();
        assertTrue(AppRun.runUntil(10000, () -> store.isLoggedIn() && !store.isAnonymous()));
        assertEquals(userId, store.getUserId());
    }

    /** J36: a wrong password leaves the user signed out and the login form usable again. */
    @Test
    public void loginWithWrongPasswordFails() {
        signUpAndLogOut("wrong.user@example.com", "secret123");
        View login = openLoginForm();
        submit(login, "wrong.user@example.com", "secret999");
        UserProfileManager store = BelsatroSettings.getDataStore();
        assertFalse(store.isLoggedIn() && !store.isAnonymous());
        assertTrue(login.findViewById(R.id.submitText).isEnabled());
        assertEquals(View.GONE, login.findViewById(R.id.progressBar).getVisibility());
    }

    /**
     * J34: the profile shows the signed-in user; an edit of name and gender is saved by the backend
     * and comes back when the account signs in again.
     */
    @Test
    public void profileEditIsSavedByBackend() {
        BelsatroScreenActivity profile = signUp("profile.user@example.com", "secret123");
        String userId = BelsatroSettings.getDataStore().getUserId();
        TextView shownId = profile.findViewById(R.id.user_id);
        assertTrue(AppRun.runUntil(5000, () -> userId.equals(shownId.getText().toString())));
        assertEquals("profile.user@example.com", ((EditText) profile.findViewById(R.id.email_input)).getText().toString());

        ((EditText) profile.findViewById(R.id.name_input)).setText("Maria Tester");
        Spinner gender = profile.findViewById(R.id.gender_spinner);
        gender.setSelection(positionOf(gender, ProfileConstants.Gender.FEMALE));
        profile.findViewById(R.id.save_button).performClick();
        AppRun.idle(3000);

        BelsatroSettings.getDataStore().logout();
        FirebaseAuth.getInstance().signOut();
        View login = openLoginForm();
        submit(login, "profile.user@example.com", "secret123");
        UserProfileManager store = BelsatroSettings.getDataStore();
        assertTrue(AppRun.runUntil(10000, () -> store.isLoggedIn() && !store.isAnonymous()));
        BelsatroScreenActivity again = openProfileLink();
        EditText name = again.findViewById(R.id.name_input);
        assertTrue(AppRun.runUntil(5000, () -> "Maria Tester".equals(name.getText().toString())));
        Spinner genderAgain = again.findViewById(R.id.gender_spinner);
        assertEquals(ProfileConstants.Gender.FEMALE, genderAgain.getSelectedItem());
    }

    /**
     * J37: the login form's forgot-password link opens the reset form with the typed e-mail; a reset
     * for an unknown e-mail keeps the form open, one for the account sends the mail, says so and
     * goes back.
     */
    @Test
    public void resetPasswordSendsMailForAccount() {
        signUpAndLogOut("reset.user@example.com", "secret123");
        View login = openLoginForm();
        ((EditText) login.findViewById(R.id.emailInput)).setText("nobody@example.com");
        assertEquals(View.VISIBLE, login.findViewById(R.id.forgotPasswordText).getVisibility());
        login.findViewById(R.id.forgotPasswordText).performClick();
        BelsatroScreenActivity screen = (BelsatroScreenActivity) login.getContext();
        AppRun.runUntil(3000, () -> fragment(screen, ForgotPasswordFragment.class) != null);
        ForgotPasswordFragment reset = fragment(screen, ForgotPasswordFragment.class);
        View form = reset.getView();
        EditText email = form.findViewById(R.id.emailInput);
        assertEquals("nobody@example.com", email.getText().toString());
        assertEquals(View.GONE, form.findViewById(R.id.passwordCard).getVisibility());

        form.findViewById(R.id.submitText).performClick();
        AppRun.idle(2000);
        assertTrue(reset.isAdded());
        assertTrue(form.findViewById(R.id.submitText).isEnabled());

        email.setText("reset.user@example.com");
        form.findViewById(R.id.submitText).performClick();
        assertTrue(AppRun.runUntil(3000, () -> !reset.isAdded() || reset.isRemoving()));
        assertEquals(screen.getString(R.string.belsatro_done), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    /**
     * J38: the sign-up form offers the app's social method (Google); its sign-in answers "not
     * available", and the form stays usable with the user still anonymous.
     */
    @Test
    public void socialSignInNotAvailableKeepsForm() {
        BelsatroScreenActivity form = openProfileLink();
        List<String> texts = AppRun.visibleTexts(form);
        assertTrue(texts.toString(), texts.contains(form.getString(R.string.auth_method_google)));
        assertFalse(texts.toString(), texts.contains(form.getString(R.string.auth_method_phone)));
        ViewGroup providers = form.findViewById(R.id.providerContainer);
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(form);
        int before = analytics.getLoggedEvents().size();
        providers.getChildAt(0).findViewById(R.id.auth_method_label).performClick();
        AppRun.idle(2000);
        // The failure reached the form: it reports a failed registration.
        boolean failed = false;
        for (Pair<String, Bundle> event : analytics.getLoggedEvents().subList(before, analytics.getLoggedEvents().size())) {
            failed |= "register".equals(event.first) && "fail".equals(event.second.getString("action"));
        }
        assertTrue(failed);
        assertTrue(BelsatroSettings.getDataStore().isAnonymous());
        assertFalse(form.isFinishing());
        assertTrue(form.findViewById(R.id.submitText).isEnabled());
        assertEquals(View.GONE, form.findViewById(R.id.progressBar).getVisibility());
    }

    /**
     * J44: typing in the profile's city field finds the city at the backend's geo search and
     * selects it; saved, it comes back with the profile on the next sign-in.
     */
    @Test
    public void citySearchPicksCityForProfile() {
        BelsatroScreenActivity profile = signUp("city.user@example.com", "secret123");
        CitySearchView city = profile.findViewById(R.id.city_search);
        AppRun.idle(3000);
        city.getAutoCompleteText().setText("Rivert");
        assertTrue(AppRun.runUntil(10000, () -> city.getSelectedCity() != null));
        assertEquals("Riverton", city.getSelectedCity().getName());
        // Another name typed after a pick searches again.
        city.getAutoCompleteText().setText("Lakesid");
        assertTrue(AppRun.runUntil(10000, () -> "Lakeside".equals(city.getSelectedCity().getName())));
        city.getAutoCompleteText().setText("Rivert");
        assertTrue(AppRun.runUntil(10000, () -> "Riverton".equals(city.getSelectedCity().getName())));
        profile.findViewById(R.id.save_button).performClick();
        AppRun.idle(3000);

        BelsatroSettings.getDataStore().logout();
        FirebaseAuth.getInstance().signOut();
        submit(openLoginForm(), "city.user@example.com", "secret123");
        UserProfileManager store = BelsatroSettings.getDataStore();
        assertTrue(AppRun.runUntil(10000, () -> store.isLoggedIn() && !store.isAnonymous()));
        BelsatroScreenActivity again = openProfileLink();
        CitySearchView cityAgain = again.findViewById(R.id.city_search);
        assertTrue(AppRun.runUntil(10000, () -> cityAgain.getSelectedCity() != null));
        assertEquals("Riverton", cityAgain.getSelectedCity().getName());
    }

    /**
     * J39: the sign-up form shows the app's register consent and its sub-consent; the choices made
     * there are recorded with the sign-up and reported as consent events.
     */
    @Test
    public void signUpRecordsConsents() {
        BelsatroScreenActivity form = openProfileLink();
        ViewGroup consents = form.findViewById(R.id.consentContainer);
        assertTrue(AppRun.runUntil(5000, () -> consents.getChildCount() == 2));
        ConsentView news = (ConsentView) consents.getChildAt(1);
        assertEquals("news-mail", news.getConsentData().getKey());
        assertFalse(news.isConsentGiven());
        news.findViewById(R.id.subConsentSwitch).performClick();
        assertTrue(news.isConsentGiven());

        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(form);
        int before = analytics.getLoggedEvents().size();
        submit(form.getWindow().getDecorView(), "consent.user@example.com", "secret123");
        UserProfileManager store = BelsatroSettings.getDataStore();
        assertTrue(AppRun.runUntil(10000, () -> store.isLoggedIn() && !store.isAnonymous()));
        AppRun.idle(2000);
        Map<String, Integer> given = new HashMap<>();
        for (Pair<String, Bundle> event : analytics.getLoggedEvents().subList(before, analytics.getLoggedEvents().size())) {
            if ("consent".equals(event.first)) {
                given.put(event.second.getString("key"), event.second.getInt("int_consent"));
            }
        }
        assertEquals(Map.of("terms", 0, "news-mail", 1), given);
    }

    /**
     * J39: a consent given at sign-up and switched off in the profile is saved at the backend with
     * the profile's save and reported as a consent event.
     */
    @Test
    public void profileConsentSwitchedOffReachesBackend() throws Exception {
        BelsatroScreenActivity form = openProfileLink();
        ViewGroup signUpConsents = form.findViewById(R.id.consentContainer);
        assertTrue(AppRun.runUntil(5000, () -> signUpConsents.getChildCount() == 2));
        signUpConsents.getChildAt(1).findViewById(R.id.subConsentSwitch).performClick();
        BelsatroScreenActivity profile = signUp(form, "consent.off@example.com", "secret123");
        assertTrue(AppRun.runUntil(5000, () -> Boolean.TRUE.equals(backendConsents().get("news-mail"))));
        ViewGroup consents = profile.findViewById(R.id.consent_container);
        assertTrue(AppRun.runUntil(5000, () -> consents.getChildCount() == 2
                && ((ConsentView) consents.getChildAt(1)).isConsentGiven()));
        ConsentView news = (ConsentView) consents.getChildAt(1);
        assertEquals("news-mail", news.getConsentData().getKey());
        news.findViewById(R.id.subConsentSwitch).performClick();
        assertFalse(news.isConsentGiven());

        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(profile);
        int before = analytics.getLoggedEvents().size();
        profile.findViewById(R.id.save_button).performClick();
        assertTrue(AppRun.runUntil(10000, () -> Boolean.FALSE.equals(backendConsents().get("news-mail"))));
        Integer sent = null;
        for (Pair<String, Bundle> event : analytics.getLoggedEvents().subList(before, analytics.getLoggedEvents().size())) {
            if ("consent".equals(event.first) && "news-mail".equals(event.second.getString("key"))) {
                sent = event.second.getInt("int_consent");
            }
        }
        assertEquals(Integer.valueOf(0), sent);
    }

    /** The consents (key: given) that the stand-in backend keeps for the signed-in user. */
    private static Map<String, Boolean> backendConsents() {
        Map<String, Boolean> given = new HashMap<>();
        try {
            Object store = AppRun.field(AppRun.backend(), "store");
            Object user = ((Map<?, ?>) AppRun.field(store, "users")).get(BelsatroSettings.getDataStore().getUserId());
            Object consents = user != null ? AppRun.field(user, "consents") : null;
            if (consents instanceof com.google.gson.JsonArray) {
                for (com.google.gson.JsonElement consent : (com.google.gson.JsonArray) consents) {
                    com.google.gson.JsonObject o = consent.getAsJsonObject();
                    given.put(o.get("consentKey").getAsString(), o.get("isConsent").getAsBoolean());
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return given;
    }

    /**
     * J40: a select_image link opens the picker with the user's images; OK without a choice tells
     * the requester that nothing was chosen and closes the picker.
     */
    @Test
    public void imagePickerReportsNoChoice() {
        AppRun.startApp();
        assertTrue(AppRun.runUntil(10000, BelsatroSettings.getDataStore()::isLoggedIn));
        boolean[] finished = {false};
        ImageResult requester = new ImageResult() {
            @Override
            public void onOpen() {
                finished[0] = true;
            }
        };
        BelsatroSettings.getImageListeners().addListener(7005, requester);
        Intent intent = new BelsatroContentClickListener().setSelectImageRequestId(7005)
                .createIntent(RuntimeEnvironment.getApplication());
        BelsatroScreenActivity screen = Robolectric.buildActivity(BelsatroScreenActivity.class, intent).setup().get();
        assertTrue(AppRun.runUntil(5000, () -> fragment(screen, SelectImageFragment.class) != null));
        AppRun.idle(3000);
        fragment(screen, SelectImageFragment.class).onOk();
        assertTrue(finished[0]);
        assertTrue(screen.isFinishing());
    }

    /**
     * J36: the re-auth link (opened before an account is deleted) offers the signed-in account's
     * e-mail, and the right password finishes it with RESULT_OK.
     */
    @Test
    public void reauthenticationFinishesWithOk() {
        signUp("reauth.user@example.com", "secret123");
        Intent intent = BelsatroContentClickListener.fromLink("belsatro://re-auth")
                .buildIntent(RuntimeEnvironment.getApplication(), false);
        BelsatroScreenActivity screen = Robolectric.buildActivity(BelsatroScreenActivity.class, intent).setup().get();
        assertTrue(AppRun.runUntil(5000, () -> fragment(screen, LoginFragment.class) != null));
        View form = fragment(screen, LoginFragment.class).getView();
        EditText email = form.findViewById(R.id.emailInput);
        assertTrue(AppRun.runUntil(5000, () -> "reauth.user@example.com".equals(email.getText().toString())));
        ((EditText) form.findViewById(R.id.passwordInput)).setText("secret123");
        form.findViewById(R.id.submitText).performClick();
        assertTrue(AppRun.runUntil(5000, screen::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    /**
     * J47: a signed-in user's SUP: a picked image and a text go into the post form, Done opens the
     * article step, Done again posts it, and the post heads the user's own feed.
     */
    @Test
    public void supWithPickedImageIsPosted() {
        signUp("sup.user@example.com", "secret123");
        String userId = BelsatroSettings.getDataStore().getUserId();
        Intent intent = BelsatroContentClickListener.fromLink("belsatro://sup/sup-" + userId)
                .createIntent(RuntimeEnvironment.getApplication());
        BelsatroScreenActivity sup = Robolectric.buildActivity(BelsatroScreenActivity.class, intent).setup().get();
        RecyclerView images = sup.findViewById(R.id.supImageList);
        // The strip of images is set up once the SUP's post form has loaded.
        assertTrue(AppRun.runUntil(10000, () -> images.getAdapter() != null));
        sup.findViewById(R.id.supAddImagesButton).performClick();
        // What the image picker answers when an image is picked (SelectImageFragment).
        BelsatroSettings.getImageListeners().notifyFailed(7005, "img_about");
        assertTrue(AppRun.runUntil(10000, () -> images.getAdapter().getItemCount() == 1));
        sup.findViewById(R.id.supThirdOption).performClick();
        ((EditText) sup.findViewById(R.id.supTextInput)).setText("My first post");
        sup.onOkClick(null);
        assertTrue(AppRun.runUntil(5000, () -> sup.findViewById(R.id.supArticleSwitch) != null));
        sup.findViewById(R.id.supArticleSwitch).performClick();
        sup.onOkClick(null);
        assertTrue(AppRun.runUntil(10000, sup::isFinishing));
        Intent feed = BelsatroContentClickListener.fromLink("belsatro://feed/sup-" + userId)
                .createIntent(RuntimeEnvironment.getApplication());
        BelsatroScreenActivity posts = Robolectric.buildActivity(BelsatroScreenActivity.class, feed).setup().get();
        assertTrue(AppRun.visibleTexts(posts).toString(), AppRun.runUntil(10000, () -> AppRun.visibleTexts(posts).contains("My first post")));
    }

    // ---------------------------------------------------------------------------------------

    /** A listener of image results that ignores all but what a test overrides. */
    private abstract static class ImageResult implements ResultListener {
        @Override
        public void onOpen() {
        }

        @Override
        public void onItemsSelected(String[] items) {
        }

        @Override
        public void onFailed(String error) {
        }

        @Override
        public void onClose() {
        }

        @Override
        public void onRetry() {
        }
    }

    /** J25: a signed-in account takes part in a contest with a picked image; the participation is kept. */
    @Test
    public void signedInUserTakesPartInContest() {
        signUp("entrant.user@example.com", "secret123");
        BelsatroSettings.getCache().setFallbackScreenKey("content");
        Intent intent = BelsatroContentClickListener.fromLink("belsatro://contest/spring_contest")
                .createIntent(RuntimeEnvironment.getApplication());
        BelsatroScreenActivity contest = Robolectric.buildActivity(BelsatroScreenActivity.class, intent).setup().get();
        AppRun.runUntil(15000, () -> AppRun.visibleTexts(contest).contains("Spring contest"));
        contest.findViewById(R.id.contestHeaderActionButton).performClick();
        // What the image picker answers when an image is picked (SelectImageFragment).
        BelsatroSettings.getImageListeners().notifyFailed(5001, "img_sc_anna");
        assertTrue(AppRun.runUntil(10000, () -> com.belsatro.sdk.db.realm.BelsatroRealmHelper.read(realm ->
                realm.where(com.belsatro.sdk.db.realm.model.contest.MyContestParticipation.class).findFirst() != null).getData()));
        assertNull(org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    /** Signs up with the sign-up form and opens the profile it leads to. */
    static BelsatroScreenActivity signUp(String email, String password) {
        return signUp(openProfileLink(), email, password);
    }

    /** Signs up with the given sign-up form and opens the profile it leads to. */
    private static BelsatroScreenActivity signUp(BelsatroScreenActivity form, String email, String password) {
        submit(form.getWindow().getDecorView(), email, password);
        UserProfileManager store = BelsatroSettings.getDataStore();
        assertTrue(AppRun.runUntil(10000, () -> store.isLoggedIn() && !store.isAnonymous()));
        AppRun.runUntil(5000, form::isFinishing);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(next);
        BelsatroScreenActivity profile = Robolectric.buildActivity(BelsatroScreenActivity.class, next).setup().get();
        assertTrue(AppRun.runUntil(5000, () -> fragment(profile, ProfileFragment.class) != null));
        return profile;
    }

    private static int positionOf(Spinner spinner, Object item) {
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            if (item.equals(spinner.getAdapter().getItem(i))) {
                return i;
            }
        }
        throw new AssertionError(item + " is not offered");
    }

    /** Makes an account with the sign-up form and logs out as the profile's logout does; gives its user id. */
    private static String signUpAndLogOut(String email, String password) {
        BelsatroScreenActivity form = openProfileLink();
        submit(form.getWindow().getDecorView(), email, password);
        UserProfileManager store = BelsatroSettings.getDataStore();
        assertTrue(AppRun.runUntil(10000, () -> store.isLoggedIn() && !store.isAnonymous()));
        String userId = store.getUserId();
        store.logout();
        FirebaseAuth.getInstance().signOut();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        return userId;
    }

    /** Opens the profile link and switches the sign-up form to the login form; gives its view. */
    private static View openLoginForm() {
        BelsatroScreenActivity screen = openProfileLink();
        screen.findViewById(R.id.submitButton).performClick();
        AppRun.runUntil(3000, () -> fragment(screen, LoginFragment2.class) != null
                && fragment(screen, LoginFragment2.class).getView() != null
                && fragment(screen, LoginFragment2.class).getView().findViewById(R.id.descriptionText).isShown());
        return fragment(screen, LoginFragment2.class).getView();
    }

    private static String openProfileLinkUserId() {
        AppRun.startApp();
        AppRun.runUntil(10000, BelsatroSettings.getDataStore()::isLoggedIn);
        return BelsatroSettings.getDataStore().getUserId();
    }

    /** Starts the app (an anonymous session) and opens the profile link as the drawer does. */
    private static BelsatroScreenActivity openProfileLink() {
        AppRun.startApp();
        AppRun.runUntil(10000, BelsatroSettings.getDataStore()::isLoggedIn);
        Intent intent = BelsatroContentClickListener.fromLink("belsatro://studio/profile")
                .createIntent(RuntimeEnvironment.getApplication());
        BelsatroScreenActivity screen = Robolectric.buildActivity(BelsatroScreenActivity.class, intent).setup().get();
        // The form ignores a submit until the app's profile has loaded, which shows the form's title.
        AppRun.runUntil(5000, () -> screen.findViewById(R.id.descriptionText) != null
                && screen.findViewById(R.id.descriptionText).isShown());
        return screen;
    }

    private static void submit(View form, String email, String password) {
        ((EditText) form.findViewById(R.id.emailInput)).setText(email);
        ((EditText) form.findViewById(R.id.passwordInput)).setText(password);
        form.findViewById(R.id.submitText).performClick();
        AppRun.idle(2000);
    }

    private static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        return null;
    }
}
