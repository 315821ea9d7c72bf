package app.core;

import com.belsatro.sdk.service.analytics.BelsatroAnalytic;

/**
 * Callback pair: onAnalytics gets one BelsatroAnalytic per call, and onFinished carries no data.
 */
public interface AnalyticsListener {
    void onAnalytics(BelsatroAnalytic analytic);
    void onFinished();
}
