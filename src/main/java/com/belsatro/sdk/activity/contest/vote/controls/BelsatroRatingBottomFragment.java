/*
 * Shows the rating summary for one participant: its number, title, the user's own rating bar or
 * sub-rating score, and the overall average with the rater count. The owner supplies data through
 * setData, which reruns updateContent. setIndex only stores the fallback number, so it must come
 * before setData for that number to show. Moving the single rating bar recalculates the average
 * live, replacing the user's earlier votes with the new one.
 */
package com.belsatro.sdk.activity.contest.vote.controls;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestParticipant;
import com.belsatro.sdk.db.realm.model.contest.MySubRatingVote;
import com.belsatro.sdk.db.realm.model.contest.RatingConfig;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.request.contest.FetchContestParticipants;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.view.contest.BelsatroRatingBar;

import io.realm.RealmList;

public class BelsatroRatingBottomFragment extends BelsatroContentFragment {

    private BelsatroRatingBar ratingBar;
    private TextView positionText;
    private TextView titleText;

    private ViewGroup subAverageLayout;
    private BelsatroRatingBar subAverageRatingBar;
    private TextView subAverageText;

    private TextView averageText;
    private BelsatroRatingBar averageRatingBar;
    private TextView userCountText;

    private BelsatroContestData contestData;
    private BelsatroContestParticipant participant;
    /**
     * Zero-based page position, shown as index + 1 when the participant has no number string.
     */
    private int index;

    /**
     * Public no-argument constructor, which the platform needs to re-create fragments.
     */
    public BelsatroRatingBottomFragment() {

    }

    private final BelsatroRatingBar.OnRatingChangeListener singularRatingChangeListener = this::onSingularRatingChanged;

    /**
     * Only used for configs without sub-ratings. The bar value is mapped onto vote units and
     * rounded: rating 4 with max rating 5 and 10 votes per participant gives 8. A first vote adds
     * one rater; a changed vote keeps the count.
     */
    private void onSingularRatingChanged(float rating) {
        if (contestData == null) { return; }
        RatingConfig ratingConfig = contestData.getRatingConfig();
        if (ratingConfig == null || ratingConfig.hasSubRatings()) { return; }

        int mapped = Math.round((rating / ratingConfig.getMax_rating()) * ratingConfig.getMax_votes_per_participant());
        int originalRaterCount = participant.getRater_count();
        updateAverageRating(participant.hasVoted() ? originalRaterCount : originalRaterCount + 1, mapped);
    }

    /**
     * Removes the user's stored votes from the total, adds myVote, then converts the per-rater
     * average back to the rating scale. For 50 votes (8 of them the user's), myVote 10, 6 raters,
     * 10 votes per participant and max rating 5: (50 - 8 + 10) / 6 / 10 * 5 ≈ 4.33, shown as 4.3.
     * Math.max keeps zero raters from dividing by zero.
     */
    private void updateAverageRating(int raterCount, int myVote) {
        if (contestData == null || participant == null) { return; }
        RatingConfig ratingConfig = contestData.getRatingConfig();
        if (ratingConfig == null) {
            return;
        }

        double averageRating = (double) (participant.getVote_count() - participant.getMyTotalVotes() + myVote) / Math.max(1, raterCount) / ratingConfig.getMax_votes_per_participant() * ratingConfig.getMax_rating();

        averageRatingBar.setRating((float) averageRating);
        averageText.setText(String.format("%.1f", averageRating));
        BelsatroUtil.text(userCountText).formatNumber(raterCount);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = LayoutInflater.from(BelsatroSettings.getContext()).inflate(R.layout.belsatro_rating_bottom_fragment, container, false);
        ratingBar = rootView.findViewById(R.id.belsatro_rating_bottom_fragment_rating_bar);
        positionText = rootView.findViewById(R.id.belsatro_rating_bottom_fragment_number_text);
        titleText = rootView.findViewById(R.id.belsatro_rating_bottom_fragment_title_text);

        subAverageLayout = rootView.findViewById(R.id.belsatro_rating_bottom_fragment_sub_average_layout);
        subAverageRatingBar = rootView.findViewById(R.id.belsatro_rating_bottom_fragment_sub_average_rating_bar);
        subAverageText = rootView.findViewById(R.id.belsatro_rating_bottom_fragment_sub_average_text);

        averageText = rootView.findViewById(R.id.belsatro_rating_bottom_fragment_average_rating_text);
        averageRatingBar = rootView.findViewById(R.id.belsatro_rating_bottom_fragment_average_rating_bar);
        userCountText = rootView.findViewById(R.id.belsatro_rating_bottom_fragment_user_count);

        // The sub-average and overall average bars are display only.
        subAverageRatingBar.setEnabled(false);
        averageRatingBar.setEnabled(false);
        averageRatingBar.setColorResource(R.color.belsatro_gold);

        ratingBar.setOnRatingChangeListener(singularRatingChangeListener);

        updateContent();

        return rootView;
    }

