package com.belsatro.sdk.db.realm.model;

import io.realm.RealmObject;

/**
 * One int wrapped as a Realm object, so lists of numbers can be held in a RealmList.
 */
public class BelsatroRealmInteger extends RealmObject {

    private int value;

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }
}
