package com.belsatro.sdk.db.realm.model.contest;

import io.realm.RealmObject;

/**
 * Limits on free votes in a contest; -1 means no limit. Mapped by the Gson parser in
 * BelsatroContestData, so field names are the JSON keys.
 */
public class FreeVoteConfig extends RealmObject {

    private int max_free_votes_in_contest;
    private int max_free_votes_per_participant;

    public int getMax_free_votes_in_contest() {
        return max_free_votes_in_contest;
    }

    public int getMax_free_votes_per_participant() {
        return max_free_votes_per_participant;
    }
}
