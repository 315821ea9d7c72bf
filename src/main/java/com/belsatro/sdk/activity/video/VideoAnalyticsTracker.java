/*
 * Reports one video viewing as analytics events. start sends a "video" event tagged "start" at
 * once and prepares a second "video" event tagged "end", marked at the start; finish sends that
 * end event, cancel sends it with an extra "cancel" tag, and both then reset. The started flag
 * keeps start from sending twice, and setSource clears it only when the source actually changes.
 */
package com.belsatro.sdk.activity.video;

import android.text.TextUtils;

import com.belsatro.sdk.service.analytics.AnalyticBuilder;
import com.belsatro.sdk.service.analytics.BelsatroAnalytic;

public class VideoAnalyticsTracker {

    private AnalyticBuilder event;

    private boolean trackingEnabled = true;
    private boolean started;

    private String url;
    private String embedCode;

    private void reset() {
        this.event = null;
        this.started = false;
    }

    public void start() {
        if (trackingEnabled && !started) {
            AnalyticBuilder event = BelsatroAnalytic.create("video")
                    .addTags("start");
            // The end event is created and marked here, so its start mark is set when tracking
            // begins, not when it is sent.
            this.event = BelsatroAnalytic.create("video")
                    .addTags("end")
                    .markStart();
            // The URL takes precedence over the embed code; with neither set, both events carry no
            // source field.
            if (!TextUtils.isEmpty(this.url)) {
                event.addString("url", url);
                if (this.event != null)
                    this.event.addString("url", url);
            } else if (!TextUtils.isEmpty(this.embedCode)) {
                event.addString("embed_code", embedCode);
                if (this.event != null)
                    this.event.addString("embed_code", embedCode);
            }
            event.send();
            started = true;
        }
    }

    public void cancel() {
        if (started) {
            if (event != null) {
                event.addTags("cancel");
                event.send();
                event = null;
            }
        }
        // Resets even when tracking never started, so a later start is always allowed.
        reset();
    }

    public void finish() {
        if (started) {
            if (event != null)
                event.send();
        }
        reset();
    }

    public void setSource(String source) {
        // Setting the same URL again keeps started. For example, setSource("a"), start(),
        // setSource("a"), start() sends only one start event. The embed code is then cleared, so
        // the URL is the source used afterwards.
        if (!TextUtils.isEmpty(this.embedCode) || !TextUtils.equals(this.url, source)) {
            started = false;
        }
        this.embedCode = null;
        this.url = source;
    }
}
