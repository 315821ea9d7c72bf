/*
 * Shows a participant's average rating as one-decimal text, scaled onto the contest's rating
 * range, and hides the view while the contest hides votes.
 */
package app.contest.binding;

import android.view.View;
import android.widget.TextView;

import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestParticipant;
import com.belsatro.sdk.db.realm.model.contest.RatingConfig;

public class AverageRatingBinder implements ContestBinder {

    private final TextView view;

    public AverageRatingBinder(TextView view) {
        this.view = view;
    }

    @Override
    public void applyStyle(BelsatroStyle style) {
        ContestBinderStyle.applyStyle(this, style);
    }

    @Override
    public void bind(BelsatroContestParticipant participant, BelsatroContestData contestData) {
        if(contestData.isVotesHidden())
            view.setVisibility(View.GONE);
        else view.setVisibility(View.VISIBLE);

        // Visibility is set before this check. It still follows isVotesHidden when there is no
        // rating config, and in that case the text is left as it was.
        RatingConfig ratingConfig = contestData.getRatingConfig();
        if (ratingConfig == null) return;

        float avgRating = 0;
        // With no raters the value stays 0 and shows "0.0", so the per-rater division never runs
        // on a zero count.
        if(participant.getRater_count() > 0) {
            avgRating = (float) participant.getVote_count() / participant.getRater_count();
            // Example: 30 votes from 4 raters give 7.5 per rater. With 10 votes per participant
            // and a max rating of 5, that is 7.5 / 10 * 5 = 3.75, shown as "3.8".
            avgRating = avgRating / ratingConfig.getMax_votes_per_participant() * ratingConfig.getMax_rating();
        }
        view.setText(String.format("%.1f", avgRating));
    }
}
