package com.belsatro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.content.BelsatroContentClickListener;
import app.core.BelsatroSettings;

import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.web.BelsatroCCT;
import com.belsatro.sdk.activity.web.BelsatroTWA;
import com.belsatro.studio.splash.SplashActivity;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The shell's jobs: navigation host, link routing, incoming links, share, logout, browser, update, consent. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppRun.FreshApp.class)
public class ShellJobsTest {


    /**
     * J6: the start screen shows its default nav item; a bottom nav tap shows its screen in place of
     * it, highlighted, and back returns to the first tab; a drawer item swaps the content.
     */
    @Test
    public void navigationSwitchesContent() {
        BelsatroScreenActivity screen = AppRun.startApp();
        assertEquals(fragments(screen).toString(), 1, java.util.Collections.frequency(fragments(screen), "FeedFragment"));
        View vote = clickable(findText(screen.getWindow().getDecorView(), "Vote"));
        vote.performClick();
        assertTrue(fragments(screen).toString(),
                AppRun.runUntil(5000, () -> fragments(screen).contains("ContestFragment2")));
        assertFalse(fragments(screen).toString(), fragments(screen).contains("FeedFragment"));
        assertTrue(vote.isSelected());
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
        assertTrue(AppRun.runUntil(5000, () -> fragments(screen).contains("FeedFragment")));
        assertFalse(vote.isSelected());
        ((androidx.drawerlayout.widget.DrawerLayout) screen.findViewById(com.belsatro.sdk.R.id.drawer_layout)).openDrawer(3, false);
        AppRun.idle(1000);
        View about = findText(screen.getWindow().getDecorView(), "About");
        clickable(about).performClick();
        assertTrue(fragments(screen).toString(),
                AppRun.runUntil(5000, () -> drawFrame(screen) && fragments(screen).contains("ArticleFragment")));
    }

    /** J7: belsatro:// links and ?ctype=&ckey= web links open the screen of their type. */
    @Test
    public void linksOpenTheirContentType() {
        AppRun.startApp();
        List<String> article = fragments(open("belsatro://article/about"));
        assertTrue(article.toString(), article.contains("ArticleFragment"));
        List<String> contest = fragments(open("https://example.org/page?ctype=contest&ckey=spring_contest"));
        assertTrue(contest.toString(), contest.contains("ContestFragment2"));
        List<String> participant = fragments(open("https://example.org/p?ctype=participant&ckey=p1"));
        assertTrue(participant.toString(), participant.contains("ContestLoaderFragment"));
    }

    /** J7 rule: a contest link with a participant path carries both keys. */
    @Test
    public void contestParticipantLinkCarriesBothKeys() {
        android.os.Bundle data = BelsatroUtil.link("belsatro://contest/spring_contest/participant/p1").getData();
        assertEquals("spring_contest", data.getString("intent_contest_key"));
        assertEquals("p1", data.getString("intent_participant_key"));
    }

