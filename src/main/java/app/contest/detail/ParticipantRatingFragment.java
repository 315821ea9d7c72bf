/*
 * Shows one participant's number, title, the user's own rating and the average rating for a rating
 * contest. Data comes in two ways: setData, called from outside, and contestCallback, which
 * VoteService calls under the contest and participant keys. Both store contestData and participant
 * and then call notifyViewCreated. updateContent fills the views and registers the callback. The
 * main bar and the setVoteTotal path both end in recomputed average or summary values. The
 * callback is added in updateContent and onResume, and removed in onPause and in setData before
 * the stored data is replaced.
 */
package app.contest.detail;

import com.belsatro.sdk.R;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belsatro.sdk.activity.content.BaseContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestParticipant;
import com.belsatro.sdk.db.realm.model.contest.MySubRatingVote;
import com.belsatro.sdk.db.realm.model.contest.MyVotes;
import com.belsatro.sdk.db.realm.model.contest.RatingConfig;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.view.contest.BelsatroRatingBar;

import io.realm.RealmList;

import app.contest2.ContestIntCallback;
import app.contest2.VoteService;

import contest.request.FetchParticipantsRequest;

import app.resources2.ResourceIds;

/**
 * Fragment showing a participant's rating.
 * Handles a single rating or a summary of sub-ratings.
 */
public class ParticipantRatingFragment extends BaseContentFragment {

    private BelsatroRatingBar mainRatingBar;
    private TextView numberText;
    private TextView titleText;
    private ViewGroup subRatingsContainer;
    private BelsatroRatingBar subRatingBar;
    private TextView subRatingText;
    private TextView averageText;
    private View votesHiddenView;
    private BelsatroRatingBar averageRatingBar;
    private TextView voteCountText;

    /**
     * Zero-based index in the list. When the participant has no number string of its own,
     * updateContent shows position + 1.
     */
    private int position;
    private BelsatroContestData contestData;
    private BelsatroContestParticipant participant;
    /**
     * Attached to the main bar in onCreateView, so each change of the user's rating reaches
     * onMainRatingChanged.
     */
    private final BelsatroRatingBar.RatingChangeListener ratingChangeListener =
            rating -> {
                onMainRatingChanged(rating);
            };

    /** Shows average rating and updates the vote count text. */
    private void updateAverage(int voteCount, int newVotes) {
        if (contestData == null || participant == null) {
            return;
        }
        RatingConfig ratingConfig = contestData.getRatingConfig();
        if (ratingConfig == null) {
            return;
        }

        // The participant's total votes minus the user's own, so newVotes replaces the user's
        // earlier contribution instead of adding to it.
        int votesRemaining = (int) (participant.getVote_count() - participant.getMyTotalVotes());
        // The sum is cast to double before dividing, so it is not integer division. Math.max keeps
        // a zero voteCount from dividing by zero. Example: vote_count 50, own total 10, newVotes
        // 8, voteCount 6, 10 max votes and max rating 5 give (40 + 8) / 6 / 10 * 5 = 4.0.
        double average = (double) (votesRemaining + newVotes) / Math.max(voteCount, 1) / ratingConfig.getMax_votes_per_participant() * ratingConfig.getMax_rating();
        averageRatingBar.setRating((float) average);
        averageText.setText(String.format("%.1f", average));
        BelsatroUtil.text(voteCountText).formatNumber(voteCount);

        // When votes are hidden, the overlay is hidden and no query is made. If neither branch
        // matches, the overlay keeps whatever visibility it had.
        if (contestData.isVotesHidden()) {
            votesHiddenView.setVisibility(View.GONE);
        } else if (ratingConfig.isIs_all_ratings_required()) {
            votesHiddenView.setVisibility(View.GONE);
            // The overlay and the main bar are updated later, when the submitted state arrives, so they can
            // briefly show the previous state.
            VoteService.getInstance().queryCanVote(contestData, ratingsSubmitted -> {
                updateHiddenState(ratingsSubmitted);
            });
        }
    }

