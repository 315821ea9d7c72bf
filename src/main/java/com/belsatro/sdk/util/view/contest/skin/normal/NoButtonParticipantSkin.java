/*
 * Builds a card without a vote button. The cover, voted icon and title go through binders, while
 * bind itself plays a one-time pop-in of the voted icon and picks the cover's border from the vote
 * totals. The animated field carries state between binds of this skin instance, not per
 * participant.
 */
package com.belsatro.sdk.util.view.contest.skin.normal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestParticipant;
import com.belsatro.sdk.util.view.contest.skin.AbstractParticipantSkin;
import com.belsatro.sdk.util.view.image.BelsatroModifiableImageView;

import com.belsatro.sdk.R;

import app.contest.binding.ContestImageBinder;
import app.contest.binding.VotedIconBinder;
import app.contest.binding.TitleBinder;

public class NoButtonParticipantSkin extends AbstractParticipantSkin {
    /**
     * These are the same two views that the ContestImageBinder and VotedIconBinder receive; bind
     * also changes their background and animation directly.
     */
    private ImageView leftImage, rightImage;

    private boolean animated; // Whether the vote icon animation already ran for the current voted state

    @Override
    protected View createView(Context context) {
        View root = LayoutInflater.from(context).inflate(R.layout.belsatro_card_participant_no_button_1, null, false);
        leftImage = (ImageView) root.findViewById(R.id.cardCoverImageView);
        rightImage = (ImageView) root.findViewById(R.id.cardCoverVoteIcon);

        addListener(new ContestImageBinder((BelsatroModifiableImageView) root.findViewById(R.id.cardCoverImageView)));
        addListener(new VotedIconBinder((ImageView) root.findViewById(R.id.cardCoverVoteIcon)));
        addListener(new TitleBinder((TextView) root.findViewById(R.id.cardTitleLabel)));
        return root;
    }

    @Override
    protected void bind(BelsatroContestParticipant item, BelsatroContestData contestData) {
        if (item.hasVoted()) {
            // Trace: the first bind of a voted item animates and sets animated, later voted binds
            // skip the animation, and an unvoted bind resets the flag, so a new vote animates
            // again.
            if (!animated) {
                // Animate the vote icon once the participant has been voted
                rightImage.setAlpha(0F);
                rightImage.setScaleX(1.4F);
                rightImage.setScaleY(1.4F);
                // The icon fades in from transparent and shrinks from 1.4 to normal size over 300
                // ms, overshooting briefly before it settles.
                rightImage.animate().alpha(1F).scaleX(1.0F).scaleY(1.0F).setDuration(300).setInterpolator(new OvershootInterpolator()).start();
                animated = true;
            }
        } else {
            animated = false;
        }

        // Example: a contest total of 3 with this item at 1 gives the selected border, the same
        // contest total with the item at 0 gives the plain dotted border, and a contest total of 0
        // leaves a fully transparent background.
        if (contestData.getMyTotalVotes() >= 1) {
            if (item.getMyTotalVotes() >= 1) {
                leftImage.setBackgroundResource(R.drawable.background_dotted_border_selected);
            } else {
                leftImage.setBackgroundResource(R.drawable.background_dotted_border);
            }
        } else {
            leftImage.setBackgroundColor(0x00000000);
        }
    }
}
