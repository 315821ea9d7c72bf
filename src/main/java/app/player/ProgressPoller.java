/*
 * Polls a player's position every 250 ms on a view's message queue and passes it to a listener.
 * The player and view are held weakly, so the loop stops once either has been collected. Call run
 * once, or post it to the view, to start the loop.
 */
package app.player;

import android.view.View;

import java.lang.ref.WeakReference;

import com.google.android.exoplayer2.Player;

public class ProgressPoller implements Runnable {

    private final WeakReference<Player> playerRef;
    private final PositionListener listener;
    private final WeakReference<View> viewRef;

    public ProgressPoller(Player player, PositionListener listener, View view) {
        this.playerRef = new WeakReference<>(player);
        this.listener = listener;
        this.viewRef = new WeakReference<>(view);
    }

    @Override
    public void run() {
        Player player = playerRef.get();
        View view = viewRef.get();

        if (player == null || view == null) {
            return;
        }

        // Position is reported only while play-when-ready is set, but the loop keeps rescheduling
        // while paused, so reporting resumes by itself.
        if (player.getPlayWhenReady()) {
            long position = player.getCurrentPosition();
            // Negative positions are not passed on.
            if (position >= 0) {
                listener.onPositionChanged(position);
            }
        }
        view.postDelayed(this, 250);
    }

}
