/*
 * Fetches one contest by key, choosing the URL segment from a data type: static, active or
 * my-votes. The data service handler gets a minute-aligned timestamp and is enabled only for
 * static or null types, and a plain API request on the same path is its fallback. A non-null
 * response is parsed with the data type and upserted synchronously. getCustomIdentifier exposes
 * the data type to the base class.
 */
package com.belsatro.sdk.service.web.request.contest;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkJsonReaderHandler;
import com.belsatro.sdk.service.web.ok.OkSimpleResponseHandler;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.service.web.request.dynamic.DataServiceHandler;
import com.belsatro.sdk.service.web.request.dynamic.DynamicRequest;
import com.belsatro.sdk.service.web.request.dynamic.SimpleBelsatroRequestHandler;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import com.google.gson.stream.JsonReader;

import java.util.Calendar;
import java.util.Date;

import okhttp3.Request;
import okhttp3.Response;

public class FetchSingleContest extends DynamicRequest<JsonReader, Response> {

    private String dataType;

    public FetchSingleContest(final String contestKey) {
        // The one-argument form requests static data with a computed timestamp.
        this(contestKey, "data_type_static");
    }

    public FetchSingleContest(final String contestKey, String dataType) {
        this(contestKey, dataType, null);
    }

    public FetchSingleContest(final String contestKey, String dataType, Date contestDataTimestamp) {
        super(String.format("FetchSingleContest[%s]type[%s]", contestKey, dataType), new OkJsonReaderHandler(), new OkSimpleResponseHandler());
        this.dataType = dataType;
        // Without a timestamp, the start of the previous minute is used, so 12:34:56.789 gives
        // 12:33:00.000.
        if (contestDataTimestamp == null) {
            Calendar c = Calendar.getInstance();
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            c.add(Calendar.MINUTE, -1);

            contestDataTimestamp = c.getTime();
        }

        // A second fetch is skipped while one is still running.
        setShouldSkipIfAlreadyOngoing(true);

        setRequestHandler(DataServiceHandler.request(requestBuilder -> setDataServiceUrl(contestKey, requestBuilder))
                .setTimestamp(contestDataTimestamp)
                .setEnabled(dataType == null || "data_type_static".equals(dataType))
                .setFallbackRequestHandler(
                SimpleBelsatroRequestHandler.request(requestBuilder -> setApiUrl(contestKey, requestBuilder))
        ));

        setSuccessHandler((code, jsonData) -> {
            if (jsonData == null) return;
            BelsatroRealmHelper.transaction(realm -> {
                // The data type is passed to the parser, so how the stored contest is filled
                // depends on which slice was requested.
                BelsatroContestData contestData = BelsatroContestData.readSingleContest(realm, jsonData, dataType);
                if (contestData != null) {
                    realm.copyToRealmOrUpdate(contestData);
                }
            }).runTransactionSync();
        });

        setErrorHandler((code, data) -> {

        });
    }

    @Override
    protected String getCustomIdentifier() {
        // The data type is returned as the custom identifier, so the same contest fetched as
        // static and as active data gives different identifiers.
        return dataType;
    }

    private void setDataServiceUrl(String contestKey, Request.Builder requestBuilder) {
        String url = BelsatroUtil.api().makeDataServiceUrl(BelsatroSettings.getString(R.string.api_basic_get_single_contest, contestKey, getUrlPath()));
        requestBuilder.url(url).get();
    }

    private String getUrlPath() {
        // Null and unrecognised types fall back to the static segment.
        String urlPath = BaseBelsatroRequest.DATA_STATIC;

        if ("data_type_static".equals(dataType)) {
            urlPath = BaseBelsatroRequest.DATA_STATIC;
        } else if ("data_type_active".equals(dataType)) {
            urlPath = BaseBelsatroRequest.DATA_ACTIVE;
        } else if ("data_type_my_votes".equals(dataType)) {
            urlPath = BaseBelsatroRequest.MY_VOTES;
        }
        return urlPath;
    }

    private void setApiUrl(String contestKey, Request.Builder requestBuilder) {
        // The fallback uses the same path and segment as the data service URL; only the host
        // helper differs.
        String url = BelsatroUtil.api().makeApiUrl(BelsatroSettings.getString(R.string.api_basic_get_single_contest, contestKey, getUrlPath()));
        requestBuilder.url(url).get();
    }


}
