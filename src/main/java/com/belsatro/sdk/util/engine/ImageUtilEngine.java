package com.belsatro.sdk.util.engine;

import com.belsatro.sdk.R;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;

import app.image.ImageCropParser;

/**
 * The wrapped view may be null, so every method returns early without it and still allows
 * chaining.
 */
public class ImageUtilEngine extends ViewUtilEngine<ImageView> {

    /**
     * Internal constructor.
     */
    ImageUtilEngine(ImageView view) {
        super(view);
    }

    /**
     * Change the icon tint for image by using given tint color.
     *
     * @param newTint New tint to set.
     * @return This To enable chaining of methods.
     */
    public ImageUtilEngine changeIconTint(final Integer newTint) {
        return changeIconTint(true, newTint);
    }

    /**
     * Get {@link android.widget.ImageView.ScaleType} from given type name.
     *
     * @param source Image scale type name to get scale type for.
     * @return Scale type related to given scale type name.
     */
    public ImageView.ScaleType getScaleType(String source) {
        return ImageCropParser.parseScaleType(source);
    }

    /**
     * Change the icon tint for image by using given tint color.
     *
     * @param animate Do we animate the tint or not.
     * @param newTint New tint to set.
     * @return This To enable chaining of methods.
     */
    public ImageUtilEngine changeIconTint(final boolean animate, final Integer newTint) {
        ImageView view = getView();
        if (view == null) return this;
        // The last tint is kept as a view tag by this class, so the next change can animate from
        // it.
        final Integer previousTint = (Integer) view.getTag(R.id.TAG_ICON_TINT);
        return changeIconTint(animate, newTint, previousTint);
    }

    /**
     * Change the icon tint for image by using given tint color.
     *
     * @param animate     Do we animate the tint or not.
     * @param newTint     New tint to set.
     * @param previousTint Tint to animate from heading to the new tint.
     * @return This To enable chaining of methods.
     */
    public ImageUtilEngine changeIconTint(final boolean animate,
                                    final Integer newTint, final Integer previousTint) {
        ImageView view = getView();
        if (view == null) return this;
        // The tag is set before any early return, so the next call starts from this tint even when
        // no animation runs.
        view.setTag(R.id.TAG_ICON_TINT, newTint);

        if (newTint == null) {
            // Remove any tint
            view.setColorFilter(null);
            return this;
        }

        // Without a recorded previous tint there is no start color, so the tint is applied at
        // once.
        if (!animate || previousTint == null) {
            view.setColorFilter(newTint);
            return this;
        }

        // The same tint would animate nothing. The filter set for it earlier stays in place.
        if (previousTint.equals(newTint)) {
            return this;
        }

        // We have previously set some tint. Animate from it to the new tint.
        ObjectAnimator filterAnim = ObjectAnimator.ofPropertyValuesHolder(
                view,
                PropertyValuesHolder.ofObject("colorFilter", new ArgbEvaluator(), previousTint, newTint));
        // The animator calls setColorFilter(int) with ARGB values between the two tints over 300
        // ms.
        filterAnim.setDuration(300);
        filterAnim.setInterpolator(new AccelerateDecelerateInterpolator());
        filterAnim.start();

        return this;
    }

}
