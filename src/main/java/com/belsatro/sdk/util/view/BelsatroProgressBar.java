/*
 * Draws a flat progress bar: a background rectangle across the whole view, then a primary-colored
 * rectangle whose width is the progress fraction of the canvas width. setProgress stores progress
 * divided by the current max, and onDraw reads only that fraction. A later setMax does not
 * recompute the fraction, so max has to be set before progress. The setters post a redraw and can
 * be called from layout attributes or code.
 */
package com.belsatro.sdk.util.view;

import com.belsatro.sdk.R;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;


/**
 * The Belsatro progress bar.
 */
public class BelsatroProgressBar extends View {

    /** The maximum progress value. */
    private int max = 0;

    /** The background color paint. */
    private Paint backgroundPaint;

    /** The primary color paint. */
    private Paint primaryPaint;

    /** The progress fraction. */
    private float progressFraction = 0.4f;

    /**
     * The constructor.
     *
     * @param context The context.
     * @param attrs The attributes.
     */
    public BelsatroProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints(attrs);
    }

    // Initialize the paints.
    private void initPaints(AttributeSet attrs) {
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        backgroundPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        backgroundPaint.setColor(ContextCompat.getColor(getContext(), R.color.colorBackground));

        primaryPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        primaryPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        primaryPaint.setColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));

        // Must run after both paints exist, because the color attributes use the paints' current
        // colors as defaults and the setters write into the paints.
        readAttributes(attrs);
    }

    // Read the attributes from the layout.
    private void readAttributes(final AttributeSet attrs) {
        if (attrs == null) {
            return;
        }

        TypedArray a = null;
        try {
            a = getContext().obtainStyledAttributes(attrs, R.styleable.progressBarAttrs, 0, 0);
            if (a == null) {
                return;
            }

            // Only the attributes actually present in the layout are visited, so absent ones keep
            // the defaults above. They are handled in the order getIndex reports them, which
            // decides whether progressMax is applied before progressValue.
            for (int i = 0; i < a.getIndexCount(); i++) {
                int attr = a.getIndex(i);

                if (attr == R.styleable.progressBarAttrs_progressMax) {
                    setMax(a.getInteger(attr, 0));
                } else if (attr == R.styleable.progressBarAttrs_progressValue) {
                    setProgress(a.getInteger(attr, 0));
                } else if (attr == R.styleable.progressBarAttrs_progressPrimaryColor) {
                    setPrimaryColor(a.getColor(attr, primaryPaint.getColor()));
                } else if (attr == R.styleable.progressBarAttrs_progressBackgroundColor) {
                    setBackgroundColor(a.getColor(attr, backgroundPaint.getColor()));
                }
            }

        } finally {
            // Recycled in finally so the TypedArray is released even if a setter throws.
            if (a != null) {
                a.recycle();
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cW = canvas.getWidth();
        float cH = canvas.getHeight();

        // Draw the background.
        canvas.drawRect(0,0, cW, cH, backgroundPaint);

        // Draw the progress.
        canvas.drawRect(0, 0, cW * progressFraction, cH, primaryPaint);
    }

    /**
     * Overridden to recolor the background paint that onDraw uses, not the view's own background
     * drawable.
     */
    @Override
    public void setBackgroundColor(int color) {
        backgroundPaint.setColor(color);
        postInvalidate();
    }

    /**
     * Set the maximum progress.
     * @param max The maximum progress.
     */
    public void setMax(int max) {
        this.max = max;
        postInvalidate();
    }

    /**
     * Set the primary color.
     * @param color The primary color.
     */
    public void setPrimaryColor(int color) {
        primaryPaint.setColor(color);
        postInvalidate();
    }

    /**
     * Set the progress.
     * @param progress The progress to set.
     */
    public synchronized void setProgress(int progress) {
        // Guards the division: with max 0 the bar shows no progress instead of a NaN or infinite
        // width.
        if (max == 0) {
            progressFraction = 0;
        } else {
            // For example progress 30 with max 120 gives 0.25, so the primary rectangle covers a
            // quarter of the width.
            progressFraction = (float) progress / max;
        }
        // postInvalidate schedules the redraw and works from a non-UI thread as well.
        postInvalidate();
    }
}
