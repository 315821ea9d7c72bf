package com.belsatro.sdk.db.realm.model.consent;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A consent the app asks for (at start, on register, for surveys or contests), with the
 * sub-consents the user can set one by one. Mapped by the Gson parser as part of
 * ConsentSettingsData, so field names are the JSON keys.
 */
public class BelsatroConsentData extends RealmObject implements BelsatroConsentInterface {

    @PrimaryKey
    private String key;
    private String title;
    private int version;
    private String consentType;
    private String requirementFor;
    private RealmList<BelsatroSubConsentData> subConsents;

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public int getVersion() {
        return version;
    }

    @Override
    public String getConsentType() {
        return consentType;
    }

    @Override
    public String getRequirementFor() {
        return requirementFor;
    }

    public RealmList<BelsatroSubConsentData> getSubConsents() {
        return subConsents;
    }
}
