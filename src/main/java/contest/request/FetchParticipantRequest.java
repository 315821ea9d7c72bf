/*
 * Fetches one participant as a streamed JSON body and stores it in Realm. addHeaders builds the
 * GET URL from the single-participant path, a base URL chosen by data type and an optional
 * timestamp. The parsed participant is written in a synchronous transaction, and a failed request
 * logs a warning with the participant key.
 */
package contest.request;

import com.belsatro.sdk.R;
import android.text.TextUtils;

import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestParticipant;
import com.belsatro.sdk.service.web.request.BelsatroApiRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import io.realm.Realm;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import app.core.BelsatroSettings;

import app.request.RawResponseParser;
import app.request.StreamResponseParser;

import app.resources2.StringRes;

import okhttp3.Request;
import okhttp3.Response;

public class FetchParticipantRequest extends BelsatroApiRequest {
    private final String participantKey;
    private final String dataType;
    /**
     * Not final, because getApiType overwrites it for active data.
     */
    private Date timestamp;

    // The data type argument is ignored; static data is always requested.
    public FetchParticipantRequest(String participantKey, String dataType) {
        this(participantKey, "data_type_static", null);
    }

    private String getApiType() {
        String str = cdnUrl;
        // A null or empty type, static data and any unknown type all use cdnUrl; the empty check
        // also keeps null out of the switch.
        if (!TextUtils.isEmpty(dataType)) {
            switch (dataType) {
                case "data_type_static":
                    str = cdnUrl;
                    break;
                case "data_type_active":
                    str = serverUrl;
                    Calendar cal = Calendar.getInstance();
                    cal.set(Calendar.SECOND, 0);
                    cal.set(Calendar.MILLISECOND, 0);
                    // Active data replaces the timestamp with the current minute, seconds and
                    // milliseconds zeroed: 10:42:37.512 becomes 10:42:00.000.
                    timestamp = cal.getTime();
                    break;
            }
        }
        return str;
    }

    private void saveParticipant(com.google.gson.stream.JsonReader jsonPersister, Realm realm) {
        // A body that yields no participant writes nothing and logs only the data type.
        BelsatroContestParticipant participant = BelsatroContestParticipant.readSingleContestParticipant(realm, jsonPersister);
        logDebug("dataType is set to " + dataType);
        if (participant != null) {
            if (!"data_type_static".equals(dataType)) {
                // Any type other than static marks when this participant's active data was last
                // refreshed.
                participant.setInternalActiveDataUpdateTime(new Date());
            }
            realm.copyToRealmOrUpdate(participant);
            logDebug("Participant text is " + participant.getText());
            logDebug("Participant status is " + participant.getStatus());
            logDebug("Participant running_number is " + participant.getRunning_number());
        }
    }

    public FetchParticipantRequest(String participantKey, String dataType, Date date) {
        // This constructor keeps the given data type as is, unlike the two-argument one.
        super(String.format("FetchSingleParticipant[%s][%s]", participantKey, dataType), new StreamResponseParser(), new RawResponseParser());
        this.participantKey = participantKey;
        this.dataType = dataType;
        timestamp = date;
        setSkipIfOngoing(true);
        setIncludeUser(false);
    }

    @Override
    protected void onErrorResult(int code, Object result) {
        handleError(code, (Response) result);
    }

    @Override
    protected void onSuccessResult(int code, Object result) {
        saveParticipantAsync(code, (com.google.gson.stream.JsonReader) result);
    }

    @Override
    protected void addHeaders(Request.Builder builder) {
        Map<String, String> queryParamsMap = new HashMap<>();
        if (timestamp != null) {
            queryParamsMap.put("timestamp", BelsatroUtil.time().timeServerFormat(timestamp));
        }

        String url = BelsatroUtil.api().makeDataServiceUrl(BelsatroSettings.getResourceString(R.string.singleParticipantPath, participantKey, getApiType()), queryParamsMap);
        builder.url(url).get();
    }

    protected void saveParticipantAsync(int code, com.google.gson.stream.JsonReader jsonSource) {
        // Runs the write synchronously despite the method name; a null reader writes nothing.
        if (jsonSource == null)
            return;
        BelsatroRealmHelper.transaction(realm -> { saveParticipant(jsonSource, realm); })
                .runTransactionSync();
    }

    protected void handleError(int code, Response response) {
        logWarn("Fetch of participant %s failed!", participantKey);
    }
}
