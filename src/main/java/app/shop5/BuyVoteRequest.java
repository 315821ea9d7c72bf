/*
 * Sends a bought vote package to the backend and, on a success response, credits the votes
 * locally. The constructor stores the keys, token and count and names the request after shop,
 * package and participant. addHeaders then posts a JSON body of purchase token, app key and
 * participant key to the buy URL built from the shop and package keys. A success response reaches
 * onResult through onSuccessResult, which adds voteCount star votes for the contest and
 * participant via VoteService; an error response reaches onResponse, which does nothing.
 */
package app.shop5;

import com.belsatro.sdk.R;
import com.belsatro.sdk.service.web.request.BelsatroApiRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import app.contest2.VoteService;

import app.core.BelsatroSettings;

import app.request.AbstractCallbackCommand;
import app.request.RawResponseParser;
import app.request.StreamResponseParser;

import com.google.gson.stream.JsonReader;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Posts a bought vote package for one participant, then applies the star votes locally when the
 * server has taken the purchase.
 */
public class BuyVoteRequest extends BelsatroApiRequest {

    private final String shopKey;
    private final String packageKey;
    /**
     * contestKey and voteCount are not sent; only onResult uses them, to credit the votes locally.
     */
    private final String contestKey;
    private final String participantKey;
    private final int voteCount;
    private final String purchaseToken;
    private final String appKey;

    public BuyVoteRequest(String shopKey, String packageKey, String contestKey, String participantKey, int voteCount, String purchaseToken, String appKey) {
        // The name reads, for example, BuyVote[shop:s1 package:p2 participant:x9].
        super(
            String.format("BuyVote[shop:%s package:%s participant:%s]", shopKey, packageKey, participantKey),
            new StreamResponseParser(),
            new RawResponseParser()
        );
        this.shopKey = shopKey;
        this.packageKey = packageKey;
        this.contestKey = contestKey;
        this.participantKey = participantKey;
        this.voteCount = voteCount;
        this.purchaseToken = purchaseToken;
        this.appKey = appKey;
        setSkipIfOngoing(true);
    }

    @Override
    public void onSuccessResult(int id, Object response) {
        // The cast needs the success path to deliver a JsonReader; its content is never read.
        onResult(id, (JsonReader) response);
    }

    @Override
    public void onErrorResult(int id, Object response) {
        // The error path must deliver an okhttp Response for this cast to hold.
        onResponse(id, (Response) response);
    }

    @Override
    protected void addHeaders(Request.Builder builder) {
        // The same buy endpoint as a single item, with the participant the votes go to.
        String url = BelsatroUtil.api().makeApiUrl(
            BelsatroSettings.getResourceString(
                R.string.api_buy_item,
                shopKey,
                packageKey
            )
        );
        builder.header("Content-Type", "application/json");

        JSONObject json = new JSONObject();
        try {
            json.put("purchase_token", purchaseToken);
            json.put("app_key", appKey);
            json.put("participant_key", participantKey);
            // Only the key names are logged, not the token or key values.
            logDebug("Payload:\n%s", json.names());
        } catch (JSONException e) {
            // After a failure the body holds whatever was put before it, and the post is still
            // sent.
            logError("Error making post JSON: %s", e);
        }
        RequestBody requestBody = RequestBody.create(json.toString(), AbstractCallbackCommand.JSON_MEDIA_TYPE);
        builder.url(url).post(requestBody);
    }

    /**
     * Any success response applies the bought votes to the participant; an error response applies
     * none.
     */
    public void onResult(int id, JsonReader source) {
        VoteService.getInstance().applyStarVote(contestKey, participantKey, voteCount);
    }

    public void onResponse(int id, Response response) {

    }
}
