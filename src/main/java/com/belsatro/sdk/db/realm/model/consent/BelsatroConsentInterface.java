package com.belsatro.sdk.db.realm.model.consent;

/**
 * What a consent and a sub-consent have in common, so a consent choice can be recorded for
 * either of them.
 */
public interface BelsatroConsentInterface {

    String getKey();
    String getTitle();
    int getVersion();
    String getConsentType();
    /**
     * The features that need this consent, e.g. "analytics".
     */
    String getRequirementFor();
}
