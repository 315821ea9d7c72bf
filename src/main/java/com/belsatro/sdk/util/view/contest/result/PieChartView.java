/*
 * Draws a ring chart from weighted, coloured slices. addSlice appends a weight and a colour, and
 * the overridden postInvalidate recomputes the total of the weights before asking for a redraw.
 * onDraw sweeps each slice clockwise from the top in proportion to its weight. It then clears the
 * centre, and any angle past maxAngle, with a CLEAR-mode paint. The arc bounds are rebuilt in
 * onSizeChanged.
 */
package com.belsatro.sdk.util.view.contest.result;

import com.belsatro.sdk.R;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;


import java.util.ArrayList;
import java.util.List;

public class PieChartView extends View {

    private final List<Integer> colors = new ArrayList<>();
    private final List<Integer> values = new ArrayList<>();
    private Paint slicePaint, holePaint;
    private int ringWidth = 0;
    private RectF arcBounds;
    private RectF fullBounds;
    private int total = 0;
    private int maxAngle = 360;

    private void init(){
        // A software layer gives the view its own bitmap, so the CLEAR paint erases only this
        // view's pixels.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        ringWidth = getResources().getDimensionPixelSize(R.dimen.pieChartRingWidth);

        slicePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        slicePaint.setColor(Color.RED);
        slicePaint.setStyle(Paint.Style.FILL_AND_STROKE);

        holePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        holePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        holePaint.setColor(Color.TRANSPARENT);
        holePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        if (isInEditMode()){
            addSlice(90, Color.GREEN);
            addSlice(180, Color.RED);
        }
    }

    public PieChartView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }


    public void addSlice(int weight, int color){
        values.add(weight);
        colors.add(color);
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Nothing is drawn until slices with a positive total weight exist.
        if (total <= 0){
            return;
        }

        float startAngle = -90f;
        for (int i = 0; i < values.size(); i++){
            slicePaint.setColor(colors.get(i));
            // With weights 30 and 60 the total is 90, so the slices sweep 120 and 240 degrees,
            // starting at -90, which is 12 o'clock.
            float sweep = (360f / total) * values.get(i);
            canvas.drawArc(arcBounds, startAngle, sweep, true, slicePaint);
            startAngle += sweep;
        }


        // Clears the centre, leaving a ring whose thickness from the edge is twice ringWidth.
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, (getWidth() / 2f) - (ringWidth * 2), holePaint);
        // For a maxAngle of 270 this clears 90 degrees starting at 180 (9 o'clock) through to 12
        // o'clock; at the default of 360 the sweep is 0 and nothing is cleared.
        canvas.drawArc(fullBounds, maxAngle - 90, 360 - maxAngle, true, holePaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The padding is one eighth of the dimension resource and insets the slices from the view
        // edges.
        int pad = getResources().getDimensionPixelSize(R.dimen.pieChartPadding) / 8;
        arcBounds = new RectF(pad, pad, w - pad, h - pad);
        fullBounds = new RectF(0, 0, w, h);
    }

    @Override
    public void postInvalidate() {
        int t = 0;
        for (Integer i : values){
            t += i;
        }
        total = t;
        super.postInvalidate();
    }

    public void setMaxAngle(int maxAngle){
        this.maxAngle = maxAngle;
        postInvalidate();
    }
}
