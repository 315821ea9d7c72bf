package support;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Row of a grid adapter that shows a view given to the adapter (a header, a footer or the loading
 * row) inside its own container.
 */
public class DefaultViewHolder extends RecyclerView.ViewHolder {

    public DefaultViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * Puts the view into this row, in place of the view it showed before. A view still held by
     * another row is moved here. With fullWidth the view fills the row's width.
     */
    public void setFullWidth(View view, boolean fullWidth) {
        if (!(itemView instanceof ViewGroup)) {
            return;
        }
        ViewGroup container = (ViewGroup) itemView;
        if (view == null) {
            container.removeAllViews();
            return;
        }
        if (view.getParent() == container) {
            return;
        }
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        container.removeAllViews();
        // A view that has its own size keeps it, unless it must fill the row's width; one made
        // in code without a size fills the row's width, as a full-width row.
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null) {
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        if (fullWidth) {
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        container.addView(view, params);
    }
}
