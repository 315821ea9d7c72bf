/*
 * Callbacks a player owner implements to learn about playback state changes, readiness, info and
 * errors.
 */
package app.player;

import com.google.android.exoplayer2.PlaybackException;

public interface PlayerListener {
    void onPlaybackPaused();
    void onPlaybackStarted();
    void onPlaybackEnded();
    void onBuffering();
    void onPlaybackInfo(PlaybackException video);
    void onPlayerReady();
    void onPlayerError();
}
