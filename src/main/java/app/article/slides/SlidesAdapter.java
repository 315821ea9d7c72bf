/*
 * Adapter for the slides pager that loops and positions its pages. When a holder is created for a
 * ViewPager2, or for the RecyclerView inside one, the holder is wrapped in a full-size
 * FrameLayout. applyFieldStyle then applies the configured gravity to the inner view and styles
 * the inner holder. The item count grows to Integer.MAX_VALUE once there are two or more entries,
 * so the pager can keep scrolling forward.
 */
package app.article.slides;

import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import app.article.view.ArticleFieldAdapter;

import com.belsatro.sdk.db.realm.model.article.ArticleFieldData;
import com.belsatro.sdk.util.engine.BelsatroUtil;

class SlidesAdapter extends ArticleFieldAdapter {

    private int gravity = Gravity.CENTER;

    @Override
    protected FieldViewHolder onCreateHolder(ViewGroup viewGroup, String type) {
        FieldViewHolder holder = super.onCreateHolder(viewGroup, type);
        // ViewPager2 hosts its pages in an inner RecyclerView, so the check accepts either the
        // pager itself or a RecyclerView whose parent is a pager.
        if (holder != null && (viewGroup instanceof ViewPager2 || (viewGroup instanceof RecyclerView && viewGroup.getParent() instanceof ViewPager2))) {
            FrameLayout frameLayout = new FrameLayout(viewGroup.getContext());
            holder = new WrappedSlideHolder(
                    frameLayout,
                    holder
            );
        }
        return holder;
    }

    @Override
    protected void applyFieldStyle(FieldViewHolder holder, ArticleFieldData data) {
        if (holder instanceof WrappedSlideHolder) {
            // Apply gravity to the field
            ViewGroup.LayoutParams layoutParams =
                    ((WrappedSlideHolder) holder).wrappedHolder.itemView.getLayoutParams();
            // The cast holds because WrappedSlideHolder adds the inner view to its FrameLayout
            // with FrameLayout.LayoutParams.
            if (layoutParams != null) {
                ((FrameLayout.LayoutParams)layoutParams).gravity = gravity;
            }

            // Styling goes to the inner holder, then its size is set from the style, with
            // MATCH_PARENT as the fallback width and height.
            super.applyFieldStyle(((WrappedSlideHolder) holder).wrappedHolder, data);
            BelsatroUtil.view(((WrappedSlideHolder) holder).wrappedHolder.itemView)
                    .setViewSize(data.getStyle(), RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.MATCH_PARENT);
        } else {
            super.applyFieldStyle(holder, data);
        }
    }

    public SlidesAdapter setGravity2(int gravity2) {
        gravity = gravity2;
        return this;
    }

    @Override
    public int getItemCount() {
        int count = getEntryCount();
        // With zero or one entry the real count is returned, so a single slide does not loop. With
        // three entries the pager sees Integer.MAX_VALUE positions.
        return count > 1 ? Integer.MAX_VALUE : count;
    }
}
