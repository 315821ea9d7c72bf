package app.consent;

import com.belsatro.sdk.R;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.consent.BelsatroConsentInterface;
import com.belsatro.sdk.db.realm.model.consent.BelsatroSubConsentData;
import com.belsatro.sdk.db.realm.model.consent.BelsatroUserConsentData;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import app.log.Logger2;

import util.StringUtils;

/**
 * One consent row of a form: title, an expandable description and a switch, bound to a consent or
 * a sub-consent. The form reads the shown choice back with isConsentGiven(). The row looks and
 * behaves like a SubConsentAdapter row: a mandatory sub-consent is on and locked, and a choice
 * stored for the same key replaces the default once it has been read.
 */
public class ConsentView extends FrameLayout {

    private final ImageView arrowIcon;
    private final Switch consentSwitch;
    private final TextView titleView;
    private final TextView descriptionView;

    private BelsatroConsentInterface consentData;
    /**
     * Where the row is shown, e.g. "signup" or "profile"; it tags the row's log lines.
     */
    private String uiLocation;

    public ConsentView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.itemSubConsent, this, true);

        arrowIcon = findViewById(R.id.subConsentArrow);
        consentSwitch = findViewById(R.id.subConsentSwitch);
        titleView = findViewById(R.id.subConsentTitle);
        descriptionView = findViewById(R.id.subConsentDescription);

        consentSwitch.setOnCheckedChangeListener((button, isChecked) -> onConsentChanged(isChecked));
        setOnClickListener(this::onRowClick);
    }

    public void setUiLocation(String uiLocation) {
        this.uiLocation = uiLocation;
    }

    public void setConsent(BelsatroConsentInterface consentData) {
        this.consentData = consentData;
        if (consentData == null) {
            return;
        }

        // Only a sub-consent has a description and the mandatory and default flags. Without a
        // title the description is shown as the title, as in SubConsentAdapter.
        String title = consentData.getTitle();
        String description = null;
        boolean mandatory = false;
        boolean defaultSelected = false;
        if (consentData instanceof BelsatroSubConsentData) {
            BelsatroSubConsentData subConsent = (BelsatroSubConsentData) consentData;
            if (StringUtils.isNullOrEmpty(title)) {
                title = subConsent.getDescription();
            } else {
                description = subConsent.getDescription();
            }
            mandatory = subConsent.isMandatory();
            defaultSelected = subConsent.isDefaultSelected();
        }

        arrowIcon.setVisibility(StringUtils.isNullOrEmpty(description) ? View.INVISIBLE : View.VISIBLE);
        BelsatroUtil.text(titleView).html(title);
        BelsatroUtil.text(descriptionView).html(description).makeLinksClickable();

        consentSwitch.setChecked(mandatory || defaultSelected);
        consentSwitch.setEnabled(!mandatory);

        loadSavedConsent(consentData.getKey());
    }

    public BelsatroConsentInterface getConsentData() {
        return consentData;
    }

    public boolean isConsentGiven() {
        return consentSwitch.isChecked();
    }

    private void onConsentChanged(boolean isChecked) {
        if (consentData != null) {
            Logger2.logDebug("ConsentView", "onConsentToggleChange() location[%s] key[%s] isChecked[%s]", uiLocation, consentData.getKey(), isChecked);
        }
    }

    private void onRowClick(View view) {
        // Rows without a description toggle the switch, others expand or collapse it.
        if (arrowIcon.getVisibility() != View.VISIBLE) {
            if (consentSwitch.isEnabled()) {
                consentSwitch.setChecked(!consentSwitch.isChecked());
            }
            return;
        }

        boolean expanded = descriptionView.getVisibility() == View.VISIBLE;
        descriptionView.setVisibility(expanded ? View.GONE : View.VISIBLE);
        arrowIcon.setRotation(expanded ? 0.0F : 180.0F);
    }

    private void loadSavedConsent(String key) {
        BelsatroRealmHelper.<Boolean>read(realm -> {
            BelsatroUserConsentData userConsentData = realm.where(BelsatroUserConsentData.class).equalTo("consentKey", key).findFirst();
            return userConsentData != null ? userConsentData.isConsent() : null;
        }).onResult(this::applyConsent).runTransactionAsync();
    }

    private void applyConsent(Boolean isConsent) {
        // A mandatory consent stays on whatever was stored.
        if (isConsent == null || !consentSwitch.isEnabled()) {
            return;
        }
        consentSwitch.setChecked(isConsent);
    }
}
