package skins;

import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestParticipant;
import com.belsatro.sdk.util.view.contest.skin.AbstractParticipantSkin;

import app.contest2.ContestIntCallback;
import app.contest2.VoteService;

import io.realm.Realm;

/**
 * Voting from participant skins, through the vote service.
 */
public final class VoteRatingHandler {

    private VoteRatingHandler() {
    }

    /**
     * A vote listener that shows each vote change of the contest in the skin. Changes without a
     * participant are dropped.
     */
    public static ContestIntCallback createCallback(AbstractParticipantSkin skin) {
        return (contestData, participant, change) -> {
            if (participant == null) return;
            skin.update(participant, contestData);
        };
    }

    /**
     * Whether the user can still give the participant a free or a star vote. Reads the renewal
     * state of free votes from the given realm.
     */
    public static Boolean isVotable(Realm realm, BelsatroContestData contestData, BelsatroContestParticipant participant) {
        return VoteService.canVoteFree(contestData, participant, realm) || VoteService.canVoteStar(contestData, participant);
    }

    /**
     * Adds a free vote. Without free votes left the vote service answers with its error, which
     * offers the shop where star votes are allowed. Does nothing without contest or participant.
     */
    public static void vote(BelsatroContestData contestData, BelsatroContestParticipant participant) {
        if (contestData == null || participant == null) return;
        VoteService.getInstance().submitVote(new VoteService.VoteRequest(contestData.getContest_key(), participant.getParticipant_key()));
    }

    /**
     * Whether a participant that the user has voted can get more votes once the free ones are used:
     * only while the contest runs and star votes can be bought.
     */
    public static boolean canRevote(BelsatroContestData contestData, BelsatroContestParticipant participant) {
        if (contestData == null || participant == null) return false;
        return contestData.isRunning() && participant.hasVoted() && contestData.isStarVoteAllowed();
    }
}
