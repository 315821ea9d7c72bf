package app.player;

import s7.i3_2;

/**
 * Callbacks for playback state changes, playback info and errors.
 */
public interface PlayerListener {
    void onPlaybackPaused();
    void onPlaybackStarted();
    void onPlaybackEnded();
    void onBuffering();
    void onPlaybackInfo(i3_2 video);
    void onPlayerReady();
    void onPlayerError();
}
