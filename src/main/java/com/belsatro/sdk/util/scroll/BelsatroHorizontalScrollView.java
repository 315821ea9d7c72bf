package com.belsatro.sdk.util.scroll;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

import app.ui.ScrollingToggle;

/**
 * The belsatro version of the horizontal scroll view.
 */
public class BelsatroHorizontalScrollView extends HorizontalScrollView implements ScrollingToggle {

    /** The scrolling enabled state. */
    private boolean scrollingEnabled = false;

    /**
     * The constructor.
     *
     * @param context The context.
     * @param attrs   The attributes.
     */
    public BelsatroHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setScrollingEnabled(boolean enabled) {
        scrollingEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Scrolling starts disabled in this class. Until setScrollingEnabled(true) is called,
        // touches are never intercepted and reach the children.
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
        // Returning false leaves the event unconsumed, so the touch is handed back to the parent.
        return false;
    }
}
