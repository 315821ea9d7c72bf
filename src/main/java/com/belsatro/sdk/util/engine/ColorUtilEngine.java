package com.belsatro.sdk.util.engine;

import com.belsatro.sdk.R;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.ProgressBar;

import androidx.annotation.AttrRes;
import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.core.BelsatroSettings;

public class ColorUtilEngine {

    /**
     * Convert given color integer value to hexadecimal text.
     *
     * @param i Color int to get hex value from.
     * @return Hexadecimal format of given integer.
     */
    public String colorToHex(int i) {
        // Pads to 8 hex digits with alpha first: 0xFF00FF00 gives "#FF00FF00". Negative ints print
        // as their unsigned bits.
        return String.format("#%08X", i);
    }

    /**
     * Get integer value of a color resource id.
     *
     * @param resId Color resource id to fetch std color integer from.
     * @return Std color value.
     */
    public int getColorFromResource(@ColorRes int resId) {
        Context context = BelsatroSettings.getContext();
        // Resolved against the application context, not an activity.
        return context.getResources().getColor(resId);
    }

    /**
     * Get color that is related to the given color. The color follows good contrast design rules.
     *
     * @param color Color to get contrast color for.
     * @return Color that has better contrast than the given color.
     */
    public int getContrastColor(int color) {
        // Dark colors pair with white and light ones with black.
        if (isDarkColor(color)) return Color.WHITE;
        return Color.BLACK;
    }

    /**
     * Get darker version of given color for given ratio.
     *
     * @param color Color to change darkness.
     * @param ratio Ratio to darken the color.
     * @return The darkened version of given color.
     */
    public int getDarkerColor(int color, float ratio) {
        int a = Color.alpha(color);

        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);

        // Alpha is kept and each channel is truncated toward zero. Example: ratio 0.8 on red 200
        // gives 160. The max(…, 0) keeps a negative ratio from going below 0.
        return Color.argb(a, Math.max((int) (r * ratio), 0), Math.max((int) (g * ratio), 0), Math.max((int) (b * ratio), 0));
    }

    /**
     * Get int value of desired indentifiable android color theme int.
     *
     * @param colorId Identifiable color theme int to get color value for.
     * @return Color value in integer form.
     */
    public int getThemeColor(@AttrRes int colorId) {
        TypedValue typedValue = new TypedValue();
        BelsatroSettings.getContext().getTheme().resolveAttribute(colorId, typedValue, true);
        // If the attribute is not in the theme, data stays at its default of 0.
        return typedValue.data;
    }

    /**
     * Get intage value of given hex color.
     *
     * @param color Hexadecimal color text.
     * @return The integer value of the given Hexadecimal color text.
     */
    public int hexToColor(String color) {
        // Null or empty gives black. Any other text must be a format Color.parseColor accepts, or
        // it throws IllegalArgumentException.
        if (TextUtils.isEmpty(color)) return Color.BLACK;
        return Color.parseColor(color);
    }

    /**
     * Helper method to measure if given color is dark or not, based on its perceived brightness.
     *
     * @param color Color to check.
     * @return Is the color dark or not.
     */
    public boolean isDarkColor(int color) {
        // Transparent would otherwise score brightness 0 and count as dark.
        if (color == Color.TRANSPARENT || color == Color.WHITE) {
            return false;
        }
        // Weighted channel sum. Pure red (255,0,0) scores 76.2 and is dark; grey (200,200,200)
        // scores 200 and is light. The limit of 180 counts as dark.
        double brightness = (Color.red(color) * 299.0 + Color.green(color) * 587.0 + Color.blue(color) * 114.0) / 1000.0;
        return brightness <= 180.0;
    }

    /**
     * Force set color for given spinner.
     *
     * @param view        Progress bar view to set color for.
     * @param themeColor Color to be set for the progress bar.
     */
    public void setupSpinnerColor(final ProgressBar view, @ColorInt int themeColor) {
        if (view == null) return;
        Drawable indeterminateDrawable = view.getIndeterminateDrawable();
        if (indeterminateDrawable == null) return;
        // mutate() keeps the filter from reaching other views that share this drawable's state.
        final Drawable drawable = indeterminateDrawable.mutate();
        drawable.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        view.setIndeterminateDrawable(drawable);
    }

    /**
     * Force set color for given spinner.
     *
     * @param view         Progress bar view to set color for.
     * @param colorResource Color resource to be set for the progress bar.
     */
    public void setupSpinnerColorResource(final ProgressBar view, final @ColorRes int colorResource) {
        if (view == null) return;
        @ColorInt final int color = ContextCompat.getColor(view.getContext(), colorResource);
        view.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Force set color for given swipe container.
     *
     * @param container Swipe container to set the color for.
     */
    public void setupSwipeColors(SwipeRefreshLayout container) {
        // container must be non-null.
        container.setColorSchemeResources(R.color.SWIPE_COLOR_1, R.color.SWIPE_COLOR_2);
    }
}
