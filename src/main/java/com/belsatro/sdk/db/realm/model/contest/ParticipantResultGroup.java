/*
 * Holds a participant's unique-voter count within one sub-group, keyed by the sub-group id and,
 * when one is found, linked to the matching SubResultGroup. readData and readDataArray build
 * unmanaged objects carrying only the count and the id. readParticipantResultGroup and
 * readParticipantResultGroups instead create managed objects in the given Realm and resolve the
 * link through SubResultGroup.getSingleSubResultGroup for the contest.
 */
package com.belsatro.sdk.db.realm.model.contest;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;

/**
 * Informations about a {@link SubResultGroup}.
 */
public class ParticipantResultGroup extends RealmObject {


    private SubResultGroup subGroup;
    private String subGroupID;
    private int uniqueVoters;

    public ParticipantResultGroup(){

    }

    /**
     * No null check: a null object or a missing unique_voters or sub_group_id key throws. subGroup
     * stays null on objects built here.
     */
    public static ParticipantResultGroup readData(JsonObject jsonObject){


        ParticipantResultGroup resultGroup = new ParticipantResultGroup();
        resultGroup.setUniqueVoters(jsonObject.get("unique_voters").getAsInt());
        resultGroup.setSubGroupID(jsonObject.get("sub_group_id").getAsString());

        return resultGroup;
    }

    public static RealmList<ParticipantResultGroup> readDataArray(JsonArray jsonArray){
        RealmList<ParticipantResultGroup> resultGroups = new RealmList<>();

        // Each array element must be a JSON object, else getAsJsonObject throws; the elements keep
        // their array order.
        for(int i=0; i<jsonArray.size(); i+=1){
            resultGroups.add(readData(jsonArray.get(i).getAsJsonObject()));
        }

        return resultGroups;
    }

    public static ParticipantResultGroup readParticipantResultGroup(Realm r, String contestKey, JsonObject jsonObject){
        // createObject adds the row to Realm before its fields are set, so this must run inside a
        // write transaction on r.
        ParticipantResultGroup resultGroup = r.createObject(ParticipantResultGroup.class);

        resultGroup.setUniqueVoters(jsonObject.get("unique_voters").getAsInt());
        String subGroupId = jsonObject.get("sub_group_id").getAsString();
        resultGroup.setSubGroupID(subGroupId);

        SubResultGroup subResultGroup = SubResultGroup.getSingleSubResultGroup(r, contestKey, subGroupId);
        // When the contest has no sub-group with that id, subGroup stays null and only subGroupID
        // records the link.
        if(subResultGroup != null){
            resultGroup.setSubGroup(subResultGroup);
        }

        return resultGroup;
    }

    public static RealmList<ParticipantResultGroup> readParticipantResultGroups(Realm r, String contestKey, JsonArray jsonArray){
        // The returned list is itself unmanaged but holds the managed objects created by
        // readParticipantResultGroup.
        RealmList<ParticipantResultGroup> resultGroups = new RealmList<>();

        for(int i=0; i<jsonArray.size(); i+=1){
            resultGroups.add(readParticipantResultGroup(r, contestKey, jsonArray.get(i).getAsJsonObject()));
        }

        return resultGroups;
    }

    public SubResultGroup getSubGroup() {
        return subGroup;
    }

    public String getSubGroupID() {
        return subGroupID;
    }

    public int getUniqueVoters() {
        return uniqueVoters;
    }

    public void setSubGroup(SubResultGroup subGroup) {
        this.subGroup = subGroup;
    }

    public void setSubGroupID(String subGroupID) {
        this.subGroupID = subGroupID;
    }

    public void setUniqueVoters(int uniqueVoters) {
        this.uniqueVoters = uniqueVoters;
    }
}
