/*
 * Wraps one Android view in a fluent helper. Each instance method reads the view through a weak
 * reference, does nothing once the view is gone, and returns the same helper so calls can be
 * chained. The helpers set margins, padding, sizes, gravity, backgrounds, ripples and visibility,
 * mostly turning BelsatroStyle and BelsatroRectangle dp values into pixels through
 * BelsatroUtil.view() and parsing hex colours through BelsatroUtil.color(). Background-colour
 * changes and visibility toggles keep the last requested value in view tags, so a repeated request
 * is skipped and the next animation starts from the last target. Static helpers build recoloured
 * ripple drawables and turn a drawable's rounded corners into a clip path, with a nested
 * GradientDrawable subclass that records radii so they can be read back below API 24.
 */
package com.belsatro.sdk.util.engine;

import com.belsatro.sdk.R;
import android.animation.ArgbEvaluator;
import android.animation.FloatEvaluator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.view.ViewCompat;

import util.VisibilityListener;

import com.belsatro.sdk.db.realm.model.article.BelsatroRectangle;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.util.view.image.BelsatroParallaxImageView;

import app.log.Logger2;

import app.contest.ui2.ClickableItemBase;

import java.lang.ref.WeakReference;
import java.util.Arrays;

import app.core.BelsatroSettings;


/**
 * V keeps the wrapped view's concrete type, so chained calls return ViewUtilEngine<V> and getView
 * hands back a typed view. Every chaining method returns this, even when the view has been
 * collected, so a chain never breaks on a missing view.
 */
public class ViewUtilEngine<V extends View> {
    private static final String TAG = "ViewEngine";

    /**
     * Held weakly, so a helper kept past the view's lifetime does not keep the view and its
     * context reachable. Every method goes through getView and returns early on null.
     */
    private final WeakReference<V> weakView;

