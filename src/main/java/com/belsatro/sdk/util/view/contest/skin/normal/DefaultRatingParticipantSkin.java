/*
 * Builds the full rating card, with the running number, cover, title and rating bar wired to
 * binders in createView. bind fills the number label and makes the container open the participant.
 * Unlike the other two rating skins, it does not set a hollow colour on the rating bar.
 */
package com.belsatro.sdk.util.view.contest.skin.normal;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestParticipant;
import com.belsatro.sdk.util.view.contest.BelsatroRatingBar;
import com.belsatro.sdk.util.view.contest.skin.AbstractParticipantSkin;
import com.belsatro.sdk.util.view.image.BelsatroModifiableImageView;

import com.belsatro.sdk.R;

import app.contest.binding.ContestImageBinder;
import app.contest.binding.NumberBinder;
import app.contest.binding.RatingBarBinder;
import app.contest.binding.TitleBinder;

import app.content.BelsatroContentClickListener;

public class DefaultRatingParticipantSkin extends AbstractParticipantSkin {
    private View container;
    private TextView numberLabel;

    @Override
    protected View createView(Context context) {
        View root = LayoutInflater.from(context).inflate(R.layout.belsatro_card_participant_rating_1, null, false);
        container = root.findViewById(R.id.ratingContainerView);
        // The rating bar stays a local variable, since only its binder needs it after creation.
        BelsatroRatingBar ratingBar = (BelsatroRatingBar) root.findViewById(R.id.cardRatingBar);
        numberLabel = (TextView) root.findViewById(R.id.ratingRunningNumberLabel);
        addListener(new NumberBinder(numberLabel).setTextColor(Color.WHITE));
        addListener(new ContestImageBinder((BelsatroModifiableImageView) root.findViewById(R.id.ratingCoverImageView)));
        addListener(new TitleBinder((TextView) root.findViewById(R.id.ratingTitleLabel)).setDefaultColor(Color.WHITE));
        addListener(new RatingBarBinder(ratingBar));
        return root;
    }

    @Override
    protected void bind(BelsatroContestParticipant item, BelsatroContestData contestData) {
        // getRunningNumber comes first and the participant's number string is the fallback. When
        // both are empty the label is not touched, so it keeps its previous text.
        String runningNumber = getRunningNumber();
        if (TextUtils.isEmpty(runningNumber)) {
            runningNumber = item.getNumber_string();
        }

        if (!TextUtils.isEmpty(runningNumber)) {
            numberLabel.setText(runningNumber);
        }
        // Replaced on each bind so that a click refers to the participant just bound.
        container.setOnClickListener(new BelsatroContentClickListener().applyParticipant(item));
    }
}
