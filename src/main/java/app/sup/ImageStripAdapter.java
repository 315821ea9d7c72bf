/*
 * Image picker strip whose items are a fixed width from a dimension resource and match the strip's
 * height. Clicking an item removes the entry whose id equals the clicked file path's hashCode and
 * refreshes the whole list.
 */
package app.sup;

import com.belsatro.sdk.R;
import android.app.Activity;
import android.view.ViewGroup;

import com.belsatro.sdk.util.adapter.CheckableImageAdapter;
import com.belsatro.sdk.util.adapter.ImagePickerAdapter;


class ImageStripAdapter extends ImagePickerAdapter
{
    public ImageStripAdapter(Activity activity)
    {
        // No initial data is passed; images are added later through the base adapter.
        super(activity, null);
        setItemClickListener((item) ->
        {
            onImageSelected((String) item);
        });
    }

    private void onImageSelected(String filePath)
    {
        // Entries are looked up by the hashCode of the clicked path, so the id used when an entry
        // was added must match this.
        removeEntryById(filePath.hashCode());
        notifyDataSetChanged();
    }

    @Override
    protected CheckableImageAdapter.ImageViewHolder createItemViewHolder(ViewGroup parent, int viewType)
    {
        CheckableImageAdapter.ImageViewHolder imageViewHolder = super.createItemViewHolder(parent, viewType);

        ViewGroup.LayoutParams layoutParams = imageViewHolder.itemView.getLayoutParams();

        layoutParams.width = imageViewHolder.itemView.getResources().getDimensionPixelSize(R.dimen.imageStripItemWidth);

        // MATCH_PARENT keeps each item as tall as the horizontal strip.
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;

        imageViewHolder.itemView.setLayoutParams(layoutParams);
        return imageViewHolder;

    }
}
