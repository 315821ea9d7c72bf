package com.belsatro.sdk.util.adapter;

import com.belsatro.sdk.R;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.util.engine.BelsatroUtil;

import app.log.Logger2;


/**
 * A frame layout that makes header views of its child recycler view sticky.
 * It automatically looks up the child recycler view and its engine adapter.
 */
public class BelsatroStickyHeaderFrame extends FrameLayout {

    /**
     * Reused for every screen-location lookup during drawing, so no array is allocated per frame.
     */
    private final int[] location = new int[2];
    private View stickyView;
    /**
     * -1 means there is no sticky entry or no known top entry.
     */
    private int stickyPosition = -1, topPosition = -1;
    /**
     * The frame's screen y, used to make children's screen positions relative to the frame.
     */
    private int frameTop;
    private RecyclerView recyclerView;
    private PagedGridAdapter adapter;

    public BelsatroStickyHeaderFrame(Context context, AttributeSet attrs) {
        this(context, attrs,  -1);
    }

    public BelsatroStickyHeaderFrame(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * When the next header's top is within the sticky view's height, the sticky view shifts up so
     * the new header pushes it out. For example, a sticky height of 100 and a header top at 40
     * give a translation of -60. A top below 100 resets the translation to 0.
     */
    private void updatePushOffset(View topView) {
        if (stickyView == null) {
            return;
        }

        if (topView != null) {
            int pushDistance;
            int stickyH = BelsatroUtil.view().getViewHeight(stickyView);
            topView.getLocationOnScreen(location);
            int topViewY = location[1] - frameTop;

            if (topViewY <= stickyH) {
                pushDistance = Math.abs(stickyH - topViewY);
                stickyView.setTranslationY(-pushDistance);
            } else {
                stickyView.setTranslationY(0);
            }
        }
    }

    /**
     * Only the first RecyclerView child is used, and it is looked up once. Its adapter is checked
     * only at that point, so it must already be a PagedGridAdapter at the first layout or no
     * header ever sticks.
     */
    private void findRecyclerView() {
        if (this.recyclerView != null) {
            // We already have looked up the recycler view
            return;
        }
        // Look for a recycler view among the children
        for (int i = 0; i < this.getChildCount(); i++) {
            View child = this.getChildAt(i);
            if (child instanceof RecyclerView) {
                this.recyclerView = (RecyclerView) child;
                this.findAdapter();
                break;
            }
        }
    }

    private void findAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        // Ok, we have RecyclerView, lets search for a custom adapter
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        // Any other adapter type leaves the frame without listeners.
        if(adapter instanceof PagedGridAdapter) {
            // This is an engine adapter
            this.adapter = (PagedGridAdapter) adapter;
            // Setup the callback
            this.registerListeners();
        }
    }

    /**
     * True only for view items whose top, measured from the frame top, lies at or above the sticky
     * view's bottom edge.
     */
    private boolean isOverlapping(AdapterItem item, View current) {
        boolean isOverLapping = false;
        if (stickyView != null) {
            if(item.isView) {
                //Prefer to use measured height, because the engine view height might not be set yet
                int height = stickyView.getMeasuredHeight();
                // Lets compare this to my sticky view.
                current.getLocationOnScreen(location);
                int topViewY = location[1] - frameTop;

                if(topViewY <= height) {
                    //This is a view, and it might be overlapping, lets flag at to check first
                    isOverLapping = true;
                }
            }
        }
        return isOverLapping;
    }

    private void returnToAdapter(View view, ViewGroup group) {
        // For some reason, the translation is set to sticky view while in addition, so make sure we remove all on add view.
        view.setTranslationY(0);
        // Lets return the view to the list and put it into previous (sticky) position
        // Lets first just remove it
        removeFromParent(view);
        // The container is sized to the view's full height before the view is re-added, so the
        // list item keeps its size.
        ViewGroup.LayoutParams params = group.getLayoutParams();
        //Prefer to use set height, so we get all the values with margins and paddings
        params.height = BelsatroUtil.view().getViewHeight(view);
        group.setLayoutParams(params);
        group.addView(view);
        Logger2.logError("C-StickyHeaderFrame", "Returned to adapter");
    }

    private void removeFromParent(View view) {
        ViewGroup current = (ViewGroup) view.getParent();
        if (current != null) {
            current.removeView(view);
        }
    }

    /**
     * Add the given view to its previous place in the list.
     */
    private void placeInGroup(View sticky, ViewGroup group) {
        // Only a container with the sticky_header_container id takes the view back. For any other
        // group, the view is only detached from this frame.
        if (group != null && group.getId() == R.id.sticky_header_container) {
            // Very ugly way, but clear the view after the layout has been performed.
            // This is needed because there might be some layout actions performed after this function.
            group.post(() -> returnToAdapter(sticky, group));
        } else {
            removeFromParent(sticky);
        }
    }

    /**
     * Registered as the adapter's change callback. It unsticks the current header and clears
     * topPosition, so the next draw picks the sticky entry again.
     */
    public void onStickyHeaderReset() {
        //Note, this might call several time with the same view, but it might be different view each time as well.
        //We need to make sure that we are able to handle these properly.
        this.unstickHeader(this.stickyPosition);
        //The top position is no longer relevant, because we have a new top view, an we need to consider sticky views properly
        this.topPosition = -1;
    }

