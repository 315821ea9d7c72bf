/*
 * Holds a contest's settings as a Realm-persisted object: six string options, five boolean flags
 * and one integer result limit. It has no logic of its own; every member is a plain getter or
 * setter over one field, so code that writes the settings and code that reads them meet only
 * through the stored values. When the object is managed by Realm, each setter must run inside a
 * write transaction.
 */
package com.belsatro.sdk.db.realm.model.contest;

import io.realm.RealmObject;

/**
 * Settings for the contest
 */

public class ContestConfig extends RealmObject {


    /**
     * The six string settings are stored as given, with no check against a fixed set of values,
     * and read back as null until set. Realm uses these snake_case field names as stored column
     * names, so query strings elsewhere must spell them the same way.
     */
    private String participant_order;
    private String vote_visibility;
    private String contest_visibility;
    private String participant_skin;
    private String participant_default_status;
    private String participant_visibility;

    /**
     * Booleans default to false, so any flag that was never set reads as off.
     */
    private boolean show_video_play_button;

    /**
     * A plain int, so an unset limit reads back as 0, not null; callers cannot tell a zero limit
     * from a missing one.
     */
    private int limit_result_amount;

    private boolean is_grid_hidden;

    private boolean is_vote_removal_allowed;
    private boolean anonymous_voting;

    private boolean randomize_locally;


    public String getParticipant_order() {
        return participant_order;
    }

    public String getVote_visibility() {
        return vote_visibility;
    }

    public String getContest_visibility() {
        return contest_visibility;
    }

    public boolean isShow_video_play_button() {
        return show_video_play_button;
    }

    public int getLimit_result_amount() {
        return limit_result_amount;
    }

    public boolean isIs_grid_hidden() {
        return is_grid_hidden;
    }

    public boolean isAnonymous_voting() {
        return anonymous_voting;
    }

    public String getParticipant_skin() {
        return participant_skin;
    }

    public String getParticipant_default_status() {
        return participant_default_status;
    }

    public String getParticipant_visibility() {
        return participant_visibility;
    }

    public boolean isIs_vote_removal_allowed() {
        return is_vote_removal_allowed;
    }

    public boolean isRandomize_locally() {
        return randomize_locally;
    }

    public void setParticipant_order(String participant_order) {
        this.participant_order = participant_order;
    }

    public void setVote_visibility(String vote_visibility) {
        this.vote_visibility = vote_visibility;
    }

    public void setContest_visibility(String contest_visibility) {
        this.contest_visibility = contest_visibility;
    }

    public void setShow_video_play_button(boolean show_video_play_button) {
        this.show_video_play_button = show_video_play_button;
    }

    public void setLimit_result_amount(int limit_result_amount) {
        this.limit_result_amount = limit_result_amount;
    }

    public void setIs_grid_hidden(boolean is_grid_hidden) {
        this.is_grid_hidden = is_grid_hidden;
    }

    public void setAnonymous_voting(boolean anonymous_voting) {
        this.anonymous_voting = anonymous_voting;
    }

    public void setParticipant_skin(String participant_skin) {
        this.participant_skin = participant_skin;
    }

    public void setParticipant_default_status(String participant_default_status) {
        this.participant_default_status = participant_default_status;
    }

    public void setParticipant_visibility(String participant_visibility) {
        this.participant_visibility = participant_visibility;
    }

    public void setIs_vote_removal_allowed(boolean is_vote_removal_allowed) {
        this.is_vote_removal_allowed = is_vote_removal_allowed;
    }

    public void setRandomize_locally(boolean randomize_locally) {
        this.randomize_locally = randomize_locally;
    }
}
