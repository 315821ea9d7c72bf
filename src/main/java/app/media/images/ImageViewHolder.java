/*
 * Holds one zoomable image with an optional play button, loading the image by id and showing or
 * hiding the button on each bind.
 */
package app.media.images;

import com.belsatro.sdk.R;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.db.realm.model.BelsatroVideoData;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.ortiz.touchview.TouchImageView;

import app.content.BelsatroContentClickListener;
import app.media2.ImageSize;


public class ImageViewHolder extends RecyclerView.ViewHolder {

    final TouchImageView imageView;
    final ImageButton actionButton;

    public ImageViewHolder(View itemView) {
        super(itemView);

        imageView = itemView.findViewById(R.id.imageZoomView);
        actionButton = itemView.findViewById(R.id.imagePlayButton);

        // The listener fires as the image is moved or zoomed, which keeps the parent's intercept
        // flag matched to the current zoom state.
        imageView.setOnTouchImageViewListener(this::updateParentIntercept);
    }

    // keeps the parent from stealing touch events while the image is being handled
    private void updateParentIntercept() {
        // While the image is zoomed the parent may not intercept, so drags pan the image; back at
        // normal scale it may intercept again, so the parent can scroll or page.
        imageView.getParent().requestDisallowInterceptTouchEvent(imageView.isZoomed());
    }

    protected void loadImage(String imageId, @Nullable BelsatroVideoData videoData) {
        // An empty or null id returns before anything changes, so a recycled row keeps its
        // previous image and play button state.
        if (TextUtils.isEmpty(imageId)) return;

        // The large size is loaded straight into the view at full size, with no placeholder and no
        // fade.
        BelsatroUtil.image().getImageChooserForId(imageId, ImageSize.LARGE)
                .setPlaceholder(null)
                .setFadeIn(false)
                .setFullSize(true)
                .into(imageView);

        if (videoData != null) {
            actionButton.setVisibility(View.VISIBLE);
            actionButton.setOnClickListener(new BelsatroContentClickListener()
                    .setPlaying(true)
                    .applyVideo(videoData));
        } else {
            actionButton.setVisibility(View.GONE);
            // Clearing the listener as well as hiding the button stops a recycled row from
            // starting the video of an earlier item.
            actionButton.setOnClickListener(null);
        }
    }
}
