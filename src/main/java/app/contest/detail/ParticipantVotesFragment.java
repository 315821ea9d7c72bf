/*
 * Shows the current user's free and star vote counts for one participant, plus a button shown when
 * that participant has a pending purchase. setContestAndParticipant stores the data and calls
 * notifyViewCreated, as do onCreateView and onResume. updateContent renders the counts, then
 * queries Realm for pending purchases, whose result sets the button's visibility and click target.
 */
package app.contest.detail;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.belsatro.sdk.activity.content.BaseContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestParticipant;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroPurchaseData;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.view.contest.BelsatroVoteCountStar;

import io.realm.Realm;

import app.content.BelsatroContentClickListener;
import app.contest2.VoteService;
import com.belsatro.sdk.R;

public class ParticipantVotesFragment extends BaseContentFragment {

    private ImageView voteIcon;
    private BelsatroVoteCountStar freeVoteCount;
    private BelsatroVoteCountStar starVoteCount;
    private Button purchaseButton;
    private BelsatroContestParticipant participant;
    private BelsatroContestData contestData;

    /**
     * The Realm read runs as a transaction, and its Boolean result is handed to
     * updatePurchaseButton through onResult.
     */
    private void checkPendingPurchase(String contestKey, String partKey) {
        BelsatroRealmHelper.read(realm -> hasPendingPurchase(partKey, realm))
                .onResult(p -> updatePurchaseButton(contestKey, p))
                .runTransactionAsync();
    }

    /**
     * True when at least one purchase record has this participant key and status "pending".
     */
    private static Boolean hasPendingPurchase(String partKey, Realm realm) {
        long count = realm.where(BelsatroPurchaseData.class)
                .equalTo("participantKey", partKey)
                .equalTo("status", "pending")
                .count();
        return count > 0L;
    }

    /**
     * A null result counts as no pending purchase. The click listener is set in both cases and
     * opens "pending_purchase" content for the contest.
     */
    private void updatePurchaseButton(String contestKey, Boolean hasPending) {
        if (hasPending == null) {
            hasPending = Boolean.FALSE;
        }

        purchaseButton.setVisibility(hasPending ? View.VISIBLE : View.GONE);
        purchaseButton.setOnClickListener(new BelsatroContentClickListener()
                .setContentType("pending_purchase")
                .setContestKey(contestKey)
        );
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.contest_card_rating_votes, container, false);
        voteIcon = rootView.findViewById(R.id.vote_icon);
        freeVoteCount = rootView.findViewById(R.id.free_vote_count);
        starVoteCount = rootView.findViewById(R.id.star_vote_count);
        purchaseButton = rootView.findViewById(R.id.purchase_button);

        notifyViewCreated();
        return rootView;
    }

    @Override
    protected void updateContent(BelsatroScreenActivity context, Bundle arguments) {
        // Nothing renders until setContestAndParticipant has supplied both objects.
        if (participant == null || contestData == null) {
            return;
        }

        int freeVotes = participant.getMy_free_vote_count();
        int starVotes = participant.getMy_star_vote_count();

        String freeVotesText = BelsatroUtil.text().formatNumber(freeVotes);
        String starVotesText = BelsatroUtil.text().formatNumber(starVotes);

        // The comparison must read the labels before setText below, so animateVoteView is told
        // whether each shown number is about to change.
        final boolean freeVotesUnchanged = freeVotesText.equals(freeVoteCount.getText());
        final boolean starVotesUnchanged = starVotesText.equals(starVoteCount.getText());

        VoteService.animateVoteView(freeVoteCount, freeVotesUnchanged);
        VoteService.animateVoteView(starVoteCount, starVotesUnchanged);

        // Zero or negative counts hide their view, and the icon shows when either count is
        // positive.
        freeVoteCount.setVisibility(freeVotes > 0 ? View.VISIBLE : View.GONE);
        freeVoteCount.setText(freeVotesText);

        starVoteCount.setVisibility(starVotes > 0 ? View.VISIBLE : View.GONE);
        starVoteCount.setText(starVotesText);

        if (freeVotes <= 0 && starVotes <= 0) {
            voteIcon.setVisibility(View.GONE);
        } else {
            voteIcon.setVisibility(View.VISIBLE);
        }

        // Uses the participant's own contest key, not contestData's.
        checkPendingPurchase(participant.getContest_key(), participant.getParticipant_key());
    }

    @Override
    public void onResume() {
        super.onResume();
        notifyViewCreated();
    }

    public void setContestAndParticipant(
            BelsatroContestData contestData,
            BelsatroContestParticipant participant
    ) {
        this.contestData = contestData;
        this.participant = participant;
        notifyViewCreated();
    }
}
