package video;

import app.ads.VideoAdListener;

/**
 * The part of an ad view that a video view talks to while one of its ads is shown: the video view
 * registers the listener that gets the ad's click, or null to stop listening.
 */
public interface VideoAdDisplayer {

    void setAdListener(VideoAdListener listener);
}
