/*
 * Lets the user rate each sub-rating category of one participant and submits all the values
 * together. updateContent rebuilds one row per sub-rating config and prefills saved values from
 * my_votes. Moving any row marks the ratings unsaved, sets pendingSave and pushes the weighted
 * vote total to totalListener. The toggle button or onPause then calls saveRatings, which sends
 * subRatingValues through VoteService. Success shows the saved state, and an error sets
 * pendingSave again so the next toggle or pause retries. The applyState codes are 0 saved, 1
 * unsaved and 2 saving.
 */
package app.contest.detail;

import com.belsatro.sdk.R;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import util.ResultCallback;

import com.belsatro.sdk.activity.content.BaseContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestParticipant;
import com.belsatro.sdk.db.realm.model.contest.MySubRatingVote;
import com.belsatro.sdk.db.realm.model.contest.MyVotes;
import com.belsatro.sdk.db.realm.model.contest.RatingConfig;
import com.belsatro.sdk.db.realm.model.contest.SubRatingData;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.view.contest.BelsatroRatingBar;

import io.realm.RealmList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.contest2.VoteService;

import org.json.JSONObject;

import app.resources2.ResourceIds;
import app.resources2.StringRes;

/**
 * Fragment displaying all sub-rating categories for one participant.
 * Handles rating changes, vote totals, and saving ratings.
 */
public class SubRatingsFragment extends BaseContentFragment {

    private LinearLayout subRatingsList;
    private View toggleView;
    private TextView statusText;
    private View loadingView;

    private BelsatroContestData contestData;
    private BelsatroContestParticipant participant;
    private ResultCallback totalListener;
    /**
     * Maps sub-rating id to vote count. It is filled from my_votes in updateContent and
     * overwritten from the rows before each submit.
     */
    private final Map subRatingValues = new HashMap();
    /**
     * Holds SubRatingRow objects in config order. It is rebuilt on every updateContent.
     */
    private final List rows = new ArrayList();
    /**
     * True while some row changed since the last submit. It is cleared as soon as a submit starts
     * and set again on error.
     */
    private boolean pendingSave = false;

    /**
     * Returns true as soon as one config's percentage of max votes differs from the first
     * config's. Example: 6 and 4 of 10 differ, 5 and 5 do not. An empty config list gives false.
     */
    private boolean hasUnevenPercentages(RatingConfig ratingConfig) {
        Integer firstValue = null;
        for (SubRatingData subRatingData : ratingConfig.getSubrating_configs()) {
            int percentage = BelsatroUtil.text().getPercentage(subRatingData.getMaxVotes(), ratingConfig.getMax_votes_per_participant());
            if (firstValue == null) {
                firstValue = percentage;
            } else if (firstValue != percentage) {
                return true;
            }
        }
        return false;
    }

    private void onToggleClicked(View view) {
        saveRatings();
    }

    /** Called after a successful save. Updates the UI. */
    private void onSaveSuccess(BelsatroContestData contestData, BelsatroContestParticipant participant, int voteChange) {
        applyState(0);
    }

    /** Called when the save fails. Marks the ratings as unsaved again. */
    private void onSaveError(BelsatroContestData contestData, BelsatroContestParticipant participant, JSONObject error) {
        // The ratings count as unsaved again, so the toggle or the next pause sends them again.
        pendingSave = true;
        applyState(1);
    }

    /** Sends the current total votes to the listener. */
    private void sendTotal() {
        if (totalListener == null) {
            return;
        }
        int totalVotes = 0;
        // Example: rows at 3.5 and 2.0 of 5, each with 10 max votes, give 7 + 4 = 11.
        for (SubRatingRow row : (List<SubRatingRow>) rows) {
            totalVotes += row.getWeightedVotes();
        }
        totalListener.onResult(totalVotes);
    }

    /** Submits the current sub-rating values. */
    private void saveRatings() {
        // Without unsaved changes or loaded data, nothing is sent.
        if (!pendingSave || contestData == null || participant == null) {
            return;
        }
        for (SubRatingRow row : (List<SubRatingRow>) rows) {
            // Values come from the bars' current positions, not from the earlier map contents.
            subRatingValues.put(row.subRatingId, row.getWeightedVotes());
        }
        applyState(2);
        VoteService.getInstance().submitRating(contestData.getContest_key(), participant.getParticipant_key(), null, subRatingValues,
                (contest, participant, voteChange) -> onSaveSuccess(contest, participant, voteChange),
                (contest, participant, error) -> onSaveError(contest, participant, error));
        // Cleared right after the request starts. onSaveError sets it back if the save fails.
        pendingSave = false;
    }

    /** Switches the UI between saved, unsaved, and loading states. */
    private void applyState(int state) {
        // Saving disables the toggle and shows the spinner. Unsaved activates and enables the
        // toggle. Saved disables it. Any other code changes nothing.
        switch (state) {
            case 2:
                toggleView.setActivated(false);
                toggleView.setEnabled(false);
                loadingView.setVisibility(View.VISIBLE);
                statusText.setVisibility(View.GONE);
                statusText.setText(R.string.savingRating);
                break;
            case 1:
                toggleView.setActivated(true);
                toggleView.setEnabled(true);
                loadingView.setVisibility(View.GONE);
                statusText.setVisibility(View.VISIBLE);
                statusText.setText(R.string.saveRating);
                break;
            case 0:
                toggleView.setActivated(false);
                toggleView.setEnabled(false);
                loadingView.setVisibility(View.GONE);
                statusText.setVisibility(View.VISIBLE);
                statusText.setText(R.string.ratingSaved);
                break;
        }
    }

