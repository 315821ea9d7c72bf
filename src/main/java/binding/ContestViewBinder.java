package binding;

import android.view.View;

import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestParticipant;

import app.contest.binding.ContestBinder;
import app.contest.binding.ContestBinderStyle;
import skins.VoteRatingHandler;

/**
 * The selector of a poll choice: selected while the participant has the user's vote, and a tap
 * votes for the participant.
 */
public class ContestViewBinder implements ContestBinder {
    private final View view;

    public ContestViewBinder(View view) {
        this.view = view;
    }

    @Override
    public void applyStyle(BelsatroStyle style) {
        ContestBinderStyle.applyStyle(this, style);
    }

    @Override
    public void bind(BelsatroContestParticipant participant, BelsatroContestData contestData) {
        view.setSelected(participant.hasVoted());
        // Replaced on every bind, so a reused view votes for the participant it now shows.
        view.setOnClickListener(v -> VoteRatingHandler.vote(contestData, participant));
    }
}
