/*
 * Sends ad analytics events for one ad id, and only starts once the ad is both active and visible.
 * setAdId and setVisible may be called in either order, and whichever call completes the pair runs
 * startTracking. That method sends a start event and builds close and click events ahead of time.
 * reportClick and reportClose send those prebuilt events, and reportClose also turns tracking off.
 */
package app.ads;

import android.text.TextUtils;

import com.belsatro.sdk.service.analytics.BelsatroAnalytic;

/**
 * Ad analytics tracker.
 */
public class AdAnalyticsTracker {

    private String adId;
    /**
     * True while the last id passed to setAdId was non-empty and reportClose has not run since
     * that call.
     */
    private boolean active;
    private boolean started;
    private boolean visible;

    private BelsatroAnalytic closeEvent;
    private BelsatroAnalytic clickEvent;

    // Start tracking.
    private void startTracking() {
        if (!active) return;
        started = true;
        // Start.
        BelsatroAnalytic.create("ad").addTags("start").addString("key", adId).send();
        // Generate close event that will be sent later.
        closeEvent = BelsatroAnalytic.create("ad")
                .addTags("close")
                .addString("key", adId)
                .markStart()
                .getAnalytic();
        // Generate click event that will be sent later.
        clickEvent = BelsatroAnalytic.create("ad")
                .addTags("click")
                .addString("key", adId)
                .markStart()
                .getAnalytic();
    }

    public void setAdId(String adId) {
        if (!TextUtils.isEmpty(adId) && !TextUtils.equals(this.adId, adId)) {
            // Ad id changed.
            started = false;
            this.adId = adId;
            this.active = true;
            // The ad is already visible, so a new id starts tracking at once; for example,
            // setVisible(true) followed by setAdId("a") sends the start event here.
            if (visible) {
                startTracking();
            }
        }
        this.adId = adId;
        this.active = !TextUtils.isEmpty(adId);
    }

    public void reportClick() {
        if (!active) return;
        if (clickEvent != null) {
            clickEvent.send();
        }
    }

    public void reportClose() {
        if (!active) return;
        if (closeEvent != null) {
            closeEvent.send();
        }
        active = false;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        if (!active) return;
        if (visible && !started) {
            startTracking();
        }
    }
}
