package app.callbacks;

import android.graphics.Bitmap;

/**
 * A change made to a decoded bitmap before it is shown, such as a circle or square cut.
 */
public interface ImageModifier {
    Bitmap modify(Bitmap bitmap);
}
