/*
 * Shows a reaction choice as a card with an image, a title and secondary text, styled by whether
 * this participant is the user's pick. createView builds the views and two animators: one inflated
 * from resources that targets the image, and one that raises the card's elevation from 0 to 4 dp
 * over 400 ms. Each time the participant becomes voted, bind plays both animators once. It then
 * calls applyVoteState to set typefaces, card colour, elevation and alpha, and hides the title
 * when the participant has no text.
 */
package com.belsatro.sdk.util.view.contest.skin.reaction;

import com.belsatro.sdk.R;
import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestParticipant;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.view.contest.skin.AbstractParticipantSkin;
import com.belsatro.sdk.util.view.image.BelsatroModifiableImageView;

import app.resources2.DrawableIds;
import app.resources2.ResourceIds;

import app.contest.binding.ContestImageBinder;
import binding.ContestViewBinder;
import app.contest.binding.SecondaryTextPart;
import app.contest.binding.TitleBinder;

public class ReactionParticipantSkin extends AbstractParticipantSkin {

    /**
     * Records that the vote animations already ran for the current voted state, so repeated binds
     * of a voted participant do not replay them.
     */
    private boolean animated;
    private View rootView;
    private CardView cardView;
    private TextView titleText;
    private TextView subtitleText;
    private Animator entryAnimator;
    private ValueAnimator elevationAnimator;

    private void applyAnimatedElevation(ValueAnimator animator) {
        Object animatedValue = animator.getAnimatedValue();

        // Guards the cast; the animator is built with ofFloat, so its values are expected to be
        // Floats.
        if(animatedValue instanceof Number) {
            float elevation = ((Number)animatedValue).floatValue();
            cardView.setCardElevation(elevation);
            // Requests a redraw so each animated elevation step shows.
            cardView.postInvalidate();
        }
    }

    /**
     * isMine marks this participant as the pick, and vote says the user has voted at all, which
     * fades the cards that were not picked to half opacity. When the style has no colour, the card
     * falls back to a resource colour for the pick and to white otherwise.
     */
    private void applyVoteState(boolean isMine, boolean vote) {
        var context = rootView.getContext();

        if(isMine) {
            titleText.setTypeface(titleText.getTypeface(), Typeface.BOLD);
            subtitleText.setTypeface(titleText.getTypeface(), Typeface.BOLD);

            cardView.setCardBackgroundColor(BelsatroStyle.getColor(getStyle(), BelsatroStyle::getPrimary_color, context.getResources().getColor(R.color.reactionSelectedColor)));
            cardView.setCardElevation(BelsatroUtil.view().dpToPx(4f));
            rootView.setAlpha(1);
        } else {
            titleText.setTypeface(Typeface.create((Typeface) null, Typeface.NORMAL));
            subtitleText.setTypeface(Typeface.create((Typeface) null, Typeface.NORMAL));

            cardView.setCardBackgroundColor(BelsatroStyle.getColor(getStyle(), BelsatroStyle::getSecondary_color, Color.WHITE));
            cardView.setCardElevation(0);
            rootView.setAlpha(vote ? 0.5f : 1);
        }

        // Keep the text readable against the card background
        if(BelsatroUtil.color().isDarkColor(titleText.getCurrentTextColor()) &&
                BelsatroUtil.color().isDarkColor(cardView.getCardBackgroundColor().getDefaultColor())) {
            subtitleText.setTextColor(Color.WHITE);
            titleText.setTextColor(Color.WHITE);
        } else if(!BelsatroUtil.color().isDarkColor(titleText.getCurrentTextColor()) &&
                !BelsatroUtil.color().isDarkColor(cardView.getCardBackgroundColor().getDefaultColor())) {
            subtitleText.setTextColor(Color.BLACK);
            titleText.setTextColor(Color.BLACK);
        }
    }

    private void restartEntryAnimation() {
        // Cancelling first stops any run still in progress before starting again.
        entryAnimator.cancel();
        entryAnimator.start();
    }

    private void restartElevationAnimation() {
        elevationAnimator.cancel();
        elevationAnimator.start();
    }

    @Override
    protected View createView(Context context) {
        // With no parent given, the layout's root view is returned unattached.
        rootView = LayoutInflater.from(context).inflate(R.layout.reactionParticipantLayout, null, false);
        cardView = rootView.findViewById(R.id.reactionCard);

        BelsatroModifiableImageView contentImage = rootView.findViewById(R.id.reactionImage);
        titleText = rootView.findViewById(R.id.reactionText);

        subtitleText = rootView.findViewById(R.id.reactionSecondaryText);
        View activeSelector = rootView.findViewById(R.id.reactionSelector);
        addListener(new ContestViewBinder(activeSelector));

        addListener(new ContestImageBinder(contentImage).setScaleType(ImageView.ScaleType.FIT_CENTER));
        addListener(new TitleBinder(titleText));
        addListener(new SecondaryTextPart(subtitleText).setDefaultColor(Color.WHITE));

        entryAnimator = AnimatorInflater.loadAnimator(context, R.animator.reactionVoteAnimator);
        entryAnimator.setTarget(contentImage);

        elevationAnimator = ValueAnimator
                .ofFloat(0f, BelsatroUtil.view().dpToPx(4f))
                .setDuration(400);
        elevationAnimator.addUpdateListener(this::applyAnimatedElevation);

        return rootView;
    }

    @Override
    protected void bind(BelsatroContestParticipant belsatroContestParticipant, BelsatroContestData belsatroContestData) {
        // Animate if is mine
        if (belsatroContestParticipant.hasVoted()) {
            // Animations run only on the change into the voted state; the flag resets once the
            // participant is no longer voted, so a later vote animates again.
            if (!animated) {
                restartElevationAnimation();
                restartEntryAnimation();
                animated = true;
            }
        } else {
            animated = false;
        }

        // A positive getMyTotalVotes count tells applyVoteState that the user has voted somewhere,
        // which fades the cards that were not picked.
        applyVoteState(belsatroContestParticipant.hasVoted(), belsatroContestData.getMyTotalVotes() > 0);

        // Hide title view if there's no text
        titleText.setVisibility(TextUtils.isEmpty(belsatroContestParticipant.getText()) ? View.GONE : View.VISIBLE);
    }
}
