/*
 * Fetches one page of a contest's participants and syncs them into Realm. makeRequest builds the
 * URL for both the data service attempt and the API fallback. The query carries mini=true, an
 * optional order and an optional next-page token, and the path carries a static or active data
 * segment. On success, storeParticipants first marks the existing rows unsynced when this is the
 * first page, then upserts the page, optionally shuffles running numbers, and removes unsynced
 * rows. On error, the contest's stored next-page token is cleared.
 */
package com.belsatro.sdk.service.web.request.contest;

import android.text.TextUtils;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import okhttp3.Request;
import okhttp3.Response;

/**
 * This request takes timestamp into account when used via data service and handles storing the data into DB
 */
public class FetchContestParticipants extends DynamicRequest<JsonReader, Response> {

    private ParticipantOrder order;
    private final String nextToken;
    private final String contestKey;

    /**
     * A reference to the data service handler is kept so makeRequest can replace its timestamp for
     * active data.
     */
    private final RequestHandler<JsonReader, Response> dataServiceHandler;
    private String dataType;

    public FetchContestParticipants(String contestKey, String nextToken, ParticipantOrder order) {
        // The short constructor requests static data with no timestamp.
        this(contestKey, nextToken, order, "data_type_static", null);
    }

    public FetchContestParticipants(String contestKey, String nextToken, ParticipantOrder order, String dataType, Date dataServiceTimestamp) {
        super(String.format("FetchParticipants[%s]next[%s]static[%s]", contestKey, nextToken, dataType), new OkJsonReaderHandler(), new OkSimpleResponseHandler());

        this.contestKey = contestKey;
        this.nextToken = nextToken;
        this.order = order;
        this.dataType = dataType;

        // The fields are assigned before this check, but the request handlers are never installed
        // for a null key.
        if (contestKey == null) {
            throw new IllegalStateException("Contest key is null");
        }

        dataServiceHandler = DataServiceHandler
                .request(this::makeRequest)
                .setTimestamp(dataServiceTimestamp)
                .setFallbackRequestHandler(SimpleBelsatroRequestHandler.request(this::makeRequest));
        setRequestHandler(dataServiceHandler);

        setSuccessHandler((code, data) -> internalOnSuccess(code, data));
        setErrorHandler(this::internalOnError);
    }

    private void internalOnSuccess(int code, JsonReader data) {

        if ("data_type_static".equals(dataType)) {
            // The last-update time is recorded only for static data, and it is recorded before the
            // data is stored.
            BelsatroContestParticipant.LAST_UPDATE_TIMES.put(contestKey, System.currentTimeMillis());
        }

        BelsatroRealmHelper.transaction(realm -> {
            storeParticipants(data, realm);
        }).runTransactionSync();
    }

    @Override
    public void internalOnError(int code, Response jsonData) {
        // Clearing the token on any error means the next fetch for this contest is not continued
        // from the failed page's token.
        BelsatroSettings.config().setListNextToken(contestKey, null);
    }

