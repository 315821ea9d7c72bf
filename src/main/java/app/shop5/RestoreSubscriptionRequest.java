/*
 * Asks the server to restore a subscription from a purchase token and stores the returned purchase
 * in Realm. addHeaders builds a JSON body whose shop and package fields are optional. The app key
 * comes from the current app id rather than from the caller. onResult saves the parsed purchase
 * inside one Realm transaction, and errors go to onResponse, which does nothing.
 */
package app.shop5;

import com.belsatro.sdk.R;
import android.text.TextUtils;

import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroPurchaseData;
import com.belsatro.sdk.service.web.request.BelsatroApiRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import io.realm.Realm;

import app.core.BelsatroSettings;

import app.request.AbstractCallbackCommand;
import app.request.RawResponseParser;
import app.request.StreamResponseParser;

import app.resources2.CacheHelpers;
import app.resources2.StringRes;

import com.google.gson.stream.JsonReader;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class RestoreSubscriptionRequest extends BelsatroApiRequest {

    private final String purchaseToken;
    private final String shopKey;
    private final String packageKey;

    public RestoreSubscriptionRequest(String purchaseToken, String shopKey, String packageKey) {
        // The name carries no keys, so all restore requests get the same label.
        super(
          "RestoreSubscription[]",
          new StreamResponseParser(),
          new RawResponseParser()
        );
        this.purchaseToken = purchaseToken;
        this.shopKey = shopKey;
        this.packageKey = packageKey;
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
        String url = BelsatroUtil.api().makeApiUrl(BelsatroSettings.getResourceString(R.string.api_restore_subscription));
        builder.header("Content-Type", "application/json");

        JSONObject json = new JSONObject();
        try {
            json.put("purchase_token", purchaseToken);
            // Read when addHeaders runs, so the body carries whichever app id is current at send
            // time.
            json.put("app_key", CacheHelpers.getCurrentAppId());
            // TextUtils.isEmpty treats null and "" alike, and package_key is sent only together
            // with shop_key; for example, shopKey "" with packageKey "p" sends just purchase_token
            // and app_key.
            if(!TextUtils.isEmpty(shopKey)){
                json.put("shop_key", shopKey);
                if(!TextUtils.isEmpty(packageKey)) {
                    json.put("package_key", packageKey);
                }
            }
            logDebug("Payload:\n%s", json.names());
        } catch (JSONException e) {
            logError("Error making post JSON: %s", e);
        }
        RequestBody requestBody = RequestBody.create(json.toString(), AbstractCallbackCommand.JSON_MEDIA_TYPE);
        builder.url(url)
          .post(requestBody);
    }

    public void onResult(int id, JsonReader source) {
        // A null reader opens no transaction.
        if (source != null) {
            BelsatroRealmHelper
              .transaction(realm -> { savePurchase(source, realm); })
              .runTransactionSync();
        }
    }

    public void onResponse(int id, Response response) {
    }

    private static void savePurchase(JsonReader source, Realm realm) {
        // Follows the same save rule as a new subscription: nothing is stored when readPurchase
        // returns null, otherwise the purchase is inserted or overwritten by primary key.
        BelsatroPurchaseData subscription = BelsatroPurchaseData.readPurchase(realm, source);
        if(subscription == null) {
            return;
        }
        realm.copyToRealmOrUpdate(subscription);
    }
}
