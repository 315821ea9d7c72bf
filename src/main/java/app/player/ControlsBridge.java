/*
 * Forwards seek requests from the SDK player controls to the player view, so each seek callback
 * moves that view's playback to the given position.
 */
package app.player;

import com.belsatro.sdk.activity.video.exo.ExoPlayerControls;
import com.belsatro.sdk.activity.video.exo.ExoPlayerView;

public final class ControlsBridge implements ExoPlayerControls.SeekListener {
    public ControlsBridge(ExoPlayerView playerView) {
        this.playerView = playerView;
    }

    @Override
    public final void onSeek(int position) {
        this.playerView.seekTo(position);
    }

    private final ExoPlayerView playerView;
}
