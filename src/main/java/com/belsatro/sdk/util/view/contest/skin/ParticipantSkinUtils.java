/*
 * Static helpers that decide which vote buttons a participant skin shows and pass vote and unvote
 * requests to the BelsatroVoteService singleton. Both buttons are hidden when the contest or
 * participant is null or the contest is not running. The buy button also needs a non-empty shop
 * key, and the normal button needs the vote service to allow a free vote. createVoteListener feeds
 * vote updates back into a skin.
 */
package com.belsatro.sdk.util.view.contest.skin;

import android.text.TextUtils;

import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestParticipant;
import com.belsatro.sdk.service.vote.BelsatroVoteService;
import com.belsatro.sdk.service.vote.VoteListener;

public final class ParticipantSkinUtils {

    private ParticipantSkinUtils() {}

    public static boolean canShowBuyVotesButton(BelsatroContestData contest, BelsatroContestParticipant participant) {
        // Null inputs are covered because voteButtonShouldBeDisabled returns true for them, which
        // ends the check before hasShop runs.
        return !voteButtonShouldBeDisabled(contest, participant) && hasShop(contest);
    }

    public static boolean canShowNormalVoteButton(BelsatroContestData contest, BelsatroContestParticipant participant) {
        if (contest == null || participant == null) return false;
        if (voteButtonShouldBeDisabled(contest, participant)) return false;
        return BelsatroVoteService.canGiveFreeVote(contest, participant);
    }

    public static boolean hasShop(BelsatroContestData contest) {
        return contest != null && !TextUtils.isEmpty(contest.getShop_key());
    }

    public static void performUnVote(BelsatroContestData contest, BelsatroContestParticipant participant) {
        // A null contest or participant makes the call do nothing, so no unvote is sent.
        if (contest == null || participant == null) return;
        String contestKey = contest.getContest_key();
        String participantKey = participant.getParticipant_key();
        BelsatroVoteService.getInstance().setUnVote(contestKey, participantKey);
    }

    public static VoteListener createVoteListener(AbstractParticipantSkin participantSkin) {
        // The change argument is not used. The skin is refreshed only when self is non-null, and
        // the listener keeps a reference to participantSkin for as long as it exists.
        return (contest, self, change) -> {
            if (self == null) return;
            participantSkin.updateContest(self, contest);
        };
    }

    public static void performVote(BelsatroContestData contest, BelsatroContestParticipant participant) {
        if (contest == null || participant == null) return;
        String contestKey = contest.getContest_key();
        String participantKey = participant.getParticipant_key();
        BelsatroVoteService.getInstance().setVote(contestKey, participantKey);
    }

    public static boolean voteButtonShouldBeDisabled(BelsatroContestData contest, BelsatroContestParticipant participant) {
        if (contest == null || participant == null) {
            return true;
        }

        // Apart from the null checks, the running state is the only condition that disables
        // voting.
        return !contest.isRunning();
    }
}
