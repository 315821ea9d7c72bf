/*
 * Holds one participant page: a ViewPager2 of full images and a thumbnail list of the same images,
 * kept in step in both directions. When a swipe settles, the page-change callback marks the
 * matching thumbnail through onItemClick. Tapping a thumbnail fires the select listener, which
 * finds that thumbnail's position and jumps the pager there without animation. updateContent fills
 * both adapters in the same order, so a position in one refers to the same image in the other.
 */
package com.belsatro.sdk.activity.contest.vote.participant;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.contest.vote.image.ParticipantImageAdapter;
import com.belsatro.sdk.db.realm.model.BelsatroImageData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestParticipant;
import com.belsatro.sdk.util.adapter.ViewPagerOrientationPageChangeCallback;

public class SingleParticipantVH extends RecyclerView.ViewHolder {

    final ViewPager2 participantImageViewPager;
    final RecyclerView altImageRecycler;

    final ParticipantImageAdapter participantImageAdapter;
    final ParticipantAltImageListAdapter altImageListAdapter;

    /**
     * Settling and page selection can arrive in either order. One method handles a pager that
     * reaches idle after a swipe, and the other handles a selection made while the pager is
     * already idle.
     */
    private final ViewPager2.OnPageChangeCallback onPageChangeCallback = new ViewPager2.OnPageChangeCallback() {
        @Override
        public void onPageScrollStateChanged(int state) {
            super.onPageScrollStateChanged(state);

            int position = participantImageViewPager.getCurrentItem();
            // The position must fall inside the thumbnail list. For example, with 3 thumbnails the
            // limit is 2, so only pages 0 to 2 pass. With an empty strip the limit is -1 and every
            // page is skipped.
            if (position >= 0 && (altImageListAdapter.getRealItemCount() - 1 >= position)) {
                if (state == ViewPager2.SCROLL_STATE_IDLE) {
                    altImageListAdapter.onItemClick(altImageListAdapter.getItem(position));
                }
            }
        }

        @Override
        public void onPageSelected(int position) {
            super.onPageSelected(position);

            if (position >= 0 && (altImageListAdapter.getRealItemCount() - 1 >= position)) {
                // This covers page changes that arrive while the pager is idle. During a swipe,
                // the idle-state branch above handles the selection instead.
                if (participantImageViewPager.getScrollState() == ViewPager2.SCROLL_STATE_IDLE) {
                    altImageListAdapter.onItemClick(altImageListAdapter.getItem(position));
                }
            }
        }
    };

    public SingleParticipantVH(View itemView) {
        super(itemView);

        participantImageViewPager = itemView.findViewById(R.id.single_vote_fragment_participant_image_view_pager);
        participantImageAdapter = new ParticipantImageAdapter();

        ViewPagerOrientationPageChangeCallback.attach(participantImageViewPager);
        // Unregistering first ensures this callback is registered no more than once.
        participantImageViewPager.unregisterOnPageChangeCallback(onPageChangeCallback);
        participantImageViewPager.registerOnPageChangeCallback(onPageChangeCallback);
        participantImageViewPager.setAdapter(participantImageAdapter);
        // Keeps up to three pages on each side of the current one alive, so neighbouring images
        // are already loaded when the user swipes.
        participantImageViewPager.setOffscreenPageLimit(3);

        altImageListAdapter = new ParticipantAltImageListAdapter();
        // The selected flag is not used, and scrollToImageId always returns true.
        altImageListAdapter.setSelectListener((selected, imageId) -> scrollToImageId(selected, imageId));

        altImageRecycler = itemView.findViewById(R.id.single_vote_fragment_alt_image_recycler);
        altImageRecycler.setLayoutManager(new LinearLayoutManager(itemView.getContext()));
        altImageRecycler.setAdapter(altImageListAdapter);
    }

    /**
     * Looks up the thumbnail by its hash-code id and uses its adapter position as the pager page.
     * For example, the second alt image sits at position 2, after the main image at 0.
     */
    private boolean scrollToImageId(boolean selected, long imageId) {
        BelsatroImageData data = altImageListAdapter.getAdapterItemForID(imageId);

        int pos = altImageListAdapter.getItemPosition(data);
        participantImageViewPager.setCurrentItem(pos, false);

        return true;
    }

    public void updateContent(BelsatroContestParticipant data) {
        // Null data leaves the previous participant's content in place.
        if (data == null) return;

        // Both adapters are cleared before refilling, so rebinding the holder to another
        // participant does not append to the old images.
        participantImageAdapter.clear();
        participantImageAdapter.setVideoData(data.getVideo());
        altImageListAdapter.clear();

        BelsatroImageData image = data.getImage();
        if (image != null) {
            // The main image goes first, at position 0, in both adapters. This keeps pager and
            // thumbnail positions aligned.
            participantImageAdapter.add(image.getImage_id().hashCode(), image);
            altImageListAdapter.add(image.getImage_id().hashCode(), image);
        }

        final boolean hasAltImages = data.getAlt_images() != null && !data.getAlt_images().isEmpty();
        if (hasAltImages) {
            altImageRecycler.setVisibility(View.VISIBLE);

            for (BelsatroImageData imageData : data.getAlt_images()) {
                if (imageData != null) {
                    participantImageAdapter.add(imageData.getImage_id().hashCode(), imageData);
                    altImageListAdapter.add(imageData.getImage_id().hashCode(), imageData);
                }
            }

            // Selects position 0 at the start, which is the main image if there is one and
            // otherwise the first alt image.
            altImageListAdapter.onItemSelected(true, altImageListAdapter.getItemId(0));
            altImageListAdapter.notifyDataSetChanged();
        } else {
            altImageRecycler.setVisibility(View.GONE);
            // Without alt images the strip is emptied, main image included. The page callback's
            // bounds check then skips every page, and nothing is selected.
            altImageListAdapter.clear();
        }
        altImageListAdapter.notifyDataSetChanged();
        participantImageAdapter.notifyDataSetChanged();
    }
}
