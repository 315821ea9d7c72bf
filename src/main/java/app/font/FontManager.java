/*
 * Applies typefaces to TextViews by font name and Android style code, through a process-wide
 * singleton that init() must create before getInstance() is called. Lookups go through
 * getTypeface, which tries a per-name-and-style cache, then the optional TypefaceProvider, then
 * resolveTypeface, which maps well-known family names to system typefaces. Resolved typefaces stay
 * cached for the life of the instance, so a provider set later does not change name-style pairs
 * already resolved. The recursive variant walks a view tree and applies one font throughout.
 */
package app.font;

import com.belsatro.sdk.R;
import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.core.BelsatroSettings;
import app.log.Logger2;

import java.util.HashMap;
import java.util.Map;

import util.StringUtils;

public class FontManager {

    /**
     * Keys are "name-style" strings built by cacheTypeface. For example, "serif" with BOLD (1)
     * gives "serif-1", so each style of a family is cached separately.
     */
    private final Map cache = new HashMap();

    /**
     * Optional; when null, only the system fallbacks in resolveTypeface are used.
     */
    private TypefaceProvider provider;

    private static FontManager instance;

    /**
     * Asks the provider with the application context from BelsatroSettings, and if that yields
     * nothing, maps the name to a system family. Any non-empty name not listed falls to DEFAULT,
     * so null comes back only for a null or empty name with no provider result.
     */
    @Nullable
    private Typeface resolveTypeface(@Nullable String inputName, int inputStyle) {
        Typeface typeface = null;

        if (provider != null) {
            try {
                typeface = provider.loadTypeface(BelsatroSettings.getContext(), inputName, inputStyle);
            } catch (Exception e) {
                Logger2.logWarnThrowable(e, "CFU", "Error loading font[%s] style[%s]", inputName, inputStyle);
            }
        }

        // fallbacks to the system typefaces
        if (typeface == null && !StringUtils.isNullOrEmpty(inputName)) {
            // Matching is case-sensitive: "Serif" is not "serif", so it resolves to DEFAULT.
            switch (inputName) {
                case "mono":
                case "monospace":
                case "mono-space":
                    typeface = Typeface.MONOSPACE;
                    cacheTypeface(inputName, inputStyle, typeface);
                    break;
                case "sans":
                case "sans_serif":
                case "sansserif":
                case "sans-serif":
                    typeface = Typeface.SANS_SERIF;
                    cacheTypeface(inputName, inputStyle, typeface);
                    break;
                case "serif":
                    typeface = Typeface.SERIF;
                    cacheTypeface(inputName, inputStyle, typeface);
                    break;
                case "normal":
                case "default":
                default:
                    typeface = Typeface.DEFAULT;
                    cacheTypeface(inputName, inputStyle, typeface);
                    break;
            }

        }

        if (typeface != null) {
            Logger2.logDebug("CFU", "getFont(%s) name[%s]", inputName, inputName);
        } else {
            Logger2.logDebug("CFU", "No font for: %s", inputName);
        }

        return typeface;
    }

    public static FontManager getInstance() {
        if (instance == null) {
            // There is no lazy creation; init() must have run first.
            throw new IllegalStateException("CFU has not been initialized!");
        }
        return instance;
    }

    private void cacheTypeface(@NonNull String inputName, int inputStyle, @Nullable Typeface typeface) {
        cache.put(String.format("%s-%d", inputName, inputStyle), typeface);
    }

    @Nullable
    private Typeface getCachedTypeface(@NonNull String inputName, int inputStyle) {
        return (Typeface) cache.get(String.format("%s-%d", inputName, inputStyle));
    }

