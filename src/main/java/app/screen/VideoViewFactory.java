/*
 * Implements the video activity factory by returning null for every context and video, so it never
 * supplies a VideoEmbed.
 */
package app.screen;

import android.content.Context;

import app.factory.VideoActivityFactory;

import com.belsatro.sdk.activity.video.VideoEmbed;
import com.belsatro.sdk.db.realm.model.BelsatroVideoData;

public class VideoViewFactory implements VideoActivityFactory {

    @Override
    public VideoEmbed createVideoActivity(Context context, BelsatroVideoData videoData) {
        return null;
    }
}
