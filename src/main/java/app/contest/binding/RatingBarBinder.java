/*
 * Binds a participant to a rating bar and wires it in one of three modes chosen from the contest's
 * rating config. With no config the bar is disabled. Without sub-ratings, a star rating goes
 * straight to the vote service. With sub-ratings, a tap opens the participant's content instead.
 */
package app.contest.binding;

import android.view.View;

import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestParticipant;
import com.belsatro.sdk.util.view.contest.BelsatroRatingBar;

import app.content.BelsatroContentClickListener;

import app.contest2.VoteService;

public class RatingBarBinder implements ContestBinder {

    private final BelsatroRatingBar ratingBar;

    public RatingBarBinder(BelsatroRatingBar ratingBar) {
        this.ratingBar = ratingBar;
    }

    @Override
    public void applyStyle(BelsatroStyle style) {
        ContestBinderStyle.applyStyle(this, style);
    }

    @Override
    public void bind(BelsatroContestParticipant participant, BelsatroContestData contestData) {
        ratingBar.bind(contestData, participant);

        if (contestData.getRatingConfig() == null) {
            ratingBar.setRatingEnabled(false);
        } else if(!contestData.getRatingConfig().hasSubRatings()){
            // Rating is enabled only while the contest runs, but the listener is set either way.
            ratingBar.setRatingEnabled(contestData.isRunning());
            ratingBar.setOnRatingChangeListener(rating -> submitRating(contestData, participant, rating));
        }else { // has sub-ratings
            // Direct rating is turned off so that a single overall value is not submitted when
            // sub-ratings exist.
            ratingBar.setRatingEnabled(false);
            // open sub-rating view
            ratingBar.setOnClickListener((view) -> openSubRatings(participant, view));
        }
    }

    private static void submitRating(BelsatroContestData contest, BelsatroContestParticipant participant, float rating) {
        if(!contest.getRatingConfig().hasSubRatings()) {
            // The float rating is truncated to an int, so 3.5 is sent as 3. The three trailing
            // arguments are sent as null.
            VoteService.getInstance().submitRating(
                    participant.getParticipant_key(),
                    contest.getContest_key(),
                    (int) rating,
                    null,
                    null,
                    null
            );
        }
    }

    private static void openSubRatings(BelsatroContestParticipant participant, View view) {
        new BelsatroContentClickListener()
                .applyParticipant(participant)
                .openContent();
    }
}
