/*
 * Shows web content inside a fragment, either a page loaded by URL or an embedded HTML snippet,
 * chosen from the bundle that updateContent receives. When the bundle carries a web key, a cache
 * loader fetches a web content record. That record can send the URL to the external browser, or it
 * sets up the control bar before the page loads. The WebView client and chrome client pass page
 * start, page finish and progress events back to the fragment, which updates the back and forward
 * buttons and animates its own progress bar. Back presses step back through the WebView history.
 * After a failed request, the next load bypasses the loader's cache interval.
 */
package com.belsatro.sdk.activity.content;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.model.article.BelsatroWebContent;
import com.belsatro.sdk.db.realm.model.article.BelsatroWebControls;
import com.belsatro.sdk.service.analytics.BelsatroAnalytic;
import com.belsatro.sdk.util.view.web.BelsatroWebEmbedView;

import app.resources2.CacheHelpers;
import util.BackHandler;
import util.BackHandlers;
import web.EmbedChromeClient;
import web.WebViewClientBase;

import java.util.concurrent.TimeUnit;

public class BelsatroWebFragment extends BaseContentFragment implements BackHandler {

    private static final String ENCODING = "UTF-8";
    private static final String MIME_TYPE = "text/html";
    private static final int MAX_PROGRESS = 100;

    /**
     * Set to true in onRequestError and false on a successful load. While it is true,
     * updateContent passes an update interval of 0, so the loader refreshes instead of reusing
     * data younger than 30 minutes.
     */
    private boolean lastRequestFailed;
    private WebView webView;
    private BelsatroWebEmbedView webEmbedView;

    private ViewGroup controlsBar;
    private ImageButton backButton;
    private ImageButton forwardButton;
    private ImageButton refreshButton;
    private Button openInBrowserButton;
    private ProgressBar progressBar;

    /**
     * Kept so that each new progress report can cancel the running animation before starting a new
     * one from the bar's current value.
     */
    private ObjectAnimator progressBarAnimator;

    /**
     * Called from onPageStarted, so one "click" event carrying the URL is sent each time a page
     * starts loading.
     */
    private void log(String url) {
        BelsatroAnalytic.create("web")
                .addTags("click")
                .addString("url", url)
                .send();
    }

    @Override
    public boolean canHandleBack() {
        return BackHandlers.defaultHandle(this);
    }

    @Override
    public boolean handleBack() {
        // A hidden fragment returns false, which leaves the back press for another handler.
        if (isHidden()) {
            return false;
        }
        return goBackInHistory();
    }

    /**
     * Returns true only when the WebView had history to go back to. The button state is checked
     * again right away, and again when the page starts and finishes.
     */
    private boolean goBackInHistory() {
        boolean pageChanged = false;
        logDebug("Trying to go back!");
        if(webView.canGoBack()){
            webView.goBack();
            checkNavigationState();
            pageChanged = true;
        }
        return pageChanged;
    }

    private void goForward() {
        logDebug("Trying to go forward!");
        if(webView.canGoForward()) {
            webView.goForward();
            checkNavigationState();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.belsatro_web_fragment, container, false);

        progressBar = (ProgressBar) findViewById2(R.id.web_fragment_horizontal_progress_bar);
        webEmbedView = rootView.findViewById(R.id.web_fragment_web_embed_view);
        // Progress is suppressed in the embed view because this fragment draws its own horizontal
        // bar through updateProgress.
        webEmbedView.setProgressSuppressed(true);
        webView = webEmbedView.getWebView();
        controlsBar = rootView.findViewById(R.id.web_fragment_controls_bar);
        backButton = rootView.findViewById(R.id.web_fragment_back_button);
        forwardButton = rootView.findViewById(R.id.web_fragment_forward_button);
        refreshButton = rootView.findViewById(R.id.web_fragment_refresh_button);
        openInBrowserButton = rootView.findViewById(R.id.web_fragment_open_in_browser_button);

        webEmbedView.fillParentLayout();
        webEmbedView.setScrollingEnabled(true);

        backButton.setOnClickListener(this::onBackButtonClicked);
        forwardButton.setOnClickListener(this::onForwardButtonClicked);
        refreshButton.setOnClickListener(this::onRefreshButtonClicked);
        openInBrowserButton.setOnClickListener(this::onOpenInBrowserButtonClicked);

        // The clients are attached only after every view has been found, because their callbacks
        // tint the buttons and drive the progress bar.
        webView.setWebViewClient(new WebViewFragmentClient());
        webView.setWebChromeClient(getWebChromeClient());
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

        notifyViewCreated();

        openAnalytics();

        return rootView;
    }

