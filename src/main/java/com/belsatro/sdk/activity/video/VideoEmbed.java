/*
 * Declares the contract for an embedded video player view: binding video and thumbnail data, play,
 * pause and seek control, attaching to and detaching from a parent layout, and full-screen and
 * style settings.
 */
package com.belsatro.sdk.activity.video;

import android.view.ViewGroup;

import com.belsatro.sdk.db.realm.model.BelsatroImageData;
import com.belsatro.sdk.db.realm.model.BelsatroVideoData;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;

public interface VideoEmbed {
    void setVideo(BelsatroVideoData videoData);
    void seekTo(long progress);
    void pause2();
    void play2();

    void attachTo(ViewGroup parent);
    void removeFromParent(ViewGroup parent);

    void setFullScreenOnly(boolean enabled);
    void setThumbnail(BelsatroImageData imageData);

    void setStyle(BelsatroStyle style);
    void setInFullScreen(boolean inFullScreen);
    boolean isPlaying();
}
