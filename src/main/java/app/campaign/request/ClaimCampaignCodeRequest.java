package app.campaign.request;

import com.belsatro.sdk.R;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import app.core.BelsatroSettings;
import app.request.AbstractCallbackCommand;

import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Claims the user's code for a campaign. The backend answers the campaign with the code, which
 * is saved as a fetched campaign is.
 */
public class ClaimCampaignCodeRequest extends FetchCampaignRequest {

    public ClaimCampaignCodeRequest(String campaignKey) {
        super(campaignKey);
    }

    @Override
    protected void addHeaders(Request.Builder builder) {
        String url = BelsatroUtil.api().makeApiUrl(BelsatroSettings.getResourceString(R.string.api_campaign_code, campaignKey));
        builder.url(url).post(RequestBody.create("{}", AbstractCallbackCommand.JSON_MEDIA_TYPE));
    }
}
