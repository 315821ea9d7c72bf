/*
 * Binds a participant to a vote button and routes its taps to the shared vote handler, with
 * styling done by the shared binder style helper.
 */
package app.contest.binding;

import android.view.View;

import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestParticipant;
import com.belsatro.sdk.util.view.contest.BelsatroVoteButton;

import skins.VoteRatingHandler;

public class VoteButtonBinder implements ContestBinder {

    private final BelsatroVoteButton voteButton;

    public VoteButtonBinder(BelsatroVoteButton voteButton) {
        this.voteButton = voteButton;
    }

    @Override
    public void applyStyle(BelsatroStyle style) {
        ContestBinderStyle.applyStyle(this, style);
    }

    @Override
    public void bind(BelsatroContestParticipant participant, BelsatroContestData contestData) {
        voteButton.bindContest(contestData, participant);

        // The listener is replaced on every bind and captures this call's contest and participant,
        // so a reused button votes for the participant bound last.
        voteButton.setOnClickListener(view -> onVoteClick(contestData, participant, view));
    }

    private static void onVoteClick(BelsatroContestData contestData, BelsatroContestParticipant participant, View view) {
        VoteRatingHandler.vote(contestData, participant);
    }
}