    /** Updates visibility of the hidden-votes overlay. */
    private void updateHiddenState(Boolean ratingsSubmitted) {
        // A null result is treated the same as false.
        boolean isVotesBlocked = Boolean.TRUE.equals(ratingsSubmitted);
        // When ratings are already submitted, the overlay is shown and the main bar stops taking
        // input. Otherwise the bar is editable again.
        votesHiddenView.setVisibility(isVotesBlocked ? View.VISIBLE : View.GONE);
        mainRatingBar.setRatingEnabled(!isVotesBlocked);
    }

    /** Called when contest and participant data change. */
    private final ContestIntCallback contestCallback =
            (data, participant, voteChange) -> {
                onDataLoaded(data, participant, voteChange);
            };

    /** Called when the main rating bar value changes. Updates the average display. */
    private void onMainRatingChanged(float value) {
        if (contestData == null) {
            return;
        }
        RatingConfig ratingConfig = contestData.getRatingConfig();
        // With sub-ratings the main bar is hidden, and the summary instead arrives through
        // setVoteTotal.
        if (ratingConfig == null || ratingConfig.hasSubRatings()) {
            return;
        }
        // This converts the bar value to whole votes and rounds the fraction. For example, 3.5
        // of max 5 with 10 max votes gives 7.
        int newVotes = Math.round((value / ratingConfig.getMax_rating()) * ratingConfig.getMax_votes_per_participant());
        int voteCount = participant.getRater_count();
        // A user who has not voted yet becomes one extra rater, so the average already counts the
        // pending vote.
        if (!participant.hasVoted()) {
            voteCount++;
        }
        updateAverage(voteCount, newVotes);
    }

    /** Stores the current contest data and participant and refreshes the views. */
    private void onDataLoaded(BelsatroContestData data, BelsatroContestParticipant participant, int voteChange) {
        contestData = data;
        this.participant = participant;
        notifyViewCreated();
    }

    /** Called when the vote total changes (e.g. sub-rating slider moved). Updates the sub-rating summary bar. */
    public void setVoteTotal(int votes) {
        if (participant == null || contestData == null) {
            return;
        }
        RatingConfig config = contestData.getRatingConfig();
        if (config == null) {
            return;
        }
        // votes is cast to float first, so the division keeps its fraction. Example: 14 votes of
        // 20 with max rating 5 gives 3.5.
        float rating = (float) votes / config.getMax_votes_per_participant() * config.getMax_rating();
        subRatingBar.setRating(rating);
        subRatingText.setText(String.format("%.1f", rating));
    }

    /** Pushes new contest and participant data to the content view. */
    public void setData(BelsatroContestData contestData, BelsatroContestParticipant participant) {
        // The callback is unregistered under the old keys before they are overwritten, otherwise
        // it would stay attached to the previous participant. The new keys are registered on the
        // next updateContent.
        if (this.contestData != null && this.participant != null) {
            VoteService.getInstance().removeListenerForKey(this.contestData.getContest_key(), this.participant.getParticipant_key(), contestCallback);
        }
        this.contestData = contestData;
        this.participant = participant;
        notifyViewCreated();
    }

    /** Sets the display position number. */
    public void setPosition(int position) {
        this.position = position;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
        rootView = inflater.inflate(R.layout.participantRating, viewGroup, false);

        mainRatingBar = (BelsatroRatingBar) findViewById2(R.id.mainRatingBar);
        numberText = (TextView) findViewById2(R.id.numberText);
        titleText = (TextView) findViewById2(R.id.titleText);
        subRatingsContainer = (ViewGroup) findViewById2(R.id.subRatingsContainer);
        subRatingBar = (BelsatroRatingBar) findViewById2(R.id.subRatingSummaryBar);
        subRatingText = (TextView) findViewById2(R.id.subRatingSummaryText);
        averageText = (TextView) findViewById2(R.id.averageText);
        votesHiddenView = findViewById2(R.id.votesHiddenView);
        averageRatingBar = (BelsatroRatingBar) findViewById2(R.id.averageRatingBar);
        voteCountText = (TextView) findViewById2(R.id.voteCountText);

        // The summary and average bars only display computed values. The main bar is the only one
        // the user moves here.
        subRatingBar.setEnabled(false);
        averageRatingBar.setEnabled(false);
        averageRatingBar.setColorResource(R.color.averageRating);
        mainRatingBar.setOnRatingChangeListener(ratingChangeListener);
        notifyViewCreated();
        return rootView;
    }

