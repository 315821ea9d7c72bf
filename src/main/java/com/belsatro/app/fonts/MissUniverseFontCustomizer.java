/*
 * Maps a font name requested by text styling to a bundled font resource. The name is lower-cased
 * first, so matching ignores case, and several alias spellings lead to the same file. For the
 * regular commuters sans, gt super display and gt super text entries, typefaceStyle chooses a bold
 * file; every other weight ignores the style. A name that matches no case returns null.
 */
package com.belsatro.app.fonts;

import android.content.Context;
import android.graphics.Typeface;

import androidx.core.content.res.ResourcesCompat;

import com.belsatro.missuniverse.R;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.util.text.BelsatroFontCustomizer;

public class MissUniverseFontCustomizer implements BelsatroFontCustomizer {

    private final static String TAG = "MissGermanFontCustomizer";

    @Override
    public Typeface getTypeFace( Context context, String fontName, int typefaceStyle ) throws Exception {
        // Logs the name and style before lower-casing, so the log shows the caller's original
        // spelling.
        QLog.d( TAG, "Customize font name[%s] style[%d]", fontName, typefaceStyle );
        Typeface typeface = null;
        // A null fontName throws NullPointerException here, which propagates through the throws
        // clause. Otherwise "GT Super Text" and "gt super text" reach the same case.
        fontName = fontName.toLowerCase();
        switch ( fontName ) {
            case "commuters sans heavy":
                typeface = ResourcesCompat.getFont( context, R.font.commuters_sans_heavy );
                break;
            case "commuters sans light":
                typeface = ResourcesCompat.getFont( context, R.font.commuters_sans_light );
                break;
            case "commuters sans extra bold":
                typeface = ResourcesCompat.getFont( context, R.font.commuters_sans_extrabold );
                break;
            case "commuters sans extra light":
                typeface = ResourcesCompat.getFont( context, R.font.commuters_sans_extralight );
                break;
            case "commuters sans":
            case "commuters sans regular":
                // Only a style equal to Typeface.BOLD picks the bold file. BOLD_ITALIC or ITALIC
                // get the regular file, because this is an equality test, not a bit test.
                if ( typefaceStyle == Typeface.BOLD ) {
                    typeface = ResourcesCompat.getFont( context, R.font.commuters_sans_bold );
                } else{
                    typeface = ResourcesCompat.getFont( context, R.font.commuters_sans_regular );
                }
                break;
            // The bare "gt" and "gt display" aliases resolve to the display family, not the text
            // family; text needs "text" in the name.
            case "gt":
            case "gt display":
            case "gt super":
            case "gt super display":
            case "gt super display regular":
                if ( typefaceStyle == Typeface.BOLD ) {
                    typeface = ResourcesCompat.getFont( context, R.font.gt_super_display_bold );
                } else{
                    typeface = ResourcesCompat.getFont( context, R.font.gt_super_display_regular );
                }
                break;

            // Medium has a single file, so bold requests get medium too.
            case "gt display medium":
            case "gt medium":
            case "gt super display medium":
            case "gt super medium":
                typeface = ResourcesCompat.getFont( context, R.font.gt_super_display_medium );
                break;

            // The text family follows the same bold-or-regular rule as its display counterpart.
            case "gt super text":
            case "gt super text regular":
            case "gt text":
                if ( typefaceStyle == Typeface.BOLD ) {
                    typeface = ResourcesCompat.getFont( context, R.font.gt_super_text_bold );
                } else{
                    typeface = ResourcesCompat.getFont( context, R.font.gt_super_text_regular );
                }
                break;

            case "gt super text medium":
            case "gt text medium":
                typeface = ResourcesCompat.getFont( context, R.font.gt_super_text_medium );
                break;

            // Black and book weights each map to one file and ignore typefaceStyle.
            case "gt super text black":
            case "gt text black":
                typeface = ResourcesCompat.getFont( context, R.font.gt_super_text_black );
                break;

            case "gt text book":
            case "gt super text book":
                typeface = ResourcesCompat.getFont( context, R.font.gt_super_text_book );
                break;

            // Light accepts the family name with or without "super" and "display".
            case "gt super display light":
            case "gt display light":
            case "gt light":
            case "gt super light":
                typeface = ResourcesCompat.getFont( context, R.font.gt_super_display_light );
                break;
            case "gt super display super":
            case "gt display super":
                typeface = ResourcesCompat.getFont( context, R.font.gt_super_display_super );
                break;
        }
        // Stays null for any unmatched name.
        return typeface;
    }
}
