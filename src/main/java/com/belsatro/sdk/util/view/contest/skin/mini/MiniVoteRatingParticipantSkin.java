/*
 * Builds a compact rating card with a cover image, a title, a rating bar and vote-count and star
 * containers, each wired to its binder in createView, while bind adds nothing.
 */
package com.belsatro.sdk.util.view.contest.skin.mini;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestParticipant;
import com.belsatro.sdk.util.view.contest.BelsatroRatingBar;
import com.belsatro.sdk.util.view.contest.skin.AbstractParticipantSkin;
import com.belsatro.sdk.util.view.image.BelsatroModifiableImageView;

import app.core.BelsatroSettings;

import com.belsatro.sdk.R;

import app.contest.binding.ContestImageBinder;
import app.contest.binding.RatingBarBinder;
import app.contest.binding.TitleBinder;
import app.contest.binding.VoteCountStarBinder;

public class MiniVoteRatingParticipantSkin extends AbstractParticipantSkin {

    @Override
    protected View createView(Context context) {
        // With a null parent the attach flag is ignored and the layout's own root comes back; all
        // the lookups below search inside that root.
        View root = LayoutInflater.from(context).inflate(R.layout.belsatro_card_participant_mini_rating_1, null, true);
        BelsatroRatingBar ratingBar = (BelsatroRatingBar) root.findViewById(R.id.miniRatingBar);
        // Hollow colour is set once at creation from the BelsatroSettings context.
        ratingBar.setHollowColor(BelsatroSettings.getContext().getResources().getColor(R.color.contest_rating_bar_hollow));
        addListener(new ContestImageBinder((BelsatroModifiableImageView) root.findViewById(R.id.miniRatingCoverImageView)));
        addListener(new TitleBinder((TextView) root.findViewById(R.id.miniRatingTitleLabel)));
        addListener(new RatingBarBinder(ratingBar));
        // Looks up the same miniVoteContainer and miniStarContainer ids that
        // MiniVoteParticipantSkin uses in its own layout.
        addListener(new VoteCountStarBinder(root.findViewById(R.id.miniVoteContainer), root.findViewById(R.id.miniStarContainer)));
        return root;
    }

    /**
     * Empty because every field on this card is filled by the binders registered in createView.
     */
    @Override
    protected void bind(BelsatroContestParticipant item, BelsatroContestData contestData) {}
}
