package com.belsatro.sdk.util.view.image;

import com.belsatro.sdk.R;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import app.log.Logger2;

/**
 * Image view that shifts its content vertically while it moves on screen. It listens to scroll
 * changes of the whole view tree while attached.
 */
public class BelsatroParallaxImageView extends AppCompatImageView implements ViewTreeObserver.OnScrollChangedListener {
    private final RectF imageRect = new RectF();
    private final int[] location = new int[2];
    private int parallax = 0;
    private float parallaxTranslation = 0;
    private int screenHeight = 0;
    private final int unsetValue = -1;

    private int statusBarOffset = 0;
    private int topOffset = 0;

    private boolean autoParallax = false;


    public BelsatroParallaxImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        screenHeight = displayMetrics.heightPixels;
        int screenWidth = displayMetrics.widthPixels;

        //Add a std scaletype = center crop
        setScaleType(ImageView.ScaleType.CENTER_CROP);

        //Get the status bar height, for when the actionbar view is used as target for translations
        Rect r = new Rect();
        if(context instanceof Activity) {
            Window w = ((Activity) context).getWindow();
            w.getDecorView().getWindowVisibleDisplayFrame(r);
            // Takes the larger of the visible frame's top and the system status bar dimension. The
            // statusBarHeight attribute can still override it below.
            statusBarOffset = r.top;
            statusBarOffset = Math.max(getStatusBarHeight(), statusBarOffset);
        }

        if (attrs == null) {
            return;
        }

        TypedArray a = null;

        try {
            a = context.obtainStyledAttributes(attrs, R.styleable.parallaxImageView, 0, 0);
            if (a == null) {
                return;
            }
            for (int i = 0; i < a.getIndexCount(); i++) {
                int attr = a.getIndex(i);
                if (attr == R.styleable.parallaxImageView_topOffset) {
                    topOffset = a.getDimensionPixelSize(attr, 0);
                }
                else if (attr == R.styleable.parallaxImageView_parallax) {
                    parallax = a.getDimensionPixelSize(attr, 0);
                }
                else if (attr == R.styleable.parallaxImageView_statusBarHeight){
                    // Uses the computed offset as the default, so it is kept when the attribute
                    // value cannot be read.
                    statusBarOffset = a.getDimensionPixelSize(attr, statusBarOffset);
                }
                else if (attr == R.styleable.parallaxImageView_autoParallax){
                    autoParallax = a.getBoolean(attr, autoParallax);
                }
            }

        }
        finally {
            if (a != null) {
                a.recycle();
            }
        }
        Logger2.logDebug("ParallaxImageView", "parallax from attr: %d", parallax);
        // Setters run after the typed array is released. When autoParallax is true, onMeasure
        // later recomputes parallax from the measured height.
        setParallaxTopOffset(topOffset);
        setParallax(parallax);
        setAutoParallax(autoParallax);
    }

    /**
     * @return the status bar height in pixels from the system dimension resource, or 0 if it is not found.
     */
    public int getStatusBarHeight() {
        int result = 0;
        // Looked up by name in the android package. A missing resource gives 0, and the result
        // stays 0.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        ViewTreeObserver vto = getViewTreeObserver();
        if (vto != null) {
            // Paired with removal on detach, so scroll callbacks arrive only while the view is
            // attached to a window.
            vto.addOnScrollChangedListener(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        ViewTreeObserver vto = getViewTreeObserver();
        if (vto != null) {
            vto.removeOnScrollChangedListener(this);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int state =  canvas.save();

        // parallaxTranslation is only updated while parallax is positive, so it is applied only
        // then.
        if(parallax > 0) {
            canvas.translate(0, parallaxTranslation);
        }

        if (getDrawable() != null) {
            // The intrinsic size is mapped through the image matrix, which is center crop by
            // default.
            imageRect.set(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight());
            getImageMatrix().mapRect(imageRect);

            // Half of the image's overflow past the view. For example, mapped height 400 in a 300
            // view gives 50. The clip is applied first, then the shift.
            float yOffset = (imageRect.height() - getHeight()) * 0.5f;

            canvas.clipRect(imageRect.left, imageRect.top, imageRect.right, imageRect.bottom - yOffset);
            canvas.translate(0, yOffset);
        }

        super.onDraw(canvas);

        canvas.restoreToCount(state);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        //Listen to layout to check position on first layout calculations
        if(changed) {
            // Computes the initial translation on layout, before any scroll event has arrived.
            onScrollChanged();
        }

        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if(autoParallax) {
            // Half the measured height, so 600 gives 300.
            parallax = (int)(getMeasuredHeight() * 0.5f);
        }
    }

    @Override
    public void onScrollChanged() {
        if(parallax<=0){
            return;
        }
        //get offset height since top of screen
        getLocationOnScreen(location);
        // Position is measured from below the status bar and the top offset.
        location[1] -= (statusBarOffset + topOffset);
        float currentLocationY = location[1];
        float viewHeight = getHeight();

        //check if within vertical visible viewport of screen including this view, if not return don't care
        if(currentLocationY+viewHeight<0 || currentLocationY>screenHeight)
            return;

        //make a factor depending on y location relative to the view height
        float factorRatio = currentLocationY / viewHeight;
        //create the parallax pixel offset
        float parallaxOffset = parallax * factorRatio;
        //Make it negative offset, meaning translation in steps opposite depending on increase of factorRatio
        parallaxTranslation = -parallaxOffset;

        //request redraw
        postInvalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        //check that parallax offset is low enough for height
        int heightLimit = h/2;
        // Caps parallax at half the height, so h 300 with parallax 200 becomes 150.
        if(parallax > heightLimit){
            parallax = heightLimit;
            postInvalidate();
        }
    }

    public void setAutoParallax(boolean autoParallax) {
        this.autoParallax = autoParallax;

        if(autoParallax) {
            parallax = getMeasuredHeight();
            requestLayout();
        }
    }

    /**
     * Loads the drawable through ContextCompat.
     */
    @Override
    public void setImageResource(int resId) {
        setImageDrawable(ContextCompat.getDrawable(getContext(), resId));
    }

    /**
     * Set parallax at runtime.
     * @param parallax in pixels
     */
    public void setParallax(int parallax){
        this.parallax = parallax;
        postInvalidate();
    }

    /**
     * Offset subtracted from the on-screen position when calculating the parallax.
     * @param topOffset in pixels
     */
    public void setParallaxTopOffset(int topOffset) {
        this.topOffset = topOffset;
        postInvalidate();
    }

    /**
     * @param statusBarHeight in pixels
     */
    public void setStatusBarHeight(int statusBarHeight) {
        this.statusBarOffset = statusBarHeight;
        postInvalidate();
    }
}
