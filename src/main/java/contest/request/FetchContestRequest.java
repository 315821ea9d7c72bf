/*
 * Fetches one contest's data as a streamed JSON body and stores it in Realm. The constructor fixes
 * the key, the data type and the timestamp. addHeaders then builds the GET URL from the
 * single-contest path, a base URL chosen by data type and a timestamp query value. A successful
 * body is parsed and written in a synchronous Realm transaction, while errors go to a handleError
 * hook that does nothing here.
 */
package contest.request;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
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

public class FetchContestRequest extends BelsatroApiRequest {
    private final String contestKey;
    private final String dataType;
    private final Date timestamp;

    public FetchContestRequest(String contestKey) {
        this(contestKey, "data_type_static");
    }

    private String getApiType() {
        String str = cdnUrl;
        // Static data and any unknown type use cdnUrl, active data uses serverUrl, and my-votes
        // data uses websiteUrl.
        if (!"data_type_static".equals(dataType)) {
            if ("data_type_active".equals(dataType)) {
                str = serverUrl;
            } else if ("data_type_my_votes".equals(dataType)) {
                str = websiteUrl;
            }
        }
        return str;
    }

    private void saveContest(com.google.gson.stream.JsonReader persister, Realm realm) {
        BelsatroContestData contestData = BelsatroContestData.readSingleContest(realm, persister, dataType);
        // A body that yields no contest writes nothing; otherwise the row with the same primary
        // key is replaced.
        if (contestData != null) {
            realm.copyToRealmOrUpdate(contestData);
        }
    }

    @Override
    protected void onErrorResult(int code, Object result) {
        handleError(code, (Response) result);
    }

    protected void handleError(int code, Response response) {
    }

    @Override
    protected void onSuccessResult(int code, Object result) {
        // The streaming parser hands the body over as a JsonReader.
        saveContestAsync(code, (com.google.gson.stream.JsonReader) result);
    }

    @Override
    protected void addHeaders(Request.Builder builder) {
        Map<String, String> queryParamsMap = new HashMap<>();
        if (timestamp != null) {
            queryParamsMap.put("timestamp", BelsatroUtil.time().timeServerFormat(timestamp));
        }
        String url = BelsatroUtil.api().makeDataServiceUrl(BelsatroSettings.getResourceString(R.string.singleContestPath, contestKey, getApiType()), queryParamsMap);
        builder.url(url).get();
    }

    protected void saveContestAsync(int code, com.google.gson.stream.JsonReader jsonSource) {
        if (jsonSource == null)
            return;
        // Runs the write synchronously despite the method name; a null reader writes nothing.
        BelsatroRealmHelper.transaction(realm -> { saveContest(jsonSource, realm); }).runTransactionSync();
    }

    public FetchContestRequest(String contestKey, String dataType) {
        this(contestKey, dataType, null);
    }

    public FetchContestRequest(String contestKey, String dataType, Date date) {
        super(String.format("FetchSingleContest[%s]type[%s]", contestKey, dataType), new StreamResponseParser(), new RawResponseParser());
        this.contestKey = contestKey;
        this.dataType = dataType;
        // Without a date the timestamp is the start of the previous minute: created at
        // 10:42:37.512 it becomes 10:41:00.000, so requests made within the same minute send the
        // same value.
        if (date == null) {
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            calendar.add(Calendar.MINUTE, -1);
            timestamp = calendar.getTime();
        } else {
            timestamp = date;
        }
        setSkipIfOngoing(true);
        setIncludeUser(false);
    }
}
