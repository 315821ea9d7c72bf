/*
 * Stores vote tallies as a Realm object: free, star and total counts, a rating value, a voted
 * flag, a previous unique-voter count and a list of sub-rating votes. All members are plain
 * accessors with no checks, so keeping the counts consistent with each other is up to the callers.
 */
package com.belsatro.sdk.db.realm.model.contest;

import io.realm.RealmList;
import io.realm.RealmObject;

public class MyVotes extends RealmObject {

    private int free_count;
    private int total_count;
    /**
     * Kept as a long, unlike the int counts; reads back as 0 until set.
     */
    private long previousUniqueVoterCount;

    private int star_count;
    private int rating_value;
    private boolean isVoted;

    /**
     * Null on a new unmanaged object until setSubratings is called.
     */
    private RealmList<MySubRatingVote> subratings;

    public MyVotes(){

    }

    public void setPreviousUniqueVoterCount(long previousUniqueVoterCount) {
        this.previousUniqueVoterCount = previousUniqueVoterCount;
    }

    public long getPreviousUniqueVoterCount() {
        return previousUniqueVoterCount;
    }

    public void setVoted(boolean voted) {
        isVoted = voted;
    }

    public boolean isVoted() {
        return isVoted;
    }

    public int getFree_count() {
        return free_count;
    }

    public int getTotal_count() {
        return total_count;
    }

    public int getStar_count() {
        return star_count;
    }

    public int getRating_value() {
        return rating_value;
    }

    public RealmList<MySubRatingVote> getSubratings() {
        return subratings;
    }

    public void setFree_count(int free_count) {
        this.free_count = free_count;
    }

    public void setTotal_count(int total_count) {
        this.total_count = total_count;
    }

    public void setStar_count(int star_count) {
        this.star_count = star_count;
    }

    public void setRating_value(int rating_value) {
        this.rating_value = rating_value;
    }

    public void setSubratings(RealmList<MySubRatingVote> subratings) {
        this.subratings = subratings;
    }
}
