/*
 * Builds the full participant card: running number, cover, voted icon, title, secondary text, star
 * image, vote button and vote-count and star containers, each with its binder registered in
 * createView. bind then sets the number label from the running number or the participant's number
 * string, makes the whole container open the participant, and hides the vote count on the button.
 * createView must run before bind, because bind uses the fields that createView sets.
 */
package com.belsatro.sdk.util.view.contest.skin.normal;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestParticipant;
import com.belsatro.sdk.util.view.contest.BelsatroVoteButton;
import com.belsatro.sdk.util.view.contest.skin.AbstractParticipantSkin;
import com.belsatro.sdk.util.view.image.BelsatroModifiableImageView;

import com.belsatro.sdk.R;

import app.contest.binding.ContestImageBinder;
import app.contest.binding.VotedIconBinder;
import app.contest.binding.NumberBinder;
import app.contest.binding.TitleBinder;
import app.contest.binding.VoteButtonBinder;
import app.contest.binding.SecondaryTextPart;
import app.contest.binding.StarImageBinder;
import app.contest.binding.VoteCountStarBinder;

import app.content.BelsatroContentClickListener;

public class DefaultParticipantSkin extends AbstractParticipantSkin {
    private View container;
    private TextView numberLabel;
    private BelsatroVoteButton voteButton;

    @Override
    protected View createView(Context context) {
        // Inflated without a parent and not attached, so the layout root is returned for the
        // caller to place.
        View root = LayoutInflater.from(context).inflate(R.layout.belsatro_card_participant_1, null, false);
        container = root.findViewById(R.id.contestContainerView);
        numberLabel = (TextView) root.findViewById(R.id.cardRunningNumberLabel);
        voteButton = (BelsatroVoteButton) root.findViewById(R.id.cardVoteButton);
        addListener(new NumberBinder(numberLabel).setTextColor(Color.WHITE));
        addListener(new ContestImageBinder((BelsatroModifiableImageView) root.findViewById(R.id.cardCoverImageView)));
        addListener(new VotedIconBinder((ImageView) root.findViewById(R.id.cardCoverVoteIcon)));
        addListener(new TitleBinder((TextView) root.findViewById(R.id.cardTitleLabel)).setDefaultColor(Color.WHITE));
        addListener(new SecondaryTextPart((TextView) root.findViewById(R.id.cardNumberStringLabel)).setDefaultColor(Color.WHITE));
        addListener(new StarImageBinder((ImageView) root.findViewById(R.id.cardStarImage)).setColor(Color.WHITE));
        addListener(new VoteButtonBinder(voteButton));
        addListener(new VoteCountStarBinder(root.findViewById(R.id.cardVoteContainer), root.findViewById(R.id.cardStarContainer)));
        return root;
    }

    @Override
    protected void bind(BelsatroContestParticipant item, BelsatroContestData contestData) {
        // Example: with an empty running number and a number string of "12", the label shows "12".
        // If both are empty, the label keeps whatever text it already had.
        String runningNumber = getRunningNumber();
        if (TextUtils.isEmpty(runningNumber)) {
            runningNumber = item.getNumber_string();
        }

        if (!TextUtils.isEmpty(runningNumber)) {
            numberLabel.setText(runningNumber);
        }
        // A new click listener is made on each bind so that it refers to the participant just
        // bound.
        container.setOnClickListener(new BelsatroContentClickListener().applyParticipant(item));
        // Set on each bind, so the count stays hidden whatever state the button was in before.
        voteButton.setVoteCountVisible(false);
    }
}
