package com.belsatro.shop;

/**
 * A pending purchase of votes, with the contest and participant the votes go to.
 */
public class PendingVotePurchase extends PendingPurchase {

    private int voteCount;
    private String targetContestKey;
    private String targetParticipantKey;

    public int getVoteCount() {
        return voteCount;
    }

    public void setVoteCount(int voteCount) {
        this.voteCount = voteCount;
    }

    public String getTargetContestKey() {
        return targetContestKey;
    }

    public void setTargetContestKey(String targetContestKey) {
        this.targetContestKey = targetContestKey;
    }

    public String getTargetParticipantKey() {
        return targetParticipantKey;
    }

    public void setTargetParticipantKey(String targetParticipantKey) {
        this.targetParticipantKey = targetParticipantKey;
    }
}
