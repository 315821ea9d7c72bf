/*
 * Shows a campaign article with a buy button and, after a tap, counts down the time left from the
 * recorded purchase moment. The purchase time is written to preferences under a per-campaign key
 * on purchase and read back in onCreateView, so the countdown survives the screen being recreated.
 * updateContent applies an optional "timeout" argument over the 30-minute default, then shows
 * either the purchased state or the buy button. updateCountdown renders the remaining time as
 * mm:ss and reschedules itself every 333 ms through WorkService until the time runs out, then
 * hides the timer. onPause cancels the pending refresh and onResume restarts it.
 */
package app.campaign;

import com.belsatro.sdk.R;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import events.WorkService;

import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.content.BaseContentFragment;
import com.belsatro.sdk.service.analytics.BelsatroAnalytic;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.view.article.BelsatroArticleView;

import java.util.Date;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import app.core.BelsatroSettings;

import app.resources2.ResourceIds;
import app.resources2.StringRes;

public class CampaignTimerFragment extends BaseContentFragment {

    private BelsatroArticleView articleView;
    private View timerContainer;
    private TextView purchaseDateText, countdownText;
    private Button buyButton;

    /**
     * Null until a purchase is recorded; it is set from preferences when the view is created, or
     * by savePurchaseDate.
     */
    private Date purchaseDate;
    /**
     * Handle of the next scheduled refresh; it is cancelled before each reschedule so only one
     * refresh is pending.
     */
    private ScheduledFuture countdownTask;
    /**
     * Countdown length in milliseconds: 30 minutes is 1,800,000 ms unless the "timeout" argument
     * supplies another value.
     */
    private long timeoutMillis = TimeUnit.MINUTES.toMillis(30);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        startLoadingPhase2();

        rootView = inflater.inflate(R.layout.campaignLayout, container, false);

        articleView = (BelsatroArticleView) findViewById2(R.id.campaignArticle);

        timerContainer = findViewById2(R.id.campaignCodeLayout);
        TextView timerLabel = (TextView) findViewById2(R.id.campaignCodeTitle);
        timerLabel.setText(R.string.campaignTimerTitle);

        countdownText = (TextView) findViewById2(R.id.campaignCodeText);
        purchaseDateText = (TextView) findViewById2(R.id.campaignInfoText);

        buyButton = (Button) findViewById2(R.id.campaignButton);
        ProgressBar progressBar = (ProgressBar) findViewById2(R.id.campaignProgress);

        BelsatroUtil.color()
                .setupSpinnerColor(progressBar, Color.WHITE);

        CampaignTimerFragment fragment = this;
        buyButton.setOnClickListener(v -> fragment.onBuyClick(v));
        buyButton.setText(R.string.campaignBuy);

        // A purchase saved earlier under the same key is restored here, so reopening resumes the
        // countdown instead of offering the button again.
        purchaseDate = loadPurchaseDate();

        trackCampaignOpened();

        notifyViewCreated();

