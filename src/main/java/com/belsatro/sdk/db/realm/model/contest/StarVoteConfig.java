package com.belsatro.sdk.db.realm.model.contest;

import io.realm.RealmObject;

/**
 * Limits on star (bought) votes in a contest; -1 means no limit and 0 none allowed. Mapped by
 * the Gson parser in BelsatroContestData, so field names are the JSON keys.
 */
public class StarVoteConfig extends RealmObject {

    private int max_star_votes_in_contest;
    private int max_star_votes_per_participant;

    public int getMax_star_votes_in_contest() {
        return max_star_votes_in_contest;
    }

    public int getMax_star_votes_per_participant() {
        return max_star_votes_per_participant;
    }
}
