/*
 * Fluent helper that applies sizing, fonts, colors, HTML, links and keyboard control to the single
 * TextView held by ViewUtilEngine. Most chained methods fetch the view first and, when it is null,
 * return this untouched, so a chain keeps running even if the view is gone. Sizes given in sp are
 * converted through BelsatroUtil.text(), and hex colors from BelsatroStyle go through
 * BelsatroUtil.color(). The keyboard overrides delegate to KeyboardEngineUtil, and style() runs
 * the parent's styling before it sets the text-specific properties.
 */
package com.belsatro.sdk.util.engine;

import com.belsatro.sdk.R;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;

import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;

import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.font.FontManager;


public class TextUtilEngine extends ViewUtilEngine<TextView> implements KeyboardUtilEngine {
    /**
     * The constructor is package-private, so instances are created only from within this package.
     */
    TextUtilEngine(TextView view) {
        super(view);
    }

    public TextUtilEngine setTextSizePx(int sizePx) {
        TextView view = getView();
        if (view == null) return this;
        // COMPLEX_UNIT_PX sets the size in raw pixels, without the sp scaling by font preference.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx);
        return this;
    }

    public TextUtilEngine setTextSizeSp(int sizeSp) {
        TextView view = getView();
        if (view == null) return this;
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        return this;
    }

    public TextUtilEngine setFontStyle(String fontStyle) {
        TextView view = getView();
        if (view == null) return this;
        if (TextUtils.isEmpty(fontStyle)) return this;

        // Values other than the three listed are ignored, and the typeface stays as it is.
        switch (fontStyle) {
            case "normal":
                // Rebuilding the typeface with Typeface.create drops any bold or italic already
                // applied, which passing NORMAL to setTypeface alone would not undo.
                view.setTypeface(Typeface.create(view.getTypeface(), Typeface.NORMAL), Typeface.NORMAL);
                break;
            case "bold":
                // The two-argument setTypeface fakes bold when the current family has no bold
                // face.
                view.setTypeface(view.getTypeface(), Typeface.BOLD);
                break;
            case "italic":
                view.setTypeface(view.getTypeface(), Typeface.ITALIC);
                break;
        }

        return this;
    }

    public TextUtilEngine setFont(String fontFamily, int fontStyle) {
        TextView view = getView();
        if (view == null) return this;
        FontManager.getInstance().applyFontStyle(view, fontFamily, fontStyle);
        return this;
    }

    public TextUtilEngine setTextColor(BelsatroStyle style, @ColorInt int defaultColor) {
        TextView view = getView();
        if (view == null) return this;

        @ColorInt int textColor = defaultColor;

        if (style != null) {
            String textColorHex = style.getText_color();
            // A non-empty hex in the style overrides the default; null or empty text keeps
            // defaultColor.
            if (!TextUtils.isEmpty(textColorHex)) textColor = BelsatroUtil.color().hexToColor(textColorHex);
        }

        view.setTextColor(textColor);
        return this;
    }

    public TextUtilEngine setTextSize(BelsatroStyle style, int defaultSizePx) {
        TextView view = getView();
        if (view == null) return this;

        int textSize = defaultSizePx;

        // A null style maps to -1, so it falls through to the default the same way as a zero or
        // negative style size.
        int styleTextSize = style != null ? style.getText_size() : -1;
        // Style sizes are in sp and are converted to px, so for example a style size of 16 becomes
        // 16 sp scaled by the display density.
        if (styleTextSize > 0) textSize = BelsatroUtil.text().spToPx(styleTextSize);

        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        return this;
    }

    public TextUtilEngine textColor(@ColorInt int newColor) {
        TextView view = getView();
        if (view == null) return this;

        // A detached view cannot run a visible animation, so the color is set at once.
        if (!view.isAttachedToWindow()) {
            view.setTextColor(newColor);
            return this;
        }

        @ColorInt int currentTextColor = view.getCurrentTextColor();
        // An equal color returns early, so no animator is started.
        if (currentTextColor == newColor) return this;

        // The "textColor" property drives setTextColor(int), and ArgbEvaluator blends each channel
        // between the two colors over 300 ms.
        ObjectAnimator animation = ObjectAnimator
                .ofPropertyValuesHolder(view, PropertyValuesHolder.ofObject("textColor", new ArgbEvaluator(), currentTextColor, newColor));

        animation.setDuration(300);
        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        animation.start();
        return this;
    }

    public TextUtilEngine animateTextSizeChange(int newSizeSp) {
        TextView view = getView();
        if (view == null) return this;

        // The "textSize" property calls setTextSize(float), which reads the value as sp, so the
        // current pixel size is converted to sp first to keep the start value on the same scale.
        float currentSizeSp = BelsatroUtil.text().pxToSp(view.getTextSize());
        ObjectAnimator animation = ObjectAnimator
                .ofFloat(view, "textSize", currentSizeSp, newSizeSp);
        animation.setDuration(400);
        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        animation.start();
        return this;
    }

    public TextUtilEngine formatNumber(long value) {
        TextView view = getView();
        if (view == null) return this;
        view.setText(BelsatroUtil.text().formatNumber(value));
        return this;
    }

    public TextUtilEngine html(String htmlString) {
        TextView view = getView();
        if (view == null) return this;

        // Null becomes an empty string so that fromHtml always receives text.
        if (TextUtils.isEmpty(htmlString)) htmlString = "";

        Spanned spanned;
        // FROM_HTML_MODE_COMPACT needs API 24; older releases fall back to the single-argument
        // fromHtml.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            spanned = Html.fromHtml(htmlString, Html.FROM_HTML_MODE_COMPACT);
        } else {
            spanned = Html.fromHtml(htmlString);
        }