    public void setData(BelsatroContestData contestData, BelsatroContestParticipant participant) {
        this.contestData = contestData;
        this.participant = participant;
        updateContent();
    }

    public void setIndex(int index) {
        this.index = index;
    }

    @Override
    protected void updateContent(BelsatroScreenActivity activity, Bundle savedInstanceState) {
        if (participant != null && contestData != null) {
            RatingConfig ratingConfig = contestData.getRatingConfig();
            if (ratingConfig == null) {
                return;
            }
            String participantNumberString = participant.getNumber_string();
            if (TextUtils.isEmpty(participantNumberString)) {
                participantNumberString = String.valueOf(index + 1);
            }
            // Contests ordered by most votes hide the position number.
            if (FetchContestParticipants.ParticipantOrder.MOST_VOTED.apiString.equals(contestData.getContest_config().getParticipant_order())) {
                positionText.setVisibility(View.GONE);
                positionText.setText(null);
            } else {
                positionText.setText(participantNumberString);
                positionText.setVisibility(View.VISIBLE);
            }
            positionText.setText(participantNumberString);

            String title = participant.getTitle();
            if (title != null) {
                BelsatroUtil.text(titleText).html(title);
            } else {
                titleText.setText(null);
            }

            // Only configs without sub-ratings show the interactive bar, which setupRating fills
            // from the contest and participant.
            ratingBar.setVisibility(ratingConfig.hasSubRatings() ? View.GONE : View.VISIBLE);
            if (!ratingConfig.hasSubRatings()) {
                ratingBar.setupRating(contestData, participant);
            }

            subAverageLayout.setVisibility(ratingConfig.hasSubRatings() ? View.VISIBLE : View.GONE);
            float myScore = 0f;

            // Sums the user's sub-rating values and scales them to the rating range: values 3, 4
            // and 3 with 20 votes per participant and max rating 5 give 10 / 20 * 5 = 2.5.
            if (ratingConfig.hasSubRatings()) {
                RealmList<MySubRatingVote> subRatingVotes = participant.getMy_votes().getSubratings();
                for (int i = 0; i < subRatingVotes.size(); i++) {
                    myScore += subRatingVotes.get(i).getValue();
                }

                float subAverage = myScore / ratingConfig.getMax_votes_per_participant() * ratingConfig.getMax_rating();
                subAverageRatingBar.setRating(subAverage);
                subAverageText.setText(String.format("%.1f", subAverage));
            } else {
                // Converts the bar's rating back to vote units, the inverse of the scaling used
                // for sub-ratings.
                myScore = ratingBar.getRating() / ratingConfig.getMax_rating() * ratingConfig.getMax_votes_per_participant();
            }

            // The cast truncates, so 7.9 vote units count as 7, unlike the rounding in
            // onSingularRatingChanged; the rater count is passed unchanged.
            updateAverageRating(participant.getRater_count(), (int) myScore);
        }
    }
}
