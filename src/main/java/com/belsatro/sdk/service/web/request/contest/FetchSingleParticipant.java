/*
 * Fetches one contest participant by key and saves it to Realm. The constructor sets up a
 * data-service handler with a plain API handler as its fallback. Both build the same
 * settings-string path from the participant key and a static or active segment chosen by dataType.
 * On success the JSON body is read into a participant inside a synchronous Realm transaction, and
 * errors are only logged.
 */
package com.belsatro.sdk.service.web.request.contest;

import android.text.TextUtils;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestParticipant;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkJsonReaderHandler;
import com.belsatro.sdk.service.web.ok.OkSimpleResponseHandler;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.service.web.request.dynamic.DataServiceHandler;
import com.belsatro.sdk.service.web.request.dynamic.DynamicRequest;
import com.belsatro.sdk.service.web.request.dynamic.RequestHandler;
import com.belsatro.sdk.service.web.request.dynamic.SimpleBelsatroRequestHandler;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import com.google.gson.stream.JsonReader;

import io.realm.Realm;

import java.util.Calendar;
import java.util.Date;

import okhttp3.Request;
import okhttp3.Response;

public class FetchSingleParticipant extends DynamicRequest<JsonReader, Response> {

    private final String participantKey;
    private final RequestHandler<JsonReader, Response> dataServiceHandler;
    /**
     * Read by getUrlPath when a URL is built; the success handler instead captures the constructor
     * argument.
     */
    private String dataType;

    public FetchSingleParticipant(String participantKey) {
        // The default "data_type_static" matches no switch case in getUrlPath, so the static path
        // is used and no active-data update time is stamped.
        this(participantKey, "data_type_static");
    }

    public FetchSingleParticipant(String participantKey, String dataType) {
        // The name embeds both key and data type, e.g.
        // FetchSingleParticipant[abc][data_type_active], so fetches of one participant with
        // different data types get different names.
        super(String.format("FetchSingleParticipant[%s][%s]", participantKey, dataType), new OkJsonReaderHandler(), new OkSimpleResponseHandler());

        this.participantKey = participantKey;
        this.dataType = dataType;

        setShouldSkipIfAlreadyOngoing(true);

        // The field must be assigned here because getUrlPath, called later from either URL lambda,
        // sets the timestamp on it.
        dataServiceHandler = DataServiceHandler.request((builder) -> buildDataServiceUrl(participantKey, builder))
                .setFallbackRequestHandler(SimpleBelsatroRequestHandler.request((builder) -> buildApiUrl(participantKey, builder)));
        setRequestHandler(dataServiceHandler);

        setSuccessHandler((resultCode, body) -> handleSuccessResponse(dataType, resultCode, body));
        setErrorHandler((resultCode, response) -> handleFetchError(participantKey, resultCode, response));
    }

    private void buildDataServiceUrl(String participantKey, Request.Builder builder) {
        String urlPath = getUrlPath();
        builder.url(BelsatroUtil.api()
                .makeDataServiceUrl(BelsatroSettings.getString(R.string.api_get_single_participant, participantKey, urlPath)))
                .get();
    }

    /**
     * Only "data_type_active" selects DATA_ACTIVE; every other value, including null or empty,
     * falls through to DATA_STATIC.
     */
    private String getUrlPath() {
        String urlPath = BaseBelsatroRequest.DATA_STATIC;
        // Guards the switch, which would throw NullPointerException on a null string.
        if (!TextUtils.isEmpty(dataType)) {
            switch (dataType) {
                case "data_type_active":
                    urlPath = BaseBelsatroRequest.DATA_ACTIVE;
                    Calendar c = Calendar.getInstance();
                    c.set(Calendar.SECOND, 0);
                    c.set(Calendar.MILLISECOND, 0);
                    // The timestamp is cut to the whole minute, e.g. 10:42:37.512 becomes
                    // 10:42:00.000. It is set on the data-service handler even when the fallback
                    // builds the URL, and DataServiceHandler appends it as a timestamp query
                    // parameter.
                    dataServiceHandler.setTimestamp(c.getTime());
                    break;
            }
        }
        return urlPath;
    }

    private void buildApiUrl(String participantKey, Request.Builder builder) {
        String urlPath = getUrlPath();
        builder.url(BelsatroUtil.api()
                .makeApiUrl(BelsatroSettings.getString(R.string.api_get_single_participant, participantKey, urlPath))).get();
    }

    /**
     * A null body stores nothing, and resultCode is not used.
     */
    private void handleSuccessResponse(String dataType, int resultCode, JsonReader body) {
        if (body != null) {
            BelsatroRealmHelper.transaction(realm -> { updateParticipant(body, dataType, realm); })
                    .runTransactionSync();
        }
    }

    private void updateParticipant(JsonReader body, String dataType, Realm realm) {
        BelsatroContestParticipant participant = BelsatroContestParticipant.readSingleContestParticipant(realm, body);
        // Only the exact string "data_type_static" skips the stamp, so a null dataType fetches the
        // static path yet still gets an update time.
        if (!"data_type_static".equals(dataType)) {
            participant.setInternalActiveDataUpdateTime(new Date());
        }
        realm.copyToRealmOrUpdate(participant);

        d("dataType is set to " + dataType);
        d("Participant text is " + participant.getText());
        d("Participant status is " + participant.getStatus());
        d("Participant running_number is " + participant.getRunning_number());
    }

    /**
     * Only logs; the result code and response are not inspected.
     */
    private void handleFetchError(String participantKey, int resultCode, Response response) {
        e("Fetch of participant %s failed!", participantKey);
    }
}
