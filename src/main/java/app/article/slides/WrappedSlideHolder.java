/*
 * Wraps another field holder's view in a FrameLayout that fills the page. SlidesAdapter can then
 * place the inner view through FrameLayout gravity while the page itself meets ViewPager2's
 * full-size requirement. The content view is delegated to the inner holder.
 */
package app.article.slides;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.article.view.ArticleFieldAdapter;

class WrappedSlideHolder extends ArticleFieldAdapter.FieldViewHolder {

    final ArticleFieldAdapter.FieldViewHolder wrappedHolder;

    public WrappedSlideHolder(FrameLayout itemView, ArticleFieldAdapter.FieldViewHolder holderWrapped) {
        super(itemView);

        wrappedHolder = holderWrapped;

        // ViewPager2 requires each page to match its parent in both dimensions.
        itemView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        FrameLayout.LayoutParams wrapParams =
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);

        // Center is only the starting gravity, and SlidesAdapter.applyFieldStyle overwrites it
        // with the configured gravity.
        wrapParams.gravity = Gravity.CENTER;
        itemView.addView(holderWrapped.itemView, wrapParams);
    }

    @Override
    public View getContentView() {
        return wrappedHolder.getContentView();
    }
}