    /**
     * Tries the cache, then the provider with the caller's context, then resolveTypeface. A
     * non-null result is cached under the name and style, so the next call for the same pair
     * returns it straight from the map.
     */
    @Nullable
    private Typeface getTypeface(@NonNull Context context, @Nullable String inputName, int inputStyle) {
        Typeface appFont = getCachedTypeface(inputName, inputStyle);
        if (appFont != null) return appFont;

        Typeface typeface = null;

        if (provider != null) {
            try {
                typeface = provider.loadTypeface(context, inputName, inputStyle);
            } catch (Exception e) {
                Logger2.logWarnThrowable(e, "CFU", "Error loading font[%s] style[%s]", inputName, inputStyle);
            }
        }

        if (typeface == null) {
            typeface = resolveTypeface(inputName, inputStyle);
        }

        if (typeface != null) {
            cacheTypeface(inputName, inputStyle, typeface);
        }

        return typeface;
    }


    public static void init() {
        // A second init() fails instead of replacing the instance, so the cache and provider of
        // the first instance are kept.
        if (instance != null) {
            throw new IllegalStateException("CFU is already initialized");
        }
        instance = new FontManager();
    }

    public int toStyleCode(@Nullable String styleName) {
        if (StringUtils.isNullOrEmpty(styleName)) {
            return Typeface.NORMAL;
        }

        // Only the exact lowercase "normal", "italic" and "bold" are recognized; anything else,
        // such as "Bold" or "bold_italic", falls to NORMAL.
        switch (styleName) {
            default:
            case "normal":
                return Typeface.NORMAL;
            case "italic":
                return Typeface.ITALIC;
            case "bold":
                return Typeface.BOLD;
        }
    }

    /**
     * <p>
     * Apply font for textView without style.
     * </p>
     *
     * @param textView TextView to apply font to.
     * @param fontName should be same as cache key
     */
    public void applyFont(@NonNull TextView textView, @Nullable String fontName) {
        applyFontStyle(textView, fontName, Typeface.NORMAL);
    }

    /**
     * <p>
     * Apply font for textView with style.
     * For more information about styles see toStyleCode() method.
     * </p>
     *
     * @param textView TextView to apply font to.
     * @param fontName font name to look up
     * @param fontStyleCode - Normal, bold, italic...
     */
    public void applyFontStyle(@NonNull TextView textView, @Nullable String fontName, int fontStyleCode) {
        final Context context = textView.getContext();

        // An empty or null name means no custom font: the view gets the default family in the
        // requested style, and the font-name tag is left unchanged.
        if (TextUtils.isEmpty(fontName)) {
            textView.setTypeface(Typeface.create((Typeface) null, fontStyleCode));
            return;
        }

        final Typeface typeface = getTypeface(context, fontName, fontStyleCode);
        if (typeface != null) {
            // The style code is passed again so that setTypeface can synthesize bold or italic
            // when the typeface itself lacks that style.
            textView.setTypeface(typeface, fontStyleCode);
            // NOTE set cached name...
            textView.setTag(R.id.font_name_tag, fontName);
        } else {
            // A failed lookup falls back to the default family in the requested style, the same as
            // for an empty name.
            textView.setTypeface(Typeface.create((Typeface) null, fontStyleCode));
        }

    }

    public void applyFontWithStyleName(@NonNull TextView textView, @Nullable String fontName, @Nullable String styleName) {
        applyFontStyle(textView, fontName, toStyleCode(styleName));
    }

    public void setProvider(@Nullable TypefaceProvider typefaceProvider) {
        // Takes effect only for name-style pairs that are not yet cached.
        this.provider = typefaceProvider;
    }

    /**
     * A TextView root gets the font directly. Otherwise ViewGroups are walked depth-first, and
     * every TextView descendant gets the font in NORMAL style. Views that are neither are skipped.
     */
    public void applyFontRecursively(@Nullable View view, @Nullable String fontName) {
        if (view == null) return;

        if (view instanceof TextView) {
            applyFont((TextView) view, fontName);
            return;
        }

        if (!(view instanceof ViewGroup)) return;

        final ViewGroup group = (ViewGroup) view;
        final int count = group.getChildCount();

        for (int i = 0; i < count; i++) {
            final View child = group.getChildAt(i);
            if (child instanceof TextView) {
                applyFont((TextView) child, fontName);
            } else if (child instanceof ViewGroup) {
                applyFontRecursively(child, fontName);
            }
        }
    }
}
