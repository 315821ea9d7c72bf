/*
 * Keeps one contest in sync, from the "contests/<key>" node, or from its "data" child when
 * dataOnly is set. In data-only mode, a newer remote update time starts two requests: static
 * contest data, and participants sorted by most voted. The listener is told only after both
 * succeed. Otherwise each snapshot is applied inside an async Realm transaction by
 * applyVoteUpdate. That method copies vote counts into the contest and participant rows, may start
 * the same two fetches when the snapshot's data timestamp moves forward, and reports whether any
 * count changed. A change then triggers a VoteService refresh.
 */
package com.belsatro.sdk.service.firebase;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Logger2;
import app.request.ApiService;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestParticipant;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import contest.request.FetchContestRequest;
import contest.request.FetchParticipantsRequest;

import app.contest2.VoteService;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ContestFirebaseConnection extends FirebaseConnection {

    private final String key;
    /**
     * Read by both getPath and onDataChange, so the watched node and the way its snapshot is
     * handled switch together.
     */
    private boolean dataOnly = false;

    private ContestFirebaseConnection(@NonNull String key) {
        this.key = key;
    }

    /**
     * Completion flags for the two requests of the current fetch round. The overridden
     * notifyListener waits until both are true.
     */
    private boolean staticFetched = false;
    private boolean votesFetched = false;

    private void fetchContest(@Nullable Date internalFirebaseUpdate) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        // Reset before the requests start, so a success left over from an earlier round cannot
        // pair with only one result of this round.
        staticFetched = false;
        votesFetched = false;
        ApiService.getInstance().execute(new FetchContestRequest(key, "data_type_static", internalFirebaseUpdate).setSuccessListener(this::onStaticFetched));
        ApiService.getInstance().execute(new FetchParticipantsRequest(key, null, FetchParticipantsRequest.SortOrder.MOST_VOTED, "data_type_static", internalFirebaseUpdate).setSuccessListener(this::onVotesFetched));
    }

    /**
     * Count values arrive as Object, and only a Long is accepted. Anything else, including null or
     * an Integer, yields -1. Example: 42L gives 42, and the String "42" gives -1.
     */
    private long toLong(Object voteCountObject) {
        if (voteCountObject instanceof Long) {
            return (long) voteCountObject;
        }
        return -1;
    }

    private Date getLocalUpdateTime() {
        return BelsatroRealmHelper.<Date>read(realm -> readUpdateTime(realm)).getData();
    }

    public static ContestFirebaseConnection create(@NonNull String key) {
        return new ContestFirebaseConnection(key);
    }

    /**
     * Each success callback sets its own flag before calling the overridden notifyListener.
     * Whichever of the two finishes first is held back until the other arrives.
     */
    private void onStaticFetched() {
        staticFetched = true;
        notifyListener();
    }

    private void onVotesFetched() {
        votesFetched = true;
        notifyListener();
    }

    @Nullable
    private Date readUpdateTime(@NonNull Realm realm) {
        BelsatroContestData contest = BelsatroContestData.getContest(realm, key);
        if (contest != null) {
            return contest.getInternalUpdateTime();
        }
        return null;
    }

    @Nullable
    private Boolean applyInTransaction(final Map data, Realm realm) {
        return applyVoteUpdate(data, realm);
    }

    private void onTransactionResult(Boolean result) {
        // The null check avoids unboxing a null. Only a transaction that reported a changed count
        // refreshes the contest in VoteService.
        if (result != null && result) {
            VoteService.getInstance().refreshContest(key);
        }
    }

    @Override
    String getPath() {
        if (dataOnly) {
            return String.format("contests/%s/data", key);
        }
        return "contests/" + key;
    }

    @Override
    protected void onDataChange(Map data) {
        Logger2.logDebug(getLogTag(), "onContestVoteChange: %s", key);
        // The data-only snapshot carries an update time that is compared just like in the other
        // connections. A null on either side, or a newer remote time, starts a fetch round.
        if(dataOnly) {
            Date firebaseUpdateTime = FirebaseTimeParser.parseUpdatedTime(data);
            Date localUpdateTime = getLocalUpdateTime();
            if (firebaseUpdateTime == null ||
                    localUpdateTime == null ||
                    firebaseUpdateTime.after(localUpdateTime)) {
                fetchContest(firebaseUpdateTime);
            }
        } else {
            // The full snapshot is written in an asynchronous Realm transaction. Its result flows
            // to onTransactionResult.
            BelsatroRealmHelper.transaction(realm -> applyInTransaction(data, realm))
                    .onResult(this::onTransactionResult)
                    .runTransactionAsync();
        }
    }



    /**
     * Write vote results to database.
     *
     * @param data the firebase values.
     */
    private boolean applyVoteUpdate(final Map data, Realm realm) {
        // Only a different total vote count or a different participant vote count sets this.
        // Storing a new data timestamp alone leaves it false.
        boolean changed = false;
        BelsatroContestData contest = BelsatroContestData.getContest(realm, key);
        // Without a contest row, participant counts are still read. The "contest" aggregate and
        // the "data" child are skipped.
        if (contest == null) {
            Logger2.logDebug(getLogTag(), "ContestData[%s] is null", key);
        }
        List<BelsatroContestParticipant> changedParticipants = new ArrayList<>();
        // Inside this loop `key` is the snapshot child's name and shadows the field. The contest
        // lookup above already used the field, and fetchContest still reads the field.
        for (String key : (Set<String>) data.keySet()) {
            switch (key) {
                case "counts": {
                    HashMap<String, Object> countConfigs = (HashMap) data.get(key);
                    if (countConfigs != null) {
                        // Each entry under "counts" is either "contest", holding aggregate counts,
                        // or a participant key holding its own vote_count.
                        for (String type : countConfigs.keySet()) {
                            Object objValue = countConfigs.get(type);
                            // This break leaves the inner for loop, not the switch. A non-map
                            // value therefore ends the scan of the remaining "counts" entries in
                            // this pass.
                            if (!(objValue instanceof Map)) {
                                break;
                            }
                            if ("contest".equals(type)) {
                                if (contest != null) {
                                    HashMap<String, Object> config = (HashMap) objValue;
                                    // An absent field becomes 0, and a present non-Long field
                                    // becomes -1. All four values are written whenever the contest
                                    // row exists.
                                    long uniqueVoterCount = config.containsKey("unique_voter_count") ? toLong(config.get("unique_voter_count")) : 0;
                                    long uniqueParticipantCount = config.containsKey("unique_participant_count") ? toLong(config.get("unique_participant_count")) : 0;
                                    long totalVoteCount = config.containsKey("total_vote_count") ? toLong(config.get("total_vote_count")) : 0;
                                    long participants = config.containsKey("participant_count") ? toLong(config.get("participant_count")) : 0;

                                    Logger2.logDebug(getLogTag(), "Contest[%s] Firebase updated", contest.getTitle());
                                    contest.setFirebaseVoteUpdate(new Date());
                                    // Only total_vote_count decides the change flag. Example:
                                    // stored 10 and snapshot 12 sets changed, while a shift in
                                    // unique_voter_count alone does not.
                                    if(totalVoteCount != contest.getTotal_vote_count()) {
                                        changed = true;
                                    }
                                    contest.setUnique_voter_count(uniqueVoterCount);
                                    contest.setUnique_participant_count(uniqueParticipantCount);
                                    contest.setTotal_vote_count(totalVoteCount);
                                    contest.setParticipant_count(participants);
                                }
                            } else {
                                // The entry name under "counts" is used directly as the
                                // participant lookup key. Unknown keys are ignored.
                                BelsatroContestParticipant contestParticipant = BelsatroContestParticipant.getContestParticipant(realm, type);
                                if (contestParticipant != null) {
                                    HashMap<String, Object> config = (HashMap) objValue;
                                    long oldVoteCount = contestParticipant.getVote_count();
                                    // An absent vote_count keeps the old value, so no change is
                                    // recorded for that participant.
                                    long voteCount = oldVoteCount;
                                    if (config.containsKey("vote_count")) {
                                        voteCount = toLong(config.get("vote_count"));
                                    }
                                    if (oldVoteCount != voteCount) {
                                        changed = true;
                                        contestParticipant.setVote_count(voteCount);
                                        changedParticipants.add(contestParticipant);
                                        Logger2.logDebug(getLogTag(), "%s: %d", (contestParticipant.getTitle() != null ? contestParticipant.getTitle() : type), voteCount);
                                    }
                                }
                            }
                        }
                    }
                    break;
                }
                case "data": {
                    if (contest == null) {
                        break;
                    }
                    HashMap config = (HashMap) data.get(key);
                    String updated = null;
                    if (config != null) {
                        updated = (String) config.get("updated_firebase");
                    }
                    Logger2.logDebug(getLogTag(), "[%s]data updated: %s", contest.getTitle(), updated);
                    Date newFirebaseUpdate = BelsatroUtil.time().parseServerTime(updated);
                    if (newFirebaseUpdate != null){
                        Date lastUpdated = contest.getFirebaseDataUpdate();
                        // before() is strict, so an equal timestamp starts no fetch. The new time
                        // is stored either way, so repeating the same snapshot does not fetch
                        // again.
                        if(lastUpdated == null || lastUpdated.before(newFirebaseUpdate)) {
                            Logger2.logDebug(getLogTag(), "[%s]updating contest data \nlast[%s]\nfire[%s]", contest.getTitle(), lastUpdated != null ? BelsatroUtil.time().formatServerTime(lastUpdated) : "null", BelsatroUtil.time().formatServerTime(newFirebaseUpdate));
                            // This starts the network requests from inside the write transaction.
                            // Their results come back through onStaticFetched and onVotesFetched.
                            fetchContest(newFirebaseUpdate);
                        }
                        contest.setFirebaseDataUpdate(newFirebaseUpdate);
                    }
                    break;
                }
                default: {
                    if (contest != null) {
                        Logger2.logDebug(getLogTag(), "[%s]skipping: %s", contest.getTitle(), key);
                    }
                    break;
                }
            }
        }

        // Written back only when a count changed and the contest row exists. Participant changes
        // found without a contest row are not copied here.
        if (changed && contest != null) {
            realm.copyToRealmOrUpdate(contest);
            realm.copyToRealmOrUpdate(changedParticipants);
        }

        return changed;
    }

    @Override
    void notifyListener() {
        // Example: the static result arrives first and only staticFetched is true, so nothing
        // fires; the participants result then makes both true and the listener runs.
        if (staticFetched && votesFetched) {
            super.notifyListener();
        }
    }
}
