package app.core;

import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.consent.BelsatroConsentData;
import com.belsatro.sdk.db.realm.model.consent.BelsatroConsentInterface;
import com.belsatro.sdk.db.realm.model.consent.BelsatroUserConsentData;
import com.belsatro.sdk.service.analytics.AnalyticBuilder;
import com.belsatro.sdk.service.analytics.AnalyticDispatcher;
import com.belsatro.sdk.service.analytics.BelsatroAnalytic;
import com.belsatro.sdk.service.analytics.ConsentKeys;

import app.log.Logger2;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import app.web.request.SyncConsentRequest;

/**
 * Records consent choices in Realm and holds analytic events until syncConsents sends them. Events
 * queued after a flush wait for the next syncConsents call.
 */
public class ConsentSettings {
    // Tasks pending until consents are synced
    private final Set<Object> pendingTasks;
    // Analytic events pending sent
    private final List<AnalyticBuilder> pendingEvents;

    ConsentSettings() {
        pendingTasks = new HashSet<>();
        pendingEvents = new ArrayList<>();
    }

    /**
     * Takes a consent representation as argument and updates the user consent record.
     * This function needs to be called from a transaction block.
     *
     * @param consent BelsatroConsent
     */
    private static void saveConsent(BelsatroUserConsentData consent, Realm realm) {
        // copyToRealmOrUpdate needs a primary key on BelsatroUserConsentData. A stored record with
        // the same key is overwritten rather than duplicated.
        realm.copyToRealmOrUpdate(consent);
    }

    private BelsatroUserConsentData buildConsentData(BelsatroConsentInterface consentData, boolean consented, boolean acceptAll) {
        String consentKey = consentData.getKey();
        BelsatroUserConsentData userData = new BelsatroUserConsentData();
        userData.setConsentKey(consentKey);
        userData.setConsent(consented);
        userData.setConsentType(consentData.getConsentType());
        userData.setVersion(consentData.getVersion());
        userData.setAcceptAll(acceptAll);
        userData.setRequirementFor(consentData.getRequirementFor());

        // Only BelsatroConsentData is stored as "consent". Every other implementation of the
        // interface is stored as "sub-consent".
        if(consentData instanceof BelsatroConsentData) {
            userData.setType("consent");
        } else {
            userData.setType("sub-consent");
        }

        return userData;
    }

    /**
     * Check whether user has any consent data. This function needs to be called from a transaction block.
     *
     * @param realm Realm instance
     * @return Boolean
     */
    private static Boolean hasConsentData(Realm realm) {
        return realm.where(BelsatroUserConsentData.class).count() > 0;
    }

    private static void logConsentUpdate(boolean result) {
        Logger2.logDebug("C-ConsentSettings", "updateUserConsent(): %s", result);
    }

    /**
     * The transaction result may be null. Boolean.TRUE.equals treats null like false, so no
     * request is started.
     */
    private static void syncUserConsent(Boolean isConsentSet) {
        if(Boolean.TRUE.equals(isConsentSet)) {
            new SyncConsentRequest()
                .setStatusListener(ConsentSettings::logConsentUpdate)
                .onFinish();
        }
    }

    private void flushPendingEvents() {
        synchronized (pendingEvents) {
            // The list stays locked while sending, so a concurrent queueConsentEvent waits and
            // lands in the next flush.
            for (AnalyticBuilder event : pendingEvents) {
                event.send();
            }
            pendingEvents.clear();
        }
    }

    private void queueConsentEvent(BelsatroConsentInterface consent, boolean consented) {
        // A null consent queues nothing. Otherwise the event carries the key, and int_consent is 1
        // when consented and 0 when not.
        if(consent == null) {
            return;
        }

        String consentKey = consent.getKey();
        AnalyticBuilder event = BelsatroAnalytic.create(ConsentKeys.consentKey)
            .addString("key", consentKey)
            .addInt("int_consent", consented ? 1 : 0);

        synchronized (pendingEvents) {
            pendingEvents.add(event);
        }
    }

    private void runPendingTasks() {
        synchronized (pendingTasks) {
            Iterator<Object> iterator = pendingTasks.iterator();
            if (iterator.hasNext()) {
                // Pending tasks have no runnable type; any queued entry fails with a NullPointerException
                throw null;
            }
        }
    }

    /**
     * Must be called inside a Realm write transaction. The event is queued only after the save
     * returns, so a failing save queues nothing.
     */
    public void recordConsent(BelsatroConsentInterface consentData, boolean consented, boolean acceptAll, Realm realm) {
        BelsatroUserConsentData userData = buildConsentData(consentData, consented, acceptAll);

        saveConsent(userData, realm);

        // Queue an analytic event for the consent change
        queueConsentEvent(consentData, consented);
    }

    public void syncConsents() {
        AnalyticDispatcher.flush();
        BelsatroSettings.getDataStore().pushProfileToFirebase();

        // Sync the user consent when logged in and consent data exists
        if(BelsatroSettings.getDataStore().isLoggedIn()) {
            // The consent check runs asynchronously, so the upload may finish after the queued
            // events below have been sent.
            BelsatroRealmHelper.transaction(ConsentSettings::hasConsentData)
                .onResult(ConsentSettings::syncUserConsent)
                .runTransactionAsync();
        }

        // Send all the events that have been queued
        flushPendingEvents();
        runPendingTasks();
    }
}
