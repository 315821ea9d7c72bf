package com.belsatro.sdk.service.web.request.dynamic;

import android.text.TextUtils;
import android.util.Base64;

import com.belsatro.sdk.R;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.WebAnalytics;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import com.google.gson.stream.JsonReader;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Data service request handler. isEnabled turns false once enough recent failures are counted for
 * this request ID.
 */
public class DataServiceHandler extends RequestHandler<JsonReader, Response> {
    private static final String TIMESTAMP_QUERY_PARAM = "timestamp";

    private String brandId;

    /**
     * With the default of 2, two counted failures disable the handler.
     */
    private int failureLimit = 2; //Maximum number of failures after which the request is disabled
    private long failureExpirationDelay = TimeUnit.MINUTES.toMillis(5); // Minimum time after which failure is forgotten

    private DataServiceHandler() {
    }

    private int countFailures() {
        int failures = 0;
        List<WebAnalytics.RequestFailInfo> failuresInfo = WebAnalytics.getInstance().getFailures(getRequestID());

        for (int i = 0; i < failuresInfo.size(); i++) {
            WebAnalytics.RequestFailInfo failInfo = failuresInfo.get(i);
            //If server is down (invalid response) then count always.
            //Otherwise count it only if there was an internet connection and it occurred within the expiration delay.
            if (failInfo.isInvalidResponse() || (failInfo.isHadInternetConnection() && failInfo.getTime() != null && Calendar.getInstance().getTime().getTime() - failInfo.getTime().getTime() < failureExpirationDelay)) {
                failures++;
            }
        }
        return failures;
    }

    public static RequestHandler<JsonReader, Response> request(RequestSetup requestSetup) {
        return new DataServiceHandler().setupRequest(requestSetup);
    }

    private void setupHeaders(Request.Builder builder) {
        BelsatroSettings.getInstance();
        builder.header("Accept-Encoding", "gzip");
        builder.header("User-Agent", "gzip");
        builder.header("belsatro-language", BelsatroSettings.config().getDefaultLanguage());
        builder.header("belsatro-platform", "android");
        builder.header("belsatro-version", BelsatroSettings.config().getVersionName());

        if (BelsatroSettings.user().isLoggedIn()) {
            String userId = BelsatroSettings.user().getMyUserID();
            if (!TextUtils.isEmpty(userId)) {
                builder.header("belsatro-user", userId);
            }
            // The login token is sent whenever the user is logged in, even if the user ID is
            // empty.
            builder.header("belsatro-login_token", BelsatroSettings.user().getToken());
        }
        if (!TextUtils.isEmpty(brandId)) {
            builder.header("belsatro-brand", brandId);
        }

        // NO_WRAP keeps the Base64 on one line without a trailing newline, which a header value
        // cannot contain.
        String credential = Base64.encodeToString((BelsatroSettings.getString(R.string.api_username) + ":" + BelsatroSettings.getString(R.string.api_password)).getBytes(), Base64.NO_WRAP);
        builder.header("Authorization", "Basic " + credential);
    }

    @Override
    public boolean isEnabled() {
        if (!super.isEnabled() || !BelsatroSettings.config().isDataServiceEnabled()) {
            return false;
        }
        // A limit of 0 or less means failures never disable the handler.
        if (failureLimit <= 0) {
            return true;
        }
        // With limit 2: 0 or 1 counted failures keep it enabled, 2 disable it.
        return failureLimit > countFailures();
    }

    @Override
    void onRequestSetup(Request.Builder builder) {
        // Headers are set before super's setup, and the URL is rebuilt afterwards so the timestamp
        // goes onto the final URL.
        setupHeaders(builder);
        super.onRequestSetup(builder);

        // A Request is built only to read the current URL back.
        Request requestNative = builder.build();
        HttpUrl.Builder urlBuilder = requestNative.url().newBuilder();

        if (timestamp != null) {
            urlBuilder.addQueryParameter(TIMESTAMP_QUERY_PARAM, BelsatroUtil.time().timeServerFormat(timestamp));
        }

        builder.url(urlBuilder.build());
    }

    public void setBrandId(String brandId) {
        this.brandId = brandId;
    }

    /**
     * Sets the limit of how many failures can happen before it is not allowed for this request.
     * Only failures that happen within the expiration delay are counted, unless the response was invalid.
     *
     * @param count limit: if <=0 then never apply limit, if > 0 then limit the number of failures after which request is blocked
     * @return itself
     */
    public DataServiceHandler setFailureLimit(int count) {
        failureLimit = count;
        return this;
    }

    /**
     * Sets a delay. If failureLimits is given, then only failures that happen in this delay will be taken into account.
     * If failure happened before this delay time, it is forgotten.
     *
     * @param delay time in millis
     * @return itself
     */
    public DataServiceHandler setFailureExpirationDelay(long delay) {
        this.failureExpirationDelay = delay;
        return this;
    }
}
