package decoration;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Even spacing between the cells of a grid of spanCount columns, or between the items of a
 * horizontal strip. A non-zero edge also puts the spacing along the outer edges.
 */
public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

    private final int spacing;
    private final int spanCount;
    private final boolean includeEdge;

    public GridSpacingItemDecoration(float spacing, int spanCount, int edge) {
        this.spacing = Math.round(spacing);
        this.spanCount = Math.max(1, spanCount);
        this.includeEdge = edge != 0;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();

        if (!(layoutManager instanceof GridLayoutManager) && layoutManager instanceof LinearLayoutManager
                && ((LinearLayoutManager) layoutManager).getOrientation() == RecyclerView.HORIZONTAL) {
            // A strip: the spacing goes between the items.
            int last = state.getItemCount() - 1;
            outRect.left = (position > 0 || includeEdge) ? spacing : 0;
            outRect.right = (position == last && includeEdge) ? spacing : 0;
            return;
        }

        int column = position % spanCount;
        int row = position / spanCount;
        if (layoutManager instanceof GridLayoutManager) {
            // The grid may use more spans than columns (a cell then takes several spans), and a
            // full-width row takes them all.
            GridLayoutManager grid = (GridLayoutManager) layoutManager;
            GridLayoutManager.SpanSizeLookup lookup = grid.getSpanSizeLookup();
            int gridSpans = grid.getSpanCount();
            int spanSize = lookup.getSpanSize(position);
            row = lookup.getSpanGroupIndex(position, gridSpans);
            if (spanSize >= gridSpans) {
                outRect.left = includeEdge ? spacing : 0;
                outRect.right = includeEdge ? spacing : 0;
                outRect.top = (row == 0 && !includeEdge) ? 0 : spacing;
                outRect.bottom = includeEdge ? spacing : 0;
                return;
            }
            column = Math.min(spanCount - 1, lookup.getSpanIndex(position, gridSpans) / Math.max(1, spanSize));
        }

        if (includeEdge) {
            outRect.left = spacing - column * spacing / spanCount;
            outRect.right = (column + 1) * spacing / spanCount;
            outRect.top = row == 0 ? spacing : 0;
            outRect.bottom = spacing;
        } else {
            outRect.left = column * spacing / spanCount;
            outRect.right = spacing - (column + 1) * spacing / spanCount;
            outRect.top = row > 0 ? spacing : 0;
        }
    }
}
