/*
 * Adapter for the slides inside a slides stack. It reports Integer.MAX_VALUE items whenever any
 * real items exist, which makes the pager endless. Holders created under a ViewPager2 are wrapped
 * in a FrameLayout so each slide can be placed with the stack's gravity and sized from its own
 * style.
 */
package com.belsatro.sdk.activity.content.article.viewholder;

import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.belsatro.sdk.activity.content.article.BelsatroArticleAdapter;
import com.belsatro.sdk.db.realm.model.article.ArticleFieldData;
import com.belsatro.sdk.util.engine.BelsatroUtil;

class SlidesStackAdapter extends BelsatroArticleAdapter {

    /**
     * Upper bound for the position the endless pager is centered on.
     */
    public static final int VIEW_PAGER_2_SCROLL_NEXT_LIMIT = 1491308;

    private int gravity = Gravity.CENTER;

    @Override
    public int getItemCount() {
        // With no real items the count is 0, so an empty stack shows no pages.
        return getRealItemCount() > 0 ? Integer.MAX_VALUE : 0;
    }

    @Override
    protected ArticleFieldVH makeContentFieldHolder(ViewGroup parent, String type) {
        ArticleFieldVH vh = super.makeContentFieldHolder(parent, type);
        // ViewPager2 puts its pages in an internal RecyclerView, so the parent may be that
        // RecyclerView rather than the pager itself.
        if ( parent instanceof ViewPager2 ||
                (parent instanceof RecyclerView && parent.getParent() instanceof ViewPager2) ) {
            return new SlidesStackItemVH(new FrameLayout(parent.getContext()), vh);
        }
        return vh;
    }

    public SlidesStackAdapter setGravity(int gravity) {
        this.gravity = gravity;
        return this;
    }

    @Override
    protected void updateContentField(ArticleFieldVH viewHolder, ArticleFieldData articleFieldData) {
        if (viewHolder instanceof SlidesStackItemVH) {
            final SlidesStackItemVH vh = (SlidesStackItemVH) viewHolder;
            final ViewGroup.LayoutParams params = vh.wrappedVh.itemView.getLayoutParams();
            if (params != null) {
                ((FrameLayout.LayoutParams) params).gravity = gravity;
            }
            super.updateContentField(vh.wrappedVh, articleFieldData);
            // The size comes from the field style and is applied after the base binding.
            BelsatroUtil.view(vh.wrappedVh.itemView)
                    .setViewSize(articleFieldData.getStyle(), -1, -1);
        } else {
            super.updateContentField(viewHolder, articleFieldData);
        }
    }
}
