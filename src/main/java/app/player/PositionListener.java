/*
 * Receives the current playback position in milliseconds.
 */
package app.player;

public interface PositionListener {
    void onPositionChanged(long positionMs);
}
