/*
 * First step of the push chain built by NotificationHelper: reads an image id or URL from its
 * input data, builds an ImageRequest and hands it to ImageLoader so the picture can be fetched
 * before the show step runs. It always reports success and passes its input data on as output,
 * which WorkManager gives to the chained BelsatroShowPushWork as that step's input.
 */
package com.belsatro.sdk.service.notifications;

import android.content.Context;
import android.text.TextUtils;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.callbacks.ProgressListener;
import app.log.Logger2;

import com.belsatro.sdk.service.image.ImageLoader;
import com.belsatro.sdk.service.image.ImageRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import java.io.File;

public class BelsatroPushLoadImageWork extends Worker {

    public BelsatroPushLoadImageWork(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public ListenableWorker.Result doWork() {
        Logger2.logDebug("C-PushLoadImageWork", "LoadImageWork: start");

        Data data = getInputData();

        String imageUrl = data.getString(PushNotificationData.KEY_NOTIFICATION_IMAGE_URL);
        String imageKey = data.getString(PushNotificationData.KEY_NOTIFICATION_IMAGE_ID);

        ImageRequest imageRequest = null;

        // An image id wins over a URL, as in PushNotificationData.getImageChooser; with neither
        // set, no load is started.
        if (!TextUtils.isEmpty(imageKey)) {
            imageRequest = BelsatroUtil.image().getImageChooserForId(imageKey);
        } else if (!TextUtils.isEmpty(imageUrl)) {
            imageRequest = new ImageRequest(imageUrl);
        }

        if (imageRequest != null) {
            Logger2.logDebug("C-PushLoadImageWork", "LoadImageWork: IS load start: %s", imageRequest.key);

            imageRequest.setProgressListener(new ProgressListener() {
                // Not part of ProgressListener: the loader reports no failure to it.
                public void onFailed(int code) {
                    Logger2.logInfo("C-PushLoadImageWork", "Image load fail");
                }

                @Override
                public void onFileSaved(File file) {
                    Logger2.logError("C-PushLoadImageWork", "Image load success");
                }

                @Override
                public void onProgress(int progress) {
                    Logger2.logDebug("C-PushLoadImageWork", "Image load progress: %d", progress);
                }

                @Override
                public void onVolumeChanged(float vol) {
                }
            });

            ImageLoader.getInstance().loadImage(imageRequest, null);
        }

        Logger2.logDebug("C-PushLoadImageWork", "Load image end");

        // Returning the input as output is what carries the notification fields to the next
        // request in the chain, and a push without an image is not treated as a failure.
        return ListenableWorker.Result.success(data);
    }

}
