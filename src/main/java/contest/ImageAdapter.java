/*
 * A PagedGridAdapter that shows image thumbnails with single selection, keying each image by the
 * hashCode of its image id. createItemViewHolder inflates a square thumbnail cell.
 * bindImageViewHolder loads the small image with a fade-in and paints the highlight from
 * isSelected. A click on the overlay goes through onImageClick to setSelectedImage, which empties
 * selectedIds and then passes onSelectionChange the opposite of isSelected for the tapped id
 * before calling clearViews.
 */
package contest;

import com.belsatro.sdk.R;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.db.realm.model.BelsatroImageData;
import com.belsatro.sdk.service.image.ImageRequest;
import com.belsatro.sdk.util.adapter.PagedGridAdapter;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.view.image.BelsatroModifiableImageView;

import app.media2.ImageSize;
import app.resources2.ResourceIds;

public class ImageAdapter extends PagedGridAdapter {

	protected void bindImageViewHolder(ImageViewHolder holder, int position, BelsatroImageData image) {
		// A null item returns before touching the holder, so no image, background or listener is
		// set for that position.
		if (image == null) {
			return;
		}
		holder.imageId = image.getImage_id();

		// Show image
		ImageRequest imageRequest = image.getImageChooser(ImageSize.SMALL);
		imageRequest.setEnterAnimation(holder.fadeInAnimation);
		imageRequest.showIn(holder.imageView);

		// Set background
		int colorLight = ContextCompat.getColor(holder.itemView.getContext(), R.color.selectedHighlight);
		// The selection key is the hashCode of the image id string, the same key setSelectedImage
		// computes and the key ParticipantViewHolder uses when appending images.
		if (isSelected(image.getImage_id().hashCode())) {
			// The highlight colour moves between the second and third arguments depending on
			// selection; the first argument is true in both cases.
			BelsatroUtil.view(holder.itemView).changeViewBackgroundColor(true, colorLight, 0);
		} else {
			BelsatroUtil.view(holder.itemView).changeViewBackgroundColor(true, 0, colorLight);
		}

		// Set listener
		holder.overlay.setOnClickListener(view -> onImageClick(position, view));
	}

	private void onImageClick(int position, View view) {
		BelsatroImageData image = (BelsatroImageData) getDataAt(position);
		setSelectedImage(image);
	}

	@Override
	protected void bindItemViewHolder(RecyclerView.ViewHolder viewHolder, int position, Object o) {
		// The casts assume every item is a BelsatroImageData and every holder came from
		// createItemViewHolder.
		bindImageViewHolder((ImageViewHolder) viewHolder, position, (BelsatroImageData) o);
	}

	@Override
	protected ImageViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
		Context context = parent.getContext();
		View view = LayoutInflater.from(context).inflate(R.layout.imageThumbnailItem, parent, false);
		// Width and height both take this one dimension, so each cell is square.
		int imageSize = context.getResources().getDimensionPixelSize(R.dimen.thumbnailSize);
		BelsatroUtil.view(view).setViewSize(imageSize, imageSize);
		ImageViewHolder holder = new ImageViewHolder(view);
		return holder;
	}

	public void setSelectedImage(@Nullable BelsatroImageData image) {
		// A null image returns early, leaving the current selection untouched.
		if (image == null) return;

		selectedIds.clear();

		// De/Select the image
		long id = image.getImage_id().hashCode();
		boolean select = !isSelected(id);

		onSelectionChange(select, id);

		clearViews();
	}

	public static class ImageViewHolder extends RecyclerView.ViewHolder {

		@NonNull
		public final BelsatroModifiableImageView imageView;

		@NonNull
		public final View overlay;

		@NonNull
		public final Animation fadeInAnimation;

		public String imageId;

		public ImageViewHolder(@NonNull View v) {
			super(v);
			imageView = v.findViewById(R.id.thumbnailImage);
			overlay = v.findViewById(R.id.thumbnailOverlay);
			// Each holder loads its own fade-in Animation, which bindImageViewHolder hands to
			// every image request shown in that holder.
			fadeInAnimation = AnimationUtils.loadAnimation(v.getContext(), android.R.anim.fade_in);
		}
	}

}
