package com.belsatro.sdk.activity.content.article;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Keeps children tagged with TAG_KEY laid out even when they lie outside the visible area.
 */
public class BelsatroArticleLayoutManager extends LinearLayoutManager {
    public final static int TAG_KEY = 1631698906;

    public BelsatroArticleLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    /**
     * Extends the layout space so that child views tagged with {@link #TAG_KEY} are laid out
     * even when they lie outside the visible area.
     * @param state recycler view's last layout state
     * @param extraLayoutSpace an array of int to report the extra space. Must have a length>=2.
     *                         extraLayoutSpace[0] is the extra space on the top and
     *                         extraLayoutSpace[1] is the extra space on the bottom.
     */
    @Override
    protected void calculateExtraLayoutSpace(@NonNull RecyclerView.State state, @NonNull int[] extraLayoutSpace) {
        super.calculateExtraLayoutSpace(state, extraLayoutSpace);

        // Starting at 0 means only tagged views above the top edge (negative top) add space above.
        int top=0, bottom=0;
        for(int i=0; i<getChildCount(); i++) {
            View v = getChildAt(i);
            if(v == null)
                continue;
            Object isLoadingView = v.getTag(TAG_KEY);
            // Only a Boolean true tag counts. Other tag values, such as the string "true", are
            // ignored.
            if(isLoadingView != null && isLoadingView.equals(true)) {
                if(v.getTop() < top)
                    top = v.getTop();

                if(v.getBottom() > bottom)
                    bottom = v.getBottom();
            }

        }

        // This replaces the values set by super. For example, a tagged view at top -300 gives 300
        // extra pixels above.
        extraLayoutSpace[0] = -top;
        // For example, a tagged bottom of 1500 in a 1000 px tall view gives 500 extra pixels
        // below.
        extraLayoutSpace[1] = bottom - getHeight();
    }
}
