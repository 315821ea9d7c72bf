/*
 * Realm model of the user's recorded answer to one consent or sub-consent: the setters copy the
 * answered item's key, type, version, consent type and requirement along with the choice, and the
 * getters give back the key, version and choice.
 */
package com.belsatro.sdk.db.realm.model.consent;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * The user's answer to one consent or sub-consent, keyed by its key, with the version answered.
 * type is "consent" or "sub-consent".
 */
public class BelsatroUserConsentData extends RealmObject {

    /**
     * Primary key, so Realm holds at most one answer per consent key.
     */
    @PrimaryKey
    private String consentKey;
    private String type;
    /**
     * Version of the consent that was answered.
     */
    private int version;
    private boolean isAcceptAll;
    private String consentType;
    /**
     * The user's choice; a new object starts at false until setConsent is called.
     */
    private boolean isConsent;
    private String requirementFor;

    public String getConsentKey() {
        return consentKey;
    }

    public void setConsentKey(String consentKey) {
        this.consentKey = consentKey;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setAcceptAll(boolean acceptAll) {
        isAcceptAll = acceptAll;
    }

    public void setConsentType(String consentType) {
        this.consentType = consentType;
    }

    public boolean isConsent() {
        return isConsent;
    }

    public void setConsent(boolean consent) {
        isConsent = consent;
    }

    public void setRequirementFor(String requirementFor) {
        this.requirementFor = requirementFor;
    }
}
