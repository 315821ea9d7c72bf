package app.contest.binding;

import android.text.TextUtils;
import android.view.View;

import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestParticipant;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.view.BelsatroProgressBar;

/**
 * The participant's share of all votes of the contest as a progress bar. Hidden votes hide the
 * bar but keep its space.
 */
public class ProgressBarPart implements ContestBinder {
    private final BelsatroProgressBar view;

    public ProgressBarPart(BelsatroProgressBar view) {
        this.view = view;
    }

    @Override
    public void applyStyle(BelsatroStyle style) {
        // Only a style with a primary color changes the bar's color.
        if (style != null && !TextUtils.isEmpty(style.getPrimary_color())) {
            view.setPrimaryColor(BelsatroUtil.color().hexToColor(style.getPrimary_color()));
        }
    }

    @Override
    public void bind(BelsatroContestParticipant participant, BelsatroContestData contestData) {
        boolean showVotes = !contestData.isVotesHidden();
        view.setVisibility(showVotes ? View.VISIBLE : View.INVISIBLE);
        view.setMax(100);
        view.setProgress(showVotes ? BelsatroUtil.text().getPercentage(participant.getVote_count(), contestData.getTotal_vote_count()) : 0);
    }
}
