/*
 * Sends a POST that buys one package from a shop and hands the response to hooks that do nothing
 * here. The constructor fixes the keys and names the request after the shop and package.
 * addHeaders builds the URL and JSON body when the request is sent. setPreview, called before
 * sending, switches to the test-buy resource with an empty body. A successful result reaches
 * onResult as a JsonReader, and a failed one reaches onResponse as an OkHttp Response.
 */
package app.shop5;

import com.belsatro.sdk.R;
import com.belsatro.sdk.service.web.request.BelsatroApiRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;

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

public class BuySingleItemRequest extends BelsatroApiRequest {

    private final String shopKey;
    private final String packageKey;
    private final String purchaseToken;
    private final String appKey;

    /**
     * When true, addHeaders uses the test-buy resource and leaves out both body fields, so the
     * posted body is "{}".
     */
    private boolean preview = false;

    public BuySingleItemRequest(String shopKey, String packageKey, String purchaseToken, String appKey) {
        super(
            String.format("BuySingleItem[shop:%s package:%s]", shopKey, packageKey),
            new StreamResponseParser(),
            new RawResponseParser()
        );
        this.shopKey = shopKey;
        this.packageKey = packageKey;
        this.purchaseToken = purchaseToken;
        this.appKey = appKey;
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
        // The cast needs the success parser to deliver a JsonReader or null; any other type throws
        // ClassCastException.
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
                preview ? R.string.api_test_buy_item : R.string.api_buy_item,
                shopKey,
                packageKey
            )
        );
        builder.header("Content-Type", "application/json");

        JSONObject json = new JSONObject();
        try {
            // The token and app key go only into a real purchase; for example, preview=false gives
            // {"purchase_token":..., "app_key":...}.
            if (!preview) {
                json.put("purchase_token", purchaseToken);
                json.put("app_key", appKey);
            }
            logDebug("Payload:\n%s", json.names());
        } catch (JSONException e) {
            logError("Error making post JSON: %s", e);
        }
        // The body is built even if a put failed, so it then holds only the fields added before
        // the exception.
        RequestBody requestBody = RequestBody.create(json.toString(), AbstractCallbackCommand.JSON_MEDIA_TYPE);
        builder.url(url).post(requestBody);
    }


    public void onResult(int id, JsonReader source) {

    }

    public void onResponse(int id, Response response) {
    }

    /**
     * Returns this so the flag can be chained onto the constructor before the request is sent.
     */
    public BuySingleItemRequest setPreview(boolean preview) {
        this.preview = preview;
        return this;
    }
}
