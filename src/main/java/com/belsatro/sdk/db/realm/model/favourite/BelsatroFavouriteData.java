/*
 * Stores favourited items under their key, with a type and a creation time, and updates
 * notifications when a favourite changes. toggleFavourite deletes and copies Realm objects, so it
 * must run inside a Realm write transaction. It first adds or removes the favourite. For an added
 * favourite, it may then schedule a reminder for the nearest upcoming matching time slot. In every
 * case it finishes by rescheduling the convention notifications.
 */
package com.belsatro.sdk.db.realm.model.favourite;

import com.belsatro.sdk.db.realm.model.convention.BelsatroTimeSlotData;
import com.belsatro.sdk.service.notifications.NotificationHelper;

import app.core.BelsatroSettings;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.Sort;
import io.realm.annotations.PrimaryKey;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class BelsatroFavouriteData extends RealmObject {

    /**
     * The key alone is the primary key, so favouriting the same key with a different type
     * overwrites the stored row instead of adding a second one.
     */
    @PrimaryKey
    private String key;
    private String type;
    private Date created;

    public static void toggleFavourite(Realm realm, String type, String key, boolean isFavourite) {
        // Removal matches both type and key, so nothing is deleted if the stored type differs.
        if(!isFavourite) {
            realm.where(BelsatroFavouriteData.class)
                    .equalTo("type", type)
                    .equalTo("key", key)
                    .findAll()
                    .deleteAllFromRealm();
        } else {
            BelsatroFavouriteData favourite = new BelsatroFavouriteData();
            favourite.setKey(key);
            favourite.setType(type);
            favourite.setCreated(new Date());
            realm.copyToRealmOrUpdate(favourite);
        }

        if(isFavourite) {
            Date currentTime = new Date();
            // earliest upcoming time slot of this key or article
            BelsatroTimeSlotData timeSlotData = realm.where(BelsatroTimeSlotData.class)
                    .greaterThan("start", currentTime)
                    .beginGroup()
                    .equalTo("key", key).or().equalTo("articleKey", key)
                    .endGroup()
                    .sort("start", Sort.ASCENDING)
                    .findFirst();

            if(timeSlotData != null) {
                int reminderDuration = BelsatroSettings.getPreferences().getInt("time_before_convention_notification", 15);
                long time = TimeUnit.MINUTES.toMillis(reminderDuration);
                long timeUntilStart = timeSlotData.getStart().getTime() - System.currentTimeMillis();

                // Example: with the default of 15 minutes, a slot starting in 10 minutes is
                // scheduled here, while one 30 minutes away is not. copyFromRealm passes a
                // detached copy of the slot.
                if(timeUntilStart < time) {
                    NotificationHelper.scheduleTimeSlot(realm.copyFromRealm(timeSlotData));
                }
            }
        }

        NotificationHelper.scheduleConventionNotifications();
    }

    public BelsatroFavouriteData() {}

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }
}
