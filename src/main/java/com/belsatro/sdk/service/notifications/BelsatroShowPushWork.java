/*
 * Second step of the push chain: rebuilds PushNotificationData from the data passed on by the
 * image step, builds the notification with NotificationHelper and posts it. Failure is reported
 * only when no notification could be built, for example when both title and text are empty.
 */
package com.belsatro.sdk.service.notifications;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.core.BelsatroSettings;
import app.log.Logger2;

public class BelsatroShowPushWork extends Worker {

    public BelsatroShowPushWork(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public ListenableWorker.Result doWork() {
        Logger2.logDebug("C-ShowPushWork", "PostPushWork: start");

        Data data = getInputData();

        PushNotificationData pushData = new PushNotificationData(data);

        Intent callIntent;
        callIntent = BelsatroSettings.getStartSettings().getStartIntent();
        if (callIntent != null) {
            // A copy: the start intent is shared, and pushes shown at once would change it together.
            callIntent = new Intent(callIntent);
            // The internal URL travels with the start intent so the screen it opens can read it.
            callIntent.putExtra(NotificationHelper.INTENT_INTERNAL_URL, pushData.getInternalUrl());
        }

        Notification n = NotificationHelper.buildNotification(BelsatroSettings.getContext(), pushData, callIntent);
        if (n != null) {
            Integer id = pushData.getId();
            // Same fallback as buildNotification, so the id posted here matches the pending
            // intent's request code and the id extra put on the intent.
            if (id == null) {
                id = NotificationHelper.notificationId(pushData.getTitle(), pushData.getText());
            }
            Logger2.logDebug("C-ShowPushWork", "Notification id[%d]channel[%s]title[%s]message[%s]",
                    id,
                    pushData.getChannel(),
                    pushData.getTitle(),
                    pushData.getText()
            );
            NotificationHelper.showNotification(id, n);

            String tag = pushData.getTag();
            // Showing a convention reminder runs the scheduling again, so the next batch of
            // favourite time slots gets queued.
            if (NotificationHelper.TAG_CONVENTION_NOTIFICATION.equalsIgnoreCase(tag)) {
                NotificationHelper.scheduleConventionNotifications();
            }
        } else {
            Logger2.logInfo("C-ShowPushWork", "Notification is null");
            return ListenableWorker.Result.failure();
        }

        return ListenableWorker.Result.success();
    }

}
