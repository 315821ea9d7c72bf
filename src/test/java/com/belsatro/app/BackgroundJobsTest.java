package com.belsatro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Pair;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import app.core.BelsatroSettings;
import app.font.FontManager;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.db.realm.model.convention.BelsatroTimeSlotData;
import com.belsatro.sdk.service.image.ImageLoader;
import com.belsatro.sdk.service.notifications.NotificationHelper;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.studio.notifications.BelsatroCloudMessagingService;
import com.belsatro.studio.splash.SplashActivity;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.messaging.FirebaseMessagingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;


/** H: background, push and telemetry jobs, as the program joins them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppRun.FreshApp.class)
public class BackgroundJobsTest {


    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Delivers a push message to the app's messaging service as the messaging stand-in does. */
    private static void deliverPush(Intent message) {
        message.setAction(FirebaseMessagingService.ACTION_MESSAGING_EVENT);
        Robolectric.buildService(BelsatroCloudMessagingService.class, message).create().startCommand(0, 1);
    }

    private static List<Notification> notifications() {
        NotificationManager manager = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowNotificationManager shadow = shadowOf(manager);
        return shadow.getAllNotifications();
    }

    /** J51: a push message is turned into a shown notification whose tap opens the app on the pushed link. */
    @Test
    public void pushMessageIsShownAsNotification() {
        deliverPush(new Intent()
                .putExtra("id", "news-1")
                .putExtra("title", "Final tonight")
                .putExtra("body", "The vote closes at <b>20:00</b>")
                .putExtra("internal_url", "belsatro://article/a1"));
        AppRun.runUntil(20000, () -> !notifications().isEmpty());
        List<Notification> shown = notifications();
        assertEquals(1, shown.size());
        Notification n = shown.get(0);
        assertEquals("Final tonight", shadowOf(n).getContentTitle().toString());
        assertEquals("The vote closes at 20:00", shadowOf(n).getContentText().toString());
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertNotNull(tap);
        assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("belsatro://article/a1", tap.getStringExtra("intent_internal_url"));
        assertEquals("news-1".hashCode(), tap.getIntExtra("intent_notification_id", 0));
    }

    /** J51: two pushes that arrive together each open their own link under their own notification id. */
    @Test
    public void pushesTogetherKeepTheirOwnTargets() {
        deliverPush(new Intent().putExtra("id", "news-2").putExtra("title", "Semi-final").putExtra("internal_url", "belsatro://article/about"));
        deliverPush(new Intent().putExtra("id", "news-3").putExtra("title", "Vote now").putExtra("internal_url", "belsatro://contest/spring_contest"));
        AppRun.runUntil(20000, () -> notifications().size() == 2);
        List<String> taps = new java.util.ArrayList<>();
        for (Notification n : notifications()) {
            Intent tap = shadowOf(n.contentIntent).getSavedIntent();
            taps.add(shadowOf(n).getContentTitle() + "|" + tap.getStringExtra("intent_internal_url") + "|" + tap.getIntExtra("intent_notification_id", 0));
        }
        assertTrue(taps.toString(), taps.containsAll(List.of("Semi-final|belsatro://article/about|" + "news-2".hashCode(),
                "Vote now|belsatro://contest/spring_contest|" + "news-3".hashCode())));
    }

    /** J51: title and text fall back to the message's notification block, and the title then to the app's default title. */
    @Test
    public void pushWithoutDataTitleUsesNotificationBlockThenDefaultTitle() {
        deliverPush(new Intent().putExtra("id", "n-1").putExtra("gcm.notification.title", "Block title").putExtra("gcm.notification.body", "Block body"));
        deliverPush(new Intent().putExtra("id", "n-2").putExtra("body", "Only a body"));
        AppRun.runUntil(20000, () -> notifications().size() == 2);
        List<String> shown = new java.util.ArrayList<>();
        for (Notification n : notifications()) {
            shown.add(shadowOf(n).getContentTitle() + "|" + shadowOf(n).getContentText());
        }
        String defaultTitle = context().getString(R.string.notification_default_title);
        assertTrue(shown.toString(), shown.containsAll(List.of("Block title|Block body", defaultTitle + "|Only a body")));
    }

    /** J51 after the start: WorkManager is set up by its own start-up provider, so a push delivered then is shown. */
    @Test
    public void pushAfterStartIsShown() {
        AppRun.startApp();
        deliverPush(new Intent().putExtra("id", "n-3").putExtra("title", "Doors open").putExtra("body", "Come in"));
        assertTrue(AppRun.runUntil(20000, () -> !notifications().isEmpty()));
        assertEquals("Doors open", shadowOf(notifications().get(0)).getContentTitle().toString());
    }

    /** J51 reminders: a time slot inside the lead time is shown at once, linking to its article; a later one waits as tagged work. */
    @Test
    public void conventionReminderIsShownNowOrScheduled() throws Exception {
        long minute = java.util.concurrent.TimeUnit.MINUTES.toMillis(1);
        BelsatroTimeSlotData soon = new BelsatroTimeSlotData();
        soon.setTitle("Opening show");
        soon.setStart(new java.util.Date(System.currentTimeMillis() + 5 * minute));
        soon.setArticleKey("about");
        BelsatroTimeSlotData later = new BelsatroTimeSlotData();
        later.setTitle("Final show");
        later.setStart(new java.util.Date(System.currentTimeMillis() + 180 * minute));
        NotificationHelper.scheduleTimeSlot(soon);
        NotificationHelper.scheduleTimeSlot(later);
        AppRun.runUntil(20000, () -> !notifications().isEmpty());
        AppRun.idle(1000);
        List<Notification> shown = notifications();
        assertEquals(1, shown.size());
        assertEquals("Opening show", shadowOf(shown.get(0)).getContentTitle().toString());
        Intent tap = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals("belsatro://article/about", tap.getStringExtra("intent_internal_url"));
        List<WorkInfo> waiting = WorkManager.getInstance(context()).getWorkInfosByTag(NotificationHelper.TAG_CONVENTION_NOTIFICATION).get();
        assertEquals(1, waiting.size());
        assertEquals(WorkInfo.State.ENQUEUED, waiting.get(0).getState());
    }

    /** J54: the app-open event of a start reaches the analytics service with its action and app key. */
    @Test
    public void appOpenIsLoggedToAnalytics() {
        AppRun.startApp();
        Bundle open = null;
        for (Pair<String, Bundle> event : FirebaseAnalytics.getInstance(context()).getLoggedEvents()) {
            if (event.first.equals("app")) {
                open = event.second;
            }
        }
        assertNotNull("no app event", open);
        assertEquals("open", open.getString("action"));
        assertEquals(context().getString(com.belsatro.sdk.R.string.default_app_key), open.getString("key"));
    }

    /** J56: a newer update time on the article's live-database node makes the open article refetch and show the change; an older one doesn't. */
    @Test
    public void liveDatabaseUpdateRefreshesArticle() throws Exception {
        AppRun.startApp();
        Intent intent = BelsatroUtil.link("belsatro://article/about").clickFromUrl().createIntent(context());
        BelsatroScreenActivity activity = Robolectric.buildActivity(BelsatroScreenActivity.class, intent).setup().get();
        assertTrue(AppRun.runUntil(15000, () -> AppRun.visibleTexts(activity).contains("About the contests")));
        AppRun.idle(2000);
        com.google.gson.JsonObject field = backendArticle("about").getAsJsonArray("fields").get(0).getAsJsonObject();
        field.addProperty("text", "About the finals");
        try {
            DatabaseReference node = FirebaseDatabase.getInstance(context().getString(R.string.firebase_url)).getReference("articles/about");
            node.updateChildren(java.util.Map.of("updated_firebase", System.currentTimeMillis() / 1000 - 10 * 86400));
            AppRun.idle(3000);
            assertTrue(AppRun.visibleTexts(activity).contains("About the contests"));
            node.updateChildren(java.util.Map.of("updated_firebase", System.currentTimeMillis() / 1000 + 3600));
            assertTrue(AppRun.runUntil(15000, () -> AppRun.visibleTexts(activity).contains("About the finals")));
        } finally {
            field.addProperty("text", "About the contests");
        }
    }

    /** The stand-in backend's stored article (its data, not a copy). */
    private static com.google.gson.JsonObject backendArticle(String key) throws ReflectiveOperationException {
        return ((java.util.Map<String, com.google.gson.JsonObject>) AppRun.field(AppRun.field(AppRun.backend(), "store"), "articles")).get(key);
    }

    /** J52: a new messaging token is kept in the settings and sent to the backend with the user's profile. */
    @Test
    public void newPushTokenIsStoredAndSentWithProfile() throws Exception {
        AppRun.startApp();
        Robolectric.buildService(BelsatroCloudMessagingService.class,
                new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", "token-42")).create().startCommand(0, 1);
        assertTrue(AppRun.runUntil(10000, () -> backendPushTokens().contains("token-42")));
        assertEquals("token-42", BelsatroSettings.getPreferences().getString("BELSATRO_FCM_TOKEN", null));
    }

    /** The push tokens that the stand-in backend keeps for its users. */
    private static List<String> backendPushTokens() {
        List<String> tokens = new java.util.ArrayList<>();
        try {
            for (Object user : ((java.util.Map<?, ?>) AppRun.field(AppRun.field(AppRun.backend(), "store"), "users")).values()) {
                tokens.add((String) AppRun.field(user, "pushToken"));
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return tokens;
    }

    /** J57: style font names resolve through the app's font provider to the bundled brand fonts; other names fall back. */
    @Test
    public void brandFontNamesUseBundledFonts() {
        TextView view = new TextView(context());
        FontManager.getInstance().applyFontWithStyleName(view, "Commuters Sans", "normal");
        assertSame(ResourcesCompat.getFont(context(), com.belsatro.missuniverse.R.font.commuters_sans_regular), view.getTypeface());
        FontManager.getInstance().applyFontWithStyleName(view, "GT Super Display Light", null);
        assertSame(ResourcesCompat.getFont(context(), com.belsatro.missuniverse.R.font.gt_super_display_light), view.getTypeface());
        FontManager.getInstance().applyFontWithStyleName(view, "serif", null);
        assertSame(Typeface.SERIF, view.getTypeface());
    }

    /** J58: the start-up sync deletes cached images older than 30 days and keeps younger ones. */
    @Test
    public void startSyncDeletesImagesOlderThan30Days() throws Exception {
        java.io.File dir = ImageLoader.getInstance().getCacheDir();
        java.io.File old = new java.io.File(dir, "old.jpg");
        java.io.File recent = new java.io.File(dir, "recent.jpg");
        long day = java.util.concurrent.TimeUnit.DAYS.toMillis(1);
        assertTrue(old.createNewFile() && old.setLastModified(System.currentTimeMillis() - 31 * day));
        assertTrue(recent.createNewFile() && recent.setLastModified(System.currentTimeMillis() - 29 * day));
        BelsatroSettings.getInstance().refresh();
        assertTrue(AppRun.runUntil(5000, () -> !old.exists()));
        assertTrue(recent.exists());
    }
}
