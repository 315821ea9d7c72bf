package com.belsatro.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/** The content jobs (articles, feeds, images, video, web, survey, convention, campaigns, SUP, ads) at run time. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ContentJobsTest.FreshApp.class)
public class ContentJobsTest {

    /** The app's services are set once a process; Robolectric makes the Application anew for each test. */
    public static class FreshApp extends StudioApplication {
        @Override
        public void onCreate() {
            for (Class<?> type : new Class<?>[]{events.WorkService.class, app.core.BelsatroSettings.class, app.request.ApiService.class,
                    app.request.RequestManager.class, app.contest2.VoteService.class, app.font.FontManager.class,
                    com.belsatro.sdk.db.realm.BelsatroRealm.class}) {
                try {
                    java.lang.reflect.Field field = type.getDeclaredField("instance");
                    field.setAccessible(true);
                    field.set(null, null);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
            super.onCreate();
        }
    }

    /** Starts the app, opens a belsatro:// link as the app does and waits until the screen shows all the texts. */
    private static BelsatroScreenActivity open(String link, String... texts) {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        AppRun.startApp();
        Intent intent = BelsatroUtil.link(link).clickFromUrl().createIntent(RuntimeEnvironment.getApplication());
        BelsatroScreenActivity activity = Robolectric.buildActivity(BelsatroScreenActivity.class, intent).setup().get();
        List<String> wanted = List.of(texts);
        AppRun.backend().setLogging(true);
        AppRun.runUntil(15000, () -> AppRun.visibleTexts(activity).containsAll(wanted));
        System.out.println("DEBUG texts " + AppRun.visibleTexts(activity));
        for (androidx.fragment.app.Fragment f : activity.getSupportFragmentManager().getFragments()) { System.out.println("DEBUG frag " + f + " view=" + f.getView());
            for (Class<?> c = f.getClass(); c != null && c != Object.class; c = c.getSuperclass()) for (java.lang.reflect.Field fl : c.getDeclaredFields()) { try { fl.setAccessible(true); if (!java.lang.reflect.Modifier.isStatic(fl.getModifiers())) System.out.println("DEBUG   " + fl.getName() + "=" + fl.get(f)); } catch (Exception e) {} } }
        return activity;
    }

    private static void assertShows(BelsatroScreenActivity activity, String... texts) {
        List<String> seen = AppRun.visibleTexts(activity);
        assertTrue(seen.toString(), seen.containsAll(List.of(texts)));
    }

    /** J10: an article link opens the article screen with the backend's fields. */
    @Test
    public void articleLinkShowsArticleFields() {
        BelsatroScreenActivity a = open("belsatro://article/about", "Vote now");
        assertShows(a, "About the contests", "Vote now");
    }

    /** J12: a feed link shows the feed's first page of article cards. */
    @Test
    public void feedLinkShowsArticleCards() {
        BelsatroScreenActivity a = open("belsatro://feed/home", "Tell us what you think");
        assertShows(a, "Tell us what you think", "Voting is open");
    }

    /** J15: a web link opens the web screen, whose WebView loads the url of the backend's web content. */
    @Test
    public void webLinkLoadsWebContentUrl() {
        BelsatroScreenActivity a = open("belsatro://web/rules");
        boolean loaded = AppRun.runUntil(15000, () -> {
            android.webkit.WebView web = find(a.getWindow().getDecorView(), android.webkit.WebView.class);
            return web != null && String.valueOf(shadowOf(web).getLastLoadedUrl()).endsWith("/pages/rules");
        });
        assertTrue(AppRun.visibleTexts(a).toString(), loaded);
    }

    /** J42: a survey link shows the backend's survey and its fields. */
    @Test
    public void surveyLinkShowsSurveyFields() {
        BelsatroScreenActivity a = open("belsatro://survey/fan_survey", "Your name");
        assertShows(a, "Your name", "Which parts of the show do you like?", "Dance");
    }

    @SuppressWarnings("unchecked")
    private static <T extends android.view.View> T find(android.view.View view, Class<T> type) {
        if (type.isInstance(view)) {
            return (T) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
