package com.belsatro.sdk.db.realm.model.contest;

import io.realm.RealmList;
import io.realm.RealmObject;

/**
 * One way a contest's voters are grouped in the results (by age, gender, location...), with the
 * sub-groups and the number of voters in all. Mapped by the Gson parser in BelsatroContestData,
 * so field names are the JSON keys.
 */
public class ContestResultGroup extends RealmObject {

    private String group_id;
    private String title;
    private String icon;
    private int unique_voters;
    private RealmList<SubResultGroup> sub_groups;

    public String getGroup_id() {
        return group_id;
    }

    public void setGroup_id(String group_id) {
        this.group_id = group_id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Link of the group's icon.
     */
    public String getIcon() {
        return icon;
    }

    public int getUnique_voters() {
        return unique_voters;
    }

    public void setUnique_voters(int unique_voters) {
        this.unique_voters = unique_voters;
    }

    public RealmList<SubResultGroup> getSub_groups() {
        return sub_groups;
    }

    public void setSub_groups(RealmList<SubResultGroup> sub_groups) {
        this.sub_groups = sub_groups;
    }
}