    private void onBackButtonClicked(View view) {
        goBackInHistory();
    }

    private void onForwardButtonClicked(View view) {
        goForward();
    }

    private void onRefreshButtonClicked(View view) {
        refreshPage();
    }

    private void onOpenInBrowserButtonClicked(View view) {
        openInBrowser(webView.getUrl());
    }


    /**
     * Protected so that a subclass can supply another client. This default keeps
     * EmbedChromeClient's behaviour and forwards each progress value to updateProgress.
     */
    protected WebChromeClient getWebChromeClient() {
        return new EmbedChromeClient(webEmbedView) {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                super.onProgressChanged(view, progress);
                BelsatroWebFragment.this.logDebug("progress: %d", progress);
                BelsatroWebFragment.this.updateProgress(progress);
            }
        };
    }

    @Override
    public void onDestroyView() {
        // The null check covers a view that was never created. Loading about:blank before destroy
        // stops the current page.
        if (webView != null) {
            webView.loadUrl("about:blank");
            webView.destroy();
        }
        super.onDestroyView();
    }

    @Override
    protected void updateContent(BelsatroScreenActivity activity, Bundle bundle) {
        // Sources are tried in this order: a web key goes through the cache loader; otherwise
        // intent_url is used; otherwise the url query parameter of intent_internal_url. For
        // example, an internal URL whose query holds url=X opens X. The embed string is always
        // read, but openWeb uses it only when no URL was found.
        String webKey = bundle.getString("intent_web_key");
        if (!TextUtils.isEmpty(webKey)) {
            // TimeUnit.MINUTES.toMillis(30) gives an interval of 1,800,000 ms, which drops to 0
            // right after a failed request.
            CacheHelpers.webLoader(webKey)
                    .setUpdateInterval(lastRequestFailed ? 0 : TimeUnit.MINUTES.toMillis(30))
                    .setDataListener(web -> {
                        onWebContentLoaded(bundle, (BelsatroWebContent) web);

                    })
                    .setErrorListener((errorIdentifier, errorMessage) -> {
                        onRequestError(errorIdentifier, errorMessage);
                    })
                    .refresh();
        } else {
            String url = bundle.getString("intent_url");
            if (TextUtils.isEmpty(url)) {
                String internalUrl = bundle.getString("intent_internal_url");
                if (!TextUtils.isEmpty(internalUrl)) {
                    Uri uri = Uri.parse(internalUrl);
                    url = uri.getQueryParameter("url");
                }
            }
            String embed = bundle.getString("intent_web_embed");
            openWeb(url, embed);
        }
    }

    private void onWebContentLoaded(Bundle bundle, BelsatroWebContent web) {
        // The loader can call back after the fragment has been detached, and then nothing is
        // touched.
        if (getContext() == null) {
            return;
        }
        lastRequestFailed = false;
        if (web != null) {
            String url = web.getUrl();
            if (!TextUtils.isEmpty(url)) {
                // When the record asks for the external browser, the page goes there and the host
                // is finished, so the in-app view never loads. A bundle with
                // intent_in_screen_fragment set to true stops this and keeps the page in the
                // fragment.
                if (web.isIs_open_in_browser()) {
                    boolean disableAutomaticOpening = bundle.getBoolean("intent_in_screen_fragment", false);
                    if (!disableAutomaticOpening) {
                        openInBrowser(url);
                        finishHost();
                        return;
                    }
                }
            }
            String embed = web.getEmbed();
            // This runs before the intent_control_bar_enabled check, so that flag can still hide a
            // bar the record made visible.
            updateControlsBar(web.getControls());
            // A web page opened in a navigation frame gets no control bar (getTargetFrame sets the
            // flag).
            if (!bundle.getBoolean("intent_control_bar_enabled", true)) {
                controlsBar.setVisibility(View.GONE);
            }
            openWeb(url, embed);
        }
    }

    /**
     * Without controls, the bar's visibility comes from a boolean resource. With controls, the bar
     * is shown and each button appears only when its flag is set.
     */
    private void updateControlsBar(BelsatroWebControls controls) {
        if (controls == null) {
            boolean controlsDefaultVisibility = getResources().getBoolean(R.bool.belsatro_web_control_default);
            controlsBar.setVisibility(controlsDefaultVisibility ? View.VISIBLE : View.GONE);
            return;
        }
        controlsBar.setVisibility(View.VISIBLE);
        refreshButton.setVisibility(controls.isIs_refresh() ? View.VISIBLE : View.GONE);
        backButton.setVisibility(controls.isIs_back() ? View.VISIBLE : View.GONE);
        forwardButton.setVisibility(controls.isIs_forward() ? View.VISIBLE : View.GONE);
        openInBrowserButton.setVisibility(controls.isIs_open_in_browser() ? View.VISIBLE : View.GONE);
    }

    /**
     * Each button is black and clickable when the WebView can move that way, and light gray and
     * not clickable otherwise.
     */
    protected void checkNavigationState() {
        if (webView.canGoBack()) {
            backButton.setColorFilter(Color.BLACK);
            backButton.setClickable(true);
        } else {
            backButton.setClickable(false);
            backButton.setColorFilter(Color.LTGRAY);
        }
        if (webView.canGoForward()) {
            forwardButton.setColorFilter(Color.BLACK);
            forwardButton.setClickable(true);
        } else {
            forwardButton.setClickable(false);
            forwardButton.setColorFilter(Color.LTGRAY);
        }
    }

    public class WebViewFragmentClient extends WebViewClientBase {

        public WebViewFragmentClient() {
            super();
            // The URL filter comes from getUriHandler, so each subclass decides which filter the
            // client uses.
            setOverrideEnabled(false);
            setUrlFilter(BelsatroWebFragment.this.getUriHandler());
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            BelsatroWebFragment.this.logDebug("onPageStarted: %s", url);
            BelsatroWebFragment.this.log(url);
            BelsatroWebFragment.this.checkNavigationState();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            BelsatroWebFragment.this.checkNavigationState();
        }
    }

    /**
     * Returns null here. Subclasses override it to supply a filter.
     */
    protected WebViewClientBase.UrlFilter getUriHandler() {
        return null;
    }

    /**
     * Updates the progress bar based on the current {@code WebViews} progression.
     *
     * @param newProgress In range 0-100.
     */
    protected void updateProgress(int newProgress) {
        progressBar.setVisibility(View.VISIBLE);
        // Cancelling first stops two animators from writing to the bar at the same time.
        if (progressBarAnimator != null) {
            progressBarAnimator.cancel();
        }
        int currentProgress = progressBar.getProgress();
        // The bar only animates forward. For example, going from 40 to 70 runs a 300 ms animation
        // from 40 to 70. A lower value, such as a new page starting while the bar still shows 100,
        // leaves the bar alone until resetProgress sets it to 0.
        if (currentProgress < newProgress) {
            progressBarAnimator = ObjectAnimator.ofInt(progressBar, "progress", currentProgress, newProgress);
            progressBarAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            progressBarAnimator.setDuration(300);
            progressBarAnimator.start();
        }
        // Removing the pending hide before posting it means repeated reports of 100 give one hide,
        // 300 ms after the last report. That delay matches the animation length.
        if (newProgress == MAX_PROGRESS) {
            progressBar.removeCallbacks(hideProgressBar);
            progressBar.postDelayed(hideProgressBar, 300);
        }
    }

    /**
     * Held as a field so that removeCallbacks can find the same Runnable instance that was posted.
     */
    private Runnable hideProgressBar = () -> resetProgress();

    private void resetProgress() {
        progressBar.setVisibility(View.GONE);
        // Resetting to 0 lets the next page animate up from empty.
        progressBar.setProgress(0);
    }

    private void openAnalytics() {
        BelsatroAnalytic.create("web")
                .addTags("open", "close")
                .observeLifecycle(this);
    }

    private void onRequestError(int responseCode, String errorMessage) {
        if (getContext() == null) {
            return;
        }
        // The failure flag is set before the retry so that a reload from the retry skips the cache
        // interval.
        lastRequestFailed = true;
        checkConnectionAndRetry(responseCode);
    }

    private void openInBrowser(final String url) {
        logDebug("Open in browser!");
        Context context = getContext();
        if (context == null) {
            return;
        }
        if (!TextUtils.isEmpty(url)) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // The browser intent starts only when some activity resolves ACTION_VIEW, so a device
            // with no handler throws no ActivityNotFoundException. A null or empty URL is ignored.
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(intent);
            }
        }
    }


    /**
     * A non-empty URL always wins, and the HTML is loaded only when the URL is null or empty.
     */
    private void openWeb(String url, String html) {
        if(!TextUtils.isEmpty(url)){
            webEmbedView.loadUrl(url);
        }else{
            webEmbedView.loadEmbed(html);
        }

    }

    protected void reloadPage() {
        logDebug("reload web view");
        webView.reload();
    }

    private void refreshPage() {
        logDebug("Refreshing page!");
        webView.reload();
    }

    /**
     * Returns null until onCreateView has run.
     */
    protected WebView getWebView() {
        return webView;
    }
}
