/*
 * Shows a participant's number string in a set text color. The number is hidden only when votes
 * are hidden and the contest orders participants by most votes.
 */
package app.contest.binding;

import android.view.View;
import android.widget.TextView;

import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestParticipant;

import contest.request.FetchParticipantsRequest;

public class NumberBinder implements ContestBinder {
    private final TextView view;
    /**
     * Opaque white in ARGB. bind applies it each time, so setTextColor takes effect from the next
     * bind.
     */
    private int textColor = 0xFFFFFFFF;

    public NumberBinder(TextView view) {
        this.view = view;
    }

    @Override
    public void applyStyle(BelsatroStyle style) {
        ContestBinderStyle.applyStyle(this, style);
    }

    @Override
    public void bind(BelsatroContestParticipant participant, BelsatroContestData contestData) {
        boolean votesHidden = contestData.isVotesHidden();
        // Both conditions must hold to hide the number. Hidden votes with any other participant
        // order still show it.
        view.setVisibility((votesHidden && FetchParticipantsRequest.SortOrder.MOST_VOTED.value
                .equals(contestData.getContest_config().getParticipant_order())) ? View.GONE : View.VISIBLE);
        view.setText(participant.getNumber_string());
        view.setTextColor(textColor);
    }

    public NumberBinder setTextColor(int textColor) {
        this.textColor = textColor;
        return this;
    }
}
