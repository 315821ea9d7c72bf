/*
 * Posts a subscription purchase and stores the purchase the server returns in the local Realm
 * database. addHeaders sends all four constructor values as a JSON body to a fixed subscription
 * resource, unlike the single-item request, which puts shop and package into the URL. On success,
 * onResult parses the streamed JSON inside one Realm transaction. When the transaction ends, it
 * posts an app event if the id is a 2xx value. Error results go to onResponse, which does nothing.
 */
package app.shop5;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroPurchaseData;
import com.belsatro.sdk.service.web.request.BelsatroApiRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import io.realm.Realm;

import app.core.BelsatroSettings;

import events.EventBus;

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

public class BuySubscriptionRequest extends BelsatroApiRequest {

    private final String shopKey;
    private final String packageKey;
    private final String purchaseToken;
    private final String appKey;

    public BuySubscriptionRequest(String shopKey, String packageKey, String purchaseToken, String appKey) {
        super(
            String.format("BuySubscription[shop:%s package:%s]", shopKey, packageKey),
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
        // The resource takes no format arguments, so shop and package travel only in the body.
        String url = BelsatroUtil.api().makeApiUrl(BelsatroSettings.getResourceString(R.string.api_buy_subscription));
        builder.header("Content-Type", "application/json");

        JSONObject json = new JSONObject();
        try {
            json.put("shop_key", shopKey);
            json.put("package_key", packageKey);
            json.put("purchase_token", purchaseToken);
            json.put("app_key", appKey);
            // Logs only the key names, not the token values.
            logDebug("Payload:\n%s", json.names());
        } catch (JSONException e) {
            logError("Error making post JSON: %s", e);
        }
        RequestBody requestBody = RequestBody.create(json.toString(), AbstractCallbackCommand.JSON_MEDIA_TYPE);
        builder.url(url)
            .post(requestBody);
    }

    public void onResult(int id, JsonReader source) {
        // A null reader skips both the save and the event.
        if (source != null) {
            BelsatroRealmHelper
                .transaction(realm -> { saveSubscription(source, realm); })
                .onAfterTransaction(success -> refreshAfterPurchase(id, success))
                .runTransactionSync();
        }
    }

    public void onResponse(int id, Response response) {

    }

    /**
     * Only the id decides whether the event goes out, whatever the success flag says; for example,
     * 201 posts event 50 while 404 posts nothing.
     */
    private static void refreshAfterPurchase(int id, boolean success) {
        if (id >= 200 && id < 300) {
            EventBus.getInstance().sendWhat(50);
        }
    }

    private static void saveSubscription(JsonReader source, Realm realm) {
        // readPurchase consumes the reader, and a null result stores nothing.
        BelsatroPurchaseData subscription = BelsatroPurchaseData.readPurchase(realm, source);
        if (subscription == null) {
            return;

        }
        // Inserts the purchase or overwrites the stored one with the same primary key, so a
        // repeated response does not create a duplicate.
        realm.copyToRealmOrUpdate(subscription);
    }


}
