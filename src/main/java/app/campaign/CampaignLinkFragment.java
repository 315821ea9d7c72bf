/*
 * Shows a campaign article and the user's campaign code, and lets the user claim a code or open
 * the campaign link with that code filled in. updateContent fetches the campaign through
 * FetchCampaignRequest while none is held. Once one is held, it sets up the button from whether a
 * code exists and a link is set, and it hides the button with an ended message outside the
 * start–end window. A button click goes to sign-up when auth is required and the user is logged
 * out, to the link when a code exists, and otherwise to a ClaimCampaignCodeRequest whose result
 * copies the code into the held campaign. The campaign key always comes from the
 * "intent_campaign_key" argument.
 */
package app.campaign;

import com.belsatro.sdk.R;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.content.BaseContentFragment;
import com.belsatro.sdk.db.realm.model.campaign.BelsatroCampaignData;
import com.belsatro.sdk.service.analytics.BelsatroAnalytic;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.view.article.BelsatroArticleView;

import java.util.Date;

import app.campaign.request.ClaimCampaignCodeRequest;
import app.campaign.request.FetchCampaignRequest;
import app.content.BelsatroContentClickListener;
import app.core.BelsatroSettings;
import app.resources2.CacheHelpers;
import app.resources2.ResourceIds;
import app.resources2.StringRes;

public class CampaignLinkFragment extends BaseContentFragment {

    private BelsatroArticleView articleView;
    private View thumbnailContainer;
    private TextView myCodeText, statusText;
    private Button actionButton;
    private ProgressBar progressBar;

    /**
     * Null until loadCampaign's status callback stores the fetched campaign; every reader checks
     * for null except buildCampaignLink, whose callers check first.
     */
    private BelsatroCampaignData campaign;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        startLoadingPhase2();

        rootView = inflater.inflate(R.layout.campaignLayout, container, false);

        articleView = (BelsatroArticleView) findViewById2(R.id.campaignArticle);

        thumbnailContainer = findViewById2(R.id.campaignCodeLayout);
        myCodeText = (TextView) findViewById2(R.id.campaignCodeText);

        statusText = (TextView) findViewById2(R.id.campaignInfoText);

        actionButton = (Button) findViewById2(R.id.campaignButton);
        progressBar = (ProgressBar) findViewById2(R.id.campaignProgress);

        BelsatroUtil.color()
                .setupSpinnerColor(progressBar, Color.WHITE);

        CampaignLinkFragment fragment = this;
        actionButton.setOnClickListener(v -> fragment.onCampaignButtonClick(v));

        notifyViewCreated();

        applyFragmentFont();

