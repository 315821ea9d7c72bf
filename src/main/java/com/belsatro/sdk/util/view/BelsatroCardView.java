/*
 * Clips each child to a path built from the card's background drawable, so child content follows
 * the background's shape. This happens only when the card clips to its outline, clips its children
 * and has a background. The canvas state is saved before the clip and restored after each child.
 */
package com.belsatro.sdk.util.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.cardview.widget.CardView;

import com.belsatro.sdk.util.engine.ViewUtilEngine;

/**
 * The Belsatro version of the card view.
 */
public class BelsatroCardView extends CardView {

    /**
     * Both are reused on every drawChild call instead of being allocated per child draw.
     */
    private final Path clipPath = new Path();
    private final Rect clipBounds = new Rect();

    /**
     * The constructor.
     *
     * @param context The context.
     * @param attrs The set of attributes.
     */
    public BelsatroCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        int restoreCount = canvas.save();

        canvas.getClipBounds(clipBounds);
        clipPath.reset();

        final boolean hasClip = getClipToOutline() && getClipChildren();
        if (hasClip && getBackground() != null) {
            Drawable background = getBackground();
            ViewUtilEngine.clipByDrawable(background, clipPath, clipBounds.left, clipBounds.top, clipBounds.right, clipBounds.bottom);
        }

        // An empty path means no clip applies, so the canvas is left unclipped.
        if (!clipPath.isEmpty()) {
            canvas.clipPath(clipPath);
        }

        boolean result = super.drawChild(canvas, child, drawingTime);
        // Restoring here keeps this child's clip from carrying over to the next child drawn on the
        // same canvas.
        canvas.restoreToCount(restoreCount);
        return result;
    }
}
