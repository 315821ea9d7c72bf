/*
 * Posts a test purchase of a package for a contest participant and, on success, applies star votes
 * locally. addHeaders targets the same test-buy resource as a preview single-item buy but sends
 * only the participant key. The vote key and count are not sent and are used only by onResult,
 * which calls VoteService. Error responses reach onResponse, which does nothing.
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

import app.resources2.StringRes;

import com.google.gson.stream.JsonReader;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class TestVoteBuyAndConsumeRequest extends BelsatroApiRequest {

    private final String shopKey;
    private final String packageKey;
    private final String voteKey;
    private final String participantKey;
    /**
     * Passed unchanged to applyStarVote; nothing here checks its sign.
     */
    private final int count;

    public TestVoteBuyAndConsumeRequest(String shopKey, String packageKey, String voteKey, String participantKey, int count) {
        super(
            String.format("TestVoteBuyAndConsume[shop:%s package:%s participant:%s]", shopKey, packageKey, participantKey),
            new StreamResponseParser(),
            new RawResponseParser()
        );
        this.shopKey = shopKey;
        this.packageKey = packageKey;
        this.voteKey = voteKey;
        this.participantKey = participantKey;
        this.count = count;
        setSkipIfOngoing(true);
    }

    /**
     * The method will be triggered upon successful response.
     *
     * @param id       The status code
     * @param response The result
     */
    @Override
    public void onSuccessResult(int id, Object response) {
        // The cast needs a JsonReader or null, though onResult never reads it.
        onResult(id, (JsonReader) response);
    }

    /**
     * Method will be triggered upon un-successful response.
     *
     * @param id       The status code
     * @param response The response
     */
    @Override
    public void onErrorResult(int id, Object response) {
        onResponse(id, (Response) response);
    }

    @Override
    protected void addHeaders(Request.Builder builder) {
        String url = BelsatroUtil.api().makeApiUrl(
            BelsatroSettings.getResourceString(
                R.string.api_test_buy_item,
                shopKey,
                packageKey
            )
        );
        builder.header("Content-Type", "application/json");

        JSONObject json = new JSONObject();
        try {
            // org.json drops a key whose value is null, so a null participantKey yields the body
            // "{}".
            json.put("participant_key", participantKey);
        } catch (JSONException e) {
            logError("Error making post JSON: %s", e);
        }
        RequestBody requestBody = RequestBody.create(json.toString(), AbstractCallbackCommand.JSON_MEDIA_TYPE);
        builder.url(url).post(requestBody);
    }


    public void onResult(int id, JsonReader source) {
        // Ignores the reader and the id, so the vote is applied on every success result, even with
        // a null or unread body.
        VoteService.getInstance().applyStarVote(voteKey, participantKey, count);
    }

    public void onResponse(int id, Response response) {

    }

}
