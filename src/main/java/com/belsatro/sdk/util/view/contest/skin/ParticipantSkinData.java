/*
 * Holds the contest and participant a participant skin shows, set directly through setData or
 * fetched asynchronously by prepare. prepare builds a ContestDataLoader from the participant's
 * keys and the two lifespans, then reports back through OnReadyListener. On success the contest
 * and the first listed participant are stored; on failure both fields are cleared. isLoaded is
 * true only once both fields are non-null, and clear resets it to false.
 */
package com.belsatro.sdk.util.view.contest.skin;

import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestParticipant;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class ParticipantSkinData {

    /**
     * Passed to the loader as its cache time: 24 hours is 86,400,000 ms, while the stale time
     * below is 1 hour, or 3,600,000 ms.
     */
    private static final long STATIC_DATA_LIFESPAN = TimeUnit.HOURS.toMillis(24);
    private static final long ACTIVE_DATA_LIFESPAN = TimeUnit.HOURS.toMillis(1);

    private BelsatroContestData contestData;
    private BelsatroContestParticipant participant;

    public ParticipantSkinData() {

    }

    public void clear() {
        this.participant = null;
        this.contestData = null;
    }

    public BelsatroContestData getContestData() {
        return contestData;
    }

    public BelsatroContestParticipant getParticipant() {
        return participant;
    }

    public boolean isLoaded() {
        return participant != null && contestData != null;
    }

    /**
     * multiImageParticipant must be non-null, and only its contest and participant keys are read.
     * The method returns before the result arrives, and the result comes through deliverResult or
     * deliverFailure.
     */
    void prepare(BelsatroContestParticipant multiImageParticipant, OnReadyListener onReadyListener) {
        ContestDataLoader dataListener = new ContestDataLoader.Builder()
                .setContestKey(multiImageParticipant.getContest_key())
                .setParticipantKey(multiImageParticipant.getParticipant_key())
                .setCacheTime(STATIC_DATA_LIFESPAN)
                .setStaleTime(ACTIVE_DATA_LIFESPAN)
                .build()
                .setCallback((data, participantList) -> deliverResult(onReadyListener, data, participantList))
                .setErrorListener((errorCode, errorMsg) -> deliverFailure(onReadyListener, errorCode, errorMsg));
        dataListener.load();
    }

    /**
     * The error code and message are dropped here, so the listener learns only that loading
     * failed.
     */
    private void deliverFailure(OnReadyListener onReadyListener, int errorCode, String errorMsg) {
        this.participant = null;
        this.contestData = null;
        onReadyListener.onFail();
    }

    private void deliverResult(OnReadyListener onReadyListener, BelsatroContestData contestData, List participantList) {
        // When the list is null or empty, participant keeps whatever value it already held, so
        // onReady can get null or an earlier participant. Elements must be
        // BelsatroContestParticipant, or the cast throws ClassCastException.
        if (participantList != null && !participantList.isEmpty()) {
            participant = (BelsatroContestParticipant) participantList.get(0);
        }
        this.contestData = contestData;
        onReadyListener.onReady(contestData, participant);
    }

    public void setData(BelsatroContestData contestData, BelsatroContestParticipant participant) {
        this.contestData = contestData;
        this.participant = participant;
    }

    public interface OnReadyListener {

        void onReady(BelsatroContestData contestData, BelsatroContestParticipant participant);

        void onFail();
    }
}
