/*
 * Builds a rating fragment and a sub-ratings fragment for one participant. It hands both the same
 * contest data, and it forwards every sub-rating vote total to the rating fragment's summary bar.
 */
package app.contest.detail;

import androidx.fragment.app.Fragment;

import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestParticipant;

/**
 * Holds the rating fragment and the sub-ratings fragment for one participant
 * and passes the sub-rating vote total on to the rating fragment.
 */
public class RatingPagerHolder implements ContestTabs {
    private final ParticipantRatingFragment ratingFragment = new ParticipantRatingFragment();
    private final SubRatingsFragment subRatingFragment = new SubRatingsFragment();

    public RatingPagerHolder() {
        // The listener delivers an untyped object, which is cast to Integer here.
        subRatingFragment.setTotalListener(obj -> onSubRatingTotalChanged((Integer) obj));
    }

    private void onSubRatingTotalChanged(Integer total) {
        // A null total is ignored, leaving the summary as it was.
        if (total != null) {
            ratingFragment.setVoteTotal(total);
        }
    }

    @Override
    public void showParticipant(BelsatroContestData contestData, BelsatroContestParticipant participant, int position) {
        // The position is set before setData so the refresh that setData triggers can use it.
        ratingFragment.setPosition(position);
        ratingFragment.setData(contestData, participant);
        subRatingFragment.setContest(contestData, participant);
    }

    @Override
    public Fragment createTopFragment() {
        // There is no top fragment for this layout.
        return null;
    }

    @Override
    public Fragment createMiddleFragment() {
        return ratingFragment;
    }

    @Override
    public Fragment createBottomFragment() {
        return subRatingFragment;
    }
}
