/*
 * Row view for one participant that keeps a ViewPager2 of the participant's video and images in
 * step with a list of thumbnails. bind appends the same images to both adapters in the same order
 * under the same hashCode keys, and positions are passed between the two adapters as if they line
 * up. When the pager settles on a page, the matching thumbnail is selected. Selecting a thumbnail
 * moves the pager to that entry without animation.
 */
package contest;

import com.belsatro.sdk.R;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import app.ui.ViewPagerConfigurer;

import com.belsatro.sdk.db.realm.model.BelsatroImageData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestParticipant;

import app.media.images.ImageListAdapter;

public class ParticipantViewHolder extends RecyclerView.ViewHolder {

	@NonNull
	final ViewPager2 imagePager;

	@NonNull
	final ImageListAdapter pagerAdapter;

	@NonNull
	final RecyclerView thumbnailList;

	@NonNull
	final ImageAdapter imageAdapter;

	public ParticipantViewHolder(@NonNull View view) {
		super(view);

		imagePager = view.findViewById(R.id.participantImagePager);
		pagerAdapter = new ImageListAdapter();
		ViewPagerConfigurer.configure(imagePager);
		// The callback selects a thumbnail only once scrolling is idle. It reacts either when the
		// scroll state turns idle or when a page is chosen while already idle, as a non-animated
		// setCurrentItem does.
		ViewPager2.OnPageChangeCallback callback = new ViewPager2.OnPageChangeCallback() {

			@Override
			public void onPageScrollStateChanged(int state) {
				super.onPageScrollStateChanged(state);

				int position = imagePager.getCurrentItem();

				// Guards against pager positions with no thumbnail; for example, with 3 thumbnail
				// entries position 3 gives 2 < 3 and returns.
				if (position < 0) return;
				if (imageAdapter.getEntryCount() - 1 < position) return;

				if (state == ViewPager2.SCROLL_STATE_IDLE) {
					imageAdapter.setSelectedImage((BelsatroImageData) imageAdapter.getDataAt(position));
				}

			}

			@Override
			public void onPageSelected(int position) {
				super.onPageSelected(position);

				if (position < 0) return;
				if (imageAdapter.getEntryCount() - 1 < position) return;

				if (imagePager.getScrollState() == ViewPager2.SCROLL_STATE_IDLE) {
					imageAdapter.setSelectedImage((BelsatroImageData) imageAdapter.getDataAt(position));
				}
			}

		};


		imagePager.unregisterOnPageChangeCallback(callback);
		imagePager.registerOnPageChangeCallback(callback);
		imagePager.setAdapter(pagerAdapter);
		// Keeps up to three pages on each side of the current one alive in ViewPager2.
		imagePager.setOffscreenPageLimit(3);

		imageAdapter = new ImageAdapter();
		imageAdapter.setSelectionListener(this::onImageSelected);

		thumbnailList = view.findViewById(R.id.participantThumbnailList);
		thumbnailList.setLayoutManager(new LinearLayoutManager(view.getContext()));
		thumbnailList.setAdapter(imageAdapter);
	}

	/**
	 * The selection flag is ignored; the pager jumps to the index the thumbnail adapter reports
	 * for the entry with this id.
	 */
	private boolean onImageSelected(boolean b, long id) {
		int position = imageAdapter.indexOfEntry(imageAdapter.findEntryById(id));
		imagePager.setCurrentItem(position, false);
		return true;
	}

	public void bind(BelsatroContestParticipant participant) {
		// A null participant returns before clearing, so both adapters keep their previous data.
		if (participant == null) return;

		// Both adapters are emptied before refilling, so a recycled holder does not keep images
		// from an earlier participant.
		pagerAdapter.clearData();
		pagerAdapter.setVideoData(participant.getVideo());

		imageAdapter.clearData();

		BelsatroImageData mainImage = participant.getImage();
		if (mainImage != null) {
			pagerAdapter.appendData(mainImage.getImage_id().hashCode(), mainImage);
			imageAdapter.appendData(mainImage.getImage_id().hashCode(), mainImage);
		}

		// A null alt image list and an empty one take the same branch.
		boolean hasAltImages = participant.getAlt_images() != null && !participant.getAlt_images().isEmpty();
		if (hasAltImages) {
			thumbnailList.setVisibility(View.VISIBLE);
			for (BelsatroImageData image : participant.getAlt_images()) {
				// Null entries are skipped in both adapters, so the two lists stay the same
				// length.
				if (image != null) {
					pagerAdapter.appendData(image.getImage_id().hashCode(), image);
					imageAdapter.appendData(image.getImage_id().hashCode(), image);
				}
			}
			// Marks the entry at index 0, the main image when one exists, as selected.
			imageAdapter.onSelectionChange(true, imageAdapter.getItemId(0));
			imageAdapter.clearViews();
		} else {
			thumbnailList.setVisibility(View.GONE);
			// Without alt images, the thumbnail adapter is emptied even of the main image, so only
			// the pager shows it.
			imageAdapter.clearData();
		}
		// Runs in both branches, after the data of both adapters has been replaced.
		imageAdapter.clearViews();
		pagerAdapter.clearViews();
	}


}
