package app.ads;

/**
 * Told when the user clicks a video ad; the ad closes after the click, so a video view uses it to
 * go back to its own playback.
 */
public interface VideoAdListener {

    void onAdClicked();
}
