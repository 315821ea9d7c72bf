/*
 * Keeps one shared ExoPlayer in static state. Creating a new player first runs the previous
 * owner's release callback and releases the old player.
 */
package app.player;

import android.content.Context;

import com.google.android.exoplayer2.ExoPlayer;

public abstract class PlayerHolder {

    private static ExoPlayer player;
    private static Runnable releaseAction;

    public static synchronized ExoPlayer createPlayer(Context context, Runnable action) {
        if (releaseAction != null) {
            releaseAction.run();
            releaseAction = null;
        }
        if (player != null) {
            player.release();
            player = null;
        }
        // Stored so that the next createPlayer call can notify this caller before its player is
        // replaced.
        releaseAction = action;
        player = new ExoPlayer.Builder(context).build();
        return player;
    }

    /**
     * Unlike createPlayer, this drops the stored callback without running it.
     */
    public static void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        releaseAction = null;
    }

}
