/*
 * Shows a mark on participants the user has voted for, but only in plain-vote contests, meaning
 * contests with no rating config.
 */
package app.contest.binding;

import android.view.View;
import android.widget.ImageView;

import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestParticipant;

public class VotedIconBinder implements ContestBinder {

    private final ImageView view;

    public VotedIconBinder(ImageView view) {
        this.view = view;
    }

    @Override
    public void applyStyle(BelsatroStyle style) {
        ContestBinderStyle.applyStyle(this, style);
    }

    @Override
    public void bind(BelsatroContestParticipant participant, BelsatroContestData contestData) {
        boolean simpleVote = contestData.getRatingConfig() == null;
        boolean votedParticipant = participant.hasVoted();
        // INVISIBLE keeps the icon's space, so rows line up whether or not the mark shows. Rated
        // contests never show it.
        view.setVisibility(simpleVote && votedParticipant ? View.VISIBLE : View.INVISIBLE);
    }
}
