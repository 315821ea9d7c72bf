package app.contest.binding;

import android.view.View;

import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestParticipant;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.view.contest.BelsatroVoteCountStar;

/**
 * The user's own free and star votes for a participant, each in a vote count star. A count shows
 * only while it is positive.
 */
public class VoteCountStarBinder implements ContestBinder {
    private final BelsatroVoteCountStar freeVoteView;
    private final BelsatroVoteCountStar starVoteView;

    public VoteCountStarBinder(BelsatroVoteCountStar freeVoteView, BelsatroVoteCountStar starVoteView) {
        this.freeVoteView = freeVoteView;
        this.starVoteView = starVoteView;
    }

    @Override
    public void applyStyle(BelsatroStyle style) {
        ContestBinderStyle.applyStyle(this, style);
    }

    @Override
    public void bind(BelsatroContestParticipant participant, BelsatroContestData contestData) {
        // Color type 0 is the default star, 1 the highlighted one of the paid votes.
        show(freeVoteView, participant.getMy_free_vote_count(), 0);
        show(starVoteView, participant.getMy_star_vote_count(), 1);
    }

    private static void show(BelsatroVoteCountStar view, int count, int colorType) {
        if (view == null) {
            return;
        }
        view.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        view.setColor(colorType);
        view.setText(BelsatroUtil.text().formatNumber(count));
    }
}
