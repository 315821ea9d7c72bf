/*
 * Turns each incoming Firebase message into a local notification request. onMessageReceived builds
 * WorkManager Data from the payload, preferring data-map fields over the notification block and
 * falling back to defaults. It takes the icon and accent colour from manifest metadata and hands
 * everything to NotificationHelper.enqueueNow. onNewToken stores a refreshed push token and asks
 * the data store to update the profile with it.
 */
package com.belsatro.studio.notifications;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.work.Data;

import app.core.BelsatroSettings;
import app.log.Logger2;
import com.belsatro.sdk.R;

import com.belsatro.sdk.service.notifications.NotificationHelper;
import com.belsatro.sdk.service.notifications.PushNotificationData;
import com.belsatro.studio.splash.SplashActivity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import util.StringUtils;

import java.util.Map;

public class BelsatroCloudMessagingService extends FirebaseMessagingService
{

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        Map<String, String> data = remoteMessage.getData();

        Intent serviceIntent = new Intent(this, SplashActivity.class);
        for(String dataKey : data.keySet())
        {
            serviceIntent.putExtra(dataKey, data.get(dataKey));
        }

        RemoteMessage.Notification message = remoteMessage.getNotification();

        Data.Builder extras = new Data.Builder();

        // The ID comes from "id", or else "notification_id", and is stored as its String hashCode,
        // so the same ID always maps to the same int; e.g. "abc" becomes 96354. When neither key
        // is present, no ID is put.
        String id = data.get("id");
        if(StringUtils.isNullOrEmpty(id))
        {
            id = data.get("notification_id");
        }
        if(!StringUtils.isNullOrEmpty(id))
        {
            extras.putInt("notification_id",  id.hashCode());
        }
        
        String text = data.get("body");
        // The data map wins over the notification block. The text may still end up null, while the
        // title below always falls back to a string resource.
        if(StringUtils.isNullOrEmpty(text) && message != null)
            text = message.getBody();
        extras.putString("notification_text", text);

        String title = data.get("title");
        if(StringUtils.isNullOrEmpty(title) && message != null)
            title = message.getTitle();
        if(StringUtils.isNullOrEmpty(title))
            title = getString(R.string.notification_default_title);
        extras.putString("notification_title", title);

        extras.putString("notification_internal_url", data.get("internal_url"));

        String imageId = data.get("image_id");
        // An image ID takes priority; the image URL is put only when no ID is given, and it may be
        // null.
        if(!StringUtils.isNullOrEmpty(imageId))
        {
            extras.putString("notification_image_id", imageId);
        }
        else {
            extras.putString("notification_image_url", data.get("image_url"));
        }

        int iconApp = R.drawable.ic_notification;
        int iconColor = R.color.notification_color;

        try
        {
            // Reads the same manifest metadata keys Firebase uses for its default icon and colour.
            // A missing bundle or missing keys keep the app's own resources.
            ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            if (bundle != null)
            {
                iconApp = bundle.getInt("com.google.firebase.messaging.default_notification_icon", iconApp);
                iconColor = bundle.getInt("com.google.firebase.messaging.default_notification_color", iconColor);
            }
        }
        catch(PackageManager.NameNotFoundException ex)
        {
            ex.printStackTrace();
        }

        extras.putInt("notification_icon", iconApp);
        // iconColor is a colour resource ID, resolved here to its ARGB value.
        extras.putInt("notification_accent_color", getResources().getColor(iconColor));
        extras.putInt("notification_priority", NotificationCompat.PRIORITY_HIGH);

        extras.putInt("notification_priority", NotificationCompat.PRIORITY_HIGH);

        NotificationHelper.enqueueNow(this, new PushNotificationData(extras.build()));
    }

    @Override
    public void onNewToken(String newToken)
    {
        super.onNewToken(newToken);
        Logger2.logDebug("FirebaseMsgService", "New Firebase Cloud Messaging Token received");
        // The token is cached locally before the profile update request is made with it.
        BelsatroSettings.getCache().setPushToken(newToken);
        BelsatroSettings.getDataStore().requestProfileUpdate(newToken);
    }
}
