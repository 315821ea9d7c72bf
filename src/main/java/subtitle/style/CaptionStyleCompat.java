/*
 * Holds an immutable set of caption colors, edge settings and typeface, built either directly or
 * from the platform captioning style. fromCaptionStyle picks a converter by SDK level. From 21 on,
 * each field the platform style does not report as set falls back to the matching DEFAULT value.
 * Older levels copy the raw fields and force a transparent window color.
 */
package subtitle.style;

import android.graphics.Typeface;
import android.view.accessibility.CaptioningManager;

import com.google.android.exoplayer2.util.Util;

public final class CaptionStyleCompat {
    /**
     * Fallback source for unset fields on the 21+ path; its typeface is null.
     */
    public static final CaptionStyleCompat DEFAULT = new CaptionStyleCompat(-1, -16777216, 0, 0, -1, null);
    public final int backgroundColor;
    public final int edgeColor;
    public final int edgeType;
    public final int foregroundColor;
    public final Typeface typeface;
    public final int windowColor;

    public CaptionStyleCompat(int foregroundColor, int backgroundColor, int windowColor, int edgeType, int edgeColor, Typeface typeface) {
        this.foregroundColor = foregroundColor;
        this.backgroundColor = backgroundColor;
        this.windowColor = windowColor;
        this.edgeType = edgeType;
        this.edgeColor = edgeColor;
        this.typeface = typeface;
    }

    public static CaptionStyleCompat fromCaptionStyle(CaptioningManager.CaptionStyle captionStyle) {
        return Util.SDK_INT >= 21 ? fromCaptionStyleV21(captionStyle) : fromLegacyStyle(captionStyle);
    }

    /**
     * Window color is fixed to transparent because this path copies no window field from the
     * style.
     */
    private static CaptionStyleCompat fromLegacyStyle(CaptioningManager.CaptionStyle captionStyle) {
        return new CaptionStyleCompat(
            captionStyle.foregroundColor, 
            captionStyle.backgroundColor, 
            android.graphics.Color.TRANSPARENT, 
            captionStyle.edgeType, 
            captionStyle.edgeColor, 
            captionStyle.getTypeface()
        );
    }

    /**
     * The typeface is copied as reported with no DEFAULT fallback, unlike the other five fields.
     */
    private static CaptionStyleCompat fromCaptionStyleV21(CaptioningManager.CaptionStyle captionStyle) {
        return new CaptionStyleCompat(
            captionStyle.hasForegroundColor() ? captionStyle.foregroundColor : DEFAULT.foregroundColor, 
            captionStyle.hasBackgroundColor() ? captionStyle.backgroundColor : DEFAULT.backgroundColor,
            captionStyle.hasWindowColor() ? captionStyle.windowColor : DEFAULT.windowColor,
            captionStyle.hasEdgeType() ? captionStyle.edgeType : DEFAULT.edgeType,
            captionStyle.hasEdgeColor() ? captionStyle.edgeColor : DEFAULT.edgeColor,
            captionStyle.getTypeface()
        );
    }
}
