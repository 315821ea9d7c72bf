package app.font;

import android.content.Context;
import android.graphics.Typeface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Strategy for resolving a {@link Typeface} from a font name and Android text style.
 */
public interface TypefaceProvider {

    /**
     * Resolve the typeface for the given parameters.
     *
     * @param context       Context used by the host implementation.
     * @param fontName      Logical font name requested.
     * @param androidStyle  Android style flag such as {@link Typeface#NORMAL}.
     * @return resolved Typeface or {@code null} when no match is available.
     */
    @Nullable
    Typeface loadTypeface(@NonNull Context context, @NonNull String fontName, int androidStyle);
}