    /** Pushes new contest and participant data. */
    public void setContest(BelsatroContestData contestData, BelsatroContestParticipant participant) {
        // A refresh is requested through notifyViewCreated.
        this.contestData = contestData;
        this.participant = participant;
        notifyViewCreated();
    }

    /** Sets a callback to receive the vote total changes. */
    public void setTotalListener(ResultCallback totalListener) {
        this.totalListener = totalListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
        rootView = inflater.inflate(R.layout.subRatings, viewGroup, false);
        subRatingsList = rootView.findViewById(R.id.subRatingsList);
        toggleView = rootView.findViewById(R.id.toggleView);
        statusText = rootView.findViewById(R.id.statusText);
        loadingView = rootView.findViewById(R.id.loadingView);
        // Hidden until updateContent finds a rating config with sub-ratings.
        rootView.setVisibility(View.GONE);
        toggleView.setOnClickListener(view -> onToggleClicked(view));
        return rootView;
    }

    @Override
    protected void updateContent(BelsatroScreenActivity belsatroScreenActivity, Bundle bundle) {
        // rootView is checked because data can arrive before onCreateView.
        if (rootView == null || participant == null || contestData == null) {
            return;
        }
        RatingConfig ratingConfig = contestData.getRatingConfig();
        if (ratingConfig == null || !ratingConfig.hasSubRatings()) {
            rootView.setVisibility(View.GONE);
            return;
        }
        rootView.setVisibility(View.VISIBLE);
        // Saved values are reloaded from the participant each time, dropping any earlier map
        // contents.
        subRatingValues.clear();
        MyVotes myVotes = participant.getMy_votes();
        if (myVotes != null) {
            RealmList<MySubRatingVote> subratings = myVotes.getSubratings();
            if (subratings != null) {
                for (MySubRatingVote vote : subratings) {
                    subRatingValues.put(vote.getSubrating_id(), vote.getValue());
                }
            }
        }

        // The percentage suffix appears only when the categories weigh differently.
        boolean hasUnevenPercentages = hasUnevenPercentages(ratingConfig);
        rows.clear();
        subRatingsList.removeAllViews();
        for (SubRatingData subRatingData : ratingConfig.getSubrating_configs()) {
            View view = LayoutInflater.from(belsatroScreenActivity).inflate(R.layout.subRatingRow, subRatingsList, false);
            SubRatingRow row = new SubRatingRow(view, subRatingData.getId());
            row.maxVotes = subRatingData.getMaxVotes();
            String title = subRatingData.getTitle();
            boolean isTitleEmpty = TextUtils.isEmpty(title);
            row.titleLabel.setVisibility(isTitleEmpty ? View.GONE : View.VISIBLE);
            int percentage = BelsatroUtil.text().getPercentage(row.maxVotes, ratingConfig.getMax_votes_per_participant());
            if (hasUnevenPercentages) {
                // Example: a category with 6 of 10 max votes could be titled "Design (60%)".
                title = title + String.format(" (%d%%)", percentage);
            }
            row.titleLabel.setText(title);

            // Bars accept input only while the contest is running.
            row.ratingBar.setRatingEnabled(contestData.isRunning());
            row.ratingBar.setMaxRating(ratingConfig.getMax_rating());
            float maximumVotes = subRatingData.getMaxVotes();
            Integer savedVoteValue = (Integer) subRatingValues.get(row.subRatingId);
            // One step equals one vote. Example: max rating 5 with 10 max votes gives steps of
            // 0.5.
            float stepSize = ratingConfig.getMax_rating() / maximumVotes;
            row.ratingBar.setStepSize(stepSize);
            if (savedVoteValue != null) {
                // Converts saved votes back to bar units. Example: 7 of 10 votes with max rating 5
                // gives 3.5.
                float rating = savedVoteValue.intValue() / maximumVotes * ratingConfig.getMax_rating();
                row.ratingBar.setRating(rating);
                row.valueText.setText(String.format("%.1f", rating));
            }
            rows.add(row);
            subRatingsList.addView(view);
        }

        // A freshly built list is shown as saved.
        applyState(0);
        rootView.requestLayout();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unsaved sub-ratings are submitted when the fragment leaves the foreground.
        if (contestData != null && pendingSave) {
            RatingConfig ratingConfig = contestData.getRatingConfig();
            if (ratingConfig == null) {
                return;
            } else if (ratingConfig.hasSubRatings()) {
                saveRatings();
            }
        }
    }

    /**
     * Holds one inflated row and listens to its own bar.
     */
    private class SubRatingRow implements BelsatroRatingBar.RatingChangeListener{
        final View view;
        final TextView titleLabel;
        final BelsatroRatingBar ratingBar;
        final TextView valueText;
        final String subRatingId;
        /**
         * Set by updateContent after construction. getWeightedVotes uses it as the vote scale.
         */
        int maxVotes;

        SubRatingRow(View view, String subRatingId) {
            this.view = view;
            this.subRatingId = subRatingId;
            this.titleLabel = view.findViewById(R.id.rowTitle);
            this.ratingBar = view.findViewById(R.id.rowRatingBar);
            this.valueText = view.findViewById(R.id.rowValue);
            this.ratingBar.setOnRatingChangeListener(this);
        }

        @Override
        public void onRatingChanged(float rating) {
            // Any move marks the ratings unsaved, refreshes the value text and pushes the new
            // total.
            applyState(1);
            pendingSave = true;
            valueText.setText(String.format("%.1f", rating));
            sendTotal();
        }

        public float getRating2() {
            return ratingBar.getRating();
        }

        public int getWeightedVotes() {
            // The bar value is converted to votes and rounded. For example, 3.5 of max 5 with 10
            // max votes gives 7.
            return Math.round((getRating2() / ratingBar.getMaxRating()) * maxVotes);
        }
    }
}
