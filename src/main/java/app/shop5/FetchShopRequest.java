/*
 * Downloads one shop's definition with a GET to the data service and stores it in Realm. The
 * optional since date becomes a timestamp query parameter. onResult parses the streamed body
 * inside a Realm transaction through saveShop. Error responses go to onResponse, which does
 * nothing.
 */
package app.shop5;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroShop;
import com.belsatro.sdk.service.web.request.BelsatroApiRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import io.realm.Realm;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import app.core.BelsatroSettings;

import app.request.RawResponseParser;
import app.request.StreamResponseParser;

import app.resources2.StringRes;

import com.google.gson.stream.JsonReader;

import okhttp3.Request;
import okhttp3.Response;

public class FetchShopRequest extends BelsatroApiRequest {
    private final String shopKey;
    /**
     * Null means no timestamp parameter is sent, which is what the one-argument constructor
     * passes.
     */
    private final Date since;

    public FetchShopRequest(String shopKey) {
        this(shopKey, null);
    }

    public FetchShopRequest(String shopKey, Date since) {
        super(
            String.format("FetchBelsatroShop[%s]", shopKey),
            new StreamResponseParser(),
            new RawResponseParser()
        );
        this.shopKey = shopKey;
        this.since = since;
        setSkipIfOngoing(true);
        setIncludeUser(false);
    }

    /**
     * The method will be triggered upon successful response.
     *
     * @param id       The status code
     * @param response The result
     */
    @Override
    protected void onSuccessResult(int id, Object response) {
        onResult(id, (JsonReader) response);
    }

    /**
     * Method will be triggered upon un-successful response.
     *
     * @param id       The status code
     * @param response The response
     */
    @Override
    protected void onErrorResult(int id, Object response) {
        onResponse(id, (Response) response);
    }

    @Override
    protected void addHeaders(Request.Builder builder) {
        // Stays empty when since is null, so makeDataServiceUrl then gets no extra parameters.
        Map<String, String> extraParams = new HashMap<>();
        if (since != null) {
            // The date is written with the SDK's server time formatter, not Date.toString.
            extraParams.put("timestamp", BelsatroUtil.time().timeServerFormat(since));
        }
        String dataServiceUrl = BelsatroUtil.api().makeDataServiceUrl(
            BelsatroSettings.getResourceString(
                R.string.api_shop,
                shopKey
            ),
            extraParams
        );
        builder.url(dataServiceUrl).get();
    }

    protected void onResult(int id, JsonReader source) {
        // A null reader leaves nothing to parse, so no transaction is opened.
        if (source == null) {
            return;
        }
        BelsatroRealmHelper
            .transaction(realm -> { saveShop(source, realm); })
            .runTransactionSync();
    }

    protected void onResponse(int id, Response response) {
    }


    private static void saveShop(JsonReader source, Realm realm) {
        // readShop consumes the reader. A null shop stores nothing; otherwise copyToRealmOrUpdate
        // replaces any stored shop with the same primary key.
        BelsatroShop shop = BelsatroShop.readShop(realm, source);
        if (shop == null) {
            return;
        }
        realm.copyToRealmOrUpdate(shop);
    }
}
