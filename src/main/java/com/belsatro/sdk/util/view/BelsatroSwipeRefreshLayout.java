package com.belsatro.sdk.util.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * The Belsatro version of the {@link SwipeRefreshLayout}.
 */
public class BelsatroSwipeRefreshLayout extends SwipeRefreshLayout {

    /**
     * Create a BelsatroSwipeRefreshLayout instance.
     *
     * @param context The Context
     * @param attrs   The AttributeSet
     */
    public BelsatroSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Let the super class handle the touch event. The result however is important here.
        final boolean superResult = super.onTouchEvent(ev);
        // The parent is told whether this view consumed the event.
        final ViewParent parent = getParent();
        if (parent != null) {
            // Stop further interceptions from any parent views if the event was potentially consumed by this.
            parent.requestDisallowInterceptTouchEvent(superResult);
        }
        return superResult;
    }
}
