package com.belsatro.sdk.db.realm.model;

import io.realm.RealmObject;

/**
 * One encoding of a video (hls, large, medium or small): its link and its frame size, as the
 * server sends them. Filled by the Gson parser in BelsatroVideoData.
 */
public class BelsatroVideoStream extends RealmObject {

    private String link;
    private int width;
    private int height;

    public String getLink() {
        return link;
    }

    /**
     * Width over height, or 0 when either is unknown.
     */
    public float getAspectRatio() {
        if (width <= 0 || height <= 0) {
            return 0;
        }
        return (float) width / height;
    }
}
