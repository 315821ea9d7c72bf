package com.belsatro.sdk.db.realm.model.contest;

import io.realm.RealmObject;

/**
 * The user's rating on one sub-rating of a participant. Mapped by the Gson parser from the
 * participant's my_votes, so field names are the JSON keys.
 */
public class MySubRatingVote extends RealmObject {

    private String subrating_id;
    private int value;

    public String getSubrating_id() {
        return subrating_id;
    }

    public void setSubrating_id(String subrating_id) {
        this.subrating_id = subrating_id;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }
}
