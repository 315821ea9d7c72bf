/*
 * Declares a factory that builds a video embed from a context and video data.
 */
package app.factory;

import android.content.Context;

import com.belsatro.sdk.activity.video.VideoEmbed;
import com.belsatro.sdk.db.realm.model.BelsatroVideoData;

public interface VideoActivityFactory {
    VideoEmbed createVideoActivity(Context context, BelsatroVideoData videoData);
}
