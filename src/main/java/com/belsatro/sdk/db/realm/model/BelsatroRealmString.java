package com.belsatro.sdk.db.realm.model;

import io.realm.RealmObject;

/**
 * One string wrapped as a Realm object, so lists of strings can be held in a RealmList.
 */
public class BelsatroRealmString extends RealmObject {

    private String value;

    public static BelsatroRealmString of(String value) {
        BelsatroRealmString realmString = new BelsatroRealmString();
        realmString.setValue(value);
        return realmString;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
