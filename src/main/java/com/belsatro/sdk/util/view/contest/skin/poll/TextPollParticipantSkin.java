/*
 * Renders a text poll choice as a card with a title, a percentage label and a progress bar that
 * fills with the participant's share of the total votes. createView stores the card, the bar and
 * both text views in fields. bind sets the card's alpha and elevation from whether the user has
 * voted and whether this participant was picked, then sets the bar's max and progress, and calls
 * applyColors last. applyColors reads the bar's current progress, so it has to run after the
 * progress is set.
 */
package com.belsatro.sdk.util.view.contest.skin.poll;

import com.belsatro.sdk.R;
import android.content.Context;
import android.content.res.ColorStateList;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestParticipant;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.view.contest.skin.AbstractParticipantSkin;

import binding.ContestViewBinder;
import app.contest.binding.TitleBinder;
import app.contest.binding.VotePercentBinder;

import app.core.BelsatroSettings;

import app.resources2.ResourceIds;

public class TextPollParticipantSkin extends AbstractParticipantSkin {

    private TextView primaryText;
    private TextView secondaryText;
    private ProgressBar progressBar;
    private CardView cardView;

    /**
     * Layers colours from lowest to highest priority: resource defaults, then any non-empty
     * contest style colours, then non-empty participant style colours once the contest data
     * reports a vote. A text colour comes only from the styles; if neither style gives one, it is
     * derived from contrast below.
     */
    private void applyColors(BelsatroContestData contestData, BelsatroContestParticipant participant) {
        int primaryColor = ContextCompat.getColor(BelsatroSettings.getContext(), R.color.textPollPrimaryColor);
        int backgroundColor = ContextCompat.getColor(BelsatroSettings.getContext(), R.color.textPollSecondaryColor);
        Integer textColor = null;

        /*
            Default colors from the contest style:

                primary_color = progress color
                secondary_color = progress background color
                text_color = text color
         */

        BelsatroStyle contestStyle = contestData.getStyle();
        if(contestStyle != null) {
            String primaryStr = contestStyle.getPrimary_color();
            if (!TextUtils.isEmpty(primaryStr)) {
                primaryColor = BelsatroUtil.color().hexToColor(primaryStr);
            }

            String backgroundStr = contestStyle.getSecondary_color();
            if (!TextUtils.isEmpty(backgroundStr)) {
                backgroundColor = BelsatroUtil.color().hexToColor(backgroundStr);
            }

            String textColorStr = contestStyle.getText_color();
            if (!TextUtils.isEmpty(textColorStr)) {
                textColor = BelsatroUtil.color().hexToColor(textColorStr);
            }
        }

        /*
            Optional colors from the participant, used only once the contest has been voted.
         */
        BelsatroStyle participantStyle = participant.getStyle();
        // Participant colours override only after voting, so before a vote every choice uses the
        // same contest colours.
        if(contestData.hasVoted() && participantStyle != null) {
            String primaryStr = participantStyle.getPrimary_color();
            if (!TextUtils.isEmpty(primaryStr)) {
                primaryColor = BelsatroUtil.color().hexToColor(primaryStr);
            }

            String backgroundStr = participantStyle.getSecondary_color();
            if (!TextUtils.isEmpty(backgroundStr)) {
                backgroundColor = BelsatroUtil.color().hexToColor(backgroundStr);
            }

            String textColorStr = participantStyle.getText_color();
            if (!TextUtils.isEmpty(textColorStr)) {
                textColor = BelsatroUtil.color().hexToColor(textColorStr);
            }
        }

        if(textColor == null) {
            int progressColor;
            // Picks the colour behind most of the text. With max 10, progress 6 is over 5, so the
            // primary fill colour is used; progress 5 is not over 5, so the background colour is
            // used.
            if (progressBar.getProgress() > progressBar.getMax() / 2)
                progressColor = primaryColor;
            else
                progressColor = backgroundColor;

            // When votes are hidden, or this participant reports no vote, contrast is taken
            // against the background colour however far the bar is filled.
            textColor = BelsatroUtil.color().getContrastColor(contestData.isVotesHidden() || !participant.hasVoted() ? backgroundColor : progressColor);
        }

        progressBar.setProgressTintList(ColorStateList.valueOf(primaryColor));
        progressBar.setProgressBackgroundTintList(ColorStateList.valueOf(backgroundColor));
        setTextColors(textColor);
    }

    private void setTextColors(int textColor) {
        primaryText.setTextColor(textColor);
        secondaryText.setTextColor(textColor);
    }

    @Override
    protected View createView(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.textPollParticipantLayout, null, true);
        cardView = view.findViewById(R.id.textPollCard);
        progressBar = view.findViewById(R.id.textPollProgress);
        primaryText = view.findViewById(R.id.textPollText);
        addListener(new TitleBinder(primaryText));

        ContestViewBinder selectable = new ContestViewBinder(view.findViewById(R.id.textPollSelector));
        addListener(selectable);

        secondaryText = view.findViewById(R.id.textPollPercent);
        addListener(new VotePercentBinder(secondaryText));
        return view;
    }

    @Override
    protected void bind(BelsatroContestParticipant participant, BelsatroContestData contestData) {
        // hasVotes describes this participant and hasUserVoted describes the contest as a whole;
        // together they drive alpha, elevation and progress.
        final boolean hasVotes = participant.hasVoted();
        final boolean hasUserVoted = contestData.hasVoted();
        float cardViewAlpha;

        // Partially transparent background for unselected choices
        if(hasUserVoted && !hasVotes) {
            // Once a vote exists, choices that were not picked fade; every other case stays fully
            // opaque.
            cardViewAlpha = 0.6f;
        } else {
            cardViewAlpha = 1f;
        }
        cardView.setAlpha(cardViewAlpha);

        // Elevation for selected choices
        float elevation;
        final int dimenElevation = cardView.getResources().getDimensionPixelSize(R.dimen.textPollCardElevation);
        if(hasUserVoted) {
            // After a vote only the picked choice keeps its shadow; before a vote all choices are
            // raised alike.
            elevation = hasVotes ? dimenElevation : 0;
        } else {
            elevation = dimenElevation;
        }
        cardView.setCardElevation(elevation);

        long maxVotes = contestData.getTotal_vote_count();
        // The total vote count becomes the bar's range, so each participant's progress reads as
        // its share; a total of 0 gives a max of 0, and the progress bar then clamps any progress
        // to 0.
        progressBar.setMax((int)maxVotes);

        // Show progress only when votes are visible and the contest has been voted
        boolean showProgress = !contestData.isVotesHidden() && hasUserVoted;
        if(showProgress) {
            progressBar.setProgress((int) participant.getVote_count());
        } else {
            // Resetting to 0 clears any fill left over from an earlier bind of this view.
            progressBar.setProgress(0);
        }

        // Colors
        applyColors(contestData, participant);
    }
}
