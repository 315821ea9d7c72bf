/*
 * Fetches the app configuration by key, stores it in Realm and pushes it into the runtime
 * settings. The data service is tried first, with an optional timestamp, and a plain API request
 * serves as the fallback. If the first attempt fails while the data service handler is active,
 * onAfterRequest disables that handler and runs the request again before the base class sees the
 * result.
 */
package com.belsatro.sdk.service.web.request.app;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.app.BelsatroAppData;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkJsonReaderHandler;
import com.belsatro.sdk.service.web.ok.OkSimpleResponseHandler;
import com.belsatro.sdk.service.web.request.dynamic.DataServiceHandler;
import com.belsatro.sdk.service.web.request.dynamic.DynamicRequest;
import com.belsatro.sdk.service.web.request.dynamic.SimpleBelsatroRequestHandler;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import com.google.gson.stream.JsonReader;

import java.util.Date;

import okhttp3.Response;

public class FetchAppData extends DynamicRequest<JsonReader, Response> {

    private final String appKey;

    public FetchAppData(final String appKey) {
        this(appKey, null);
    }

    public FetchAppData(final String appKey, Date dataServiceTimestamp) {
        super(String.format("FetchAppData[%s]", appKey), new OkJsonReaderHandler(), new OkSimpleResponseHandler());

        this.appKey = appKey;

        // A second fetch for the same app is skipped while the first is still running.
        setShouldSkipIfAlreadyOngoing(true);

        setRequestHandler(DataServiceHandler.request(builder -> {
                    builder.url(BelsatroUtil.api().makeDataServiceUrl(BelsatroSettings.getString(R.string.api_get_app, appKey))).get();
                }).setTimestamp(dataServiceTimestamp)
                        .setFallbackRequestHandler(SimpleBelsatroRequestHandler
                                .request(builder -> {
                                    builder.url(BelsatroUtil.api().makeApiUrl(BelsatroSettings.getString(R.string.api_get_app, appKey))).get();
                                })));

        setSuccessHandler((code, data) -> handleSuccess(code, data));

        setErrorHandler((code, data) -> handleError(code, data));
    }

    private void handleError(int code, Response response) {
    }

    private void handleSuccess(int messageCode, JsonReader data) {
        // A null reader means no write, no config update and no event.
        if (data == null) return;

        BelsatroRealmHelper.transaction(realm -> {
            BelsatroAppData appData = BelsatroAppData.readAppData(realm, data);
            if (appData != null) {
                realm.copyToRealmOrUpdate(appData);
                // The settings are updated inside the same transaction and only when parsing
                // succeeded.
                BelsatroSettings.config().updateAppData(appData);
            }

        }).onSuccess(this::dispatchAppDataEvent).runTransactionSync();
    }

    private void dispatchAppDataEvent() {
        es.dispatchEvent(49);
    }

    @Override
    public void onAfterRequest(boolean successful) {
        // On the first failure the data service handler is disabled and the request reruns. The
        // early return means the base class's after-request handling is not called for that failed
        // attempt.
        if (!successful && this.requestHandler instanceof DataServiceHandler) {
            w("Making backup backend request");
            this.requestHandler.setEnabled(false);
            runRequest();
            return;
        }
        super.onAfterRequest(successful);
    }
}