        return rootView;
    }

    @Override
    protected void updateContent(BelsatroScreenActivity act, Bundle args) {
        startContentPhase2();

        // The value is parsed as milliseconds. A null or non-numeric string throws, is logged, and
        // leaves the previous value in place.
        if (args.containsKey("timeout")) {
            String timeout = args.getString("timeout");
            try {
                timeoutMillis = Long.parseLong(timeout);
            } catch (Exception e) {
                logInfoThrowable(e, "Error getting timeout");
            }
        }

        articleView.setThumbnails(false);
        articleView.setArticleKey(args.getString("article_key"));

        // The purchased state starts the countdown loop; otherwise only the buy button is offered.
        if (purchaseDate != null) {
            showPurchasedState();
            updateCountdown();
        } else {
            buyButton.setVisibility(View.VISIBLE);
            buyButton.setText(R.string.campaignBuy);
        }
    }

    private void onBuyClick(View v) {
        logDebug("onCampaignButtonClick: %s", getCampaignKey());

        // Taps after a purchase do nothing, so the stored purchase time is never overwritten from
        // here.
        if (purchaseDate == null) {
            startCampaign();
        }
    }

    private String getCampaignKey() {
        Bundle args = getArguments();
        if (args == null) {
            return null;
        }

        return args.getString("intent_campaign_key");
    }

    private Date loadPurchaseDate() {
        // The key is built per campaign, for example "spring" gives "c-local-campaign-spring"; a
        // null key formats as "c-local-campaign-null".
        String key = String.format("c-local-campaign-%s", getCampaignKey());
        String timeStr = BelsatroSettings.getPreferences().getString(key, null);
        return BelsatroUtil.time()
                .parseServerTime(timeStr);
    }

    private void savePurchaseDate() {
        // The in-memory date is set first, so the countdown starts from the same moment that gets
        // stored.
        purchaseDate = new Date();
        String key = String.format("c-local-campaign-%s", getCampaignKey());
        String timeStr = BelsatroUtil.time()
                .formatServerTime(purchaseDate);

        BelsatroSettings.getPreferences()
                .putString(key, timeStr);
    }

    private void startCampaign() {
        trackBuyClick();

        savePurchaseDate();

        // Hidden right away so a second purchase cannot be started.
        buyButton.setVisibility(View.GONE);
        showPurchasedState();

        updateCountdown();
    }

    private void showPurchasedState() {
        updateCountdown();

        purchaseDateText.setVisibility(View.VISIBLE);
        purchaseDateText.setText(String.format("%s %s",
                BelsatroSettings.getResourceString(R.string.campaignPurchasedAt),
                BelsatroUtil.time().formatDateAndTime(purchaseDate)));
    }

    private void updateCountdown() {
        if (purchaseDate != null) {
            long now = System.currentTimeMillis();
            // Example: with the 30-minute timeout the end is the purchase time plus 1,800,000 ms;
            // 330,000 ms after purchase, timeLeft is 1,470,000 ms.
            long end = purchaseDate.getTime() + timeoutMillis;
            long timeLeft = end - now;

            if (timeLeft > 0) {
                // View changes go through runOnMain because this method is also invoked from the
                // WorkService.schedule callback.
                WorkService.runOnMain(() -> timerContainer.setVisibility(View.VISIBLE));

                CampaignTimerFragment fragment = this;

                // Minutes are taken mod 60, so whole hours are dropped. For example, 1,470,000 ms
                // gives 24 minutes, and 1,470 s mod 60 gives 30 seconds, shown as "24:30".
                int minutes = (int) (TimeUnit.MILLISECONDS.toMinutes(timeLeft) % 60);
                String minutesStr = BelsatroUtil.time().addZeroToLessThanTen(minutes);

                String text = "mm:ss".replace("mm", minutesStr);

                int seconds = (int) (TimeUnit.MILLISECONDS.toSeconds(timeLeft) % 60);
                String secondsStr = BelsatroUtil.time().addZeroToLessThanTen(seconds);

                text = text.replace("ss", secondsStr);

                final String finalText = text;
                WorkService.runOnMain(() -> fragment.setCountdownText(finalText));

                // Cancelling first keeps a single pending refresh even when showPurchasedState and
                // updateContent call this back to back.
                if (countdownTask != null) {
                    countdownTask.cancel(true);
                }

                // Refresh the countdown about three times a second.
                countdownTask = WorkService.schedule(() -> fragment.updateCountdown(), 333L);

                return;
            }
        }

        // Reached with no purchase or with the time used up; nothing is rescheduled, so the loop
        // stops here.
        WorkService.runOnMain(() -> timerContainer.setVisibility(View.GONE));
    }

    private void setCountdownText(String text) {
        countdownText.setText(text);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops the refresh loop; onResume restarts it.
        if (countdownTask != null) {
            countdownTask.cancel(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Restarts the loop; with no purchase or with expired time, it only hides the timer.
        updateCountdown();
    }

    private void trackCampaignOpened() {
        // Tagged both open and close and bound to this fragment through observeLifecycle, whereas
        // trackBuyClick sends at once.
        BelsatroAnalytic.create("campaign")
                .addTags("open", "close")
                .addString("key", getCampaignKey())
                .observeLifecycle(this);
    }

    private void trackBuyClick() {
        BelsatroAnalytic.create("campaign")
                .addString("key", getCampaignKey())
                .addTags("buy")
                .send();
    }
}
