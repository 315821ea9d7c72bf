/*
 * Builds a NotificationChannel from id, title and importance and returns it unregistered; callers
 * must register it with NotificationManager themselves.
 */
package app.notifications;

import android.app.NotificationChannel;

public abstract class NotificationChannels {
    public static NotificationChannel createChannel(String id, CharSequence title, int importance) {
        NotificationChannel channel = new NotificationChannel(id, title, importance);
        return channel;
    }
}
