package player;

/**
 * Something shown over a video player's picture, such as player controls.
 */
public interface PlayerOverlay {
}