        view.setText(spanned);
        return this;
    }

    /**
     * Stops links from reacting to clicks by clearing the movement method.
     */
    public TextUtilEngine makeLinksNotClickable() {
        final TextView view = getView();
        if (view == null) return this;

        view.setMovementMethod(null);
        view.setFocusable(true);

        return this;
    }

    public TextUtilEngine makeLinksClickable() {
        TextView view = getView();
        if (view == null) return this;

        // LinkMovementMethod routes taps on URL spans to their links; without it, spans show but
        // do not react.
        view.setMovementMethod(LinkMovementMethod.getInstance());
        return this;
    }

    public TextUtilEngine linkify() {
        TextView view = getView();
        if (view == null) return this;

        // The pattern matches runs starting with "www" or an http/https scheme; the empty scheme
        // list leaves the URL text as urlTransformer returns it.
        Linkify.addLinks(view, Pattern.compile("((w){3}|(http[s]?:\\/\\/))[^\b|^\n|^ ]*"), "", null, urlTransformer);
        return this;
    }

    // Prefixes links without a scheme with "http://"
    private final Linkify.TransformFilter urlTransformer = new Linkify.TransformFilter() {
        public String transformUrl(final Matcher match, final String url) {
            if (!TextUtils.isEmpty(url) && !url.startsWith("http"))
                return "http://" + url;
            return url;
        }
    };

    /**
     * Recursive change text color of all TextView childs of view.
     *
     * @param view          any view from root view tree
     * @param color         text color
     * @param hintColor     hint color
     * @param tintImages    tint images with color
     * @param ignoredViewId ignored view elements by id
     */
    private void recursiveTextColor(View view, int color, int hintColor, boolean tintImages, Set<Integer> ignoredViewId) {
        // An ignored id stops at that view, so none of its descendants are recolored either.
        if (view == null) return;
        if (ignoredViewId != null && ignoredViewId.contains(view.getId())) return;
        if (view instanceof ViewGroup) {
            int childCount = ((ViewGroup) view).getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = ((ViewGroup) view).getChildAt(i);
                recursiveTextColor(child, color, hintColor, tintImages, ignoredViewId);
            }
        } else if (view instanceof Button) {
            // Buttons keep their own colors
        } else if (view instanceof TextView) {
            ((TextView) view).setTextColor(color);
            ((TextView) view).setHintTextColor(hintColor);
        } else if (tintImages && view instanceof ImageView) {
            ((ImageView) view).setColorFilter(color);
        }
    }

    /**
     * Change TextView elements inside given view.
     *
     * @param color         text color
     * @param tintImages    tint images with color
     * @param ignoredViewId ignored view elements by id
     */
    public TextUtilEngine setViewGroupTextColor(int color, boolean tintImages, Set<Integer> ignoredViewId) {
        View view = getView();
        if (view == null) return this;

        // 0xB2 is 178 of 255, about 70% opacity, so for example the color 0xFF112233 yields the
        // hint 0xB2112233.
        int alpha = 0xB2;
        int hintColor = Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
        recursiveTextColor(view, color, hintColor, tintImages, ignoredViewId);
        return this;
    }

    @Override
    public void openKeyboard(Activity activity) {
        // Passes this engine along with the call; the activity can differ from the view's own
        // context.
        KeyboardEngineUtil.openKeyboard(this, activity);
    }

    @Override
    public void hideKeyboard(View view) {
        KeyboardEngineUtil.hideKeyboard(this, view);
    }

    @Override
    public void toggleKeyboard(View view, boolean show) {
        KeyboardEngineUtil.toggleKeyboard(this, view, show);
    }

    @Override
    @SuppressLint("WrongConstant")
    public TextUtilEngine style(BelsatroStyle style) {
        // The parent styling runs before the null checks, so it is applied even when the text view
        // or style is missing.
        super.style(style);
        TextView view = getView();
        if (view == null) return this;
        if (style == null) return this;
        // An empty text color falls back to black rather than to the view's current color.
        view.setTextColor(TextUtils.isEmpty(style.getText_color()) ? Color.BLACK : BelsatroUtil.color().hexToColor(style.getText_color()));
        FontManager.getInstance().applyFontWithStyleName(view, style.getText_font(), style.getText_style());

        // A positive style size is in sp; otherwise the size resets to the text_size_default
        // dimension resource.
        if (style.getText_size() > 0) {
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, BelsatroUtil.text().spToPx(style.getText_size()));
        } else {
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, view.getResources().getDimensionPixelSize(R.dimen.text_size_default));
        }

        // Gravity is derived from the style by BelsatroUtil.view().
        int textGravity = BelsatroUtil.view().getGravity(style);
        view.setGravity(textGravity);
        return this;
    }

    /**
     * Uses the engine's own view instead of a passed one and returns this, so it can sit inside a
     * chain.
     */
    public TextUtilEngine toggleKeyboard(boolean show) {
        TextView view = getView();
        if (view == null) return this;

        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (show) {
            // Focus comes first because showSoftInput acts only for the focused view.
            view.requestFocus();
            if (imm != null) {
                imm.showSoftInput(view, 0);
            }
        } else {
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }

        return this;
    }
}