    /**
     * Appends the drawable's outline to path over the bounds l, t, r, b. A GradientDrawable gives
     * a rounded rectangle with its per-corner radii, and any other drawable, including null, gives
     * a plain rectangle. The path is added to, not reset, so any contour already in it stays.
     */
    public static void clipByDrawable(Drawable drawable, Path path, int l, int t, int r, int b) {
        if (drawable instanceof GradientDrawable) {
            GradientDrawable gd = (GradientDrawable) drawable;
            float radii[] = null;
            try {
                // getCornerRadii is public on GradientDrawable only from API 24. Below that, only
                // a GradientDrawableCompat can report the radii it recorded. A
                // NullPointerException raised while reading is caught and leaves radii null.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    radii = gd.getCornerRadii();
                } else {
                    if (gd instanceof ViewUtilEngine.GradientDrawableCompat)
                        radii = ((ViewUtilEngine.GradientDrawableCompat) gd).getCornerRadii();
                }
            } catch (NullPointerException e) {
                // corner radii unavailable, fall back to the single corner radius below
            }

            // With no per-corner array, the single corner radius is spread over all eight slots
            // (an x and a y for each of the four corners). Below API 24 a plain GradientDrawable
            // leaves the new array at its default zeros, which gives square corners.
            if (radii == null) {
                radii = new float[8];
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // Example: getCornerRadius() of 12 fills the array with eight 12s, so every
                    // corner becomes a 12 by 12 arc.
                    Arrays.fill(radii, gd.getCornerRadius());
                } else {
                    if (gd instanceof ViewUtilEngine.GradientDrawableCompat)
                        Arrays.fill(radii, ((ViewUtilEngine.GradientDrawableCompat) gd).getCornerRadius());
                }
            }
            path.addRoundRect(l, t, r, b, radii, Path.Direction.CW);
        } else {
            path.addRect(l, t, r, b, Path.Direction.CW);
        }
    }

    /**
     * Loads a fresh copy of R.drawable.ripple and recolours it. The layer with id rippleLayer gets
     * bgColor and the shape, the android mask layer gets maskColor and the shape, and the ripple
     * itself gets rippleColor. mutate() keeps these changes off the constant state shared with
     * other drawables loaded from the same resource. A missing layer, or one that is not a
     * GradientDrawable, is left as loaded. A resource that is not a LayerDrawable is returned
     * unchanged.
     */
    public static Drawable createRippleDrawable(Context context, int bgColor, int rippleColor, int maskColor, int gradientDrawableShape) {
        Drawable ripple = context.getResources().getDrawable(R.drawable.ripple).mutate();
        if (ripple instanceof LayerDrawable) {
            LayerDrawable layerDrawable = (LayerDrawable) ripple;
            Drawable bg = layerDrawable.findDrawableByLayerId(R.id.rippleLayer);
            if (bg instanceof GradientDrawable) {
                GradientDrawable gradientDrawable = (GradientDrawable) bg;
                gradientDrawable.setColor(bgColor);
                gradientDrawable.setShape(gradientDrawableShape);
            }
            Drawable maskDrawable = layerDrawable.findDrawableByLayerId(android.R.id.mask);
            if (maskDrawable instanceof GradientDrawable) {
                GradientDrawable gradientDrawable = (GradientDrawable) maskDrawable;
                gradientDrawable.setColor(maskColor);
                gradientDrawable.setShape(gradientDrawableShape);
            }
            // RippleDrawable extends LayerDrawable, so the same object is checked again here to
            // reach setColor.
            if (layerDrawable instanceof RippleDrawable) {
                RippleDrawable rippleDrawable = (RippleDrawable) layerDrawable;
                // An opaque ripple colour (alpha 255) is given alpha 140 and keeps its RGB, so
                // 0xFF2196F3 becomes 0x8C2196F3. Colours that are already translucent are used as
                // given.
                if (Color.alpha(rippleColor) >= 255) {
                    rippleColor = Color.argb(140, Color.red(rippleColor), Color.green(rippleColor), Color.blue(rippleColor));
                }
                rippleDrawable.setColor(ColorStateList.valueOf(rippleColor));
            }
        }
        return ripple;
    }

    /**
     * Sets the layout width to the smaller of maxWidth and the window width, then returns that
     * value. Example: maxWidth 1200 on a 1080-pixel window gives 1080. If the result is 0 or less,
     * the existing width stays, but the params are still reapplied. A view without layout params
     * is left alone and 0 is returned.
     */
    public static int setupViewWidth(View v, int maxWidth) {
        ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
        int width = 0;
        if (layoutParams != null) {
            int screenWidth = BelsatroUtil.view().getWindowWidth(v.getContext());
            Logger2.logDebug(TAG, "screenWidth: %d", screenWidth);

            width = Math.min(maxWidth, screenWidth);
            if (width > 0)
                layoutParams.width = width;

            Logger2.logDebug(TAG, "setupViewWidth[%d, %d]", layoutParams.width, layoutParams.height);
            v.setLayoutParams(layoutParams);
        }
        return width;
    }

    /**
     * Package-private, so helpers are created only from inside this package.
     */
    ViewUtilEngine(V v) {
        weakView = new WeakReference<>(v);
    }

    /**
     * Returns null once the view has been garbage-collected; every caller checks for this before
     * touching the view.
     */
    V getView() {
        return weakView == null ? null : weakView.get();
    }

    /**
     * Goes through View.setBackgroundColor, which replaces a ripple or rounded background set by
     * the methods below with a plain colour.
     */
    public ViewUtilEngine<V> applyBackgroundColor(int backgroundColor) {
        V v = getView();
        if (v == null)
            return this;

        v.setBackgroundColor(backgroundColor);
        return this;
    }

    /**
     * Converts each dp side to pixels and applies all four through setMargin. A null rectangle
     * sets every margin to 0 rather than leaving the margins unchanged. No view check is needed
     * here, because each single-side setter already does nothing when the view or its margin
     * params are missing.
     */
    public ViewUtilEngine<V> applyMargin(BelsatroRectangle belsatroRectangle) {
        if (belsatroRectangle != null) {
            int l = BelsatroUtil.view().dpToPx(belsatroRectangle.getLeft());
            int t = BelsatroUtil.view().dpToPx(belsatroRectangle.getTop());
            int r = BelsatroUtil.view().dpToPx(belsatroRectangle.getRight());
            int b = BelsatroUtil.view().dpToPx(belsatroRectangle.getBottom());
            setMargin(l, t, r, b);
        } else {
            setMargin(0, 0, 0, 0);
        }
        return this;
    }

    /**
     * A null rectangle clears the padding to 0 on every side.
     */
    public ViewUtilEngine<V> applyPadding(BelsatroRectangle belsatroRectangle) {
        V v = getView();
        if (v == null)
            return this;

        if (belsatroRectangle != null) {
            int l = BelsatroUtil.view().dpToPx(belsatroRectangle.getLeft());
            int t = BelsatroUtil.view().dpToPx(belsatroRectangle.getTop());
            int r = BelsatroUtil.view().dpToPx(belsatroRectangle.getRight());
            int b = BelsatroUtil.view().dpToPx(belsatroRectangle.getBottom());
            v.setPadding(l, t, r, b);
        } else {
            v.setPadding(0, 0, 0, 0);
        }
        return this;
    }

    /**
     * Replaces the background with a rectangle filled with the style's background colour. When the
     * style has corner radii, the rectangle is rounded and the view is clipped to it.
     */
    public ViewUtilEngine<V> applyRadiusBackground(BelsatroStyle belsatroStyle) {
        V v = getView();
        if (v == null)
            return this;

        // A null style or a missing colour gives transparent. hexToColor runs only when the colour
        // string is non-null.
        int color = belsatroStyle != null && belsatroStyle.getBackground_color() != null ? BelsatroUtil.color().hexToColor(belsatroStyle.getBackground_color()) : Color.TRANSPARENT;

        if (v.getElevation() > 0 && color == Color.TRANSPARENT) { // elevated views default to a white background
            color = Color.WHITE;
        }

        // The compat subclass records the radii, so clipByDrawable can read them back on devices
        // below API 24.
        GradientDrawable gradientDrawable = new GradientDrawableCompat();
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        gradientDrawable.setColor(color);

        if (belsatroStyle != null && belsatroStyle.getCorner_radiuses() != null) {
            BelsatroRectangle corners = belsatroStyle.getCorner_radiuses();
            // setCornerRadii takes x and y pairs in the order top-left, top-right, bottom-right,
            // bottom-left. The rectangle's sides map onto corners in that order: getLeft sets
            // top-left, getTop top-right, getRight bottom-right and getBottom bottom-left.
            // Example: corners 8,0,0,8 round only the top-left and bottom-left corners.
            float cornerRadius[] = new float[8];
            cornerRadius[0] = cornerRadius[1] = BelsatroUtil.view().dpToPx(corners.getLeft());
            cornerRadius[2] = cornerRadius[3] = BelsatroUtil.view().dpToPx(corners.getTop());
            cornerRadius[4] = cornerRadius[5] = BelsatroUtil.view().dpToPx(corners.getRight());
            cornerRadius[6] = cornerRadius[7] = BelsatroUtil.view().dpToPx(corners.getBottom());

            gradientDrawable.setCornerRadii(cornerRadius);

            // Taking the outline from the background and clipping to it keeps the view's drawing
            // inside the rounded shape. setClipChildren also clips a ViewGroup's children to its
            // bounds.
            v.setOutlineProvider(ViewOutlineProvider.BACKGROUND);
            v.setClipToOutline(true);

            if (v instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) v;
                viewGroup.setClipChildren(true);
            }
        }

        v.setBackground(gradientDrawable);
        return this;
    }

    /**
     * Animates alpha from its current value to the target over 300 ms with an ease-in-out curve.
     * It starts nothing when the values are already equal. A call made during a running fade
     * starts from the current in-between alpha. It returns void, so it ends a call chain.
     */
    public void changeViewAlpha(float alpha) {
        V v = getView();
        if (v == null)
            return;

        float a = v.getAlpha();
        if (a == alpha) {
            return;
        }

        // PropertyValuesHolder.ofObject with a FloatEvaluator drives the "alpha" property through
        // the view's setAlpha setter, found by name.
        ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(v, PropertyValuesHolder.ofObject("alpha", new FloatEvaluator(), a, alpha));
        anim.setDuration(300);
        anim.setInterpolator(new AccelerateDecelerateInterpolator());
        anim.start();
    }

    /**
     * Sets or animates the background to newColor and remembers the last requested colour in the
     * R.id.tagBackgroundColor tag. A stored tag replaces oldOrDefaultColor as the start colour,
     * and a tag equal to newColor returns at once without restarting anything. With no tag,
     * oldOrDefaultColor is the start. If it is null, or animate is false, the colour is set
     * directly.
     */
    public ViewUtilEngine<V> changeViewBackgroundColor(boolean animate, @ColorInt int newColor, @ColorInt Integer oldOrDefaultColor) {
        V v = getView();
        if (v == null)
            return this;

        Integer lastColor = (Integer) v.getTag(R.id.tagBackgroundColor);
        if (lastColor != null) {
            if (lastColor == newColor) return this; // already up to date
            oldOrDefaultColor = lastColor;
        }
        // The tag stores the target, not the colour on screen, so a call made during a running
        // animation starts from the previous target. Example: a tag of white and a call with black
        // animates from white to black and stores black.
        v.setTag(R.id.tagBackgroundColor, newColor);

        if (animate && oldOrDefaultColor != null) {
            // This is reached only when no tag existed and the caller's start colour already
            // equals the target. The tag has been written by this point anyway.
            if (oldOrDefaultColor == newColor) return this;
            // ArgbEvaluator blends each of the four channels separately over the 300 ms.
            ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(v, PropertyValuesHolder.ofObject("backgroundColor", new ArgbEvaluator(), oldOrDefaultColor, newColor));
            anim.setDuration(300);
            anim.setInterpolator(new AccelerateDecelerateInterpolator());
            anim.start();
        } else {
            v.setBackgroundColor(newColor);
        }
        return this;
    }

    /**
     * Animates elevation over 300 ms from its current value and does nothing when it is unchanged.
     * For a CardView the start value comes from getCardElevation, but in every case the animated
     * property is the view's generic "elevation" setter.
     */
    public ViewUtilEngine<V> changeViewElevation(float elevation) {
        V v = getView();
        if (v == null)
            return this;

        float a = v instanceof CardView ? ((CardView) v).getCardElevation() : v.getElevation();
        if (a == elevation) {
            return this;
        }

        ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(v, PropertyValuesHolder.ofObject("elevation", new FloatEvaluator(), a, elevation));
        anim.setDuration(300);
        anim.setInterpolator(new AccelerateDecelerateInterpolator());
        anim.start();
        return this;
    }

    public ViewUtilEngine<V> clickable(boolean clickable) {
        V v = getView();
        if (v == null)
            return this;

        v.setClickable(clickable);
        return this;
    }

    public ViewUtilEngine<V> enabled(boolean enabled) {
        V v = getView();
        if (v == null)
            return this;

        v.setEnabled(enabled);
        return this;
    }

    /**
     * The listener is handed straight to setOnClickListener; the parameter type requires a
     * ClickableItemBase.
     */
    public ViewUtilEngine<V> onClick(@NonNull ClickableItemBase listener) {
        V v = getView();
        if (v == null)
            return this;

        v.setOnClickListener(listener);
        return this;
    }

    public ViewUtilEngine<V> setBackgroundColor(@ColorInt int c) {
        V v = getView();
        if (v == null)
            return this;

        v.setBackgroundColor(c);
        return this;
    }

    /**
     * For LinearLayout and FrameLayout params, the gravity field is overwritten. For
     * RelativeLayout params, the gravity is turned into a single parent-alignment rule. Only the
     * exact constants listed below match, so a combined value such as TOP|START adds no rule.
     * Rules are only ever added, so alignments from earlier calls remain. Params of any other type
     * are reapplied unchanged.
     */
    public ViewUtilEngine<V> setGravity(int gravity) {
        V v = getView();
        if (v == null)
            return this;

        ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
        if (layoutParams instanceof LinearLayout.LayoutParams)
            ((LinearLayout.LayoutParams) layoutParams).gravity = gravity;
        else if (layoutParams instanceof FrameLayout.LayoutParams)
            ((FrameLayout.LayoutParams) layoutParams).gravity = gravity;
        else if (layoutParams instanceof RelativeLayout.LayoutParams) {
            switch (gravity) {
                case Gravity.TOP:
                    ((RelativeLayout.LayoutParams) layoutParams).addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    break;
                case Gravity.RIGHT:
                    ((RelativeLayout.LayoutParams) layoutParams).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    break;
                case Gravity.LEFT:
                    ((RelativeLayout.LayoutParams) layoutParams).addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    break;
                case Gravity.BOTTOM:
                    ((RelativeLayout.LayoutParams) layoutParams).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    break;
                case Gravity.START:
                    ((RelativeLayout.LayoutParams) layoutParams).addRule(RelativeLayout.ALIGN_PARENT_START);
                    break;
                case Gravity.END:
                    ((RelativeLayout.LayoutParams) layoutParams).addRule(RelativeLayout.ALIGN_PARENT_END);
                    break;
                case Gravity.CENTER:
                    ((RelativeLayout.LayoutParams) layoutParams).addRule(RelativeLayout.CENTER_IN_PARENT);
                    break;
                case Gravity.CENTER_HORIZONTAL:
                    ((RelativeLayout.LayoutParams) layoutParams).addRule(RelativeLayout.CENTER_HORIZONTAL);
                    break;
                case Gravity.CENTER_VERTICAL:
                    ((RelativeLayout.LayoutParams) layoutParams).addRule(RelativeLayout.CENTER_VERTICAL);
                    break;
            }
        }
        v.setLayoutParams(layoutParams);
        return this;
    }

    /**
     * Applies the same pixel margin to all four sides.
     */
    public ViewUtilEngine<V> setMargin(int margin) {
        return setMargin(margin, margin, margin, margin);
    }

    /**
     * Each single-side setter fetches the margin params, changes one field and reapplies them.
     * When the params are not MarginLayoutParams, getMarginLayoutParams gives null and
     * setLayoutParams ignores it, so nothing changes.
     */
    public ViewUtilEngine<V> setMarginBottom(int marginBottom) {
        ViewGroup.MarginLayoutParams marginLayoutParams = getMarginLayoutParams();
        if (marginLayoutParams != null) {
            marginLayoutParams.bottomMargin = marginBottom;
        }
        setLayoutParams(marginLayoutParams);
        return this;
    }

    public ViewUtilEngine<V> setMarginLeft(int marginLeft) {
        ViewGroup.MarginLayoutParams marginLayoutParams = getMarginLayoutParams();
        if (marginLayoutParams != null) {
            marginLayoutParams.leftMargin = marginLeft;
        }
        setLayoutParams(marginLayoutParams);
        return this;
    }

    public ViewUtilEngine<V> setMarginRight(int marginRight) {
        ViewGroup.MarginLayoutParams marginLayoutParams = getMarginLayoutParams();
        if (marginLayoutParams != null) {
            marginLayoutParams.rightMargin = marginRight;
        }
        setLayoutParams(marginLayoutParams);
        return this;
    }

    public ViewUtilEngine<V> setMarginTop(int marginTop) {
        ViewGroup.MarginLayoutParams marginLayoutParams = getMarginLayoutParams();
        if (marginLayoutParams != null) {
            marginLayoutParams.topMargin = marginTop;
        }
        setLayoutParams(marginLayoutParams);
        return this;
    }

    /**
     * Applies the same pixel padding to all four sides.
     */
    public ViewUtilEngine<V> setPadding(int padding) {
        return setPadding(padding, padding, padding, padding);
    }

    /**
     * ViewCompat sets the name used to match views in shared-element transitions.
     */
    public ViewUtilEngine<V> setTransitionName(String transitionName) {
        V v = getView();
        if (v == null)
            return this;

        Logger2.logDebug(TAG, "v[%s] transitionName: %s", v, transitionName);

        ViewCompat.setTransitionName(v, transitionName);

        return this;
    }

    /**
     * With no existing params, the view gets plain ViewGroup.LayoutParams with WRAP_CONTENT width.
     * These params carry no margins.
     */
    public ViewUtilEngine<V> setViewHeight(int height) {
        V v = getView();
        if (v == null)
            return this;

        ViewGroup.LayoutParams layoutParams = v.getLayoutParams();

        if (layoutParams == null) {
            layoutParams = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    height);
        } else {
            layoutParams.height = height;
        }
        v.setLayoutParams(layoutParams);
        return this;
    }

    /**
     * Width is set before height, and each step fetches and reapplies the params, so the view gets
     * two setLayoutParams calls.
     */
    public ViewUtilEngine<V> setViewSize(int width, int height) {
        setViewWidth(width);
        setViewHeight(height);
        return this;
    }

    public ViewUtilEngine<V> setViewWidth(int width) {
        V v = getView();
        if (v == null)
            return this;

        ViewGroup.LayoutParams layoutParams = v.getLayoutParams();

        if (layoutParams == null) {
            layoutParams = new ViewGroup.LayoutParams(
                    width,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        } else {
            layoutParams.width = width;
        }
        v.setLayoutParams(layoutParams);
        return this;
    }

    public ViewUtilEngine<V> setVisibility(int visibility) {
        V v = getView();
        if (v == null)
            return this;

        v.setVisibility(visibility);
        return this;
    }

    /**
     * Starts from the resource defaults, then takes each non-empty style colour in their place:
     * background colour for the base layer, primary for the ripple and secondary for the mask. An
     * image_style of "circle_modifier", in any letter case, makes both shaped layers oval.
     */
    public ViewUtilEngine<V> setupRippleBackground(BelsatroStyle belsatroStyle) {
        V v = getView();
        if (v == null)
            return this;

        Resources resources = v.getResources();

        @ColorInt int backgroundColor = resources.getColor(R.color.defaultBackground);
        @ColorInt int rippleColor = resources.getColor(R.color.defaultRipple);
        @ColorInt int maskColor = resources.getColor(R.color.defaultRipple);
        int gradientDrawableShape = android.graphics.drawable.GradientDrawable.RECTANGLE;

        if (belsatroStyle != null) {
            if (!TextUtils.isEmpty(belsatroStyle.getBackground_color()))
                backgroundColor = BelsatroUtil.color().hexToColor(belsatroStyle.getBackground_color());
            if (!TextUtils.isEmpty(belsatroStyle.getPrimary_color()))
                rippleColor = BelsatroUtil.color().hexToColor(belsatroStyle.getPrimary_color());
            if (!TextUtils.isEmpty(belsatroStyle.getSecondary_color()))
                maskColor = BelsatroUtil.color().hexToColor(belsatroStyle.getSecondary_color());
            if ("circle_modifier".equalsIgnoreCase(belsatroStyle.getImage_style()))
                gradientDrawableShape = android.graphics.drawable.GradientDrawable.OVAL;
        }

        setupRippleBackground(backgroundColor, rippleColor, maskColor, gradientDrawableShape);
        return this;
    }

    /**
     * Chooses colours and shape the same way as setupRippleBackground, but the base layer is
     * transparent and the ripple goes to the foreground. View.setForeground exists only from API
     * 23, so below that the call changes nothing. The style's background colour is never read
     * here.
     */
    public ViewUtilEngine<V> setupRippleForeground(BelsatroStyle belsatroStyle) {
        V v = getView();
        if (v == null)
            return this;

        Resources resources = v.getResources();

        @ColorInt int rippleColor = resources.getColor(R.color.defaultRipple);
        @ColorInt int maskColor = resources.getColor(R.color.defaultRipple);
        int gradientDrawableShape = android.graphics.drawable.GradientDrawable.RECTANGLE;

        if (belsatroStyle != null) {
            if (!TextUtils.isEmpty(belsatroStyle.getPrimary_color()))
                rippleColor = BelsatroUtil.color().hexToColor(belsatroStyle.getPrimary_color());
            if (!TextUtils.isEmpty(belsatroStyle.getSecondary_color()))
                maskColor = BelsatroUtil.color().hexToColor(belsatroStyle.getSecondary_color());
            if ("circle_modifier".equalsIgnoreCase(belsatroStyle.getImage_style()))
                gradientDrawableShape = android.graphics.drawable.GradientDrawable.OVAL;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            v.setForeground(createRippleDrawable(v.getContext(), Color.TRANSPARENT, rippleColor, maskColor, gradientDrawableShape));
        }
        return this;
    }

    /**
     * Returns the height that was applied, or 0 when nothing was changed.
     */
    public int setupViewHeight(double wantedRatio) {
        // The width comes from the window, using the context in BelsatroSettings, and no height
        // cap is applied.
        return setupViewHeight(wantedRatio, BelsatroUtil.view().getWindowWidth(BelsatroSettings.getContext()), null);
    }

    /**
     * Fits the view into a square whose side is its larger current dimension, capped by maxSize,
     * then shapes it by wantedRatio (width over height). Example: measured 900×600, maxSize 800
     * and ratio 2 give width 800 and height 400; ratio 0.5 gives width 400 and height 800.
     * getWidth and getHeight read 0 before the first layout, which makes both sides 0. maxSize is
     * unboxed by Math.min, so it must be non-null.
     */
    public ViewUtilEngine<V> setupViewSize(double wantedRatio, Integer maxSize) {
        V v = getView();
        if (v == null)
            return this;

        ViewGroup.LayoutParams layoutParams = v.getLayoutParams();

        int size = Math.min(Math.max(v.getWidth(), v.getHeight()), maxSize);

        if (wantedRatio > 1) { // height must be less
            layoutParams.width = size;
            layoutParams.height = (int ) Math.min(size / wantedRatio, maxSize);
        } else { // width must be less or same
            layoutParams.width = (int ) Math.min(size * wantedRatio, maxSize);
            layoutParams.height = size;
        }

        // A parallax image gets half its new height as its parallax value, the same rule
        // setupViewHeight uses.
        if (v instanceof BelsatroParallaxImageView) {
            ((BelsatroParallaxImageView) v).setParallax(layoutParams.height / 2);
        }

        Logger2.logDebug(TAG, "setupViewHeight[%d, %d]", layoutParams.width, layoutParams.height);

        v.setLayoutParams(layoutParams);
        return this;
    }

    /**
     * Applies the background colour, then the margin, then the padding. An empty colour gives
     * transparent. A null style changes nothing, but a null margin or padding inside a style
     * resets that value to 0.
     */
    public ViewUtilEngine<V> style(BelsatroStyle belsatroStyle) {
        V v = getView();
        if (v == null)
            return this;

        if (belsatroStyle == null)
            return this;

        v.setBackgroundColor(TextUtils.isEmpty(belsatroStyle.getBackground_color()) ? Color.TRANSPARENT : BelsatroUtil.color().hexToColor(belsatroStyle.getBackground_color()));
        applyMargin(belsatroStyle.getMargin());
        applyPadding(belsatroStyle.getPadding());
        return this;
    }

    /**
     * Uses the platform fade_in and fade_out animations and the caller's hidden state.
     */
    public ViewUtilEngine<V> toggleViewVisibility(boolean belsatroVisibility, int hiddenState) {
        return toggleViewVisibility(belsatroVisibility, android.R.anim.fade_in, android.R.anim.fade_out, hiddenState);
    }

    /**
     * Values are pixels. Each side setter reapplies the params, so the view gets four
     * setLayoutParams calls.
     */
    public ViewUtilEngine<V> setMargin(int left, int top, int right, int bottom) {
        setMarginLeft(left);
        setMarginTop(top);
        setMarginRight(right);
        setMarginBottom(bottom);
        return this;
    }

    public ViewUtilEngine<V> setPadding(int left, int top, int right, int bottom) {
        V v = getView();
        if (v == null)
            return this;

        v.setPadding(left, top, right, bottom);
        return this;
    }

    public ViewUtilEngine<V> toggleViewVisibility(boolean belsatroVisibility) {
        return toggleViewVisibility(belsatroVisibility, android.R.anim.fade_in, android.R.anim.fade_out, View.GONE);
    }

    /**
     * Returns the view's params as MarginLayoutParams, or null when the view is gone or its params
     * are some other type. A view without params first gets WRAP_CONTENT MarginLayoutParams
     * installed. This way later field changes land on params the view already holds.
     */
    private ViewGroup.MarginLayoutParams getMarginLayoutParams() {
        V v = getView();
        if (v == null)
            return null;

        ViewGroup.LayoutParams layoutParams = v.getLayoutParams();

        if (layoutParams == null) {
            layoutParams = new ViewGroup.MarginLayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            v.setLayoutParams(layoutParams);
        }

        if (!(layoutParams instanceof ViewGroup.MarginLayoutParams))
            return null;

        return (ViewGroup.MarginLayoutParams) layoutParams;
    }

    /**
     * Unlike style(), an empty or missing colour leaves the current background in place instead of
     * making it transparent.
     */
    public ViewUtilEngine<V> applyBackgroundColor(BelsatroStyle belsatroStyle) {
        V v = getView();
        if (belsatroStyle == null || v == null)
            return this;

        if (TextUtils.isEmpty(belsatroStyle.getBackground_color()))
            return this;

        v.setBackgroundColor(BelsatroUtil.color().hexToColor(belsatroStyle.getBackground_color()));
        return this;
    }

    /**
     * Defaults are MATCH_PARENT width and WRAP_CONTENT height, used wherever the style gives no
     * size.
     */
    public ViewUtilEngine<V> setViewSize(BelsatroStyle belsatroStyle) {
        return setViewSize(belsatroStyle,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Ignores null, so the margin setters can pass on the result of getMarginLayoutParams without
     * checking it.
     */
    private void setLayoutParams(ViewGroup.LayoutParams lp) {
        V v = getView();
        if (v == null || lp == null)
            return;

        v.setLayoutParams(lp);
    }

    /**
     * Hidden means GONE in this overload.
     */
    public ViewUtilEngine<V> toggleViewVisibility(boolean belsatroVisibility, Integer showAnimInId, Integer hideAnimInId) {
        return toggleViewVisibility(belsatroVisibility, showAnimInId, hideAnimInId, View.GONE);
    }

    /**
     * Sizes the view from the style's width, height and size. Inside a ViewPager2, either directly
     * or through its inner RecyclerView, the view is forced to MATCH_PARENT in both directions and
     * the style is ignored, because ViewPager2 needs pages that fill it.
     */
    public ViewUtilEngine<V> setViewSize(BelsatroStyle belsatroStyle, int defaultWidth, int defaultHeight) {
        V v = getView();
        if (v == null)
            return this;

        if (v.getParent() instanceof androidx.viewpager2.widget.ViewPager2 || (v.getParent() instanceof androidx.recyclerview.widget.RecyclerView && v.getParent().getParent() instanceof androidx.viewpager2.widget.ViewPager2)) {
            ViewGroup.LayoutParams layoutParams = v.getLayoutParams() != null ? v.getLayoutParams()
                    : v.getParent() instanceof androidx.recyclerview.widget.RecyclerView
                    ? new androidx.recyclerview.widget.RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                    : new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            v.setLayoutParams(layoutParams);
            return this;
        }

        // Zero means not set: a width or height of 0 or less falls back to a default below, and a
        // weight of 0 means unweighted.
        int weight = 0;
        int width = 0;
        int height = 0;

        ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
        // When params are missing, new ones are built to match the parent's type, so the parent
        // accepts them.
        if (layoutParams == null) {
            if (v.getParent() instanceof LinearLayout)
                layoutParams = new LinearLayout.LayoutParams(defaultWidth, defaultHeight);
            else if (v.getParent() instanceof androidx.recyclerview.widget.RecyclerView)
                layoutParams = new androidx.recyclerview.widget.RecyclerView.LayoutParams(defaultWidth, defaultHeight);
            else
                layoutParams = new ViewGroup.MarginLayoutParams(defaultWidth, defaultHeight);
        }

        // The style's size acts as the LinearLayout weight.
        if (belsatroStyle != null) {
            weight = belsatroStyle.getSize();
            width = BelsatroUtil.view().dpToPx(belsatroStyle.getWidth());
            height = BelsatroUtil.view().dpToPx(belsatroStyle.getHeight());
        }

        // LinearLayout params are taken to mean the parent is a LinearLayout, as the cast below
        // requires. A weighted child gets 0 along the parent's orientation, so the weight alone
        // decides that side. Example: a horizontal parent with size 2 and no height gives width 0,
        // height WRAP_CONTENT and weight 2. A vertical parent with size 1 and width 100 gives
        // width dpToPx(100) and height 0.
        if (layoutParams instanceof LinearLayout.LayoutParams) {
            ((LinearLayout.LayoutParams) layoutParams).weight = weight; // play with relative item size
            LinearLayout linearLayout = (LinearLayout) v.getParent();
            if (weight > 0) {
                if (linearLayout.getOrientation() == LinearLayout.HORIZONTAL) {
                    layoutParams.width = 0;
                    layoutParams.height = height <= 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : height;
                } else {
                    layoutParams.width = width > 0 ? width : ViewGroup.LayoutParams.MATCH_PARENT;
                    layoutParams.height = 0;
                }
            } else {
                if (linearLayout.getOrientation() == LinearLayout.HORIZONTAL) {
                    layoutParams.width = width <= 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : width;
                    layoutParams.height = height <= 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : height;
                } else {
                    layoutParams.width = width > 0 ? width : ViewGroup.LayoutParams.MATCH_PARENT;
                    layoutParams.height = height <= 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : height;
                }
            }
        } else {
            // For every other params type, the style's pixel sizes are used when positive,
            // otherwise the caller's defaults.
            layoutParams.width = width > 0 ? width : defaultWidth;
            layoutParams.height = height > 0 ? height : defaultHeight;
        }

        v.setLayoutParams(layoutParams);
        return this;
    }

    /**
     * The cap comes from R.dimen.maxHeight as whole pixels, read through the BelsatroSettings
     * context.
     */
    public int setupViewHeight(double wantedRatio, int width) {
        // The height is capped by R.dimen.maxHeight.
        return setupViewHeight(wantedRatio, width, BelsatroSettings.getContext().getResources().getDimensionPixelSize(R.dimen.maxHeight));
    }

    /**
     * Shows or hides the view, with optional view animations. The request is compared against the
     * last requested state in the R.bool.visibilityTag tag, not just the current visibility. On
     * the animated hide path, this method does not change visibility itself; it hands the view and
     * hiddenState to VisibilityListener. Because the tag already records the request, a second
     * hide made during that animation is skipped, while a show still goes ahead.
     */
    public ViewUtilEngine<V> toggleViewVisibility(boolean belsatroVisibility, Integer showAnimInId, Integer hideAnimInId, int hiddenState) {
        V visibilityView = getView();
        if (visibilityView == null)
            return this;

        // clear possible animation for start
        if (BelsatroUtil.view().isAnimating(visibilityView))
            visibilityView.clearAnimation();

        // check actual visibility and the last requested visibility
        boolean isVisible = visibilityView.getVisibility() == View.VISIBLE;
        // With no tag yet, the current visibility stands in for the last request, so INVISIBLE and
        // GONE both count as hidden.
        Object isVisibleTag = visibilityView.getTag(R.bool.visibilityTag);
        boolean wasVisible = isVisibleTag != null ? (boolean) isVisibleTag : isVisible;

        // no change
        if (belsatroVisibility == wasVisible) {
            Logger2.logDebug("SearchAdapter", "No visibility change needed");
            return this;
        }


        // show if needed
        if (belsatroVisibility) {
            // The show animation starts, and the view becomes VISIBLE at once, so the animation
            // plays on the visible view.
            if (showAnimInId != null)
                visibilityView.startAnimation(AnimationUtils.loadAnimation(visibilityView.getContext(), showAnimInId));
            visibilityView.setVisibility(View.VISIBLE);
        } else { // not visible
            if (hideAnimInId != null) {
                Animation toggleAnim = AnimationUtils.loadAnimation(visibilityView.getContext(), hideAnimInId);
                toggleAnim.setAnimationListener(new VisibilityListener(visibilityView, hiddenState));
                visibilityView.startAnimation(toggleAnim);
            } else {
                // With no hide animation, hiddenState is applied at once.
                visibilityView.setVisibility(hiddenState);
            }
        }

        // store new state
        visibilityView.setTag(R.bool.visibilityTag, belsatroVisibility);
        return this;
    }

    /**
     * Sets the width to MATCH_PARENT and the height to width divided by wantedRatio, capped by
     * maxHeight when one is given, then returns that height. Example: width 1080, ratio 16/9 and
     * cap 800 give 1080 / 1.778 = 607.5, then min with 800, truncated to 607. A width or ratio of
     * 0 or less changes nothing and returns 0.
     */
    public int setupViewHeight(double wantedRatio, int width, Integer maxHeight) {
        V v = getView();
        if (v == null)
            return 0;

        int calcHeight = 0;

        ViewGroup.LayoutParams layoutParams = v.getLayoutParams();

        if (width > 0 && wantedRatio > 0) {
            // Integer.MAX_VALUE stands for no cap, so a null maxHeight leaves the ratio height as
            // it is.
            calcHeight = (int) Math.min(width / wantedRatio, maxHeight == null ? Integer.MAX_VALUE : maxHeight);

            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = calcHeight;

            if (v instanceof BelsatroParallaxImageView) {
                ((BelsatroParallaxImageView) v).setParallax(calcHeight / 2);
            }

            Logger2.logDebug(TAG, "setupViewHeight[%d, %d]", layoutParams.width, layoutParams.height);

            v.setLayoutParams(layoutParams);
        }
        return calcHeight;
    }

    /**
     * Uses a rectangular ripple.
     */
    public ViewUtilEngine<V> setupRippleForeground(int backgroundColor, int rippleColor) {
        return setupRippleForeground(backgroundColor, rippleColor, GradientDrawable.RECTANGLE);
    }

    /**
     * Unlike the style overload, the colour goes to the view's plain background and the ripple
     * foreground always uses a white mask. Below API 23 only the background colour is set.
     */
    public ViewUtilEngine<V> setupRippleForeground(int backgroundColor, int rippleColor, int gradientDrawableShape) {
        V v = getView();
        if (v == null)
            return this;

        v.setBackgroundColor(backgroundColor);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            v.setForeground(createRippleDrawable(v.getContext(), Color.TRANSPARENT, rippleColor, Color.WHITE, gradientDrawableShape));
        return this;
    }

    /**
     * Defaults are a white mask and a rectangular shape.
     */
    public ViewUtilEngine<V> setupRippleBackground(int defaultBackground, int defaultRipple) {
        return setupRippleBackground(defaultBackground, defaultRipple, Color.WHITE, GradientDrawable.RECTANGLE);
    }

    /**
     * Uses a rectangular shape.
     */
    public ViewUtilEngine<V> setupRippleBackground(int defaultBackground, int defaultRipple, int defaultRippleBackground) {
        return setupRippleBackground(defaultBackground, defaultRipple, defaultRippleBackground, GradientDrawable.RECTANGLE);
    }

    /**
     * Replaces the whole background with the ripple drawable, so any earlier background, including
     * a rounded one from applyRadiusBackground, is dropped.
     */
    public ViewUtilEngine<V> setupRippleBackground(int defaultBackground, int defaultRipple, int defaultRippleBackground, int gradientDrawableShape) {
        V v = getView();
        if (v == null)
            return this;

        v.setBackground(createRippleDrawable(v.getContext(), defaultBackground, defaultRipple, defaultRippleBackground, gradientDrawableShape));
        return this;
    }

    // keeps corner radii readable below API 24
    private static class GradientDrawableCompat extends GradientDrawable {
        /**
         * Copies of the values passed to the setters, which the getters return below API 24. At
         * most one of the two is in use at a time: each setter clears the other.
         */
        private float cornerRadius;
        private float[] cornerRadii;

        /**
         * Returns a clone, so callers cannot change the stored array. It is null after
         * setCornerRadius, which sends clipByDrawable to getCornerRadius instead.
         */
        @Override
        public float[] getCornerRadii() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                return super.getCornerRadii();
            }

            return cornerRadii != null ? cornerRadii.clone() : null;
        }

        @Override
        public float getCornerRadius() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                return super.getCornerRadius();
            }

            return cornerRadius;
        }

        /**
         * Stores a clone, so later edits to the caller's array do not change the stored radii. A
         * null array clears both stored values.
         */
        @Override
        public void setCornerRadii(float[] radii) {
            super.setCornerRadii(radii);
            if (radii == null) {
                cornerRadii = null;
                cornerRadius = 0;
            } else {
                cornerRadii = radii.clone();
            }
        }

        /**
         * Setting one radius drops the per-corner array, so getCornerRadii returns null and
         * clipByDrawable applies this radius to every corner.
         */
        @Override
        public void setCornerRadius(float radius) {
            super.setCornerRadius(radius);
            cornerRadius = radius;
            cornerRadii = null;
        }
    }
}
