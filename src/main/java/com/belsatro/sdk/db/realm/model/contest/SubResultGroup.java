package com.belsatro.sdk.db.realm.model.contest;

import io.realm.Realm;
import io.realm.RealmObject;

/**
 * One sub-group of a ContestResultGroup (e.g. "18-24" in the age group), with its colour in the
 * results and its number of voters. group_id and contestID are stamped on it when its contest is
 * read, so it can be looked up on its own.
 */
public class SubResultGroup extends RealmObject {

    private String sub_group_id;
    private String group_id;
    private String contestID;
    private String title;
    private String color;
    private int unique_voters;

    public static SubResultGroup getSingleSubResultGroup(Realm realm, String contestID, String subGroupId) {
        return realm.where(SubResultGroup.class)
                .equalTo("contestID", contestID)
                .equalTo("sub_group_id", subGroupId)
                .findFirst();
    }

    public String getSub_group_id() {
        return sub_group_id;
    }

    public void setSub_group_id(String sub_group_id) {
        this.sub_group_id = sub_group_id;
    }

    public void setGroup_id(String group_id) {
        this.group_id = group_id;
    }

    public void setContestID(String contestID) {
        this.contestID = contestID;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public int getUnique_voters() {
        return unique_voters;
    }

    public void setUnique_voters(int unique_voters) {
        this.unique_voters = unique_voters;
    }
}
