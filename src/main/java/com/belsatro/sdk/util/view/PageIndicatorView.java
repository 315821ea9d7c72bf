/*
 * Shows one non-clickable radio button per page as a row of dots inside a RadioGroup, with the
 * checked dot marking the current page. The dots list is kept in step with the children by
 * onViewAdded and onViewRemoved, so addDot and removeLastDot only add or remove views.
 * setPageCount grows or shrinks the row to the count and then re-applies the stored page. This
 * lets setCurrentPage be called before the dots exist.
 */
package com.belsatro.sdk.util.view;

import com.belsatro.sdk.R;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.ArrayList;
import java.util.List;


public class PageIndicatorView extends RadioGroup {

    /**
     * The last requested page, kept even when out of range so that setPageCount can apply it once
     * enough dots exist.
     */
    private int currentPage;
    /**
     * Filled only by onViewAdded and emptied only by onViewRemoved, holding the RadioButton
     * children in the order they were added.
     */
    private final List<RadioButton> dots = new ArrayList<>();
    private int dotColor = Color.BLACK;


    public PageIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        disableClipping();
    }

    private void addDot() {
        RadioButton newDot = new RadioButton(getContext());
        LayoutParams rbParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        newDot.setLayoutParams(rbParams);
        newDot.setButtonDrawable(R.drawable.pageIndicatorDot);
        newDot.setButtonTintMode(PorterDuff.Mode.SRC_IN);
        newDot.setButtonTintList(null);

        // Checked and unchecked states get the same color, so the tint alone does not set the
        // checked dot apart; any visible difference comes from the drawable.
        newDot.setButtonTintList(new ColorStateList(
                        new int[][] {
                                new int[] {android.R.attr.state_checked},
                                new int[0]
                        },
                        new int[] {
                                dotColor, //Checked
                                dotColor  //Unchecked
                        }
                )); //Tint the dot color

        // Dots are for display only; the page changes through setCurrentPage, not by tapping.
        newDot.setClickable(false);
        addView(newDot);
    }

    private void disableClipping() {
        this.setClipChildren(false);
    }

    private void removeLastDot() {
        if (dots.size() > 0) {
            // onViewRemoved drops the dot from the list
            removeView(dots.get(dots.size()-1));
        }
    }

    public void setCurrentPage(int position) {
        this.currentPage = position;
        // An out-of-range position is stored but not shown; for example, position 5 with 3 dots
        // checks nothing until setPageCount(6) or higher.
        if (dots.size() <= position) return;
        dots.get(position).setChecked(true);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (child instanceof RadioButton) {
            dots.add((RadioButton) child);
        }
    }

    @Override
    public void onViewRemoved(View child) {
        super.onViewRemoved(child);
        // Removing a child that is not a dot leaves the list unchanged, because List.remove
        // returns false for an absent element.
        dots.remove(child);
    }

    /**
     * Gives each existing dot a flat tint and stores the color for dots added later.
     */
    public void setColor(int color) {
        this.dotColor = color;
        for (RadioButton radioButton : dots) {
            radioButton.setButtonTintList(ColorStateList.valueOf(color));
        }
    }

    public void setPageCount(int pageCount) {
        // Only one of the two counts can be positive: 3 dots with pageCount 5 gives addCount 2 and
        // removeCount -2, so two dots are appended, while pageCount 1 gives removeCount 2 and
        // drops the last two.
        final int addCount = pageCount - dots.size();
        final int removeCount = dots.size() - pageCount;
        for(int i = 0; i < removeCount; i++) {
            removeLastDot();
        }
        for (int i = 0; i < addCount; i++) {
            addDot();
        }
        // Re-checks the stored page, which may have been out of range before the count changed.
        setCurrentPage(currentPage);
    }
}
