/*
 * Builds a GET for one campaign from its key, reads a successful response stream as a JSON object,
 * turns it into a campaign model with two extra fields, and writes it to Realm before publishing
 * it. A subclass changes only the request built in addHeaders, so parsing and saving are shared.
 */
package app.campaign.request;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.campaign.BelsatroCampaignData;
import com.belsatro.sdk.service.web.request.BelsatroApiRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import app.core.BelsatroSettings;
import app.request.RawResponseParser;
import app.request.StreamResponseParser;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.stream.JsonReader;

import okhttp3.Request;

/**
 * Fetches a campaign, with the code the user already has, and saves it to the database. The
 * campaign is there through getCampaign once the request has succeeded.
 */
public class FetchCampaignRequest extends BelsatroApiRequest {

    protected final String campaignKey;
    /**
     * Written on whichever thread delivers the result and read by callers, hence volatile; it
     * stays null after an error or an unreadable body.
     */
    private volatile BelsatroCampaignData campaign;

    public FetchCampaignRequest(String campaignKey) {
        super(String.format("FetchCampaign[%s]", campaignKey), new StreamResponseParser(), new RawResponseParser());
        this.campaignKey = campaignKey;
    }

    public BelsatroCampaignData getCampaign() {
        return campaign;
    }

    @Override
    protected void addHeaders(Request.Builder builder) {
        builder.url(BelsatroUtil.api().makeApiUrl(BelsatroSettings.getResourceString(R.string.api_campaign, campaignKey)))
                .get();
    }

    @Override
    protected void onSuccessResult(int code, Object o) {
        // The stream parser hands over a JsonReader; a null object means the body could not be
        // read, so nothing is saved or published.
        JsonObject json = BelsatroUtil.api().readJsonObject((JsonReader) o);
        if (json == null) {
            return;
        }
        // The article key and the user's code are not read by the model's parser.
        BelsatroCampaignData data = BelsatroCampaignData.readData(json);
        data.setArticleKey(string(json, "article_key"));
        data.setMyCode(string(json, "my_code"));
        // The write is synchronous and comes before the field is set, so a non-null campaign is
        // already in the database; copyToRealmOrUpdate replaces any stored row with the same
        // primary key.
        BelsatroRealmHelper.transaction(realm -> { realm.copyToRealmOrUpdate(data); })
                .runTransactionSync();
        campaign = data;
    }

    @Override
    protected void onErrorResult(int code, Object o) {
    }

    /**
     * A missing member and a JSON null both give null, so the model gets null rather than an empty
     * string.
     */
    private static String string(JsonObject json, String name) {
        JsonElement value = json.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }
}
