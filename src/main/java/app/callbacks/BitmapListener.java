/*
 * Callback receiving a loaded bitmap together with its source string and requested width.
 */
package app.callbacks;

import android.graphics.Bitmap;

public interface BitmapListener {
    void onBitmapLoaded(String data, Bitmap bitmap, int requestWidth);
}
