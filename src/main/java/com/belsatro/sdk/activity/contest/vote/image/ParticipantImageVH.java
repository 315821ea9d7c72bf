/*
 * Shows one page of a participant's image pager: a zoomable image loaded at large size and, when
 * video data is given, a play button that opens that video. The constructor ties the image's touch
 * listener to its parent so that pan gestures on a zoomed image are not taken by the pager.
 * setData runs on each bind and resets both views when the id is empty or there is no video.
 */
package com.belsatro.sdk.activity.contest.vote.image;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;

import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.OnBelsatroContentClick;
import com.belsatro.sdk.db.realm.model.BelsatroVideoData;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.image.BelsatroImageSize;
import com.ortiz.touchview.TouchImageView;

public class ParticipantImageVH extends RecyclerView.ViewHolder {

    TouchImageView participantImageView;
    ImageButton participantVideoPlayButton;

    public ParticipantImageVH(View itemView) {
        super(itemView);
        participantImageView = itemView.findViewById(R.id.vote_fragment_image);
        participantVideoPlayButton = itemView.findViewById(R.id.vote_fragment_video_play_button);

        // The listener runs each time the image view reports a touch change, so the parent's
        // intercept flag is recomputed on every pan or zoom step.
        participantImageView.setOnTouchImageViewListener(this::disallowParentInterceptTouch);
    }

    private void disallowParentInterceptTouch() {
        // Passing isZoomed blocks interception while zoomed and lifts it once the image is back at
        // normal scale, so the pager can swipe again.
        participantImageView.getParent().requestDisallowInterceptTouchEvent(participantImageView.isZoomed());
    }

    protected void setData(String imageId, BelsatroVideoData data) {
        // An empty id clears the image and hides the play button before returning, so a recycled
        // holder does not keep what it showed before.
        if (TextUtils.isEmpty(imageId)) {
            participantImageView.setImageDrawable(null);
            participantVideoPlayButton.setVisibility(View.GONE);
            participantVideoPlayButton.setOnClickListener(null);
            return;
        }

        // The large variant is loaded straight into the zoomable view, with no enter animation.
        BelsatroUtil.image().getImageChooserForId(imageId, BelsatroImageSize.LARGE)
                .setEnterAnimation(null)
                .useDefaultResource(false)
                .setAssignImmediately(true).to(participantImageView);

        // Null data means this page has no video. Removing the listener as well as hiding the
        // button keeps a recycled holder from opening an earlier video.
        if (data != null) {
            participantVideoPlayButton.setVisibility(View.VISIBLE);
            participantVideoPlayButton.setOnClickListener(new OnBelsatroContentClick()
                    .setIsPlaying(true)
                    .setData(data));
        } else {
            participantVideoPlayButton.setVisibility(View.GONE);
            participantVideoPlayButton.setOnClickListener(null);
        }
    }
}
