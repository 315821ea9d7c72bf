package com.belsatro.sdk.service.analytics;

import androidx.lifecycle.LifecycleOwner;

import app.log.Logger2;

import com.belsatro.sdk.util.engine.BelsatroUtil;

import java.util.Arrays;

/**
 * Builds a {@link BelsatroAnalytic} and sends it to the analytics listener.
 */
public class AnalyticBuilder {

    private final BelsatroAnalytic analytic;

    AnalyticBuilder(String event) {
        analytic = new BelsatroAnalytic();
        analytic.event = event;
    }

    /**
     * A null key is ignored without a log entry, and the builder is still returned for chaining.
     */
    public AnalyticBuilder addInt(String key, int value) {
        if (key == null) {
            return this;
        }
        analytic.params.putInt(key, value);
        return this;
    }

    public AnalyticBuilder addLong(String key, long value) {
        if (key == null) {
            return this;
        }
        analytic.params.putLong(key, value);
        return this;
    }

    /**
     * If key or value is null, won't be added.
     * Max value is 100 characters.
     */
    public AnalyticBuilder addString(String key, String value) {
        if (key != null && value != null) {
            // For example, a 130-character value keeps its first 100 characters. The full value is
            // logged first.
            if (value.length() > 100) {
                Logger2.logInfo(analytic.logTag(), "Analytic key[%s] value[%s] too long: %d / 100", key, value, value.length());
                value = value.substring(0, 100);
            }
            analytic.params.putString(key, value);
        }
        return this;
    }

    public BelsatroAnalytic getAnalytic() {
        return this.analytic;
    }

    public void send() {
        AnalyticDispatcher.dispatch(analytic);
    }

    public AnalyticBuilder addTags(String... tags) {
        // The first tag becomes the screen only if none is set yet. Every tag, including the
        // first, is also a trigger. With no tags, the screen stays null.
        if (analytic.screen == null && tags.length > 0) {
            analytic.screen = tags[0];
        }
        analytic.triggers.addAll(Arrays.asList(tags));
        return this;
    }

    public AnalyticBuilder markStart() {
        // The next start callback overwrites this. It counts toward duration only if a pause
        // callback arrives first.
        analytic.startTime = System.currentTimeMillis();
        return this;
    }

    /**
     * Observes the lifecycle of given owner. Depending on the tags, the {@link BelsatroAnalytic}
     * is sent when the owner is created or destroyed.
     *
     * @param owner Most often 'this'
     */
    public void observeLifecycle(LifecycleOwner owner) {
        if (BelsatroUtil.Lifecycle().startLifecycleObserving(owner, analytic)) {
            // Set only when registration succeeds.
            analytic.observing = true;
            Logger2.logDebug(analytic.logTag(), "Started observing lifecycle");
        } else {
            Logger2.logInfo(analytic.logTag(), "Unable to observe to Lifecycle");
        }
    }
}
