/*
 * Shows a participant's share of all contest votes as a whole-number percent such as "42%". The
 * view is blanked while votes are hidden.
 */
package app.contest.binding;

import android.view.View;
import android.widget.TextView;

import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestParticipant;
import com.belsatro.sdk.util.engine.BelsatroUtil;

public class VotePercentBinder implements ContestBinder {

    private final TextView view;

    public VotePercentBinder(TextView view) {
        this.view = view;
    }

    @Override
    public void applyStyle(BelsatroStyle style) {
        ContestBinderStyle.applyStyle(this, style);
    }

    @Override
    public void bind(BelsatroContestParticipant participant, BelsatroContestData contestData) {
        boolean showVotes = !contestData.isVotesHidden();
        // INVISIBLE rather than GONE keeps the view's space, so the layout does not shift when
        // votes are hidden.
        view.setVisibility(showVotes ? View.VISIBLE : View.INVISIBLE);
        if (showVotes) {
            int votePercent = BelsatroUtil.text().getPercentage(
                    participant.getVote_count(),
                    contestData.getTotal_vote_count()
            );
            view.setText(String.format("%d%%", votePercent));
        } else {
            // A single space replaces the old percent, so a reused view shows no stale value.
            view.setText(" ");
        }
    }
}
