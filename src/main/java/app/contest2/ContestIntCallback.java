package app.contest2;

import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestParticipant;

/**
 * Called for a participant with its contest, that participant and the vote change (free plus star; 0 for a refresh).
 */
public interface ContestIntCallback {
    void onParticipantInt(BelsatroContestData contestData, BelsatroContestParticipant participant, int voteChange);
}
