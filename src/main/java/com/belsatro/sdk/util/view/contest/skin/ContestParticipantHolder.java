/*
 * Holds the contest and participant that a participant view shows, and refreshes them by building
 * a new non-realtime ContestDataLoader keyed by the participant's contest and participant keys,
 * with a 24 hour cache time. A successful load stores the first returned participant and the
 * contest before notifying the listener. A failed one empties both fields first.
 */
package com.belsatro.sdk.util.view.contest.skin;

import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestParticipant;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class ContestParticipantHolder {
    private static final long CACHE_TIME_MILLIS = TimeUnit.HOURS.toMillis(24);
    private BelsatroContestParticipant participant;
    private BelsatroContestData contestData;

    private void onLoaded(ParticipantListener listener, BelsatroContestData contest, List<BelsatroContestParticipant> participants) {
        // An empty or null list keeps the participant held before, which is then passed to the
        // listener.
        if (participants != null && !participants.isEmpty()) participant = participants.get(0);
        contestData = contest;
        listener.onLoaded(contest, participant);
    }

    private void onError(ParticipantListener listener, int errCode, String errMsg) {
        participant = null;
        contestData = null;
        listener.onError();
    }

    public void clear() {
        participant = null;
        contestData = null;
    }

    public BelsatroContestData getContestData() {
        return contestData;
    }

    public BelsatroContestParticipant getParticipant() {
        return participant;
    }

    /**
     * newParticipant must be non-null, since its keys are read at once; each call builds a new
     * loader.
     */
    void load(BelsatroContestParticipant newParticipant, ParticipantListener listener) {
        new ContestDataLoader.Builder()
                .setContestKey(newParticipant.getContest_key())
                .setParticipantKey(newParticipant.getParticipant_key())
                .setCacheTime(CACHE_TIME_MILLIS)
                .build()
                .setCallback((c,p) -> onLoaded(listener, c,p))
                .setErrorListener((e,m) -> onError(listener, e,m))
                .load();
    }

    public void set(BelsatroContestData contest, BelsatroContestParticipant updated) {
        contestData = contest;
        participant = updated;
    }

    public interface ParticipantListener {
        void onLoaded(BelsatroContestData contest, BelsatroContestParticipant participant);

        void onError();
    }
}
