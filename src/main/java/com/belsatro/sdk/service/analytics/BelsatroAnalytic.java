/*
 * Holds one analytics event with its name, screen, trigger tags and parameters, which
 * AnalyticBuilder fills in before it goes to AnalyticDispatcher. As a lifecycle observer it sends
 * itself on create when its triggers include "open" or "start", and on destroy for "close" or
 * "end". Between those points it times each foreground span from start to pause and each
 * background span from pause to start, and getDuration and getBackgroundDuration sum them.
 */
package com.belsatro.sdk.service.analytics;

import android.os.Bundle;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import app.log.Logger2;

import com.belsatro.sdk.util.engine.BelsatroUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Analytics event with its parameters and lifecycle timings.
 */
public class BelsatroAnalytic implements Cloneable, DefaultLifecycleObserver {

    BelsatroAnalytic() {
    }

    // Params
    String event;
    String screen;
    /**
     * Filled by addTags; within this class only the four lifecycle names change behaviour, and the
     * set ignores repeated tags.
     */
    final Set triggers = new HashSet();
    boolean observing = false;
    /**
     * Also set by markStart, so a pause before any onStart measures its span from that mark.
     */
    Long startTime = null;
    private Long pauseTime = null;
    private final List<Long> foregroundTimes = new ArrayList<>();
    private final List<Long> backgroundTimes = new ArrayList<>();
    final Bundle params = new Bundle();

    public static AnalyticBuilder create(String event) {
        return new AnalyticBuilder(event);
    }

    /**
     * Swaps in the trigger name as screen only for the synchronous dispatch, then restores it so
     * log tags and later sends keep the original screen.
     */
    private void sendAs(String screen) {
        String temp = this.screen;
        this.screen = screen;
        AnalyticDispatcher.dispatch(this);
        this.screen = temp;
    }

    // Observer

    @Override
    public void onCreate(LifecycleOwner owner) {
        Logger2.logDebug(logTag(), "Observer: onCreate()");
        // "open" wins when both "open" and "start" are tagged, so each create sends at most one
        // event.
        if (triggers.contains("open")) {
            sendAs("open");
        } else if (triggers.contains("start")) {
            sendAs("start");
        }
    }

    @Override
    public void onStart(LifecycleOwner owner) {
        long time = -1;
        // Null on the first start, so nothing is recorded and -1 is logged; after a pause at 1000
        // ms and a start at 4000 ms, 3000 is added.
        if (pauseTime != null) {
            time = System.currentTimeMillis() - pauseTime;
            backgroundTimes.add(time);
            pauseTime = null;
        }

        startTime = System.currentTimeMillis();
        Logger2.logDebug(logTag(), "Observer: onStart() bg time[%s]", BelsatroUtil.time().logTime(time));
    }

    @Override
    public void onResume(LifecycleOwner owner) {
        Logger2.logDebug(logTag(), "Observer: onResume()");
    }

    @Override
    public void onPause(LifecycleOwner owner) {
        long time = -1;
        // Clearing startTime stops a second pause without an intervening start from counting the
        // same span twice.
        if (startTime != null) {
            time = System.currentTimeMillis() - startTime;
            foregroundTimes.add(time);
            startTime = null;
        }
        pauseTime = System.currentTimeMillis();

        Logger2.logDebug(logTag(), "Observer: onPause() onTop[%s]", BelsatroUtil.time().logTime(time));
    }

    @Override
    public void onDestroy(LifecycleOwner owner) {
        Logger2.logDebug(logTag(), "Observer: onDestroy()");
        if (triggers.contains("close")) {
            sendAs("close");
        } else if (triggers.contains("end")) {
            sendAs("end");
        }
    }

    public String getScreen() {
        return screen;
    }

    public Long getBackgroundDuration() {
        if (backgroundTimes.isEmpty()) {
            return null;
        }

        long total = 0;
        for (long number : backgroundTimes) {
            total += number;
        }

        return total;
    }

    public Bundle getParams() {
        return params;
    }

    public String getEvent() {
        return event;
    }

    public Long getDuration() {
        // Returns null rather than 0 when no span has completed; a span still open is left out,
        // and spans of 2000 and 500 give 2500.
        if (foregroundTimes.isEmpty()) {
            return null;
        }

        long total = 0;
        for (long number : foregroundTimes) {
            total += number;
        }

        return total;
    }
    String logTag() {
        return String.format("CAA[%s]:[%s]", event, screen);
    }

    public void send() {
        AnalyticDispatcher.dispatch(this);
    }

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        buffer.append("AnalyticAction");
        buffer.append(String.format("\nEvent[%s]: %s", event, screen));
        Long duration = getDuration();
        if (duration != null) {
            buffer.append(String.format("\n\tduration[%s]", BelsatroUtil.time().logTime(duration.longValue())));
        }

        Long bgDuration = getBackgroundDuration();
        if (bgDuration != null) {
            buffer.append(String.format("\n\tbg[%s]", BelsatroUtil.time().logTime(bgDuration.longValue())));
        }
        for (String key : params.keySet()) {
            buffer.append("\n\t").append(key).append(":").append(params.get(key));
        }
        return buffer.toString();
    }

    /**
     * Left empty because spans are measured at pause and start, not at stop.
     */
    @Override
    public void onStop(LifecycleOwner owner) {
    }
}
