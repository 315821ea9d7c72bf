/*
 * Realm model recording that the user took part in a contest. The setters fill an unmanaged record
 * before it is stored, and getParticipation finds a stored one by its contest id.
 */
package com.belsatro.sdk.db.realm.model.contest;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

/**
 * Local record that the user took part in a contest, keyed by the contest id, with the
 * participant it made and when.
 */
public class MyContestParticipation extends RealmObject {

    /**
     * Primary key, so Realm allows one record per contest id: copyToRealm of a second record with
     * the same id throws, while copyToRealmOrUpdate replaces the stored one.
     */
    @PrimaryKey
    private String contestID;
    private String contestKey;
    private String contestName;
    private String contestImageID;
    private String participantKey;
    private boolean imageParticipated;
    /**
     * Set by the caller; nothing in this class fills it.
     */
    private Date time;

    /**
     * Returns null when no record matches, because findFirst yields null on no match.
     */
    public static MyContestParticipation getParticipation(Realm realm, String contestID) {
        return realm.where(MyContestParticipation.class).equalTo("contestID", contestID).findFirst();
    }

    public void setContestID(String contestID) {
        this.contestID = contestID;
    }

    public void setContestKey(String contestKey) {
        this.contestKey = contestKey;
    }

    public void setContestName(String contestName) {
        this.contestName = contestName;
    }

    public void setContestImageID(String contestImageID) {
        this.contestImageID = contestImageID;
    }

    public void setParticipantKey(String participantKey) {
        this.participantKey = participantKey;
    }

    public void setImageParticipated(boolean imageParticipated) {
        this.imageParticipated = imageParticipated;
    }

    public void setTime(Date time) {
        this.time = time;
    }
}
