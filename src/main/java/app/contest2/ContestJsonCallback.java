/*
 * Callback that receives a contest, one of its participants and a JSON object for that
 * participant.
 */
package app.contest2;

import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestParticipant;

import org.json.JSONObject;

public interface ContestJsonCallback {
    void onParticipantJson(BelsatroContestData contestData, BelsatroContestParticipant participant, JSONObject json);
}
