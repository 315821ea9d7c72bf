package com.belsatro.sdk.db.realm.model.consent;

import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * One part of a consent that has its own switch. A mandatory one is always on; the others start
 * at isDefaultSelected. Mapped by the Gson parser, so field names are the JSON keys.
 */
public class BelsatroSubConsentData extends RealmObject implements BelsatroConsentInterface {

    @PrimaryKey
    private String key;
    private String title;
    private String description;
    private int version;
    private String consentType;
    private boolean isMandatory;
    private boolean isDefaultSelected;
    private String requirementFor;
    private BelsatroStyle style;

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public int getVersion() {
        return version;
    }

    @Override
    public String getConsentType() {
        return consentType;
    }

    public boolean isMandatory() {
        return isMandatory;
    }

    public boolean isDefaultSelected() {
        return isDefaultSelected;
    }

    @Override
    public String getRequirementFor() {
        return requirementFor;
    }

    public BelsatroStyle getStyle() {
        return style;
    }
}
