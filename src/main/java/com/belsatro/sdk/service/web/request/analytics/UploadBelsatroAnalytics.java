/*
 * Uploads stored analytics events and clears them from Realm once the server accepts them. Callers
 * build the payload with getSendJson inside a write transaction, which flags each included row as
 * sent, and pass the array to the constructor. setupRequest turns that array into a JSON POST
 * body. A successful response asynchronously deletes every row flagged as sent, while an error
 * leaves the flagged rows in place.
 */
package com.belsatro.sdk.service.web.request.analytics;

import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.analytics.BelsatroAnalyticsData;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.web.ok.OkSimpleResponseHandler;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;

import io.realm.Realm;
import io.realm.RealmResults;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sens analytic data to the server as a JSON array
 * Stored analytics are deleted from the DataBase when
 * this request is successful.
 */
public class UploadBelsatroAnalytics extends BaseBelsatroRequest<Response, Response> {
    private static final String TAG = "UploadBelsatroAnalytics";

    private boolean reSend;
    private JSONArray sendJson;

    /**
     * This is the content type of the POST body that postSendJson builds.
     */
    private static final MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json");


    public UploadBelsatroAnalytics(JSONArray jsonArray) {
        this(jsonArray, false);
    }

    /**
     * The array is dereferenced here for logging, so a null array throws at construction.
     */
    public UploadBelsatroAnalytics(JSONArray jsonArray, boolean reSend) {
        super(new OkSimpleResponseHandler(), new OkSimpleResponseHandler());
        this.reSend = reSend;
        this.sendJson = jsonArray;

        d("sending[%d] analytics to server", jsonArray.length());
    }


    /**
     * The method changes managed objects, so it must run inside a Realm write transaction.
     */
    public static JSONArray getSendJson(Realm realm, boolean sentToServer) {

        RealmResults<BelsatroAnalyticsData> analyticsDataList = realm.where(BelsatroAnalyticsData.class)
                .equalTo("sentToServer", sentToServer)
                .findAll();

        JSONArray sendJson = new JSONArray();

        // When no row has the requested flag, the method returns an empty array without touching
        // Realm.
        if (analyticsDataList.isEmpty()) return sendJson;

        try {

            for (BelsatroAnalyticsData data : analyticsDataList) {
                sendJson.put(new JSONObject(data.getJsonString()));
                // Each row is flagged as sent as soon as its JSON is added, and these flags are
                // what deleteSentAnalyticsFromRealm later selects.
                data.setSentToServer(true);
                realm.copyToRealmOrUpdate(data);
            }

        } catch (JSONException ex) {
            // A row whose stored string is not valid JSON ends the loop. The array returned then
            // holds only the rows before it, and those rows are already flagged as sent.
            QLog.w(TAG, "Error putting analytic event to JSON array");
        }
        return sendJson;
    }

    private void postSendJson(Request.Builder builder, Realm realm) {
        builder.url("");
        // The array captured by the constructor is serialized once per request setup.
        RequestBody postBody = RequestBody.create(sendJson.toString(), MEDIA_TYPE_JSON);

        builder.post(postBody);
    }

    @Override
    protected void setupRequest(Request.Builder requestBuilder) {
        BelsatroRealmHelper.transaction(realm -> {
            postSendJson(requestBuilder, realm);
        }).runTransactionSync();

    }

    private void deleteSentAnalyticsFromRealm(Realm realm) {
        // This matches every row flagged as sent, including rows flagged by earlier payloads, not
        // only the ones in this request.
        realm.where(BelsatroAnalyticsData.class)
                .equalTo("sentToServer", true)
                .findAll()
                .deleteAllFromRealm();
    }

    @Override
    public void handleSuccessResult(int code, Response data) {
        // The deletion runs asynchronously, so the rows may still be present for a short time
        // after the success callback returns.
        BelsatroRealmHelper.transaction(realm -> {
            deleteSentAnalyticsFromRealm(realm);

        }).runTransactionAsync();
    }

    @Override
    public void handleErrorResult(int code, Response data) {

    }
}
