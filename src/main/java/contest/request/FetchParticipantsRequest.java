/*
 * Fetches one page of a contest's participants and syncs them into Realm. addHeaders builds the
 * GET URL, choosing order, paging token, base URL and timestamp, and records when the request went
 * out. On success, syncParticipants runs in a synchronous transaction: on the first page it marks
 * older stored participants unsynced, writes the new ones, may give them random local running
 * numbers, and deletes rows still unsynced. An error clears the stored paging token for the
 * contest.
 */
package contest.request;

import com.belsatro.sdk.R;
import android.text.TextUtils;

import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestParticipant;
import com.belsatro.sdk.service.web.request.BelsatroApiRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import io.realm.Realm;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import app.core.BelsatroSettings;

import app.request.RawResponseParser;
import app.request.StreamResponseParser;

import app.resources2.StringRes;

import okhttp3.Request;
import okhttp3.Response;

public class FetchParticipantsRequest extends BelsatroApiRequest {
    private final String contestKey;
    private final String nextPage;
    private final SortOrder sortOrder;
    private final String dataType;
    private Date timestamp;
    private Date sentAt;

    /**
     * MOST_VOTED, HIGHEST_RATED and MY_HIGHEST_RATED all send vote_count;
     * CONTEST_PARTICIPATION_TIME sends no order at all.
     */
    public enum SortOrder {
        MOST_VOTED("vote_count"),
        CONTEST_PARTICIPATION_TIME("participated"),
        RUNNING_NUMBER("running_number"),
        HIGHEST_RATED("vote_count"),
        MY_HIGHEST_RATED("vote_count");

        public final String value;
        SortOrder(String str) {
            this.value = str;
        }
    }

    public FetchParticipantsRequest(String contestKey, String nextPage, SortOrder sortOrder) {
        this(contestKey, nextPage, sortOrder, "data_type_static", null);
    }

    public FetchParticipantsRequest(String contestKey, String nextPage, SortOrder sortOrder, String dataType, Date date) {
        super(String.format("FetchParticipants[%s]next[%s]static[%s]", contestKey, nextPage, dataType), new StreamResponseParser(), new RawResponseParser());
        this.contestKey = contestKey;
        this.nextPage = nextPage;
        this.sortOrder = sortOrder;
        this.dataType = dataType;
        timestamp = date;
        // Checked only after super, so the request name has already been built with "null" in it.
        if (contestKey == null) {
            throw new IllegalStateException("Contest key is null");
        }
        setIncludeUser(false);
    }

    private void syncParticipants(com.google.gson.stream.JsonReader persister, Realm realm) {
        // On the first page only, every participant of the contest stored before this request went
        // out is marked unsynced. Those missing from this response are then deleted at the end; one
        // stored since (a participation just sent) is not in it and stays. Later pages keep the
        // rows from earlier pages.
        if (TextUtils.isEmpty(nextPage)) {
            for (BelsatroContestParticipant participant : BelsatroContestParticipant.getContestParticipants(realm, contestKey, SortOrder.MOST_VOTED)) {
                // Relies on addHeaders having set sentAt, so the sync only works after the request
                // was built.
                if (participant.getInternalUpdateTime() == null || participant.getInternalUpdateTime().before(sentAt)) {
                    participant.setSynced(false);
                }
            }
        }
        List<BelsatroContestParticipant> newParticipantList = BelsatroContestParticipant.readContestParticipantsAndContest(realm, persister);
        // Any type other than static marks each fetched participant's active data as refreshed
        // now.
        if (!"data_type_static".equals(dataType)) {
            for (int i = 0; i < newParticipantList.size(); i++) {
                BelsatroContestParticipant participant = newParticipantList.get(i);
                if (participant != null) {
                    participant.setInternalActiveDataUpdateTime(new Date());
                }
            }
        }
        BelsatroContestData contest = BelsatroContestData.getContest(realm, contestKey);
        // Without a stored contest, or without its config, running numbers stay as received.
        if (contest != null && contest.getContest_config() == null) {
            logDebug("contest with key of %s has null contest config", contest.getContest_key());
        } else if (contest != null && contest.getContest_config().isRandomize_locally()) {
            Random r = new Random();
            for (BelsatroContestParticipant participant : newParticipantList) {
                // Only non-negative numbers are replaced, so a negative number is kept.
                if (participant.getRunning_number() >= 0) {
                    long randomRunningNumber = r.nextLong();
                    // Forces a negative value: nextLong 42 gives -42, 0 gives -1, and a negative
                    // draw is kept.
                    randomRunningNumber = randomRunningNumber == 0 ? -1 : randomRunningNumber > 0 ? -randomRunningNumber : randomRunningNumber;
                    logDebug("randomRunningNumber: %d", randomRunningNumber);
                    participant.setRunning_number(randomRunningNumber);
                }
            }
        }
        realm.copyToRealmOrUpdate(newParticipantList);
        // Runs after the new rows are written, so it deletes only the participants marked above.
        BelsatroContestParticipant.removeUnsyncedParticipants(realm);
    }

