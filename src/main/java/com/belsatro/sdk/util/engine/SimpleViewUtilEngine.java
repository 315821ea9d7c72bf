/*
 * View measurement and unit conversion helpers built on the app context's display metrics, plus
 * lookups for the status bar height, the Activity behind a context, pager scrolling and gravity
 * from a style. Style gravity names map to Gravity constants through getGravityFromStyle, which
 * both getGravity and the one-argument overload call.
 */
package com.belsatro.sdk.util.engine;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.Animation;

import androidx.viewpager2.widget.ViewPager2;

import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;

import app.core.BelsatroSettings;

public class SimpleViewUtilEngine {

    SimpleViewUtilEngine() {}

    public int dpToPx(float dp) {
        // applyDimension scales by density, and rounding gives whole pixels: 10 dp at density 2.75
        // is 27.5, rounded to 28.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, BelsatroSettings.getContext().getResources().getDisplayMetrics()));
    }

    public int pxToDp(float dp) {
        // Divides by density and rounds: 28 px at density 2.75 is about 10.18, so 10.
        return Math.round(dp / BelsatroSettings.getContext().getResources().getDisplayMetrics().density);
    }

    /**
     * Walks up the parents to the nearest ViewPager2 and changes only that one. It returns without
     * doing anything once it passes the root without finding one.
     */
    public void toggleViewPagerScrolling(ViewParent parent, boolean scrollingAllowed) {
        if(parent == null) return;
        if(parent instanceof ViewPager2) {
            parent.requestDisallowInterceptTouchEvent(scrollingAllowed);
            ((ViewPager2) parent).setUserInputEnabled(scrollingAllowed);
        }
        else toggleViewPagerScrolling(parent.getParent(), scrollingAllowed);
    }

    //region Alignment

    public int getGravity(BelsatroStyle style) {
        return getGravityFromStyle(style);
    }
    //endregion

    public int getStatusBarHeight() {
        Resources resources = BelsatroSettings.getContext().getResources();
        // Looks up the platform's own dimension by name in the android package.
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        //If status bar height cannot be detected, return 0 as height
        return resourceId > 0 ? resources.getDimensionPixelSize(resourceId) : 0;
    }

    public int getViewHeight(View view) {
        return getViewHeight(view, BelsatroUtil.view().getWindowWidth(view.getContext()));
    }

    public int getViewHeight(View view, int screenWidth) {
        // Width is capped at screenWidth and height is unbounded, so the result is the height the
        // content wants at that width. Calling measure replaces the view's current measured size.
        view.measure(View.MeasureSpec.makeMeasureSpec(screenWidth, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return view.getMeasuredHeight();
    }

    public int getViewWidth(View view) {
        int screenWidth = BelsatroUtil.view().getWindowWidth(view.getContext());
        // Measures under the same specs as getViewHeight, so wrapped content reports its width up
        // to the window width.
        view.measure(View.MeasureSpec.makeMeasureSpec(screenWidth, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return view.getMeasuredWidth();
    }

    public int getWindowHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public int getWindowWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /** The activity behind a context, through its wrappers; null for an application context. */
    public Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    public boolean isAnimating(View view) {
        Animation animation = view.getAnimation();
        // True only between the start and end of the view's own Animation; a view with none is not
        // animating.
        return animation != null && animation.hasStarted() && !animation.hasEnded();
    }

    public boolean isViewInBounds(View view, View outerView) {
        if (view == null || outerView == null) return false;
        Rect outRect = new Rect();
        view.getHitRect(outRect);
        return outerView.getLocalVisibleRect(outRect);
    }

    public int getGravityFromStyle(BelsatroStyle style) {
        Integer gravity = getGravityFromStyle(style, 0);
        // The default of 0 replaces a null result, so unboxing never meets null.
        return gravity == null ? 0 : gravity;
    }

    public Integer getGravityFromStyle(BelsatroStyle style, Integer def) {
        // A null style or gravity gives the default, but an unknown name gives 0, not the default.
        if(style == null) return def;

        String align = style.getGravity();
        if(align == null) return def;

        // Names are case-insensitive. Left and start give the same relative constant, and so do
        // right and end.
        switch (align.toLowerCase()) {
            case "left":
            case "start":
                return Gravity.START;
            case "end":
            case "right":
                return Gravity.END;
            case "center":
                return Gravity.CENTER;
            case "top":
                return Gravity.TOP;
            case "bottom":
                return Gravity.BOTTOM;
            case "center_vertical":
                return Gravity.CENTER_VERTICAL;
            case "center_horizontal":
                return Gravity.CENTER_HORIZONTAL;
        }

        return 0;
    }
}