    /** J5: a link in the launch extras opens its content on top of the start screen. */
    @Test
    public void launchLinkOpensOnTopOfStartScreen() {
        AppRun.backend();
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class)
                .putExtra("internal_url", "belsatro://article/about");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        AppRun.runUntil(20000, () -> splash.isFinishing());
        List<Intent> started = new ArrayList<>();
        for (Intent next; (next = shadowOf(splash).getNextStartedActivity()) != null; ) {
            started.add(0, next);
        }
        assertTrue(started.toString(), started.size() >= 1);
        android.os.Bundle top = started.get(started.size() - 1).getBundleExtra("intent_popup_bundle");
        assertEquals("about", top.getString("intent_article_key"));
    }

    /** J5: a start from a dynamic link (its deep link in the "link" parameter) opens the deep link's content. */
    @Test
    public void dynamicLinkStartOpensItsTarget() {
        AppRun.backend();
        Intent launch = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://links.example/?link="
                + android.net.Uri.encode("belsatro://article/about"))).setClass(RuntimeEnvironment.getApplication(), SplashActivity.class);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        AppRun.runUntil(20000, () -> splash.isFinishing());
        Intent target = null;
        for (Intent next; (next = shadowOf(splash).getNextStartedActivity()) != null; ) {
            android.os.Bundle popup = next.getBundleExtra("intent_popup_bundle");
            target = popup != null && "about".equals(popup.getString("intent_article_key")) ? next : target;
        }
        assertTrue(target != null);
        BelsatroScreenActivity article = Robolectric.buildActivity(BelsatroScreenActivity.class, target).setup().get();
        assertTrue(AppRun.runUntil(15000, () -> AppRun.visibleTexts(article).contains("About the contests")));
    }

    /** J49: an app link in the drawer remembers that app and opens its launch screen. */
    @Test
    public void drawerAppLinkOpensOtherAppLaunch() {
        BelsatroScreenActivity screen = AppRun.startApp();
        clickDrawerItem(screen, "Fan club");
        Intent launch = nextStarted(next -> next.getComponent() != null
                && next.getComponent().getClassName().equals(com.belsatro.studio.content.BelsatroOtherAppLaunchActivity.class.getName()));
        assertEquals("fan_club", launch.getStringExtra("intent_app_key"));
        assertEquals("fan_club", BelsatroSettings.getStartSettings().getAppKey());
    }

    /** J8: a share link in the drawer shares the link's url and leaves the start screen open, its page as it was. */
    @Test
    public void drawerShareSendsLinkText() {
        BelsatroScreenActivity screen = AppRun.startApp();
        clickDrawerItem(screen, "Share the app");
        Intent[] send = new Intent[1];
        AppRun.runUntil(5000, () -> drawFrame(screen)
                && (send[0] = nextStarted(next -> Intent.ACTION_SEND.equals(next.getAction()))) != null);
        assertEquals("https://contests.example/app", send[0].getStringExtra(Intent.EXTRA_TEXT));
        assertFalse(screen.isFinishing());
        assertEquals(fragments(screen).toString(), 1, java.util.Collections.frequency(fragments(screen), "FeedFragment"));
    }

    /** J9: the logout link ends the session. */
    @Test
    public void logoutLinkEndsSession() {
        AppRun.startApp();
        assertTrue(AppRun.runUntil(10000, () -> BelsatroSettings.getDataStore().isLoggedIn()));
        BelsatroContentClickListener.fromLink("belsatro://logout").openContent();
        assertFalse(BelsatroSettings.getDataStore().isLoggedIn());
    }

    /** J8: a share link becomes a text share without its ctype=share marker, titled by the share text. */
    @Test
    public void shareLinkBecomesSendIntent() {
        Intent send = BelsatroContentClickListener.fromLink("belsatro://share/?url=" + android.net.Uri.encode("https://example.org/a?ctype=share"))
                .setShareText("Look").createIntent(RuntimeEnvironment.getApplication());
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Look\nhttps://example.org/a", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** J8: an article's share button shares a link whose web url names the article by ctype and ckey. */
    @Test
    public void articleShareButtonSharesArticleLink() throws Exception {
        com.google.gson.JsonObject app = backendApp("main");
        app.add("share_settings", com.google.gson.JsonParser.parseString(
                "{\"web_url\": \"https://web.example/app\", \"dynamic_link_host\": \"links.example\", \"share_button_text\": \"Share\"}"));
        try {
            AppRun.startApp();
            BelsatroScreenActivity screen = open("belsatro://article/about");
            View[] share = new View[1];
            assertTrue(AppRun.visibleTexts(screen).toString(), AppRun.runUntil(10000,
                    () -> (share[0] = findText(screen.getWindow().getDecorView(), "Share")) != null));
            clickable(share[0]).performClick();
            Intent send = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, send.getAction());
            android.net.Uri dynamicLink = android.net.Uri.parse(send.getStringExtra(Intent.EXTRA_TEXT));
            assertEquals("links.example", dynamicLink.getHost());
            android.net.Uri link = android.net.Uri.parse(dynamicLink.getQueryParameter("link"));
            assertEquals("article", link.getQueryParameter("ctype"));
            assertEquals("about", link.getQueryParameter("ckey"));
        } finally {
            app.remove("share_settings");
        }
    }

    /** J17: browser links open the url outside the app; cct and twa links open their web activities. */
    @Test
    public void browserLinksOpenOutsideTheApp() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        Intent view = BelsatroUtil.link("belsatro://browser?url=" + android.net.Uri.encode("https://example.org/x")).clickFromUrl().createIntent(context);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/x", view.getDataString());
        Intent web = BelsatroContentClickListener.fromLink("belsatro://web/rules?open_in_browser=1").setUrl("example.org/r").createIntent(context);
        assertEquals("https://example.org/r", web.getDataString());
        Intent cct = BelsatroContentClickListener.fromLink("belsatro://cct/?url=" + android.net.Uri.encode("https://example.org/c")).createIntent(context);
        assertEquals(BelsatroCCT.class.getName(), cct.getComponent().getClassName());
        assertEquals("https://example.org/c", cct.getStringExtra("intent_url"));
        Intent twa = BelsatroContentClickListener.fromLink("belsatro://twa/?url=" + android.net.Uri.encode("https://example.org/t")).createIntent(context);
        assertEquals(BelsatroTWA.class.getName(), twa.getComponent().getClassName());
        BelsatroCCT tab = Robolectric.buildActivity(BelsatroCCT.class, cct).setup().get();
        assertEquals("https://example.org/c", shadowOf(tab).getNextStartedActivity().getDataString());
        assertTrue(tab.isFinishing());
    }

    /** J4/J48: a forced update screen has no close and keeps back; its update button opens the store listing. */
    @Test
    public void forcedUpdateScreenOpensStore() {
        AppRun.startApp();
        com.belsatro.sdk.db.realm.model.app.BelsatroUpdatePolicy policy = new com.belsatro.sdk.db.realm.model.app.BelsatroUpdatePolicy();
        policy.setPolicy("forced");
        policy.setTitle("Please update");
        Intent intent = new BelsatroContentClickListener().applyUpdatePolicy(policy).createIntent(RuntimeEnvironment.getApplication());
        BelsatroScreenActivity screen = Robolectric.buildActivity(BelsatroScreenActivity.class, intent).setup().get();
        assertTrue(AppRun.visibleTexts(screen).toString(),
                AppRun.runUntil(5000, () -> AppRun.visibleTexts(screen).contains("Please update")));
        assertEquals(View.GONE, screen.findViewById(com.belsatro.sdk.R.id.belsatro_update_fragment_close_button).getVisibility());
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
        screen.findViewById(com.belsatro.sdk.R.id.belsatro_update_fragment_update_button).performClick();
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.android.vending", store.getPackage());
        assertEquals("https://play.google.com/store/apps/details?id=" + RuntimeEnvironment.getApplication().getPackageName(), store.getDataString());
    }

    /** J53: the start screen asks for the notification permission once; a screen within 7 days does not ask again. */
    @Test
    public void startScreenAsksNotificationPermissionOnce() {
        BelsatroScreenActivity screen = AppRun.startApp();
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertTrue(asked != null && java.util.Arrays.asList(asked.requestedPermissions).contains(android.Manifest.permission.POST_NOTIFICATIONS));
        Intent again = new BelsatroContentClickListener().setScreenKey("main").createIntent(RuntimeEnvironment.getApplication());
        BelsatroScreenActivity next = Robolectric.buildActivity(BelsatroScreenActivity.class, again).setup().get();
        AppRun.idle(2000);
        assertEquals(null, shadowOf(next).getLastRequestedPermission());
    }

    /**
     * J3 and the splash timeout rule (J2): an app with a start consent not yet given opens the consent
     * screen; the splash waits past its 10 s timeout while it is open and goes on once it is accepted
     * there.
     */
    @Test
    public void startConsentHoldsSplashUntilAccepted() throws Exception {
        com.google.gson.JsonObject app = backendApp("main");
        app.add("consent_setup", com.google.gson.JsonParser.parseString(
                "{\"key\": \"main\", \"startConsent\": {\"key\": \"terms\", \"title\": \"Terms of use\", \"version\": 2}}"));
        try {
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            org.robolectric.shadows.ShadowActivity.IntentForResult[] consent = new org.robolectric.shadows.ShadowActivity.IntentForResult[1];
            AppRun.runUntil(10000, () -> (consent[0] = shadowOf(splash).getNextStartedActivityForResult()) != null);
            assertTrue(consent[0] != null);
            assertEquals("belsatro://consent/terms", consent[0].intent.getBundleExtra("intent_popup_bundle").getString("intent_internal_url"));
            shadowOf(splash).getNextStartedActivity(); // the same consent screen, in the list of all starts
            AppRun.idle(12000);
            assertEquals(null, shadowOf(splash).peekNextStartedActivity());
            BelsatroScreenActivity consentScreen = Robolectric.buildActivity(BelsatroScreenActivity.class, consent[0].intent).setup().get();
            assertTrue(AppRun.visibleTexts(consentScreen).toString(),
                    AppRun.runUntil(5000, () -> AppRun.visibleTexts(consentScreen).contains("Terms of use")));
            consentScreen.findViewById(com.belsatro.sdk.R.id.consentAcceptButton).performClick();
            assertTrue(AppRun.runUntil(5000, consentScreen::isFinishing));
            assertEquals(android.app.Activity.RESULT_OK, shadowOf(consentScreen).getResultCode());
            while (shadowOf(splash).getNextStartedActivity() != null) {
                // what the consent screen itself started (its notification permission request)
            }
            shadowOf(splash).receiveResult(consent[0].intent, shadowOf(consentScreen).getResultCode(), null);
            Intent[] next = new Intent[1];
            assertTrue(AppRun.runUntil(5000, () -> (next[0] = nextScreen()) != null));
            assertEquals("main", next[0].getBundleExtra("intent_popup_bundle").getString("screen_key"));
        } finally {
            app.remove("consent_setup");
        }
    }

    /** J49: launching another app of the studio shows its name, then opens its default screen and closes. */
    @Test
    public void otherAppLaunchOpensItsDefaultScreen() {
        AppRun.backend();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), com.belsatro.studio.content.BelsatroOtherAppLaunchActivity.class)
                .putExtra("intent_app_key", "main");
        android.app.Activity launch = Robolectric.buildActivity(com.belsatro.studio.content.BelsatroOtherAppLaunchActivity.class, intent).setup().get();
        assertTrue(AppRun.visibleTexts(launch).toString(),
                AppRun.runUntil(10000, () -> AppRun.visibleTexts(launch).contains("Contests")));
        assertTrue(AppRun.runUntil(3000, launch::isFinishing));
        Intent screen = shadowOf(launch).getNextStartedActivity();
        // The other app opens opaque, in the screen activity that the manifest declares for that.
        assertEquals(com.belsatro.sdk.activity.content.BelsatroOpaqueScreenActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals("main", screen.getBundleExtra("intent_popup_bundle").getString("screen_key"));
    }

    /** J59: with the backend down an article link ends in the error card, whose action goes back. */
    @Test
    public void backendDownShowsErrorCardThatGoesBack() {
        AppRun.startApp();
        AppRun.stopBackend();
        try {
            BelsatroScreenActivity screen = open("belsatro://article/news_backstage");
            android.content.Context c = RuntimeEnvironment.getApplication();
            List<String> card = List.of(c.getString(com.belsatro.sdk.R.string.errorTitle), c.getString(com.belsatro.sdk.R.string.errorText));
            assertTrue(AppRun.visibleTexts(screen).toString(), AppRun.runUntil(15000, () -> AppRun.visibleTexts(screen).containsAll(card)));
            screen.findViewById(com.belsatro.sdk.R.id.actionButton).performClick();
            assertTrue(AppRun.runUntil(2000, screen::isFinishing));
        } finally {
            AppRun.backend();
        }
    }

    /** J59: the error card's retry loads the content again once the backend is back. */
    @Test
    public void errorCardRetryReloadsWhenBackendIsBack() {
        AppRun.startApp();
        AppRun.stopBackend();
        try {
            BelsatroScreenActivity screen = open("belsatro://feed/backstage");
            android.content.Context c = RuntimeEnvironment.getApplication();
            assertTrue(AppRun.visibleTexts(screen).toString(), AppRun.runUntil(15000,
                    () -> AppRun.visibleTexts(screen).contains(c.getString(com.belsatro.sdk.R.string.messageCardRetry))));
            AppRun.backend();
            screen.findViewById(com.belsatro.sdk.R.id.secondaryActionButton).performClick();
            assertTrue(AppRun.visibleTexts(screen).toString(),
                    AppRun.runUntil(10000, () -> AppRun.visibleTexts(screen).contains("Finals week programme")));
        } finally {
            AppRun.backend();
        }
    }

    // ---------------------------------------------------------------------------------------

    /** Opens a link as the app does, on top of the started app (which sets the default screen). */
    private static BelsatroScreenActivity open(String link) {
        Intent intent = BelsatroUtil.link(link).clickFromUrl().createIntent(RuntimeEnvironment.getApplication());
        BelsatroScreenActivity screen = Robolectric.buildActivity(BelsatroScreenActivity.class, intent).setup().get();
        AppRun.idle(2000);
        return screen;
    }

    private static void clickDrawerItem(BelsatroScreenActivity screen, String title) {
        ((androidx.drawerlayout.widget.DrawerLayout) screen.findViewById(com.belsatro.sdk.R.id.drawer_layout)).openDrawer(3, false);
        AppRun.idle(1000);
        clickable(findText(screen.getWindow().getDecorView(), title)).performClick();
    }

    /** The first started activity that matches, passing over the others. */
    private static Intent nextStarted(java.util.function.Predicate<Intent> matches) {
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (matches.test(next)) {
                return next;
            }
        }
        return null;
    }

    /** The next screen activity started (plain or opaque), passing over other starts such as permission requests. */
    private static Intent nextScreen() {
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && next.getComponent().getClassName().startsWith(BelsatroScreenActivity.class.getPackage().getName() + ".Belsatro")) {
                return next;
            }
        }
        return null;
    }

    /** The stand-in backend's live data of an app. */
    private static com.google.gson.JsonObject backendApp(String key) throws ReflectiveOperationException {
        Object server = AppRun.backend();
        java.lang.reflect.Field storeField = server.getClass().getDeclaredField("store");
        storeField.setAccessible(true);
        Object store = storeField.get(server);
        java.lang.reflect.Field appsField = store.getClass().getDeclaredField("apps");
        appsField.setAccessible(true);
        return (com.google.gson.JsonObject) ((java.util.Map<?, ?>) appsField.get(store)).get(key);
    }

    /** The simple class names of the activity's fragments, nested ones included. */
    private static List<String> fragments(androidx.fragment.app.FragmentActivity activity) {
        List<String> names = new ArrayList<>();
        collectFragments(activity.getSupportFragmentManager(), names);
        return names;
    }

    private static void collectFragments(androidx.fragment.app.FragmentManager manager, List<String> names) {
        for (androidx.fragment.app.Fragment fragment : manager.getFragments()) {
            names.add(fragment.getClass().getSimpleName());
            if (fragment.isAdded()) {
                collectFragments(fragment.getChildFragmentManager(), names);
            }
        }
    }

    /**
     * Draws one frame of the window: the drawer's slide runs in computeScroll, which only a draw
     * calls, and the test host draws nothing by itself.
     */
    private static boolean drawFrame(android.app.Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(
                Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), android.graphics.Bitmap.Config.ARGB_8888)));
        return true;
    }

    private static View clickable(View view) {
        while (view != null && !view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        return view;
    }

    private static View findText(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
