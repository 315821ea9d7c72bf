/*
 * Extends the support ViewPager so that it never reports or takes focus itself, hands focus and
 * touch searches straight to its children, and reports decor children to one listener. Decor
 * children are recorded by hashCode when added or first seen during layout, and dropped from the
 * set when removed. As a result, a listener gets one added call and one removed call per decor
 * view. A decor child added while no listener is set is still recorded, so a listener set later
 * hears only its removal.
 */
package com.belsatro.sdk.util.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Helper class to simplify changing ViewPager behaviour a little for Belsatro's needs.
 */
public class BelsatroViewPager extends ViewPager {

    /**
     * Hash codes of decor children already reported, so onViewAdded and onLayout notify at most
     * once per view until it is removed.
     */
    private final Set<Integer> attachedViewHashes = new HashSet<>();
    /**
     * A single listener; while it is null, decor children are still tracked but nothing is
     * reported.
     */
    private BelsatroViewPager.DecorViewListener decorViewListener;

    public BelsatroViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean hasFocus() {
        // Always report that the pager holds no focus
        return false;
    }

    /**
     * When descendants may take focus, gathers focusables only from the children and leaves the
     * pager itself out; with FOCUS_BLOCK_DESCENDANTS the ViewPager default decides.
     */
    @Override
    public void addFocusables(ArrayList<View> views, int direction, int focusableMode) {
        final int descendantFocusability = getDescendantFocusability();

        if (descendantFocusability != FOCUS_BLOCK_DESCENDANTS) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                child.addFocusables(views, direction, focusableMode);
            }
        } else {
            super.addFocusables(views, direction, focusableMode);
        }
    }

    /**
     * Collects touchables only from VISIBLE children, so INVISIBLE and GONE pages are skipped, and
     * never adds the pager itself.
     */
    @Override
    public void addTouchables(ArrayList<View> result) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == View.VISIBLE) {
                child.addTouchables(result);
            }
        }
    }

    /**
     * After the normal layout pass, scans every child for decor views not yet recorded, catching
     * any that onViewAdded missed, and reports each once.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);

            // Children with any other layout params type cannot carry the isDecor flag and are
            // skipped.
            if (view.getLayoutParams() instanceof ViewPager.LayoutParams) {
                ViewPager.LayoutParams layoutParams = (ViewPager.LayoutParams) view.getLayoutParams();
                int viewHash = view.hashCode();
                if (layoutParams.isDecor && !attachedViewHashes.contains(viewHash)) {
                    attachedViewHashes.add(viewHash);

                    if (decorViewListener != null) {
                        decorViewListener.onDecorViewAdded(view);
                    }
                }
            }
        }
    }

    @Override
    protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
        // Report focus as taken without passing it on to any child
        return true;
    }

    /**
     * Records a decor child as soon as it is added, whether or not a listener is present.
     */
    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);

        if (!(child.getLayoutParams() instanceof ViewPager.LayoutParams)) {
            return;
        }

        if (((ViewPager.LayoutParams) child.getLayoutParams()).isDecor) {
            attachedViewHashes.add(child.hashCode());

            if (decorViewListener != null) {
                decorViewListener.onDecorViewAdded(child);
            }
        }
    }

    /**
     * Reports removal only for children whose hash was recorded, so removing a non-decor child
     * produces no callback.
     */
    @Override
    public void onViewRemoved(View child) {
        super.onViewRemoved(child);

        if (!(child.getLayoutParams() instanceof ViewPager.LayoutParams)) {
            return;
        }

        int childHashCode = child.hashCode();
        if (attachedViewHashes.contains(childHashCode)) {
            attachedViewHashes.remove(childHashCode);
            if (decorViewListener != null) {
                decorViewListener.onDecorViewRemoved(child);
            }
        }
    }

    /**
     * The same listener receives both added and removed events, and passing null stops further
     * notifications.
     */
    public void setOnDecorViewAddedListener(BelsatroViewPager.DecorViewListener decorViewListener){
        this.decorViewListener = decorViewListener;
    }

    public interface DecorViewListener {
        void onDecorViewAdded(View view);
        void onDecorViewRemoved(View view);
    }
}
