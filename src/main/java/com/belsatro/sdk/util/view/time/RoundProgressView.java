/*
 * Draws a ring on its own layer: a full disc in the secondary color, then a slice from twelve
 * o'clock sweeping clockwise by progress times 360 degrees in the main color, then a cleared
 * center that leaves a band progressWidth pixels thick. CircleTimer drives it through setProgress
 * for jumps and animateTo, which animates the progress property forward only.
 */
package com.belsatro.sdk.util.view.time;

import com.belsatro.sdk.R;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import androidx.core.content.ContextCompat;


public class RoundProgressView extends View {

    private RectF bounds;
    private Paint progressPaint;
    private Paint secondaryPaint;
    private Paint clearPaint;

    private int progressWidth = 0;
    /**
     * Fraction of the circle filled, nominally 0 to 1; starts full.
     */
    private float progress = 1f;

    private ObjectAnimator progressAnimator;

    public RoundProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initPaints();
        applyAttributes(context, attrs);
    }

    private void initPaints() {
        // A software layer gives the view its own bitmap, so the CLEAR paint in onDraw erases only
        // within this view's layer and leaves the center transparent.
        setLayerType(LAYER_TYPE_SOFTWARE, null);

        progressWidth = getResources().getDimensionPixelSize(R.dimen.timerDefaultSize);

        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        progressPaint.setColor(Color.GREEN);
        progressPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        secondaryPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        secondaryPaint.setColor(Color.GRAY);
        secondaryPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        clearPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        clearPaint.setColor(Color.TRANSPARENT);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    private void applyAttributes(Context context, AttributeSet attrs) {
        if (attrs == null) return;
        TypedArray a = null;
        try {
            a = context.obtainStyledAttributes(attrs, R.styleable.RoundProgressView, 0, 0);
            if (a == null) return;

            for (int i = 0; i < a.getIndexCount(); i++) {
                int attribute = a.getIndex(i);
                if (attribute == R.styleable.RoundProgressView_color) {
                    setColor(a.getColor(attribute, ContextCompat.getColor(context, R.color.defaultProgress)));
                } else if (attribute == R.styleable.RoundProgressView_secondaryColor) {
                    setSecondaryColor(a.getColor(attribute, Color.GRAY));
                } else if (attribute == R.styleable.RoundProgressView_progress) {
                    setProgress(a.getFloat(attribute, 1));
                } else if (attribute == R.styleable.RoundProgressView_progressWidth) {
                    setProgressWidth(a.getDimensionPixelSize(attribute, context.getResources().getDimensionPixelSize(R.dimen.timerDefaultSize)));
                }
            }
        } finally {
            if (a != null) a.recycle();
        }
    }

    public void animateTo(float target) {
        // Never moves backward: a target at or below the current value is ignored, so only
        // setProgress can lower the ring.
        if (progress >= target) {
            return;
        }
        float duration = 800f;
        // Cancelling a running animation first makes the new one start from the value reached so
        // far.
        if (progressAnimator != null) {
            progressAnimator.cancel();
        }
        // ObjectAnimator writes the "progress" property through setProgress, which invalidates
        // each frame; the end value is clamped to 1.
        progressAnimator = ObjectAnimator.ofPropertyValuesHolder(this, PropertyValuesHolder.ofFloat("progress", progress, Math.min(target, 1f)));
        // Duration scales with distance at 800 ms per full circle, measured to the unclamped
        // target: 0.25 to 0.5 takes 200 ms.
        progressAnimator.setDuration((long) (Math.abs(target - progress) * duration));
        progressAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        progressAnimator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawArc(bounds, 0, 360, true, secondaryPaint);
        canvas.drawArc(bounds, -90, progress * 360f, true, progressPaint);
        // Radius is half the bounds width minus progressWidth: with bounds 200 px wide and width
        // 20, the hole has radius 80 and a 20 px ring remains.
        canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, bounds.width() / 2f - progressWidth, clearPaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        int padding = getResources().getDimensionPixelSize(R.dimen.progressPadding);
        // Insets the drawing square by the padding dimension on every side; onDraw uses these
        // bounds.
        bounds = new RectF(padding, padding, w - padding, h - padding);
    }

    public void setColor(int color) {
        progressPaint.setColor(color);
        postInvalidate();
    }

    public void setProgress(float progress) {
        this.progress = progress;
        postInvalidate();
    }

    public void setProgressWidth(int progressWidth) {
        // Does not invalidate; the new width shows on the next draw.
        this.progressWidth = progressWidth;
    }

    public void setSecondaryColor(int color) {
        secondaryPaint.setColor(color);
        postInvalidate();
    }
}
