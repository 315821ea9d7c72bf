/*
 * Binds image items from the paged grid to ImageViewHolder rows, and passes each row the single
 * video and click listener held by the adapter.
 */
package app.media.images;

import com.belsatro.sdk.R;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.db.realm.model.BelsatroImageData;
import com.belsatro.sdk.db.realm.model.BelsatroVideoData;
import com.belsatro.sdk.util.adapter.PagedGridAdapter;

import app.resources2.ResourceIds;

public class ImageListAdapter extends PagedGridAdapter {

    @Nullable
    private BelsatroVideoData videoData;
    private View.OnClickListener clickListener;

    @Override
    protected void bindItemViewHolder(RecyclerView.ViewHolder holder, int position, @Nullable Object data) {
        // The casts assume holders come from createItemViewHolder and items are BelsatroImageData;
        // any other type throws ClassCastException.
        bindImage((ImageViewHolder) holder, position, (BelsatroImageData) data);
    }

    protected void bindImage(ImageViewHolder holder, int position, @Nullable BelsatroImageData data) {
        // A null item returns early and leaves the holder exactly as it was last bound.
        if (data == null) {
            return;
        }
        // The same videoData goes to every bound row, so while it is set each image shows a play
        // button for that one video.
        holder.loadImage(data.getImage_id(), videoData);
    }

    @Override
    protected ImageViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.imageItem, parent, false);
        ImageViewHolder vh = new ImageViewHolder(v);

        // The listener is copied onto a holder only when the holder is created, so
        // setClickListener has to run before rows are created to reach all of them.
        vh.imageView.setOnClickListener(clickListener);

        return vh;
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setVideoData(@Nullable BelsatroVideoData videoData) {
        // Rows that are already bound keep the old video until they are bound again.
        this.videoData = videoData;
    }
}