    @Override
    protected void updateContent(BelsatroScreenActivity activity, Bundle bundle) {
        // Nothing is drawn until both objects and a rating config are present.
        if (participant == null || contestData == null) {
            return;
        }
        RatingConfig ratingConfig = contestData.getRatingConfig();
        if (ratingConfig == null) {
            return;
        }

        if (contestData != null && participant != null) {
            // Registering here also covers data pushed through setData while the fragment is
            // already resumed.
            VoteService.getInstance().addListenerForKey(contestData.getContest_key(), participant.getParticipant_key(), contestCallback);
        }

        String numberString = participant.getNumber_string();
        // Example: an empty number string at position 0 shows "1".
        if (TextUtils.isEmpty(numberString)) {
            numberString = String.valueOf(position + 1);
        }

        // When participants are ordered by most votes, the number is hidden and cleared.
        if (FetchParticipantsRequest.SortOrder.MOST_VOTED.value.equals(contestData.getContest_config().getParticipant_order())) {
            numberText.setVisibility(View.GONE);
            numberText.setText(null);
        } else {
            numberText.setText(numberString);
            numberText.setVisibility(View.VISIBLE);
        }

        numberText.setText(numberString);
        String title = participant.getTitle();
        // The title goes through the HTML text helper. A null title clears the label.
        if (title != null) {
            BelsatroUtil.text(titleText).html(title);
        } else {
            titleText.setText(null);
        }

        // Exactly one of the main bar and the sub-rating summary is visible, chosen by whether the
        // config has sub-ratings.
        mainRatingBar.setVisibility(ratingConfig.hasSubRatings() ? View.GONE : View.VISIBLE);
        if (!ratingConfig.hasSubRatings()) {
            mainRatingBar.bind(contestData, participant);
        }

        subRatingsContainer.setVisibility(ratingConfig.hasSubRatings() ? View.VISIBLE : View.GONE);
        int votesCast;
        if (ratingConfig.hasSubRatings()) {
            float voteTotal = 0.0f;
            // Sums the user's saved sub-rating values and skips null entries. A missing my_votes
            // or list leaves the total at 0.
            MyVotes myVotes = participant.getMy_votes();
            if (myVotes != null) {
                RealmList<MySubRatingVote> subratings = myVotes.getSubratings();
                if (subratings != null) {
                    int i = 0;
                    while (true) {
                        if (i >= subratings.size()) break;
                        MySubRatingVote subRatingVote = subratings.get(i);
                        if (subRatingVote != null) {
                            voteTotal += subRatingVote.getValue();
                        }
                        i++;
                    }
                }
            }
            // Example: 14 votes of 20 with max rating 5 shows 3.5. votesCast then truncates 14.0
            // to 14.
            float subRatingScore = ((voteTotal / ratingConfig.getMax_votes_per_participant()) * ratingConfig.getMax_rating());
            subRatingBar.setRating(subRatingScore);
            subRatingText.setText(String.format("%.1f", subRatingScore));
            votesCast = (int) voteTotal;
        } else {
            // Without sub-ratings, the votes cast come from the main bar's current value,
            // rounded to whole votes.
            votesCast = Math.round((mainRatingBar.getRating() / ratingConfig.getMax_rating()) * ratingConfig.getMax_votes_per_participant());
        }

        // Unlike onMainRatingChanged, the rater count is used as stored, with no extra rater
        // added.
        updateAverage(participant.getRater_count(), votesCast);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with onResume so the callback is registered only while the fragment is in the
        // foreground.
        if (contestData != null && participant != null) {
            VoteService.getInstance().removeListenerForKey(contestData.getContest_key(), participant.getParticipant_key(), contestCallback);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (contestData != null && participant != null) {
            VoteService.getInstance().addListenerForKey(contestData.getContest_key(), participant.getParticipant_key(), contestCallback);
        }
    }
}
