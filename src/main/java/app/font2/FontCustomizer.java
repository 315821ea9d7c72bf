/*
 * Maps a font family name to a font bundled with the app, loaded through ResourcesCompat, so a
 * TypefaceProvider caller gets the app's own typefaces. Many aliases lead to the same resource.
 * For the regular display, text and commuters families, the style argument picks bold only when it
 * equals Typeface.BOLD. Every other weight (light, medium, super, black, book, heavy and the extra
 * weights) ignores style. A name with no matching label returns null, leaving the choice to the
 * caller.
 */
package app.font2;

import android.content.Context;
import android.graphics.Typeface;

import androidx.core.content.res.ResourcesCompat;

import com.belsatro.missuniverse.R;

import app.font.TypefaceProvider;
import app.log.Logger2;

public class FontCustomizer implements TypefaceProvider {
    @Override
    public Typeface loadTypeface(Context context, String familyName, int style) {
        // Logged before matching, so names that match no label also show up in the debug log with
        // their requested style.
        Logger2.logDebug("MissUniverseFontCustomizer", "Customize font name[%s] style[%d]", familyName, style);

        // Matching is case-insensitive only through this lowercasing, so every case label must be
        // written in lower case. A null familyName throws NullPointerException here.
        switch (familyName.toLowerCase()) {
            // The comparison is exact, so BOLD_ITALIC (3) is not equal to BOLD (1) and gets the
            // regular face; ITALIC and NORMAL get regular too.
            case "gt":
                return style == Typeface.BOLD ? ResourcesCompat.getFont(context, R.font.gt_super_display_bold) : ResourcesCompat.getFont(context, R.font.gt_super_display_regular);

            // Fixed-weight aliases such as this one return the same face whatever style is asked
            // for.
            case "gt light":
                return ResourcesCompat.getFont(context, R.font.gt_super_display_light);

            case "gt super":
                return style == Typeface.BOLD ? ResourcesCompat.getFont(context, R.font.gt_super_display_bold) : ResourcesCompat.getFont(context, R.font.gt_super_display_regular);

            case "gt display light":
                return ResourcesCompat.getFont(context, R.font.gt_super_display_light);

            case "gt medium":
                return ResourcesCompat.getFont(context, R.font.gt_super_display_medium);

            case "gt super medium":
                return ResourcesCompat.getFont(context, R.font.gt_super_display_medium);

            case "gt display medium":
                return ResourcesCompat.getFont(context, R.font.gt_super_display_medium);

            case "gt super display medium":
                return ResourcesCompat.getFont(context, R.font.gt_super_display_medium);

            case "gt super display super":
                return ResourcesCompat.getFont(context, R.font.gt_super_display_super);

            case "gt display super":
                return ResourcesCompat.getFont(context, R.font.gt_super_display_super);

            case "gt super light":
                return ResourcesCompat.getFont(context, R.font.gt_super_display_light);

            case "gt super display regular":
                return style == Typeface.BOLD ? ResourcesCompat.getFont(context, R.font.gt_super_display_bold) : ResourcesCompat.getFont(context, R.font.gt_super_display_regular);

            case "gt super display light":
                return ResourcesCompat.getFont(context, R.font.gt_super_display_light);

            case "gt super display":
                return style == Typeface.BOLD ? ResourcesCompat.getFont(context, R.font.gt_super_display_bold) : ResourcesCompat.getFont(context, R.font.gt_super_display_regular);

            case "gt display":
                return style == Typeface.BOLD ? ResourcesCompat.getFont(context, R.font.gt_super_display_bold) : ResourcesCompat.getFont(context, R.font.gt_super_display_regular);

            // The text family mirrors the display family, with its own bold/regular pair for the
            // plain names and fixed faces for medium, black and book.
            case "gt super text regular":
                return style == Typeface.BOLD ? ResourcesCompat.getFont(context, R.font.gt_super_text_bold) : ResourcesCompat.getFont(context, R.font.gt_super_text_regular);

            case "gt text medium":
                return ResourcesCompat.getFont(context, R.font.gt_super_text_medium);

            case "gt super text medium":
                return ResourcesCompat.getFont(context, R.font.gt_super_text_medium);

            case "gt text black":
                return ResourcesCompat.getFont(context, R.font.gt_super_text_black);

            case "gt super text black":
                return ResourcesCompat.getFont(context, R.font.gt_super_text_black);

            case "gt text book":
                return ResourcesCompat.getFont(context, R.font.gt_super_text_book);

            case "gt super text book":
                return ResourcesCompat.getFont(context, R.font.gt_super_text_book);

            case "gt text":
                return style == Typeface.BOLD ? ResourcesCompat.getFont(context, R.font.gt_super_text_bold) : ResourcesCompat.getFont(context, R.font.gt_super_text_regular);

            case "gt super text":
                return style == Typeface.BOLD ? ResourcesCompat.getFont(context, R.font.gt_super_text_bold) : ResourcesCompat.getFont(context, R.font.gt_super_text_regular);

            // The plain and "regular" commuters names choose bold or regular by style; the heavy,
            // light and extra weights below ignore style.
            case "commuters sans":
                return style == Typeface.BOLD ? ResourcesCompat.getFont(context, R.font.commuters_sans_bold) : ResourcesCompat.getFont(context, R.font.commuters_sans_regular);

            case "commuters sans regular":
                return style == Typeface.BOLD ? ResourcesCompat.getFont(context, R.font.commuters_sans_bold) : ResourcesCompat.getFont(context, R.font.commuters_sans_regular);

            case "commuters sans heavy":
                return ResourcesCompat.getFont(context, R.font.commuters_sans_heavy);

            case "commuters sans light":
                return ResourcesCompat.getFont(context, R.font.commuters_sans_light);

            case "commuters sans extra light":
                return ResourcesCompat.getFont(context, R.font.commuters_sans_extralight);

            case "commuters sans extra bold":
                return ResourcesCompat.getFont(context, R.font.commuters_sans_extrabold);

            // Unknown names, including an empty string, end here and return null.
            default:
                return null;
        }
    }
}
