package com.belsatro.sdk.util.scroll;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.core.widget.NestedScrollView;

import app.ui.ScrollingToggle;

/**
 * The belsatro version of the nested scroll view.
 */
public class BelsatroNestedScrollView extends NestedScrollView implements ScrollingToggle {

    /** The scrolling enabled state. */
    private boolean scrollingEnabled = true;

    /**
     * The constructor.
     *
     * @param context The context.
     * @param attrs   The attributes.
     */
    public BelsatroNestedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Unlike the horizontal variant, scrolling starts enabled. Disabling it stops
        // interception, so drags go to the children.
        if (scrollingEnabled) {
            return super.onInterceptTouchEvent(ev);
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (scrollingEnabled) {
            return super.onTouchEvent(ev);
        }
        // An unconsumed event returns to the parent, so an outer container can still handle the
        // gesture.
        return false;
    }

    @Override
    public void setScrollingEnabled(boolean enabled) {
        scrollingEnabled = enabled;
    }
}
