/*
 * Records each vote that was cast, keyed by a unique voteId and tagged with contest, participant,
 * time and a free or star type, and offers static Realm queries over those records. The queries
 * stack on one another: getContestFreeVotes picks a contest's free votes oldest first,
 * getRenewRelevantVotesContest narrows them to a window ending now, the cooldown and day-interval
 * variants choose the window start from the contest's RenewFreeVote, and the participant variants
 * filter that result by participant key. removeGivenVotes deletes records by id.
 */
package com.belsatro.sdk.db.realm.model.contest;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.Sort;
import io.realm.annotations.PrimaryKey;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class GivenVote  extends RealmObject {

    /**
     * Stored in type; only TYPE_FREE votes enter the renewal queries below.
     */
    public static final int TYPE_FREE = 0;
    public static final int TYPE_STAR = 1;

    @PrimaryKey
    private String voteId;
    private String participantKey;
    private String contestKey;
    private Date timestamp;
    private int type;

    public GivenVote(){

    }

    public String getVoteId() {
        return voteId;
    }

    public void setVoteId(String voteId) {
        this.voteId = voteId;
    }

    public String getParticipantKey() {
        return participantKey;
    }

    public void setParticipantKey(String participantKey) {
        this.participantKey = participantKey;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getContestKey() {
        return contestKey;
    }

    public void setContestKey(String contestKey) {
        this.contestKey = contestKey;
    }

    public static RealmResults<GivenVote> getContestFreeVotes(Realm realm, String contestKey){
        return realm.where(GivenVote.class)
                .equalTo("contestKey", contestKey)
                .equalTo("type", TYPE_FREE)
                .sort("timestamp", Sort.ASCENDING)
                .findAll();
    }

    /**
     * Runs a second query over the first result, keeping votes with resetTime <= timestamp <= now,
     * where now is taken at this call; a resetTime later than now yields an empty result.
     */
    private static RealmResults<GivenVote> getRenewRelevantVotesContest(Realm realm, BelsatroContestData contestData, Date resetTime){
        Date now = new Date();
        return getContestFreeVotes(realm, contestData.getContest_key()).where()
                .greaterThanOrEqualTo("timestamp", resetTime)
                .lessThanOrEqualTo("timestamp", now)
                .sort("timestamp", Sort.ASCENDING)
                .findAll();
    }

    /**
     * get realm results that has the item in the db that should determine the current votes values
     * @param realm realm instance
     * @param contestData contest that has the cooldown
     * @return results that are now relevant to determine the votes
     */
    public static RealmResults<GivenVote> getRenewRelevantVotesContestByCooldown(Realm realm, BelsatroContestData contestData){
        Date now = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(now);
        // The window start is now minus the cooldown in milliseconds, e.g. a cooldown of 3600000
        // gives the last hour. With no RenewFreeVote the offset is -(-1), so the start lies 1 ms
        // after now and the query finds no votes.
        cal.add(Calendar.MILLISECOND, - (contestData.getRenew_free_vote() != null ? contestData.getRenew_free_vote().getCooldown() : -1));
        return getRenewRelevantVotesContest(realm, contestData, cal.getTime());
    }



    public static RealmResults<GivenVote> getRenewRelevantVotesContestByDayInterval(Realm realm, BelsatroContestData contestData){
        RenewFreeVote rfv = contestData.getRenew_free_vote();

        // Defaults for a contest with no RenewFreeVote: a one-day interval and the current time as
        // anchor; a null time in the setting also falls back to now.
        int intervalDays = 1;
        Date resetTime = null;
        if (rfv != null) {
            intervalDays = rfv.getDays_between();
            resetTime = rfv.getTime();
        }
        if (resetTime == null) {
            resetTime = new Date();
        }
        // The window start comes from RenewFreeVote.getLastRenewResetTime over this interval and
        // anchor.
        Date lastReset = RenewFreeVote.getLastRenewResetTime(intervalDays, resetTime);
        return getRenewRelevantVotesContest(realm, contestData, lastReset);
    }

    public static RealmResults<GivenVote> getRenewRelevantVotesParticipantCooldown(Realm realm, BelsatroContestData contestData, BelsatroContestParticipant mParticipant){
        // Same cooldown window, then limited to this participant; the two participant variants
        // differ only in how the window start is chosen.
        return getRenewRelevantVotesContestByCooldown(realm, contestData).where()
                .equalTo("participantKey", mParticipant.getParticipant_key())
                .sort("timestamp", Sort.ASCENDING)
                .findAll();
    }
    public static RealmResults<GivenVote> getRenewRelevantVotesParticipantDayInterval(Realm realm, BelsatroContestData contestData, BelsatroContestParticipant mParticipant){
        return getRenewRelevantVotesContestByDayInterval(realm, contestData).where()
                .equalTo("participantKey", mParticipant.getParticipant_key())
                .sort("timestamp", Sort.ASCENDING)
                .findAll();
    }

    /**
     * Deletes every stored vote whose voteId is in the list; ids with no record are skipped.
     * deleteAllFromRealm needs an open write transaction on r.
     */
    public static void removeGivenVotes(Realm r, List<String> voteIds){
        r.where(GivenVote.class)
                .in("voteId", voteIds.toArray(new String[]{}))
                .findAll()
                .deleteAllFromRealm();
    }

}
