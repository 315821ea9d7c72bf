/*
 * Fetches the current user's purchases for one shop with a GET and writes them into Realm.
 * onResult runs parsePurchases inside one Realm transaction. The parser walks the top-level JSON
 * object, saves each purchase under "shop_purchases", stamps the shop's own purchase-update time
 * and keeps the "next" paging token. Errors reach onResponse, which does nothing.
 */
package app.shop5;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroPurchaseData;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroShop;
import com.belsatro.sdk.service.web.request.BelsatroApiRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import io.realm.Realm;

import java.io.IOException;
import java.util.Date;

import app.core.BelsatroSettings;

import app.log.Logger2;

import app.request.RawResponseParser;
import app.request.StreamResponseParser;

import app.resources2.StringRes;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import okhttp3.Request;
import okhttp3.Response;

public class FetchMyShopPurchasesRequest extends BelsatroApiRequest {

    private final String shopKey;

    /**
     * Holds the last "next" value read: null at first, null when the server sent JSON null, and
     * unchanged when a response has no "next" key.
     */
    private String nextToken;

    public FetchMyShopPurchasesRequest(String shopKey){
        super(
          String.format("FetchMyShopPurchases[shop:%s]", shopKey),
          new StreamResponseParser(),
          new RawResponseParser()
        );
        this.shopKey = shopKey;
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
        final String url = BelsatroUtil.api().makeApiUrl(
            BelsatroSettings.getResourceString(
                R.string.api_my_shop_purchases,
                shopKey
            )
        );
        // There is no body; the shop key travels only in the URL built from the resource.
        builder.url(url).get();
    }

    public void onResult(int id, JsonReader source) {
        if(source == null) {
            return;
        }
        BelsatroRealmHelper
          .transaction(realm -> { parsePurchases(source, realm); })
          .runTransactionSync();
    }

    public void onResponse(int id, Response response) {

    }

    private void parsePurchases(JsonReader source, Realm realm){
        try {
            // The body must start with an object. An IOException from any read stops parsing and
            // is only printed, so purchases saved earlier in the loop are not undone here.
            source.beginObject();
            while (source.hasNext()) {
                String key = source.nextName();
                switch (key) {
                    case "shop_purchases":
                        source.beginArray();
                        // Each readPurchase call must consume exactly one array element, because
                        // the loop relies on hasNext to find the end of the array.
                        while (source.hasNext()) {
                            BelsatroPurchaseData purchase = BelsatroPurchaseData.readPurchase(realm, source);
                            if(purchase != null) {
                                purchase.save(realm);
                            }
                        }
                        // Runs after all elements are read, so the shop is stamped even for an
                        // empty array; an unknown shop key just skips the stamp.
                        BelsatroShop shop = BelsatroShop.getShop(realm, shopKey);
                        if(shop != null){
                            shop.setInternalMyPurchaseUpdateTime(new Date());
                        }
                        source.endArray();
                        break;
                    case "next":
                        if (source.peek() == JsonToken.NULL) {
                            source.nextNull();
                            nextToken = null;
                        } else {
                            nextToken = source.nextString();
                        }
                        Logger2.logDebug(tag, "NextToken: %s", nextToken);
                        break;
                    default:
                        // Unknown keys are skipped whole, so extra server fields do not break
                        // parsing.
                        source.skipValue();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
