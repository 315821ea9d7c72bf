/*
 * Builds, posts and schedules notifications. enqueueNotification and enqueueNow chain
 * BelsatroPushLoadImageWork then BelsatroShowPushWork in WorkManager, and the second step calls
 * buildNotification and showNotification. Convention reminders start at init or
 * scheduleConventionNotifications: a Realm read run through BelsatroRealmHelper picks up to ten
 * upcoming favourite time slots and caches their venues, then scheduleTimeSlotNotifications
 * cancels the tagged work and queues one delayed chain per slot through scheduleTimeSlot. init
 * must run first, since it sets defaultChannelId, which channel creation and
 * PushNotificationData.getChannel read; on Android O and later it also hands WorkService a check
 * that recreates the stored channel when sound or vibration changed.
 */
package com.belsatro.sdk.service.notifications;

import com.belsatro.sdk.R;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;

import app.core.BelsatroSettings;
import events.WorkService;
import app.log.Logger2;
import app.resources2.StringRes;
import util.StringUtils;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.app.BelsatroNavigationData;
import com.belsatro.sdk.db.realm.model.convention.BelsatroTimeSlotData;
import com.belsatro.sdk.db.realm.model.convention.BelsatroVenueData;
import com.belsatro.sdk.db.realm.model.favourite.BelsatroFavouriteData;
import com.belsatro.sdk.service.image.ImageLoader;
import com.belsatro.sdk.service.image.ImageRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public abstract class NotificationHelper {

    /**
     * Extra key under which the start intent carries the push's internal URL.
     */
    public static final String INTENT_INTERNAL_URL = "intent_internal_url";
    /**
     * Extra key holding the notification id, added to the caller's intent in buildNotification.
     */
    public static final String INTENT_NOTIFICATION_ID = "intent_notification_id";
    /**
     * Work tag for convention reminders; cancelScheduled uses it to drop a whole batch, and
     * BelsatroShowPushWork reschedules when it shows a push with this tag.
     */
    public static final String TAG_CONVENTION_NOTIFICATION = "belsatro_convention_notification";

    /**
     * Belsatro default channel.
     */
    static String defaultChannelId = "belsatro_default_channel";
    /**
     * Venues of upcoming time slots, keyed by venue id.
     */
    private static final Map<String, BelsatroVenueData> venueCache = new HashMap<>();
    /**
     * Fallback id source when a push has neither title nor text; it is held in memory only, so it
     * starts again from 1 in each process.
     */
    private static int idCounter;

    /**
     * Returns null when pushData is null or both title and text are empty, and logs which of them
     * was missing.
     */
    static Notification buildNotification(Context context, PushNotificationData pushData, Intent callIntent) {
        if (pushData == null || (StringUtils.isNullOrEmpty(pushData.getTitle()) && StringUtils.isNullOrEmpty(pushData.getText()))) {
            if (pushData == null) {
                Logger2.logInfo("CNotificationService", "buildNotification: %s", "null");
            } else {
                if (StringUtils.isNullOrEmpty(pushData.getTitle())) {
                    Logger2.logInfo("CNotificationService", "buildNotification title: %s", pushData.getTitle());
                }
                if (StringUtils.isNullOrEmpty(pushData.getText())) {
                    Logger2.logInfo("CNotificationService", "buildNotification text: %s", pushData.getText());
                }
            }
            return null;
        }

        // getChannel falls back to defaultChannelId when the data names no channel.
        NotificationCompat.Builder notification = new NotificationCompat.Builder(context, pushData.getChannel());

        Integer accentColor = pushData.getAccentColor();
        if (accentColor != null) {
            notification.setColor(accentColor);
        } else {
            notification.setColor(ContextCompat.getColor(context, R.color.notificationAccent));
        }

        // With no stored id, the same hash-based id as in notificationId is used, so it matches
        // the id the show step posts with.
        Integer notificationId = pushData.getId();
        if (notificationId == null) {
            notificationId = notificationId(pushData.getTitle(), pushData.getText());
        }

        PendingIntent intent = null;

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);

        // The id extra is only added to a caller-provided intent; the start-settings fallback is
        // added without extras.
        if (callIntent != null) {
            callIntent.putExtra(INTENT_NOTIFICATION_ID, notificationId);
            stackBuilder.addNextIntent(callIntent);
        } else {
            // Run default settings intent
            Intent defaultIntent = BelsatroSettings.getStartSettings().getStartIntent();
            if (defaultIntent != null) {
                stackBuilder.addNextIntent(defaultIntent);
            }
        }

        // The notification id doubles as the request code, and with FLAG_UPDATE_CURRENT a later
        // push with the same id and intent reuses the pending intent with its extras replaced.
        final int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;

        intent = stackBuilder.getPendingIntent(notificationId, flags);

        notification.setContentIntent(intent);

        notification.setAutoCancel(true);
        notification.setContentTitle(pushData.getTitle());
        notification.setVisibility(pushData.getVisibility());
        notification.setPriority(pushData.getPriority());

        ImageRequest imageRequest = pushData.getImageChooser();
        Bitmap bitmap = ImageLoader.getInstance().getBitmap(imageRequest);

        // A bitmap switches the layout to the big-picture style; otherwise the text is shown in
        // expanded form.
        if (bitmap != null) {
            notification.setLargeIcon(bitmap);

            NotificationCompat.BigPictureStyle bigPicture = new NotificationCompat.BigPictureStyle();
            bigPicture.bigPicture(bitmap);
            // Clearing the large icon in the expanded view keeps the picture from being shown
            // twice.
            bigPicture.bigLargeIcon((Bitmap) null);

            notification.setStyle(bigPicture);
        } else {
            NotificationCompat.BigTextStyle bigPicture = new NotificationCompat.BigTextStyle(notification);

            if (!TextUtils.isEmpty(pushData.getText())) {
                // Text is parsed as HTML, so markup such as the <br/> added by scheduleTimeSlot
                // renders as a line break.
                bigPicture.bigText(BelsatroUtil.text().fromHtml(pushData.getText()));
            }

            notification.setStyle(bigPicture);
        }

        // 0 is NotificationCompat.BADGE_ICON_NONE.
        notification.setBadgeIconType(0);

        // getIcon already defaults to the library icon; this check covers data that stored 0.
        if (pushData.getIcon() != 0) {
            notification.setSmallIcon(pushData.getIcon());
        } else {
            notification.setSmallIcon(R.drawable.notificationIcon);
        }

        if (!TextUtils.isEmpty(pushData.getText())) {
            notification.setContentText(BelsatroUtil.text().fromHtml(pushData.getText()));
        }

        // -1 sets every default flag, the same as DEFAULT_ALL.
        notification.setDefaults(-1);

        // A custom raw sound from resources wins; otherwise the system notification sound is set.
        Uri audioUri = getCustomSoundUri(context);
        if (audioUri != null) {
            Logger2.logDebug("CNotificationService", "set sound: %s", audioUri);
            notification.setSound(audioUri);
        } else {
            notification.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }

        return notification.build();
    }

    /**
     * Cancels every request carrying the tag; WorkManager also cancels requests chained after a
     * cancelled one, so the untagged show steps go too.
     */
    public static void cancelScheduled(String tag) {
        WorkManager.getInstance(BelsatroSettings.getContext()).cancelAllWorkByTag(tag);
        Logger2.logDebug("CNotificationService", "cancel scheduled notifications for tag: %s", tag);
    }

    /**
     * A preference can switch reminders off, which also cancels any already queued; otherwise the
     * query result is passed to scheduleTimeSlotNotifications.
     */
    public static void scheduleConventionNotifications() {
        if (!BelsatroSettings.getPreferences().getBoolean("is_convention_notification_enabled", true)) {
            cancelScheduled(TAG_CONVENTION_NOTIFICATION);
            return;
        }
        BelsatroRealmHelper.read((realm) -> {
            return queryUpcomingTimeSlots(realm);
        }).onResult((data) -> {
            scheduleTimeSlotNotifications(data);
        }).runTransactionAsync();
    }

    /**
     * Create a new notification channel with the current sound and vibration settings.
     */
    private static void createChannel(NotificationManagerCompat notificationManager, Uri sound, boolean vibration) {
        // create new channel
        BelsatroSettings.getPreferences().putString("belsatro_channel_key", defaultChannelId);

        // The id is stored even below Android O, so updateChannel later looks up the channel this
        // method last made.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(
                    defaultChannelId,
                    BelsatroSettings.getResourceString(R.string.notificationChannelName),
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            mChannel.enableVibration(vibration);
            // Without a custom sound the channel keeps the system default sound.
            if (sound != null) {
                AudioAttributes att = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build();
                mChannel.setSound(sound, att);
            }
            notificationManager.createNotificationChannel(mChannel);
        }
    }

    /**
     * Channels exist only from Android O, so older versions skip the channel check entirely.
     */
    private static void initChannelsAsync(Context context) {

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            WorkService.execute(() -> {
                        updateChannel(context);
                    }
            );
        }
    }

    /**
     * Get the projects custom sound Uri.
     */
    private static Uri getCustomSoundUri(Context context) {
        Uri uri = null;
        try {
            // An empty resource string means no custom sound and a null result.
            String sound = BelsatroSettings.getResourceString(R.string.notificationSound);
            if (!TextUtils.isEmpty(sound)) {
                Resources resources = context.getResources();
                // getIdentifier returns 0 for an unknown name, and the URI is still built, ending
                // in /raw/0.
                int soundRes = resources.getIdentifier(sound, "raw", context.getPackageName());
                Logger2.logDebug("CNotificationService", "custom push sound: %s", sound);
                uri = Uri.parse(String.format("%s://%s/raw/%s",
                        ContentResolver.SCHEME_ANDROID_RESOURCE,
                        context.getPackageName(),
                        soundRes
                        )
                );
                Logger2.logDebug("CNotificationService", "Uri: %s", uri);
            }
        } catch (Exception e) {
            Logger2.logInfoThrowable(e, "CNotificationService", "Unable to create custom sound");
        }
        return uri;
    }

    /**
     * Title hash first, then text hash, then the counter. Pushes with equal titles get equal ids,
     * so showing the second replaces the first; two reminders with the same title therefore
     * collapse into one.
     */
    protected static int notificationId(String title, String text) {
        int id;
        if (!StringUtils.isNullOrEmpty(title)) {
            id = title.hashCode();
        } else if (!StringUtils.isNullOrEmpty(text)) {
            id = text.hashCode();
        } else {
            ++idCounter;
            id = idCounter;
        }
        return id;
    }

    protected static NotificationManagerCompat getNotificationManager(Context context) {
        return NotificationManagerCompat.from(context);
    }

    public static void init(Context context) {
        // Channel ids are made per app key: for app key k the id is belsatro_default_channel_k.
        defaultChannelId = String.format("belsatro_default_channel_%s", BelsatroSettings.getStartSettings().getAppKey());
        Logger2.logDebug("CNotificationService", "Channel ID: %s", defaultChannelId);
        // Runs after the id is set, since updateChannel creates channels under defaultChannelId.
        initChannelsAsync(context);

        scheduleConventionNotifications();
    }

    /**
     * Runs inside the Realm read: returns detached copies of at most ten favourite slots starting
     * after now plus the lead time, earliest first, and caches detached copies of their venues for
     * scheduleTimeSlot.
     */
    private static List<BelsatroTimeSlotData> queryUpcomingTimeSlots(Realm realm) {
        // Get upcoming notification entries
        RealmQuery<BelsatroTimeSlotData> query = realm.where(BelsatroTimeSlotData.class);

        // Get all favourites
        RealmResults<BelsatroFavouriteData> favouriteItems = realm.where(BelsatroFavouriteData.class).findAll();

        // Get array of favourite keys
        String[] favouriteKeys = new String[favouriteItems.size()];

        // A null entry leaves a null key at that index.
        for (int i = 0; i < favouriteItems.size(); i++) {
            BelsatroFavouriteData data = favouriteItems.get(i);
            if (data != null) {
                favouriteKeys[i] = data.getKey();
            }
        }

        int notifyEarly = 15;
        // Lead time in minutes, 15 unless the preference is set.
        notifyEarly = BelsatroSettings.getPreferences().getInt("time_before_convention_notification", notifyEarly);

        long waitTime = TimeUnit.MINUTES.toMillis(notifyEarly);

        // Matches slots whose own key or whose article key is a favourite; with now at 10:00 and a
        // 15-minute lead, only slots starting after 10:15 qualify.
        query.greaterThan("start", new Date(BelsatroUtil.time().getMsNow() + waitTime))
                .beginGroup()
                .in("key", favouriteKeys).or()
                .in("articleKey", favouriteKeys)
                .endGroup()
                .sort("start", Sort.ASCENDING)
                .limit(10); // at most 10 time slots

        RealmResults<BelsatroTimeSlotData> data;
        data = query.findAll();
        if (data != null) {

            for (BelsatroTimeSlotData slot : data) {
                String venueId = slot.getVenueID();
                // Entries are only added, never removed here, so a venue already cached is not
                // read again.
                if (!venueCache.containsKey(venueId)) {
                    BelsatroVenueData venueData = realm.where(BelsatroVenueData.class).equalTo("id", venueId).findFirst();
                    if (venueData != null) {
                        // Copied out of Realm so the object stays usable after this read's Realm
                        // is closed.
                        venueCache.put(venueId, realm.copyFromRealm(venueData));
                    }
                }
            }

            // Detached copies, so the result can be used outside the read.
            return realm.copyFromRealm(data);
        }
        return null;
    }

    private static void scheduleTimeSlotNotifications(final List<BelsatroTimeSlotData> result) {
        // Earlier tagged reminders are cancelled first, so running the scheduling again replaces
        // that set instead of adding to it; an empty result leaves none.
        cancelScheduled(TAG_CONVENTION_NOTIFICATION);
        if (result == null || result.isEmpty()) {
            Logger2.logInfo("CNotificationService", "No future timeslot");
            return;
        }

        for (BelsatroTimeSlotData data : result) {
            scheduleTimeSlot(data);
        }
    }

    /**
     * Check if the sound or vibrations has changed and if it has, create a new channel.
     */
    private static void updateChannel(Context context) {
        Uri sound = getCustomSoundUri(context);
        Resources resources = context.getResources();
        boolean vibration = resources.getBoolean(R.bool.notificationVibration);
        NotificationManagerCompat notificationManager = getNotificationManager(context);

        // Reads the id createChannel last stored; before any id was stored it looks up
        // default_channel.
        String channelId = BelsatroSettings.getPreferences().getString("belsatro_channel_key", "default_channel");
        if (!StringUtils.isNullOrEmpty(channelId)) {
            NotificationChannel c = notificationManager.getNotificationChannel(channelId);
            if (c != null) {
                boolean commit = false;
                Uri channelSound = c.getSound();
                // On Android O and later an app cannot change a channel's sound or vibration once
                // it is created, so a change is applied by deleting the channel and making a new
                // one.
                if (channelSound != null && !channelSound.equals(sound)) {
                    // sound has changed, create new channel
                    commit = true;
                }
                if (c.shouldVibrate() != vibration) {
                    // vibration has changed
                    commit = true;
                }
                if (commit) {
                    notificationManager.deleteNotificationChannel(channelId);
                    createChannel(notificationManager, sound, vibration);
                }
            } else {
                // No stored channel exists yet, so one is made with the current settings.
                createChannel(notificationManager, sound, vibration);
            }
        }
    }

    /**
     * Posting with an id already shown replaces that notification.
     */
    static void showNotification(Integer id, Notification n) {
        Logger2.logDebug("CNotificationService", "Notify: %s", id);
        NotificationHelper.getNotificationManager(BelsatroSettings.getContext()).notify(id, n);
    }

    /**
     * Queues the image step with the push data and the delay, tagged when the data has a tag, and
     * then the show step, which starts only after the image step succeeds and receives its output
     * as input.
     */
    public static void enqueueNotification(long delayMs, PushNotificationData data) {
        final Context context = BelsatroSettings.getContext();

        data.getImageChooser();
        Logger2.logDebug("CNotificationService", "enqueue WorkManager notification-title: %s", data.getTitle());
        WorkRequest.Builder loadImageBuilder =
                new OneTimeWorkRequest.Builder(BelsatroPushLoadImageWork.class)
                        .setInputData(data.getData())
                        .setInitialDelay(delayMs, TimeUnit.MILLISECONDS);
        String tag = data.getTag();
        if (!StringUtils.isNullOrEmpty(tag)) {
            loadImageBuilder.addTag(tag);
        }
        OneTimeWorkRequest loadImageRequest = (OneTimeWorkRequest) loadImageBuilder.build();

        OneTimeWorkRequest showNotificationRequest =
                OneTimeWorkRequest.from(BelsatroShowPushWork.class);

        WorkManager.getInstance(context)
                .beginWith(loadImageRequest)
                .then(showNotificationRequest)
                .enqueue();
    }

    /**
     * Same chain without delay or tag, so cancelScheduled cannot remove it.
     */
    public static void enqueueNow(Context context, PushNotificationData data) {
        data.getImageChooser();

        OneTimeWorkRequest loadImageRequest =
                new OneTimeWorkRequest.Builder(BelsatroPushLoadImageWork.class)
                        .setInputData(data.getData())
                        .build();

        OneTimeWorkRequest showNotificationRequest =
                OneTimeWorkRequest.from(BelsatroShowPushWork.class);

        WorkManager.getInstance(context)
                .beginWith(loadImageRequest)
                .then(showNotificationRequest)
                .enqueue();

    }

    /**
     * Builds one reminder push for a slot and queues it; a slot without a start time is skipped.
     */
    public static void scheduleTimeSlot(BelsatroTimeSlotData slot) {
        if (slot == null || slot.getStart() == null) {
            return;
        }

        int notifyEarly = 15;
        notifyEarly = BelsatroSettings.getPreferences().getInt("time_before_convention_notification", notifyEarly);

        // Delay until the reminder: a start of 12:00, now at 10:00 and a 15-minute lead give 105
        // minutes, which is 6,300,000 ms.
        long waitTime = slot.getStart().getTime() - BelsatroUtil.time().getMsNow() - TimeUnit.MINUTES.toMillis(notifyEarly);
        Logger2.logDebug("CNotificationService", "next timeslot[%s] at: %s Until: %s", slot.getTitle(), slot.getStart().toLocaleString(), BelsatroUtil.time().logTime(waitTime));
        String title = slot.getTitle();
        String message = BelsatroUtil.time().formatClockTime(slot.getStart());

        // Filled by queryUpcomingTimeSlots; for a venue that is not cached, the message is only
        // the clock time.
        BelsatroVenueData venueData = venueCache.get(slot.getVenueID());
        if (venueData != null) {
            message = String.format("%s: %s", message, venueData.getTitle());
        }

        String timeText = slot.getTimeText();
        if (!StringUtils.isNullOrEmpty(timeText)) {
            // The break is HTML, rendered by fromHtml in buildNotification.
            message += "<br/>" + timeText;
        }

        PushNotificationData.Builder builder =
                PushNotificationData.builder()
                        .setTitle(title)
                        .setText(message)
                        .setImageId(slot.getImage_id());

        // A slot already inside the lead window is shown at once and left untagged, so later
        // rescheduling does not cancel it.
        if (waitTime < 0) {
            waitTime = 0;
        } else {
            builder.setTag(TAG_CONVENTION_NOTIFICATION);
        }

        BelsatroNavigationData navigationData = slot.getNavigation();
        if (navigationData != null) {
            builder.setInternalUrl(navigationData.getInternal_url());
        } else if (!StringUtils.isNullOrEmpty(slot.getArticleKey())) {
            String link = String.format("belsatro://article/%s", slot.getArticleKey());
            builder.setInternalUrl(link);
        }

        // No id is set, so build derives it from the title hash, and slots sharing a title share a
        // notification id.
        enqueueNotification(waitTime, builder.build());
    }

}