        return rootView;
    }

    @Override
    protected void updateContent(BelsatroScreenActivity act, Bundle args) {
        // With no campaign yet, nothing is shown and the fetch starts; its callback calls
        // notifyViewCreated again once a campaign arrives.
        if (campaign == null) {
            logDebug("updateContent: Campaign is null");
            loadCampaign();
            return;
        }

        startContentPhase2();

        logDebug("updateContent: Campaign %s", campaign.getCampaignKey());

        articleView.setThumbnails(false);
        articleView.setArticleKey(campaign.getArticleKey());

        String myCode = campaign.getMyCode();

        if (TextUtils.isEmpty(myCode)) {
            // No code yet.
            actionButton.setVisibility(View.VISIBLE);
            actionButton.setText(R.string.campaignGetCode);
            thumbnailContainer.setVisibility(View.GONE);
        } else {
            // User already has a code: show it, and the link button only if there is a link.
            thumbnailContainer.setVisibility(View.VISIBLE);

            myCodeText.setText(myCode);

            String link = buildCampaignLink();
            if (TextUtils.isEmpty(link)) {
                actionButton.setVisibility(View.GONE);
            } else {
                actionButton.setVisibility(View.VISIBLE);
                actionButton.setText(R.string.campaignOpenLink);
            }
        }

        Date now = new Date();

        // Runs after the button setup so that, outside the window, the ended message overrides it
        // by hiding the button. before and after are strict, so a moment exactly equal to start or
        // end still counts as running.
        if (now.before(campaign.getStart()) || now.after(campaign.getEnd())) {
            showCampaignEnded();
        }
    }

    private void onCampaignButtonClick(View v) {
        logDebug("onCampaignButtonClick: %s", getCampaignKey());

        // Sign-up comes first: a logged-out user on an auth-only campaign goes to the profile
        // screen before any claim or link. With no campaign loaded, this check is skipped.
        if (campaign != null && campaign.isAuthRequired() && !CacheHelpers.isLoggedIn()) {
            openSignUp();
            return;
        }

        // hasMyCode is false without a campaign, so a click before the fetch completes takes the
        // claim path.
        if (hasMyCode()) {
            openCampaignLink();
        } else {
            showLoginRequired();
        }
    }

    private void openSignUp() {
        Bundle extras = new Bundle();
        extras.putBoolean("intent_sign_up_close_after_success", true);
        new BelsatroContentClickListener()
                .setLink("belsatro://studio/profile")
                .addExtras(extras).openContent();
    }

    private void showLoginRequired() {
        // Shows the spinner and makes the button text transparent until onCodeClaimed switches
        // loading off.
        setLoading(true);

        ClaimCampaignCodeRequest request = new ClaimCampaignCodeRequest(getCampaignKey());
        CampaignOwner owner = new CampaignOwner(this);
        // The callback reaches the fragment through a CampaignOwner and runs whatever the success
        // flag is; onCodeClaimed accepts a null result.
        request.setStatusListener(success -> owner.campaignLink.onCodeClaimed(request.getCampaign()));
        request.onFinish();
    }

    private void onCodeClaimed(BelsatroCampaignData claimed) {
        // Only the code is copied into the held campaign. With a null result or no held campaign
        // the code stays as it was, but loading is still switched off.
        if (claimed != null && campaign != null) {
            campaign.setMyCode(claimed.getMyCode());
        }
        setLoading(false);
        // Repeats the call onCreateView makes, now with the updated code in place.
        notifyViewCreated();
    }

    /**
     * Fetches the campaign of the arguments (stored as BelsatroCampaignData) and shows it; a failed
     * request shows the error card, whose retry loads it again.
     */
    private void loadCampaign() {
        FetchCampaignRequest request = new FetchCampaignRequest(getCampaignKey());
        request.setErrorListener(this::checkConnectionAndRetry);
        request.setStatusListener(success -> {
            // The field takes whatever the request returns, null included; notifyViewCreated runs
            // only for a non-null campaign.
            campaign = request.getCampaign();
            if (campaign != null) {
                notifyViewCreated();
            }
        });
        request.onFinish();
    }

    private void openCampaignLink() {
        if (campaign == null) {
            return;
        }

        String link = buildCampaignLink();

        new BelsatroContentClickListener()
                .setContentType("web")
                .setOpenInBrowser(true)
                .setUrl(link)
                .openContent();

        trackLinkOpened();
    }

    private void showCampaignEnded() {
        actionButton.setVisibility(View.GONE);
        statusText.setVisibility(View.VISIBLE);
        statusText.setText(R.string.campaignEnded);
    }

    private void setLoading(boolean loading) {
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        // The text is made transparent rather than the button hidden, so the button keeps its
        // place while loading.
        actionButton.setTextColor(loading ? Color.TRANSPARENT : Color.WHITE);
    }

    private boolean hasMyCode() {
        if (campaign == null) {
            return false;
        }

        return !TextUtils.isEmpty(campaign.getMyCode());
    }

    /**
     * Precondition: campaign is non-null; updateContent and openCampaignLink both check this
     * before calling.
     */
    private String buildCampaignLink() {
        String code = campaign.getMyCode();

        String url = campaign.getLink();

        // Substitution happens only when both link and code are non-empty, and every "<code>" is
        // replaced. For example, "go/<code>/x" with code "AB12" becomes "go/AB12/x". Without a
        // code the placeholder stays.
        if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(code)) {
            url = url.replace("<code>", code);
        }

        logDebug("campaign link: %s", url);

        return url;
    }

    private String getCampaignKey() {
        // Missing arguments give a null key, which the requests and analytics then receive.
        Bundle args = getArguments();
        if (args == null) {
            return null;
        }

        return args.getString("intent_campaign_key");
    }

    private void trackLinkOpened() {
        // Sent immediately on each link open, tagged "open", with the campaign key.
        BelsatroAnalytic.create("campaign_link")
                .addString("key", getCampaignKey())
                .addTags("open")
                .send();
    }
}
