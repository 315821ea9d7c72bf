/*
 * Shows one contest with its first two participants and a vote button for each. onCreateView
 * inflates the layout, caches the title, text, participant and vote-button views, and switches to
 * the loading phase. updateContent reads the contest key from the intent and starts a
 * ContestDataLoader whose callback feeds updateContestData, which then calls updateParticipants.
 * That callback writes into the cached views, so onCreateView must run before loading finishes.
 * The toolbar is enabled only in portrait, both on load and on each configuration change.
 */
package app.contest;

import com.belsatro.sdk.R;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.belsatro.sdk.activity.content.BaseContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestParticipant;
import com.belsatro.sdk.util.view.contest.BelsatroVoteButton;
import com.belsatro.sdk.util.view.contest.skin.BelsatroParticipantView;
import com.belsatro.sdk.util.view.contest.skin.ContestDataLoader;

import java.util.List;
import java.util.concurrent.TimeUnit;

import app.resources2.ResourceIds;

public class ContestFragment extends BaseContentFragment {

    private TextView titleView;
    private TextView textView;

    private BelsatroParticipantView firstParticipantView;
    private BelsatroParticipantView secondParticipantView;

    private BelsatroVoteButton firstVoteButton;
    private BelsatroVoteButton secondVoteButton;

    private BelsatroContestData contestData;

    /**
     * Loader callback. A null contest returns before startContentPhase2, so the loading screen
     * stays up and any participants are ignored.
     */
    private void updateContestData(BelsatroContestData contestData, List<BelsatroContestParticipant> participantList) {
        if (contestData == null) {
            return;
        }

        // Change loading screen phase to show actual content to user.
        startContentPhase2();

        logVerbose("updateContestData: %s", contestData.getContest_key());

        // Stored before updateParticipants runs because that method checks the field for null and
        // reads the contest key from it.
        this.contestData = contestData;

        titleView.setText(contestData.getTitle());
        textView.setText(contestData.getText());

        updateParticipants(participantList);
    }

    private void updateParticipants(List<BelsatroContestParticipant> participantList) {
        // A null or empty list binds nothing and keeps any earlier binding.
        if (contestData == null || participantList == null || participantList.isEmpty()) {
            return;
        }
        logVerbose("updateContestParticipants: %s", contestData.getContest_key());
        // Exactly two entries are needed. A one-item list binds nothing, not even the first view,
        // and in a five-item list entries 2 to 4 are ignored.
        if (participantList.size() < 2) {
            return;
        }

        String contestKey = contestData.getContest_key();

        BelsatroContestParticipant first = participantList.get(0);
        BelsatroContestParticipant second = participantList.get(1);

        // A null entry leaves its own view and button unbound, while the other side is still
        // bound.
        if (first != null) {
            firstVoteButton.setContestKey(contestKey);
            firstVoteButton.setParticipantKey(first.getParticipant_key());
            firstParticipantView.bindParticipant(first, "no_button");
        }
        if (second != null) {
            secondVoteButton.setContestKey(contestKey);
            secondVoteButton.setParticipantKey(second.getParticipant_key());
            secondParticipantView.bindParticipant(second, "no_button");
        }
    }

    /**
     * Runs before updateContent's data arrives, and fills the view fields that updateContestData
     * later writes into.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate layout.
        rootView = inflater.inflate(R.layout.contestLayout, container, false);

        // Get references to all the views.
        titleView = (TextView) findViewById2(R.id.titleId);
        textView = (TextView) findViewById2(R.id.textId);

        firstParticipantView = (BelsatroParticipantView) findViewById2(R.id.firstParticipantId);
        firstVoteButton = (BelsatroVoteButton) findViewById2(R.id.firstVoteButtonId);

        secondParticipantView = (BelsatroParticipantView) findViewById2(R.id.secondParticipantId);
        secondVoteButton = (BelsatroVoteButton) findViewById2(R.id.secondVoteButtonId);

        // Set content-loading screen to user until
        // content is fully loaded from backend.
        startLoadingPhase2();

        notifyViewCreated();
        return rootView;
    }

    /**
     * Picks the toolbar state from the current orientation, then loads the contest named by the
     * intent's key.
     */
    @Override
    protected void updateContent(final BelsatroScreenActivity activity, Bundle intentData) {
        // Set at default enabled only on portrait layout.
        activity.setToolbarEnabled(activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);

        // Get contest key from intent data.
        String contestKey = intentData.getString("intent_contest_key");

        // Cached data may be reused for one day, since TimeUnit.DAYS.toMillis(1) gives 86,400,000
        // ms. The callback is attached before load() so that the result is delivered to
        // updateContestData.
        new ContestDataLoader.Builder()
                .setContestKey(contestKey)
                .setCacheTime(TimeUnit.DAYS.toMillis(1))
                .loadParticipants()
                .build()
                .setCallback((contestData, participantList) -> updateContestData(contestData, participantList))
        // Start loading data.
        .load();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The superclass handler runs first, then the toolbar is updated for the new orientation.
        super.onConfigurationChanged(newConfig);

        // Toolbar usage is allowed only on portrait layout.
        // Update Activitys Toolbar visibility according to screen layout.
        FragmentActivity activity = getActivity();
        // getActivity() is null when the fragment is detached. The cast assumes the host is a
        // BelsatroScreenActivity and throws ClassCastException otherwise.
        if(activity != null) {
            ((BelsatroScreenActivity)activity).setToolbarEnabled(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT);
        }
    }
}