    private void storeParticipants(JsonReader data, Realm realm) {
        // A null or empty token means this is the first page; for later pages no rows are marked
        // unsynced.
        if (TextUtils.isEmpty(nextToken)) {
            // set participants to unsynced so that we'll know which rows we should remove.
            // we have to do this only if we're fetching the first batch of entries
            BelsatroContestParticipant.getContestParticipants(realm, contestKey, ParticipantOrder.MOST_VOTED)
                    .forEach(participant -> participant.setSynced(false));
        }

        List<BelsatroContestParticipant> participants = BelsatroContestParticipant.readContestParticipantsAndContest(realm, data);

        // Every non-null participant of an active-data page gets the current time as its active
        // update time.
        if (!"data_type_static".equals(dataType)) {
            for (int i = 0; i < participants.size(); i++) {
                BelsatroContestParticipant participant = participants.get(i);
                if (participant != null) {
                    participant.setInternalActiveDataUpdateTime(new Date());
                }
            }
        }

        BelsatroContestData contest = BelsatroContestData.getContest(realm, contestKey);
        // A contest without a config only logs a message, and running numbers are left unchanged.
        if (contest != null && contest.getContest_config() == null) {
            d("contest with key of %s has null contest config", contest.getContest_key());
        } else if (contest != null && contest.getContest_config().isRandomize_locally()) {
            Random r = new Random();
            for (BelsatroContestParticipant p : participants) {
                // Only non-negative numbers are replaced, so numbers that were already shuffled
                // (and are negative) keep their value.
                if (p.getRunning_number() >= 0) {
                    long randomRunningNumber = r.nextLong();
                    // shift the number to negative value
                    randomRunningNumber = randomRunningNumber == 0 ? -1 : ((randomRunningNumber > 0 ? -1 : 1) * randomRunningNumber);
                    d("randomRunningNumber: %d", randomRunningNumber);
                    p.setRunning_number(randomRunningNumber);
                }
            }
        }

        realm.copyToRealmOrUpdate(participants);
        // Removal runs after the upsert, so it acts only on rows that are still marked unsynced at
        // that point.
        BelsatroContestParticipant.removeUnsyncedParticipants(realm);
    }

    private void makeRequest(Request.Builder requestBuilder) {

        Map<String, String> params = new HashMap<>();
        params.put("mini", String.valueOf(true));
        // Omitting the order for CONTEST_PARTICIPATION_TIME and for null lets the server apply its
        // default ordering.
        if (order != null && order != ParticipantOrder.CONTEST_PARTICIPATION_TIME) {
            params.put("order", order.apiString);
        }

        // An empty token is still sent as next, even though storeParticipants treats it as a first
        // page.
        if (nextToken != null) {
            params.put("next", nextToken);
        }

        // default data type
        String dataTypeUrlPart = BaseBelsatroRequest.DATA_STATIC;

        if (!TextUtils.isEmpty(dataType)) {

            // check what type of data is being requested, and add data service suffix to the uri
            Calendar c = Calendar.getInstance();

            // For active data the handler timestamp is replaced with the current time truncated to
            // the minute, so 12:34:56.789 becomes 12:34:00.000. This overrides any timestamp
            // passed to the constructor.
            switch (dataType) {
                case "data_type_active": {
                    dataTypeUrlPart = BaseBelsatroRequest.DATA_ACTIVE;
                    c.set(Calendar.SECOND, 0);
                    c.set(Calendar.MILLISECOND, 0);
                    dataServiceHandler.setTimestamp(c.getTime());
                    break;
                }
                case "data_type_static":
                default:
                    break;
            }
        }

        String url;
        // The same method builds both the primary and the fallback request, so the host is chosen
        // by the type of the current requestHandler.
        if (requestHandler instanceof DataServiceHandler) {
            url = BelsatroUtil.api().makeDataServiceUrl(BelsatroSettings.getString(R.string.api_basic_get_contest_participants, contestKey, dataTypeUrlPart), params);
        } else {
            url = BelsatroUtil.api().makeApiUrl(BelsatroSettings.getString(R.string.api_basic_get_contest_participants, contestKey, dataTypeUrlPart), params);
        }
        d("%s produced this url: %s for contest with key of  %s", TAG, url, contestKey);
        requestBuilder.url(url).get();
    }

    /**
     * MOST_VOTED, HIGHEST_RATED and MY_HIGHEST_RATED all send "vote_count", so the server cannot
     * tell them apart. The "participated" value of CONTEST_PARTICIPATION_TIME is never sent,
     * because makeRequest omits it.
     */
    public enum ParticipantOrder {
        MOST_VOTED("vote_count"), CONTEST_PARTICIPATION_TIME("participated"),
        RUNNING_NUMBER("running_number"), HIGHEST_RATED("vote_count"), MY_HIGHEST_RATED("vote_count");

        // id tag used by the server when communicating this value
        public String apiString;

        ParticipantOrder(String apiString) {
            this.apiString = apiString;
        }
    }
}
