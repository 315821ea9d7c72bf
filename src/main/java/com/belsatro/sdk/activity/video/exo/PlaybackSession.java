/*
 * Holds per-video playback state for ExoPlayerView: the video, flags for playing, ready and ended,
 * the last saved position, and one analytics tracker created with the session. The setters only
 * store values and do no checks, so the caller owns every state change.
 */
package com.belsatro.sdk.activity.video.exo;

import com.belsatro.sdk.activity.video.VideoAnalyticsTracker;
import com.belsatro.sdk.db.realm.model.BelsatroVideoData;

class PlaybackSession {

    private boolean playing;
    private boolean ready;
    private boolean ended;
    /**
     * Milliseconds, starting at 0, saved by pause and seekTo and read when the player is rebuilt.
     */
    private long position;

    private final VideoAnalyticsTracker tracker = new VideoAnalyticsTracker();
    private final BelsatroVideoData video;

    public PlaybackSession(BelsatroVideoData video) {
        this.video = video;
    }

    public VideoAnalyticsTracker getTracker() {
        return tracker;
    }

    public long getPosition() {
        return position;
    }

    public BelsatroVideoData getVideo() {
        return video;
    }

    public boolean isPlaying() {
        return playing;
    }

    public boolean isEnded() {
        return ended;
    }

    public boolean isReady() {
        return ready;
    }

    public void setPosition(long position) {
        this.position = position;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public void setEnded(boolean ended) {
        this.ended = ended;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }
}
