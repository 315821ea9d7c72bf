/*
 * Fetches one page of a convention's timeslots and stores them in Realm. addHeaders builds a GET
 * URL with an optional "timestamp" query parameter (from updatedSince) and an optional "next" page
 * token. A successful body is streamed through parseTimeslots, which maps "timeslots", records
 * "next" in responseNextToken and then saves inside a Realm transaction. Pages are chained by
 * passing getResponseNextToken to a new request as nextToken. Error responses go unchanged to the
 * onResponseReceived hook.
 */
package com.belsatro.sdk.service.web.request.convention;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealm;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.convention.BelsatroTimeSlotData;
import com.belsatro.sdk.service.web.request.BelsatroApiRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.google.gson.reflect.TypeToken;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.core.BelsatroSettings;

import com.google.gson.Gson;

import app.request.RawResponseParser;
import app.request.StreamResponseParser;

import app.resources2.StringRes;

import app.log.Logger2;

import com.google.gson.stream.JsonReader;

import okhttp3.Request;
import okhttp3.Response;

import util.StringUtils;

public class FetchConventionTimeslots extends BelsatroApiRequest {

    private final String conventionKey;
    private final String nextToken;
    private final Date updatedSince;
    private String responseNextToken;

    public FetchConventionTimeslots(String conventionKey, String nextToken) {
        this(conventionKey, nextToken, null);
    }

    public FetchConventionTimeslots(String conventionKey, String nextToken, Date updatedSince) {
        super(String.format("FetchTimeslots[%s]", nextToken),
                new StreamResponseParser(),
                new RawResponseParser());
        this.conventionKey = conventionKey;
        this.nextToken = nextToken;
        this.updatedSince = updatedSince;
        // With user headers off, this request carries no user id or login token.
        this.setSkipIfOngoing(true);
        this.setIncludeUser(false);
    }

    private void saveTimeslots(List<BelsatroTimeSlotData> timeslots, Realm realm) {
        // A null or empty nextToken marks the first page. All stored timeslots of this convention
        // are deleted first, so the stored set becomes exactly what the server sends, and a first
        // page with no timeslots leaves none. Later pages only insert or update by primary key.
        if (StringUtils.isNullOrEmpty(nextToken)) {
            // If next field does not exist, fetch everything
            RealmResults<BelsatroTimeSlotData> oldData = realm.where(BelsatroTimeSlotData.class).equalTo("conventionKey", conventionKey).findAll();
            oldData.deleteAllFromRealm();
        }
        if (timeslots != null && !timeslots.isEmpty()) {
            realm.copyToRealmOrUpdate(timeslots);
        }
    }

    @Override
    protected void onErrorResult(int returnCode, Object result) {
        // The error parser hands over the raw Response, which is passed unread to
        // onResponseReceived.
        onResponseReceived(returnCode, (Response) result);
    }

    @Override
    protected void onSuccessResult(int returnCode, Object result) {
        parseTimeslots(returnCode, (JsonReader) result);
    }

    @Override
    protected void addHeaders(Request.Builder builder) {
        Map<String, String> params = new HashMap<>();
        if (updatedSince != null) {
            String timestamp = BelsatroUtil.time().timeServerFormat(updatedSince);
            params.put("timestamp", timestamp);
        }
        // The check is only for null, so an empty token is still sent as "next", while
        // saveTimeslots treats it as a first page.
        if(this.nextToken != null) {
            params.put("next", this.nextToken);
        }
        // The timeslots_url resource is formatted with conventionKey to form the path.
        builder.url(BelsatroUtil.api().makeDataServiceUrl(BelsatroSettings.getResourceString(R.string.timeslots_url, conventionKey), params)).get();
    }

    /**
     * Null until a response with a "next" key has been parsed. For example, a first request with a
     * null token that receives "next": "abc" yields "abc", and a new request built with "abc"
     * fetches and merges the following page.
     */
    public String getResponseNextToken() {
        return responseNextToken;
    }

    protected void onResponseReceived(int returnCode, Response response) {
        // Override me
    }

    protected void parseTimeslots(int returnCode, JsonReader stream) {
        // A null stream returns before the transaction, so stored timeslots are untouched.
        if (stream == null) {
            return; //We might get empty results
        }

        List<BelsatroTimeSlotData> timeslotDatas = null;

        try {
            Gson gson = BelsatroRealm.getExposeGsonParser();
            stream.beginObject();
            while (stream.hasNext()) {
                String name = stream.nextName();
                Logger2.logDebug(tag, "contest reader.nextName[%s]", name);
                switch (name) {
                    case "timeslots":
                        timeslotDatas = gson.fromJson(stream, new TypeToken<List<BelsatroTimeSlotData>>() {}.getType());
                        break;
                    case "next":
                        //We shall store the next token for further needs
                        this.responseNextToken = stream.nextString();
                        Logger2.logDebug(tag, "NextToken: %s", this.responseNextToken);
                        break;
                    default:
                        Logger2.logDebug(tag, "Skipping[%s]: ", name);
                        stream.skipValue();
                        break;
                }
            }
        } catch (Exception e) {
            // After an exception on the first page nothing is saved, so the stored timeslots stay.
            // On later pages whatever was parsed is still saved below. responseNextToken keeps any
            // value already read.
            Logger2.logInfoThrowable(e, tag, "Problem storing timeslot data");
            if (StringUtils.isNullOrEmpty(nextToken)) {
                return;
            }
        }

        // timeslotDatas is reassigned above, so the lambda needs this effectively final copy.
        List<BelsatroTimeSlotData> finalDatas = timeslotDatas;

        BelsatroRealmHelper.transaction((Realm realm) -> {
            saveTimeslots(finalDatas, realm);
        }).runTransactionSync();
    }
}
