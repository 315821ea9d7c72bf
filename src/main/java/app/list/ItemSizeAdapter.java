/*
 * Image picker adapter that gives every view it creates a fixed width taken from the constructor.
 * Item holders become itemWidth-by-itemWidth squares with side padding. The default holder,
 * loading view and spinner get only that width and keep any height they already carry. Each
 * override first lets the parent build the view and then adjusts its layout params, so inflation
 * stays in the parent.
 */
package app.list;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import support.DefaultViewHolder;

import com.belsatro.sdk.util.adapter.CheckableImageAdapter;
import com.belsatro.sdk.util.adapter.ImagePickerAdapter;

public class ItemSizeAdapter extends ImagePickerAdapter {

    private final int itemPadding;
    private final int itemWidth;


    public ItemSizeAdapter(Activity activity, int itemWidth, int itemPadding) {
        super(activity, null);

        this.itemWidth = itemWidth;
        this.itemPadding = itemPadding;
    }

    @Override
    protected CheckableImageAdapter.ImageViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        CheckableImageAdapter.ImageViewHolder holder = super.createItemViewHolder(parent, viewType);

        ViewGroup.LayoutParams layoutParams = holder.itemView.getLayoutParams();
        if (layoutParams == null) {
            layoutParams = new RecyclerView.LayoutParams(itemWidth, itemWidth);
        } else {
            // Existing params keep their class, and both sides are overwritten, so an itemWidth of
            // 120 gives a 120 by 120 cell.
            layoutParams.width = layoutParams.height = itemWidth;
        }
        // Padding sits inside the cell, so with itemWidth 120 and itemPadding 8 the content gets
        // 104 pixels of width, while top and bottom padding stay 0.
        holder.itemView.setPadding(itemPadding, 0, itemPadding, 0);
        holder.itemView.setLayoutParams(layoutParams);
        return holder;
    }

    @Override
    protected DefaultViewHolder createDefaultViewHolder(ViewGroup parent) {
        DefaultViewHolder holder = super.createDefaultViewHolder(parent);

        ViewGroup.LayoutParams layoutParams = holder.itemView.getLayoutParams();
        if (layoutParams == null) {
            layoutParams = new ViewGroup.LayoutParams(itemWidth, itemWidth);
        } else {
            // Only the width changes here, so the inflated height stays, unlike item holders,
            // which are forced square.
            layoutParams.width = itemWidth;
        }

        holder.itemView.setLayoutParams(layoutParams);
        return holder;
    }

    @Override
    protected View createLoadingView() {
        View loadingView = super.createLoadingView();
        ViewGroup.LayoutParams layoutParams = loadingView.getLayoutParams();
        if (layoutParams == null) {
            layoutParams = new ViewGroup.LayoutParams(itemWidth, itemWidth);
        } else {
            layoutParams.width = itemWidth;
        }
        loadingView.setLayoutParams(layoutParams);
        return loadingView;
    }

    @Override
    protected View createLoadingSpinnerView() {
        View loadingView = super.createLoadingSpinnerView();

        ViewGroup.LayoutParams layoutParams = loadingView.getLayoutParams();
        if (layoutParams == null) {
            layoutParams = new ViewGroup.LayoutParams(itemWidth, itemWidth);
        } else {
            layoutParams.width = itemWidth;
        }
        loadingView.setLayoutParams(layoutParams);
        return loadingView;
    }
}