    private void registerListeners() {
        if (this.recyclerView != null && this.adapter != null) {
            this.adapter.setFullWidthFooter(true);
            this.adapter.setChangeCallback(this::onStickyHeaderReset);
            this.recyclerView.removeItemDecoration(decoration);
            this.recyclerView.addItemDecoration(decoration);
        }
    }

    private void attachStickyHeader(int entryPosition, View view) {
        if (view == null) {
            return;
        }
        //Prefer to use set height, so we get all the values with margins and paddings
        int height = BelsatroUtil.view().getViewHeight(view);
        // Lets put view into frame.
        // Lets physically haul it here

        ViewGroup parent = (ViewGroup) view.getParent();
        if(parent != null && parent.equals(this)) {
            // Already sticking in this frame
            return;
        }
        if(parent != null) {
            parent.removeView(view);
        }
        // Keep the previous parent at the height of the view
        BelsatroUtil.view(parent).setViewHeight(height);

        this.addView(view, this.getChildCount()); // Always add to last one in sequence

        this.stickyView = view;
        this.stickyPosition = entryPosition;
    }

    /**
     * Does nothing unless entryPosition is the current sticky entry. If no visible list child
     * holds that entry, the view is only detached. Either way, the sticky state is cleared.
     */
    private void unstickHeader(int entryPosition) {
        if(entryPosition != this.stickyPosition) {
            // Remove only if we truly have this item as sticky
            return;
        }

        if (stickyView == null) {
            return;
        }

        // Lets return it to its original with the help of engine view
        // Seems like the view have been changed, so lets try to find the recycler view target holder
        boolean found = false;
        for(int i = 0; i < this.recyclerView.getChildCount(); i++) {
            View child = this.recyclerView.getChildAt(i);
            int childEntry = this.recyclerView.getChildAdapterPosition(child);
            if(childEntry == entryPosition) {
                // This is our correct destination.
                this.placeInGroup(this.stickyView, (ViewGroup) child);
                found = true;
                break;
            }
        }
        if(!found) {
            this.removeFromParent(stickyView);
        }

        stickyView = null;
        stickyPosition = -1;

        Logger2.logError("C-StickyHeaderFrame", "[%d] unStickHeader", entryPosition);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        this.findRecyclerView();
        // after relayout, the location of this needs to refresh
        getLocationOnScreen(location);
        frameTop = location[1];
    }

    private final RecyclerView.ItemDecoration decoration = new RecyclerView.ItemDecoration() {
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
        }

        @Override
        public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
            super.onDrawOver(canvas, parent, state);
            // Runs on every draw of the list. The sticky view is recomputed only when the first
            // visible entry changes.
            View topView = recyclerView.getChildAt(0);
            int topPosition = recyclerView.getChildAdapterPosition(topView);
            // The top position has changed, find the sticky view for it.
            if (topPosition != BelsatroStickyHeaderFrame.this.topPosition) {
                AdapterItem item = BelsatroStickyHeaderFrame.this.adapter.findPreviousViewEntry(topPosition);
                // Find the index the sticky view should have
                int stickyEntry = adapter.indexOfEntry(item);
                View view = null;
                if(item != null) {
                    // Look up the view of the sticky entry
                    view = adapter.getViewById(item.id);
                }

                if ((view != null && stickyView != null && view.hashCode() != stickyView.hashCode())
                        || (stickyPosition >= 0 && stickyPosition != stickyEntry)) {
                    // 1.
                    // This is a new view, so lets return the existing to previous list place
                    // 2.
                    // We could be in situation where one of items was removed, so previously sticking view position
                    // was removed and a new sticky view position is found and previously sticky view should
                    // still be added back to its previous place
                    unstickHeader(stickyPosition);
                }
                if (item != null && stickyPosition != stickyEntry && stickyEntry >= 0) {
                    // This is a new view, lets try to stick the new view.
                    attachStickyHeader(stickyEntry, view);
                    // The newly attached view is drawn onto this canvas at once, but only when the
                    // top position grew.
                    if (stickyView != null && BelsatroStickyHeaderFrame.this.topPosition < topPosition) {
                        canvas.save();
                        // Do not change the translation of the sticky view here
                        canvas.translate(0, 0);
                        stickyView.draw(canvas);
                        canvas.restore();
                    }
                }
            }
            BelsatroStickyHeaderFrame.this.topPosition = topPosition;

            // Update layout, its scrolling list, they may overlap
            for (int i = 1; i < recyclerView.getChildCount(); i++) {
                AdapterItem item = adapter.getEntryAt(topPosition + i);
                View current = recyclerView.getChildAt(i);

                // If current view y is between 1 (below the sticky view) and sticky height.
                if (isOverlapping(item, current)) {
                    //This if the current is overlapping the sticky position, lets translate
                    updatePushOffset(current);
                    break;
                } else if(stickyView != null && stickyView.getTranslationY() != 0) {
                    //Whenever we are not overlapping, the translation should be 0
                    stickyView.setTranslationY(0);
                }
            }
        }
    };
}
