package app.player;

import android.content.Context;

import s7.c0_2;

public abstract class PlayerHolder {

    private static c0_2 player;
    private static Runnable releaseAction;

    /**
     * Only one player exists at a time. The previous caller's action runs first, then the old
     * player is disposed with a(), before the new one is built.
     */
    public static synchronized c0_2 createPlayer(Context context, Runnable action) {
        if (releaseAction != null) {
            releaseAction.run();
            releaseAction = null;
        }
        if (player != null) {
            player.a();
            player = null;
        }
        // This action runs only when a later call replaces the player.
        releaseAction = action;
        player = new c0_2.b_2(context).e();
        return player;
    }

    /**
     * Drops the stored action without running it.
     */
    public static void release() {
        if (player != null) {
            player.a();
            player = null;
        }
        releaseAction = null;
    }

}
