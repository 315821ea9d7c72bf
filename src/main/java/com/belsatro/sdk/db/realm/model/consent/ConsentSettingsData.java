package com.belsatro.sdk.db.realm.model.consent;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * The consents an app asks for, by place: at start, on register, before a survey and before a
 * contest. Read from "consent_setup" of the app data by the Gson parser, so field names are the
 * JSON keys.
 */
public class ConsentSettingsData extends RealmObject {

    @PrimaryKey
    private String key;
    private BelsatroConsentData startConsent;
    private BelsatroConsentData registerConsent;
    private BelsatroConsentData surveyConsent;
    private BelsatroConsentData contestConsent;

    public BelsatroConsentData getStartConsent() {
        return startConsent;
    }

    public BelsatroConsentData getRegisterConsent() {
        return registerConsent;
    }
}