    @Override
    protected void onErrorResult(int code, Object result) {
        handleError(code, (Response) result);
    }

    protected void handleError(int code, Response response) {
    }

    @Override
    protected void onSuccessResult(int code, Object result) {
        saveParticipantsAsync(code, (com.google.gson.stream.JsonReader) result);
    }

    @Override
    public void postError(int code, Response result) {
        // Clears the stored paging token for this contest's list.
        BelsatroSettings.getCache().putNextTokenForList(contestKey, null);
    }

    @Override
    protected void addHeaders(Request.Builder builder) {
        // Records when this request went out, used by syncParticipants to tell older rows from
        // newer ones.
        sentAt = new Date();
        Map<String, String> queryParams = new HashMap<>();
        // Always asks for the mini form of the list.
        queryParams.put("mini", "true");
        if (sortOrder != null && sortOrder != SortOrder.CONTEST_PARTICIPATION_TIME) {
            queryParams.put("order", sortOrder.value);
        }
        if (nextPage != null) {
            // Sent whenever not null, even if empty, while syncParticipants treats an empty token
            // as the first page.
            queryParams.put("next", nextPage);
        }
        String urlType = cdnUrl;
        // A null or empty type, static data and any unknown type use cdnUrl with the timestamp
        // passed in, if any.
        if (!TextUtils.isEmpty(dataType)) {
            Calendar singleCal = Calendar.getInstance();
            switch (dataType) {
                case "data_type_static":
                    urlType = cdnUrl;
                    break;
                case "data_type_active": {
                    urlType = serverUrl;
                    singleCal.set(Calendar.SECOND, 0);
                    singleCal.set(Calendar.MILLISECOND, 0);
                    // Active data replaces any passed timestamp with the current minute before it
                    // is added below.
                    timestamp = singleCal.getTime();
                    break;
                }
            }
        }
        if (timestamp != null) {
            queryParams.put("timestamp", BelsatroUtil.time().timeServerFormat(timestamp));
        }
        String url = BelsatroUtil.api().makeDataServiceUrl(
                BelsatroSettings.getResourceString(R.string.contestParticipantsPath, contestKey, urlType), queryParams);
        logDebug("%s produced this url: %s for contest with key of  %s", name, url, contestKey);
        builder.url(url).get();
    }

    protected void saveParticipantsAsync(int code, com.google.gson.stream.JsonReader jsonSource) {
        if (jsonSource == null)
            return;
        if ("data_type_static".equals(dataType)) {
            // Static fetches record per contest when the list was last refreshed, before the rows
            // are written.
            BelsatroContestParticipant.LAST_UPDATE_TIMES.put(contestKey, System.currentTimeMillis());
        }
        BelsatroRealmHelper.transaction(realm -> { syncParticipants(jsonSource, realm); }).runTransactionSync();
    }
}
