/*
 * Wraps a WorkManager Data object holding one push's fields, so they can travel through the work
 * chain and be read back in BelsatroShowPushWork. Getters read by key and turn missing values into
 * defaults or null. The nested Builder collects fields and always stores an id, priority and
 * visibility, deriving the id from title and text when none was given.
 */
package com.belsatro.sdk.service.notifications;

import com.belsatro.sdk.R;
import android.text.TextUtils;

import androidx.work.Data;

import com.belsatro.sdk.service.image.ImageRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import util.StringUtils;

/**
 * Data object for push notifications.
 */
public class PushNotificationData {

    /**
     * Backing store for every getter; nothing is cached beside it.
     */
    private final Data data;

    public static final String KEY_NOTIFICATION_ID = "notification_id";
    public static final String KEY_NOTIFICATION_TITLE = "notification_title";
    public static final String KEY_NOTIFICATION_TEXT = "notification_text";
    public static final String KEY_NOTIFICATION_TAG = "notification_tag";
    public static final String KEY_NOTIFICATION_CHANNEL = "notification_channel";
    public static final String KEY_NOTIFICATION_IMAGE_URL = "notification_image_url";
    public static final String KEY_NOTIFICATION_IMAGE_ID = "notification_image_id";
    public static final String KEY_NOTIFICATION_INTERNAL_URL = "notification_internal_url";
    public static final String KEY_NOTIFICATION_ICON = "notification_icon";
    public static final String KEY_NOTIFICATION_ACCENT_COLOR = "notification_accent_color";
    public static final String KEY_NOTIFICATION_PRIORITY = "notification_priority";
    public static final String KEY_NOTIFICATION_VISIBILITY = "notification_visibility";

    public PushNotificationData(Data data) {
        this.data = data;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Integer getAccentColor() {
        // -1 stands for unset, so a stored -1, which as a color is opaque white, also reads as
        // null and the default accent is used.
        int notificationColor = data.getInt(KEY_NOTIFICATION_ACCENT_COLOR, -1);
        return notificationColor == -1 ? null : notificationColor;
    }

    public String getChannel() {
        String channel = data.getString(KEY_NOTIFICATION_CHANNEL);
        if (StringUtils.isNullOrEmpty(channel)) {
            // Read at call time, so data built before init gets whatever defaultChannelId holds
            // when the notification is built.
            channel = NotificationHelper.defaultChannelId;
        }
        return channel;
    }

    public Data getData() {
        return data;
    }

    public int getIcon() {
        return data.getInt(KEY_NOTIFICATION_ICON, R.drawable.notificationIcon);
    }

    Integer getId() {
        // -1 stands for no id, which makes buildNotification and BelsatroShowPushWork fall back to
        // notificationId.
        int notificationId = data.getInt(KEY_NOTIFICATION_ID, -1);
        return notificationId == -1 ? null : notificationId;
    }

    public ImageRequest getImageChooser() {
        String imageId = getImageId();
        String imageUrl = getImageUrl();

        ImageRequest imageRequest;
        // Image id first, then URL, else a request with a null URL, so callers always get a
        // non-null request.
        if (!TextUtils.isEmpty(imageId)) {
            imageRequest = BelsatroUtil.image().getImageChooserForId(imageId);
        } else if (!TextUtils.isEmpty(imageUrl)) {
            imageRequest = new ImageRequest(imageUrl);
        } else {
            imageRequest = new ImageRequest(null);
        }
        return imageRequest;
    }

    public String getImageId() {
        return data.getString(KEY_NOTIFICATION_IMAGE_ID);
    }

    public String getImageUrl() {
        return data.getString(KEY_NOTIFICATION_IMAGE_URL);
    }

    public String getInternalUrl() {
        return data.getString(KEY_NOTIFICATION_INTERNAL_URL);
    }

    public int getPriority() {
        // 0 is NotificationCompat.PRIORITY_DEFAULT.
        return data.getInt(KEY_NOTIFICATION_PRIORITY, 0);
    }

    public String getTag() {
        return data.getString(KEY_NOTIFICATION_TAG);
    }

    public String getText() {
        return data.getString(KEY_NOTIFICATION_TEXT);
    }

    public String getTitle() {
        return data.getString(KEY_NOTIFICATION_TITLE);
    }

    public int getVisibility() {
        // 1 is NotificationCompat.VISIBILITY_PUBLIC.
        return data.getInt(KEY_NOTIFICATION_VISIBILITY, 1);
    }

    public static class Builder {

        /**
         * Fields go straight into this builder as they are set; title and text are also kept aside
         * because build needs them for the id.
         */
        private final Data.Builder data = new Data.Builder();
        private String title;
        private String text;
        private Integer id;
        private int priority = 0;
        private int visibility = 1;

        /**
         * Package-private; outside code gets one through builder().
         */
        Builder() {
        }

        public PushNotificationData build() {
            // A title of "Doors open" gives the id "Doors open".hashCode(), while no title and no
            // text takes the next counter value.
            if (id == null) {
                id = NotificationHelper.notificationId(title, text);
            }
            data.putInt(KEY_NOTIFICATION_ID, id);
            data.putInt(KEY_NOTIFICATION_PRIORITY, priority);
            data.putInt(KEY_NOTIFICATION_VISIBILITY, visibility);
            // Each call builds a new Data from the builder's current contents.
            return new PushNotificationData(data.build());
        }

        public Builder setImageId(String imageId) {
            // A null value is stored as is, and getImageChooser then treats it like a missing id.
            data.putString(KEY_NOTIFICATION_IMAGE_ID, imageId);
            return this;
        }

        public Builder setInternalUrl(String internalUrl) {
            data.putString(KEY_NOTIFICATION_INTERNAL_URL, internalUrl);
            return this;
        }

        public Builder setTag(String tag) {
            data.putString(KEY_NOTIFICATION_TAG, tag);
            return this;
        }

        public Builder setText(String text) {
            // Also remembered for the id derivation in build.
            this.text = text;
            data.putString(KEY_NOTIFICATION_TEXT, text);
            return this;
        }

        public Builder setTitle(String title) {
            // Also remembered for the id derivation in build, where it takes precedence over the
            // text.
            this.title = title;
            data.putString(KEY_NOTIFICATION_TITLE, title);
            return this;
        }

    }

}
