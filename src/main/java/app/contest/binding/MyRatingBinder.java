/*
 * Shows the current user's own rating of a participant as one-decimal text, scaled from their vote
 * count onto the contest's rating range. The view is left unchanged when the contest has no rating
 * config.
 */
package app.contest.binding;

import android.widget.TextView;

import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestParticipant;
import com.belsatro.sdk.db.realm.model.contest.MyVotes;
import com.belsatro.sdk.db.realm.model.contest.RatingConfig;

public class MyRatingBinder implements ContestBinder {

    private final TextView view;

    public MyRatingBinder(TextView view) {
        this.view = view;
    }

    @Override
    public void applyStyle(BelsatroStyle style) {
        ContestBinderStyle.applyStyle(this, style);
    }

    @Override
    public void bind(BelsatroContestParticipant participant, BelsatroContestData contestData) {
        RatingConfig ratingConfig = contestData.getRatingConfig();
        if (ratingConfig == null) return;

        float myRating = 0;
        MyVotes myVotes = participant.getMy_votes();
        if (myVotes != null) {
            // Example: 6 of 10 allowed votes with a max rating of 5 gives 0.6 * 5 = 3.0, shown as
            // "3.0". With no own votes the text is "0.0".
            myRating = (float) myVotes.getTotal_count() / ratingConfig.getMax_votes_per_participant();
            myRating = myRating * ratingConfig.getMax_rating();
        }
        view.setText(String.format("%.1f", myRating));
    }
}
