/*
 * Loads one consent by key from Realm off the main thread and builds a ConsentView row for each
 * sub-consent. On accept, it reads each row's switch state, records everything in one Realm
 * transaction, then syncs the consents. The consent field and the accept button's enabled state
 * carry the flow: the button is enabled only once showConsent has a consent, and is disabled again
 * while a save runs.
 */
package app.consent;

import com.belsatro.sdk.R;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belsatro.sdk.activity.content.BaseContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.consent.BelsatroConsentData;
import com.belsatro.sdk.db.realm.model.consent.BelsatroSubConsentData;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import io.realm.Realm;

import java.util.HashMap;
import java.util.Map;

import app.core.BelsatroSettings;

/**
 * The "consent" screen (belsatro://consent/<key>), e.g. the start consent the splash asks for.
 * It shows the consent of intent_belsatro_key with one row per sub-consent. Accepting records the
 * consent as given and each sub-consent as chosen, syncs the consents, and closes the screen with
 * RESULT_OK; leaving it any other way gives the caller no OK.
 */
public class ConsentFragment extends BaseContentFragment {

    private TextView titleText;
    private LinearLayout consentContainer;
    private Button acceptButton;

    /**
     * The detached copy set by showConsent; onAcceptClick does nothing while it is still null.
     */
    private BelsatroConsentData consent;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.consentFragment, container, false);

        titleText = (TextView) findViewById2(R.id.consentTitle);
        consentContainer = (LinearLayout) findViewById2(R.id.consentContainer);
        acceptButton = (Button) findViewById2(R.id.consentAcceptButton);
        acceptButton.setOnClickListener(this::onAcceptClick);
        // Nothing can be accepted before the consent is shown.
        acceptButton.setEnabled(false);

        notifyViewCreated();
        return rootView;
    }

    @Override
    protected void updateContent(BelsatroScreenActivity activity, Bundle data) {
        // The loading state stays until showConsent either fills the screen and calls
        // startContentPhase2 or closes it.
        startLoadingPhase2();

        String consentKey = data.getString("intent_belsatro_key");
        // The lookup runs asynchronously and its result reaches showConsent, possibly after the
        // fragment has lost its context.
        BelsatroRealmHelper.<BelsatroConsentData>read(realm -> {
                    return findConsent(realm, consentKey);
                })
                .onResult(this::showConsent)
                .runTransactionAsync();
    }

    /**
     * The first row whose key matches, copied out with copyFromRealm so it stays usable after the
     * read transaction ends; null when no row matches.
     */
    private static BelsatroConsentData findConsent(Realm realm, String consentKey) {
        BelsatroConsentData consentData = realm.where(BelsatroConsentData.class).equalTo("key", consentKey).findFirst();
        return consentData != null ? realm.copyFromRealm(consentData) : null;
    }

    private void showConsent(BelsatroConsentData consentData) {
        // A result that arrives after the fragment is detached is dropped.
        if (getContext() == null) {
            return;
        }
        // An unknown consent can't be given here, so the screen closes without OK.
        if (consentData == null) {
            logInfo("No consent found for the screen");
            finishHost();
            return;
        }
        consent = consentData;

        BelsatroUtil.text(titleText).html(consentData.getTitle()).makeLinksClickable();

        // Clearing first keeps rows from piling up if a consent is shown again.
        consentContainer.removeAllViews();
        if (consentData.getSubConsents() != null) {
            for (BelsatroSubConsentData subConsent : consentData.getSubConsents()) {
                ConsentView consentView = new ConsentView(consentContainer.getContext());
                consentView.setUiLocation("consent");
                consentView.setConsent(subConsent);
                consentContainer.addView(consentView);
            }
        }

        acceptButton.setEnabled(true);
        startContentPhase2();
    }

    private void onAcceptClick(View view) {
        if (consent == null) {
            return;
        }
        acceptButton.setEnabled(false);

        final Map<BelsatroSubConsentData, Boolean> subConsents = new HashMap<>();
        // The choices are read back from the rows themselves; only ConsentView children count,
        // each row's data is cast to a sub-consent, and its switch state is the value stored.
        for (int i = 0; i < consentContainer.getChildCount(); i++) {
            View child = consentContainer.getChildAt(i);
            if (child instanceof ConsentView) {
                ConsentView consentView = (ConsentView) child;
                subConsents.put((BelsatroSubConsentData) consentView.getConsentData(), consentView.isConsentGiven());
            }
        }

        // A final local captures the consent for the transaction lambda, which runs
        // asynchronously.
        final BelsatroConsentData acceptedConsent = consent;
        BelsatroRealmHelper
                .transaction(realm -> {
                    saveConsents(acceptedConsent, subConsents, realm);
                })
                .onAfterTransaction(this::onConsentsSaved)
                .runTransactionAsync();
    }

    private static void saveConsents(BelsatroConsentData consentData, Map<BelsatroSubConsentData, Boolean> subConsents, Realm realm) {
        // The main consent is always recorded as given, while each sub-consent gets the value read
        // from its switch; every call passes the same false flag and the same realm.
        BelsatroSettings.getConsentSettings().recordConsent(consentData, true, false, realm);
        for (BelsatroSubConsentData subConsent : subConsents.keySet()) {
            BelsatroSettings.getConsentSettings().recordConsent(subConsent, subConsents.get(subConsent), false, realm);
        }
    }

    private void onConsentsSaved(boolean success) {
        // The sync runs whether or not the save succeeded, and before the activity check, so it
        // still happens when the screen is already gone.
        BelsatroSettings.getConsentSettings().syncConsents();

        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (success) {
            activity.setResult(Activity.RESULT_OK);
            finishHost();
        } else {
            // After a failed save the button is enabled again, so the screen stays open and the
            // user can retry.
            acceptButton.setEnabled(true);
        }
    }
}
