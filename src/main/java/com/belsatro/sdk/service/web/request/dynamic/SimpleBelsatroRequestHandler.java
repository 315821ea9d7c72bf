/*
 * Request handler that lets a caller-supplied RequestSetup build the request after adding common
 * headers. Instances come only from request(...), since the constructor is private. onRequestSetup
 * writes the gzip, language, platform and version headers, user headers when logged in, an
 * optional brand header and Basic authorization, then calls the base setup. FetchSingleParticipant
 * uses it as the fallback of its data-service handler.
 */
package com.belsatro.sdk.service.web.request.dynamic;

import android.text.TextUtils;
import android.util.Base64;

import com.belsatro.sdk.R;
import com.belsatro.sdk.service.settings.BelsatroSettings;

import com.google.gson.stream.JsonReader;

import okhttp3.Request;
import okhttp3.Response;

public class SimpleBelsatroRequestHandler extends RequestHandler<JsonReader, Response> {

    private String brandId;

    private SimpleBelsatroRequestHandler() {
    }

    public static RequestHandler<JsonReader, Response> request(RequestSetup requestSetup) {
        return new SimpleBelsatroRequestHandler().setupRequest(requestSetup);
    }

    /**
     * Settings are read at setup time, so config or login changes made before the request is built
     * show up in its headers.
     */
    private void setupHeaders(Request.Builder builder) {
        BelsatroSettings.getInstance();
        builder.header("Accept-Encoding", "gzip");
        builder.header("User-Agent", "gzip");
        builder.header("belsatro-language", BelsatroSettings.config().getDefaultLanguage());
        builder.header("belsatro-platform", "android");
        builder.header("belsatro-version", BelsatroSettings.config().getVersionName());

        if (BelsatroSettings.user().isLoggedIn()) {
            String userId = BelsatroSettings.user().getMyUserID();
            // The user header is skipped for an empty ID, but the login token is sent whenever the
            // user is logged in.
            if (!TextUtils.isEmpty(userId)) {
                builder.header("belsatro-user", userId);
            }
            builder.header("belsatro-login_token", BelsatroSettings.user().getToken());
        }
        // Omitted when brandId is null or empty, which holds until setBrandId is called.
        if (!TextUtils.isEmpty(brandId)) {
            builder.header("belsatro-brand", brandId);
        }

        // Username and password are joined with a colon and Base64-encoded with NO_WRAP, so no
        // line break gets into the header value.
        String credential = Base64.encodeToString((BelsatroSettings.getString(R.string.api_username) + ":" + BelsatroSettings.getString(R.string.api_password)).getBytes(), Base64.NO_WRAP);
        builder.header("Authorization", "Basic " + credential);
    }

    @Override
    void onRequestSetup(Request.Builder builder) {
        // Headers are written before the base setup runs.
        setupHeaders(builder);
        super.onRequestSetup(builder);
    }

    /**
     * Only takes effect if called before onRequestSetup, since the brand is read when the headers
     * are built.
     */
    public void setBrandId(String brandId) {
        this.brandId = brandId;
    }
}
