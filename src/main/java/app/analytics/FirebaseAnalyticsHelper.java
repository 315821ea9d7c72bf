/*
 * Forwards app analytics events to Firebase Analytics, but only while the user has granted every
 * consent whose requirement list mentions analytics. The consent answer is read from Realm in
 * onFinished, cached in consentCache and passed to Firebase as the collection-enabled flag.
 * hasConsent loads it lazily on first use, and each later onFinished call recomputes it. Events
 * are logged with extra action, duration and bg parameters added to their own params.
 */
package app.analytics;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.app.BelsatroAppData;
import com.belsatro.sdk.db.realm.model.consent.BelsatroConsentData;
import com.belsatro.sdk.db.realm.model.consent.BelsatroSubConsentData;
import com.belsatro.sdk.db.realm.model.consent.BelsatroUserConsentData;
import com.belsatro.sdk.service.analytics.BelsatroAnalytic;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.realm.Realm;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import app.core.AnalyticsListener;
import app.log.Logger2;
import app.resources2.CacheHelpers;

public class FirebaseAnalyticsHelper implements AnalyticsListener {
    private final FirebaseAnalytics firebase;
    /**
     * Null means the consent check has not run yet; after onFinished it holds TRUE or FALSE.
     */
    private Boolean consentCache = null;

    public FirebaseAnalyticsHelper(Context context) {
        firebase = FirebaseAnalytics.getInstance(context);
    }

    /**
     * Returns null when no app record matches the current app id. Otherwise it collects the keys
     * of consents and sub-consents required for analytics, removes each key the user has agreed
     * to, and answers whether none are left; with no required consents the set starts empty, so
     * the result is true.
     */
    private static Boolean checkAnalyticsConsent(Realm realm) {
        BelsatroAppData appData = (BelsatroAppData) realm.where(BelsatroAppData.class).equalTo("app_key", CacheHelpers.getCurrentAppId()).findFirst();
        if (appData == null) {
            return null;
        } else {
            Set<String> consentsRequiredFor = new HashSet<>();
            for(BelsatroConsentData consentData : realm.where(BelsatroConsentData.class).contains("requirementFor", "analytics").findAll()) {
                consentsRequiredFor.add(consentData.getKey());
            }
            for(BelsatroSubConsentData subConsentData : realm.where(BelsatroSubConsentData.class).contains("requirementFor", "analytics").findAll()) {
                consentsRequiredFor.add(subConsentData.getKey());
            }
            Logger2.logDebug("C-FirebaseAnalyticsHelper", "consentsRequiredFor: %s", Arrays.toString(consentsRequiredFor.toArray()));
            for(BelsatroUserConsentData consentData : realm.where(BelsatroUserConsentData.class).contains("requirementFor", "analytics").findAll()) {
                if (consentData.isConsent()) {
                    consentsRequiredFor.remove(consentData.getConsentKey());
                }
            }
            Logger2.logDebug("C-FirebaseAnalyticsHelper", "consentsLeftFor: %s", Arrays.toString(consentsRequiredFor.toArray()));
            return consentsRequiredFor.isEmpty();
        }
    }

    @Override
    public void onAnalytics(BelsatroAnalytic analytic) {
        // Analytics without an event name are dropped entirely, before consent is even checked.
        if (analytic.getEvent() != null) {
            Bundle params = new Bundle(analytic.getParams());
            String action = analytic.getScreen();
            if (!TextUtils.isEmpty(action)) {
                params.putString("action", action);
            }

            Long duration = analytic.getDuration();
            if (duration != null) {
                params.putLong("duration", duration);
            }

            Long backgroundDuration = analytic.getBackgroundDuration();
            if (backgroundDuration != null) {
                params.putLong("bg", backgroundDuration);
            }
            if (hasConsent()) {
                this.firebase.logEvent(analytic.getEvent(), params);
            }
        }
    }

    @Override
    public void onFinished() {
        Logger2.logDebug("C-FirebaseAnalyticsHelper", "isAnalyticConsent: " + "LOAD");
        // A null read result, as for a missing app record, counts as no consent.
        consentCache = (Boolean) Defaults.firstNonNull((Boolean)BelsatroRealmHelper.read(realm -> checkAnalyticsConsent(realm)).getData(), Boolean.FALSE);
        Logger2.logDebug("C-FirebaseAnalyticsHelper", "isAnalyticConsent: " + "%s", consentCache);
        firebase.setAnalyticsCollectionEnabled(consentCache);
    }

    public boolean hasConsent() {
        if (consentCache == null) {
            // Only the first call triggers the Realm read; later calls return the cached answer
            // unchanged.
            onFinished();
        }
        return consentCache;
    }
}
