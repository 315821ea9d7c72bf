package com.belsatro.sdk.service.image;

import java.io.File;

/**
 * Hears how loading the image of an {@link ImageRequest} into a local file goes; told on a worker
 * thread.
 */
public interface ImageLoadListener {

    /**
     * The local file that holds the image.
     */
    void onSuccess(File file);

    /**
     * The image could not be loaded; the loader passes -1.
     */
    void onFail(int errorCode);

    /**
     * How much of the image is downloaded, in percent.
     */
    void onProgress(float percent);
}
