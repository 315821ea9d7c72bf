/*
 * Hosts a WebView that shows either an HTML embed snippet or a URL, sizes itself from that content
 * and reports video playback to analytics. setContent, loadEmbed and loadUrl apply style, ask
 * WebEmbedHelper to identify the source, then load an override URI, the raw HTML with a base URL,
 * or the plain URL. Once a page finishes, injected scripts poll the body height and hook video
 * elements, and they call back through the JavaScript bridge methods, which post layout changes to
 * the main thread. The widthFixed, heightFixed and awaitingEmbedResize flags are shared by those
 * callbacks, applySize and onMeasure, which fills wrap-content sides with a 9:16 default or the
 * helper's aspect ratio. Lifecycle hooks report video progress on pause, flush cookies on stop and
 * reset the view on destroy.
 */
package com.belsatro.sdk.util.view.web;

import com.belsatro.sdk.R;
import webtools.AspectRatioHelper;
import web.WebViewControl;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LifecycleOwner;

import app.core.BelsatroSettings;
import app.log.Logger2;
import app.resources2.ResourceIds;
import app.resources2.StringRes;

import com.belsatro.sdk.db.realm.model.article.BelsatroRectangle;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.article.BelsatroWebContent;
import com.belsatro.sdk.service.analytics.AnalyticBuilder;
import com.belsatro.sdk.service.analytics.BelsatroAnalytic;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.view.BelsatroLifecycleFrameLayout;

import events.WorkService;

import util.StringUtils;

import web.EmbedChromeClient;
import web.WebViewClientBase;

public class BelsatroWebEmbedView extends BelsatroLifecycleFrameLayout {

    private static final String TAG = "BelsatroWebEmbedView";

    /**
     * Assigned from the inflated layout only after the web view is found, so it stays null in edit
     * mode or when the layout has no web view.
     */
    protected ProgressBar progressBar;
    protected WebView webView;

    private WebViewClientBase webViewClient;
    private EmbedChromeClient webChromeClient;

    /**
     * Decides which embeds and URLs are accepted, and holds the width-to-height ratio that
     * updateAspectRatio stores and onMeasure reads back.
     */
    protected final AspectRatioHelper aspectRatioHelper = new AspectRatioHelper();

    /**
     * Set by loadEmbed and cleared by loadUrl, reset2, page finish or the first onMeasure that
     * finds a ratio, so the ratio-based resize runs at most once per embed load.
     */
    private boolean awaitingEmbedResize;
    /**
     * These flags mark a side that already has a concrete size, from applySize, the 9:16 default
     * or the ratio pass, so onMeasure does not recompute it on later passes.
     */
    private boolean widthFixed;
    private boolean heightFixed;
    /**
     * When false, handleTouch consumes drag moves so the web content does not scroll.
     */
    private boolean scrollingEnabled = false;

    /**
     * When true, setProgressVisible ignores every request, so the spinner stays hidden.
     */
    private boolean progressSuppressed = false;

    /**
     * Parses the current embed HTML or URL and supplies platform, embed id, override URI, source
     * URI and base URL; reset2 clears it.
     */
    private final WebEmbedHelper embedSource = new WebEmbedHelper();

    public BelsatroWebEmbedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The web view, its clients and the bridge are built during construction, so they exist
        // before any load call.
        initWebView();
    }

    //<editor-fold defaultstate="collapsed" desc="Event handling">

    @JavascriptInterface
    public void notifyJsOrientation(int orientationAngle) {
        // Called from page script through the bridge; forwards the angle to the chrome client
        // created in initWebView.
        webChromeClient.onOrientationChanged(orientationAngle);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (webView != null) {
            // Sets the initial zoom to the display density in percent, for example density 2.75
            // gives 275, so one CSS pixel maps onto one dp after a configuration change.
            webView.setInitialScale((int) (BelsatroSettings.getContext().getResources().getDisplayMetrics().density * 100.0f));
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // This first pass measures the children, so the web view's measured width and height are
        // available for the sizes derived below.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (webView != null) {

            // Both checks read this view's own layout params, not the web view's, and missing
            // params count as wrap content.
            final boolean wrapWidth = isWrapWidth();
            final boolean wrapHeight = isWrapHeight();

            // Example: a measured height of 1600 gives width (int)(1600 * 0.5625) = 900, a 9:16
            // portrait box; the flag stops later passes from recomputing it.
            if (wrapWidth && !widthFixed) {
                final float forcedHeight = webView.getMeasuredHeight();

                // default 9:16 ratio
                webView.getLayoutParams().width = (int) (forcedHeight * 0.5625f);
                widthFixed = true;
            }

            // Example: a measured width of 1080 gives height (int)(1080 / 0.5625) = 1920.
            if (wrapHeight && !heightFixed) {
                final float forcedWidth = webView.getMeasuredWidth();

                // default 9:16 ratio
                webView.getLayoutParams().height = (int) (forcedWidth / 0.5625f);
                heightFixed = true;
            }

            // Runs only after updateAspectRatio has stored a ratio, and the flag is cleared first,
            // so this block runs once per embed load.
            if (awaitingEmbedResize && aspectRatioHelper.hasRatio()) {
                awaitingEmbedResize = false;

                final float forcedWidth = webView.getMeasuredWidth();
                final float forcedHeight = webView.getMeasuredHeight();
                final float ratio = aspectRatioHelper.getRatio();

                // Only the wrap-content sides follow the ratio; for example ratio 1.5 with a
                // measured width of 900 sets the height to 600.
                if (ratio > 0 && (wrapWidth || wrapHeight)) {
                    if (wrapWidth) {
                        webView.getLayoutParams().width = (int) (forcedHeight * ratio);
                        widthFixed = true;
                    }

                    if (wrapHeight) {
                        webView.getLayoutParams().height = (int) (forcedWidth / ratio);
                        heightFixed = true;
                    }
                }
            }
        }
        // Measures again because the web view's layout params may have changed above; without this
        // the new sizes would wait for the next layout pass.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @JavascriptInterface
    public void resizeWithWidth(final float jsWidthDp) {
        // Bridge calls arrive off the main thread, so the layout change is posted to the main
        // thread.
        Logger2.logDebug(TAG, "resizeWithWidth: %s", jsWidthDp);
        WorkService.runOnMain(() -> applyWidth(jsWidthDp)
        );
    }

    @JavascriptInterface
    public void resizeWithHeight(final float jsHeightDp) {
        // Heights under 1dp, such as those of an empty body, are ignored so the view does not
        // collapse.
        if (jsHeightDp < 1.0f) {
            return;
        }

        Logger2.logDebug(TAG, "resizeWithHeight: %s", jsHeightDp);
        WorkService.runOnMain(() -> applyHeight(jsHeightDp)
        );
    }

    @JavascriptInterface
    public void onVideoAnalyticEvent(boolean paused, double currentTime, double duration) {
        // Builds one video_embed event per call; the url prefers the helper's override URI over
        // its source URI and is left out when both are null.
        final String platform = embedSource.getPlatform();
        final AnalyticBuilder analytics = BelsatroAnalytic.create("video_embed")
                .addTags(paused ? "start" : "end");

        Uri uri = embedSource.getUriOverride();
        if (uri == null) {
            uri = embedSource.getSourceUri();
        }
        if(uri != null){
            analytics.addString("url", uri.toString());
        }

        if (!StringUtils.isNullOrEmpty(platform)) {
            analytics.addString("id", embedSource.getEmbedId())
                    .addString("service", platform);
        }

        // Percent watched is capped at 100: currentTime 30 of duration 120 gives 25. A NaN
        // duration fails the greater-than-zero test, so watched and length are left out.
        if (duration > 0) {
            analytics.addInt("watched", Math.min((int) ((currentTime / duration) * 100), 100))
                    .addInt("length", (int) duration);
        }

        analytics.send();
        Logger2.logDebug(TAG, "onVideoAnalyticEvent(%s, %s, %s) platform[%s] id[%s] watched[%s]", paused, currentTime, duration, embedSource.getPlatform(), embedSource.getEmbedId(), (int) ((currentTime / duration) * 100));
    }

    @Override
    public void onPause(@NonNull LifecycleOwner owner) {
        // Asks the page for each video's current progress before the base class handles the pause.
        reportVideoEndAnalytics();
        super.onPause(owner);
        Logger2.logDebug(TAG, "onPause()");
    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        super.onStop(owner);
        Logger2.logDebug(TAG, "onStop()");
        // CookieManager.flush writes in-memory cookies to persistent storage, so they are kept if
        // the process ends after stop.
        flushCookies();
    }

    private boolean handleTouch(View v, MotionEvent m) {
        // Non-move events, and all events while scrolling is enabled, go to the web view; moves
        // are consumed while scrolling is off, so taps still work but drags do nothing.
        if (scrollingEnabled || m.getAction() != MotionEvent.ACTION_MOVE) {
            return webView.onTouchEvent(m);
        }
        return true;
    }
    //</editor-fold>

    /**
     * Internal initialization call
     * Inflates layout and setups the web view inside
     */
    private void initWebView() {
        // In the layout editor preview nothing is inflated, so webView and progressBar stay null
        // and the methods that check webView for null do nothing.
        if (isInEditMode()) {
            return;
        }

        LayoutInflater.from(getContext()).inflate(R.layout.webEmbedLayout, this, true);
        webView = findViewById(R.id.webView);
        // A layout without the web view id leaves the clients, settings and bridge unset.
        if (webView == null) {
            return;
        }

        String userAgent = BelsatroSettings.getResourceString(R.string.userAgent);
        if (!StringUtils.isNullOrEmpty(userAgent)) {
            // Appends the configured token to the stock user agent rather than replacing it,
            // giving the default agent, a space, then the token.
            webView.getSettings().setUserAgentString(String.format("%s %s", webView.getSettings().getUserAgentString(), userAgent));
        }

        progressBar = findViewById(R.id.progressBar);

        // Starting height in pixels, used until content or style supplies a size.
        webView.getLayoutParams().height = 400;
        // Touches go through handleTouch so that scrollingEnabled is honoured.
        webView.setOnTouchListener((v, m) -> handleTouch(v, m));

        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);

        // The scripts are injected on page finish because they need the loaded DOM; the pending
        // ratio resize is dropped here, so onMeasure stops waiting for it once the page is up.
        webViewClient = new WebViewClientBase() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                setProgressVisible(false);
                awaitingEmbedResize = false;

                if (isWrapHeight()) {
                    observeContentHeight(400);
                }

                injectVideoListeners();
                flushCookies();
            }
        };

        // Height polling is stopped when a custom view is shown and started again with the same
        // 400 argument when it is hidden.
        webChromeClient = new EmbedChromeClient(this) {

            @Override
            public void onHideCustomView() {
                super.onHideCustomView();
                observeContentHeight(400);
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                clearResizeTimer();
                super.onShowCustomView(view, callback);
            }

        }.setCustomViewContainer(this);

        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(webChromeClient);

        // JavaScript is required for the bridge and for the injected resize and video scripts.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAllowContentAccess(true);

        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);

        // The page itself may use file and content access, but pages loaded from file URLs may not
        // read other files or other origins.
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);

        // Pinch zoom stays available while the on-screen zoom buttons are hidden.
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);

        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

        webView.getSettings().setGeolocationEnabled(true);
        webView.getSettings().setGeolocationDatabasePath(BelsatroSettings.getContext().getFilesDir().getPath());

        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        webView.getSettings().setMinimumFontSize(6);

        webView.getSettings().setMediaPlaybackRequiresUserGesture(true);

        // Exposes the @JavascriptInterface methods to page script under this name, which every
        // injected script calls.
        webView.addJavascriptInterface(this, "BelsatroWebEmbedView");

        // Transparent until applyStyle sets a background color on the web view.
        webView.setBackgroundColor(Color.TRANSPARENT);

        CookieManager cookieManager = CookieManager.getInstance();
        if (cookieManager != null) {
            cookieManager.setAcceptCookie(true);
            // Whether third-party cookies are accepted comes from a boolean resource rather than
            // being fixed here.
            cookieManager.setAcceptThirdPartyCookies(webView, BelsatroSettings.getResourceBoolean(R.bool.acceptThirdPartyCookies));
        }

        // Hands reset2 to the base class as its destroy callback, so a destroyed view is blanked
        // and its state cleared.
        setDestroyCallback(this :: reset2);
    }

    //<editor-fold defaultstate="collapsed" desc="Load and relative functions">

    /**
     * Internal load data call
     *
     * @param embedString data to pass to the web view
     */
    private void internalLoadData(String embedString) {
        // The helper parses the HTML first, because its result decides both the client's override
        // mode and whether an override URI replaces the HTML.
        if (webView != null) {
            embedSource.loadHtml(embedString);
            webViewClient.setOverrideEnabled(embedSource.isIdentified());

            final Uri uriOverride = embedSource.getUriOverride();
            if (uriOverride != null) {
                Logger2.logDebug(TAG, "internalLoadData Uri: %s", uriOverride);
                webView.loadUrl(uriOverride.toString());
                return;
            }

            final String baseUrl = embedSource.getBaseUrl();
            // A base URL lets relative links and scripts in the snippet resolve; with a null base
            // the page loads under about:blank.
            webView.loadDataWithBaseURL(baseUrl, embedString, "text/html", "UTF-8", null);
            Logger2.logDebug(TAG, "internalLoadData baseUrl[%s] embedCode: %s", baseUrl, embedString);
        }
    }

    /**
     * Internal url load call
     *
     * @param url url location
     */
    private void internalLoad(String url) {
        if (webView != null) {
            // Load order is the override URI, then the helper's source URI, and only then the raw
            // string, so a recognized URL may be loaded in another form.
            embedSource.identifyUrl(url);
            webViewClient.setOverrideEnabled(embedSource.isIdentified());

            Uri targetUri = embedSource.getUriOverride();
            if (targetUri == null) {
                targetUri = embedSource.getSourceUri();
            }

            if (targetUri != null) {
                Logger2.logDebug(TAG, "internalLoad Uri: %s", targetUri);
                webView.loadUrl(targetUri.toString());
            } else {
                Logger2.logDebug(TAG, "internalLoad url: %s", url);
                webView.loadUrl(url);
            }
        }
    }

    protected boolean isWrapWidth() {
        final ViewGroup.LayoutParams localLayoutParams = getLayoutParams();
        // A view without layout params yet is treated as wrapping, so the sizing logic still
        // applies before it is attached.
        return localLayoutParams == null || localLayoutParams.width == ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    protected boolean isWrapHeight() {
        final ViewGroup.LayoutParams localLayoutParams = getLayoutParams();
        return localLayoutParams == null || localLayoutParams.height == ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    private void applyHeight(float jsHeightDp) {
        if (webView == null) {
            return;
        }

        // convert the reported dp height to pixels
        int pixelHeight = (int) Math.ceil(BelsatroSettings.getContext().getResources().getDisplayMetrics().density * jsHeightDp);

        // Example: density 2.625 and 100.5dp give ceil(263.81) = 264 pixels; an unchanged height
        // stops here without a relayout.
        if (webView.getHeight() == pixelHeight) {
            return;
        }

        ViewGroup.LayoutParams localLayoutParams;

        // Only a wrap-height view takes the reported height, and its width is then set to match
        // parent; a view fixed on both sides fills its parent, and one that wraps only its width
        // is left alone.
        if (isWrapHeight()) {
            localLayoutParams = webView.getLayoutParams();
            if (localLayoutParams != null && localLayoutParams.height == pixelHeight) {
                return;
            }

            if (localLayoutParams == null) {
                localLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, pixelHeight);
            } else {
                localLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                localLayoutParams.height = pixelHeight;
            }

            webView.setLayoutParams(localLayoutParams);

        } else if (!isWrapWidth()) {
            fillParentLayout();
        }

        // The layout request applies the new params, and updateAspectRatio stores the resulting
        // ratio for onMeasure's embed pass.
        requestLayout();
        updateAspectRatio();
    }

    private void applyWidth(float jsWidthDp) {
        if (webView == null) {
            return;
        }

        // convert the reported dp width to pixels
        int pixelWidth = (int) Math.ceil(BelsatroSettings.getContext().getResources().getDisplayMetrics().density * jsWidthDp);

        // Mirrors applyHeight with the axes swapped: a wrap-width view takes the pixel width and a
        // match-parent height.
        if (webView.getWidth() == pixelWidth) {
            return;
        }

        ViewGroup.LayoutParams localLayoutParams;

        if (isWrapWidth()) {
            localLayoutParams = webView.getLayoutParams();
            if (localLayoutParams != null && localLayoutParams.width == pixelWidth) {
                return;
            }

            if (localLayoutParams == null) {
                localLayoutParams = new ViewGroup.LayoutParams(pixelWidth, ViewGroup.LayoutParams.MATCH_PARENT);
            } else {
                localLayoutParams.width = pixelWidth;
                localLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            }

            webView.setLayoutParams(localLayoutParams);

        } else if (!isWrapHeight()) {
            fillParentLayout();
        }

        requestLayout();
        updateAspectRatio();
    }

    /**
     * Main css/style update, applies background color,
     * fixed width and height along with padding and margins
     *
     * @param style css data from defined content
     */
    public void applyStyle(@Nullable BelsatroStyle style) {
        // Defaults used when style is null or a field is empty: white background, no padding or
        // margin, and no forced size.
        int bgColor = Color.WHITE;
        int forcedWidth = 0;
        int forcedHeight = 0;

        BelsatroRectangle padding = null;
        BelsatroRectangle margin = null;

        if (style != null) {
            String sBgColor = style.getBackground_color();
            if (!TextUtils.isEmpty(sBgColor)) {
                bgColor = BelsatroUtil.color().hexToColor(sBgColor);
            }

            forcedWidth = style.getWidth();
            forcedHeight = style.getHeight();

            padding = style.getPadding();
            margin = style.getMargin();
        }

        BelsatroUtil.view(webView)
                .applyPadding(padding)
                .applyMargin(margin)
                .setBackgroundColor(bgColor);

        // Only a nonzero side triggers applySize; when both are zero the current layout params and
        // fixed flags are kept.
        if (forcedWidth != 0 || forcedHeight != 0) {
            applySize(forcedWidth, forcedHeight);
        }
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Resize and sizing functions">
    private void applySize(int forcedWidth, int forcedHeight) {
        if (webView == null) {
            return;
        }

        Logger2.logDebug(TAG, "applySize[%s, %s]", forcedWidth, forcedHeight);

        // A positive value fixes that side; otherwise the side is unfixed and, if this view wraps,
        // gets 225dp wide or 400dp tall. Example: applySize(0, 600) on a wrapping view gives 225dp
        // in pixels by 600 pixels.
        final ViewGroup.LayoutParams layoutParams = webView.getLayoutParams();
        if (layoutParams != null) {
            if (forcedWidth > 0) {
                widthFixed = true;
                layoutParams.width = forcedWidth;
            } else {
                widthFixed = false;
                if (isWrapWidth()) {
                    layoutParams.width = BelsatroUtil.view().dpToPx(225.0f);
                }
            }

            if (forcedHeight > 0) {
                heightFixed = true;
                layoutParams.height = forcedHeight;
            } else {
                heightFixed = false;
                if (isWrapHeight()) {
                    layoutParams.height = BelsatroUtil.view().dpToPx(400.0f);
                }
            }

        } else {
            // Without layout params nothing is sized, and both sides are left free for onMeasure
            // to fill.
            widthFixed = heightFixed = false;
        }
    }

    protected void observeContentHeight(final int defaultHeight) {
        if (webView == null) {
            return;
        }

        clearResizeTimer();

        // observe content height change and notify native side
        final String sizeCheckCode = "function onElementHeightChange(elm, callback) {\n" +
                "    var sizeCheckInterval = %d;\n" +
                "    var lastHeight = elm.clientHeight, newHeight;\n" +
                "    (function run() {\n" +
                "        newHeight = elm.clientHeight;\n" +
                "        if (lastHeight != newHeight) {\n" +
                "            callback();\n" +
                "        }\n" +
                "        lastHeight = newHeight;\n" +
                "        if (elm.onElementHeightChangeTimer) {\n" +
                "            clearTimeout(elm.onElementHeightChangeTimer);\n" +
                "        }\n" +
                "        elm.onElementHeightChangeTimer = setTimeout(run, sizeCheckInterval);\n" +
                "    })();\n" +
                "}\n" +
                "onElementHeightChange(document.body, function () {\n" +
                "BelsatroWebEmbedView.resizeWithHeight(\n" +
                "        (document.body.clientHeight\n" +
                "            + parseFloat(window.getComputedStyle(document.body).getPropertyValue('margin-top'))\n" +
                "            + parseFloat(window.getComputedStyle(document.body).getPropertyValue('margin-bottom'))\n" +
                "            + parseFloat(window.getComputedStyle(document.body).getPropertyValue('padding-top'))\n" +
                "            + parseFloat(window.getComputedStyle(document.body).getPropertyValue('padding-bottom'))));\n" +
                "});";
        // The script polls document.body.clientHeight on a timer whose interval is the %d
        // placeholder, and on each change reports the height plus vertical margins and paddings,
        // for example 300 + 8 + 8 + 0 + 0 = 316; defaultHeight is passed to WebViewControl with
        // the script.
        WebViewControl.evaluateJavascript(webView, sizeCheckCode, defaultHeight);
    }

    protected void updateAspectRatio() {
        if (webView == null) {
            return;
        }

        final ViewGroup.LayoutParams layoutParams = webView.getLayoutParams();

        float width, height;
        // MATCH_PARENT and WRAP_CONTENT are negative constants, so a side not set in pixels falls
        // back to its measured size below.
        if (layoutParams != null) {
            width = layoutParams.width;
            height = layoutParams.height;
        } else {
            height = width = 0;
        }

        if (width <= 0) {
            width = webView.getMeasuredWidth();
        }

        if (height <= 0) {
            height = webView.getMeasuredHeight();
        }

        // Without a positive width and height the stored ratio is left unchanged; for example 900
        // by 1600 stores 0.5625.
        if (width <= 0 || height <= 0) {
            return;
        }

        final float ratio = width / height;
        aspectRatioHelper.setRatio(ratio);
    }

    protected void clearResizeTimer() {
        if (webView == null) {
            return;
        }

        WebViewControl.evaluateJavascript(webView, "clearTimeout(elm.onElementWidthChangeTimer);");
    }

    public void fillParentLayout() {
        if (webView == null) {
            return;
        }

        // Both sides become match parent, and params are created when none exist.
        ViewGroup.LayoutParams localLayoutParams = webView.getLayoutParams();

        if (localLayoutParams == null) {
            localLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        } else {
            localLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            localLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        }

        webView.setLayoutParams(localLayoutParams);
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Video analytics related">

    /**
     * Inject Javascript function which will attach itself to any video element listener
     */
    private void injectVideoListeners() {
        if (webView != null) {
            // The script waits, through a MutationObserver on the body, until a video element
            // exists, then adds play and pause listeners to every video present at that moment, so
            // videos added later get none; play reports true and pause reports false as the first
            // argument.
            WebViewControl.evaluateJavascript(webView, "" +
                    "function waitForElm(selector) {" +
                    "                return new Promise(resolve => {" +
                    "                    if (document.querySelector(selector)) {" +
                    "                        return resolve(document.querySelector(selector));" +
                    "                    }" +
                    "                    const observer = new MutationObserver(mutations => {" +
                    "                        if (document.querySelector(selector)) {" +
                    "                            resolve(document.querySelector(selector));" +
                    "                            observer.disconnect();" +
                    "                        }" +
                    "                    });" +
                    "                    observer.observe(document.body, {" +
                    "                        childList: true," +
                    "                        subtree: true" +
                    "                    });" +
                    "                });" +
                    "            }" +
                    "            waitForElm('video').then((elm) => {" +
                    "                var videos = document.getElementsByTagName('video');" +
                    "                for (var i = 0; i < videos.length; i++) {" +
                    "                    var videoElement = videos[i];" +
                    "                    videoElement.addEventListener('play', function() { BelsatroWebEmbedView.onVideoAnalyticEvent(true, videoElement.currentTime, videoElement.duration);" +
                    "                    });" +
                    "                    videoElement.addEventListener('pause', function() {BelsatroWebEmbedView.onVideoAnalyticEvent(false, videoElement.currentTime, videoElement.duration);" +
                    "                    });" +
                    "                }" +
                    "            });" +
                    "");
        }
    }

    /**
     * Report current progress of video to analytics
     */
    private void reportVideoEndAnalytics() {
        if (webView == null) {
            return;
        }

        // Sends one analytic event per video on the page, passing each element's paused state,
        // current time and duration to onVideoAnalyticEvent.
        WebViewControl.evaluateJavascript(webView, "" +
                "      function getVideoEndAnalytics() {" +
                "                var videos = document.getElementsByTagName('video');" +
                "                for (var i = 0; i < videos.length; i++) {" +
                "                    var videoElement = videos[i];" +
                "BelsatroWebEmbedView.onVideoAnalyticEvent(videoElement.paused, videoElement.currentTime, videoElement.duration);" +
                "                }" +
                "            };" +
                "" +
                "            getVideoEndAnalytics();" +
                "");

    }
    //</editor-fold>

    public void setScrollingEnabled(boolean scrollingEnabled) {
        this.scrollingEnabled = scrollingEnabled;
    }

    public void setProgressSuppressed(boolean progressSuppressed) {
        this.progressSuppressed = progressSuppressed;
        // Turning suppression on hides the bar at once; turning it off leaves the bar hidden until
        // the next setProgressVisible(true).
        if (progressSuppressed) {
            progressBar.setVisibility(View.GONE);
        }
    }

    public void injectStyle(String sourceStyle) {
        // The style is sent as a javascript: URL through internalLoad, so it is appended to the
        // current page's head; Base64 keeps quotes and line breaks in the CSS from breaking the JS
        // string literal.
        String js = "javascript:(function() {" +
                "var parent = document.getElementsByTagName('head').item(0);" +
                "var style = document.createElement('style');" +
                "style.type = 'text/css';" +
                // Have the browser BASE64-decode the style sheet
                "style.innerHTML = window.atob('" + Base64.encodeToString(sourceStyle.getBytes(), Base64.NO_WRAP) + "');" +
                "parent.appendChild(style)" +
                "})()";

        internalLoad(js);
    }

    public void setProgressVisible(boolean visible) {
        if (progressSuppressed) {
            return;
        }

        progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Apply required fields to view such as load content url, applied styles and sets layout size
     *
     * @param webTarget webView content focused
     */
    public void setContent(@Nullable final BelsatroWebContent webTarget) {
        String embedCode = null;
        String url = null;

        if (webTarget != null) {
            embedCode = webTarget.getEmbed();
            url = webTarget.getUrl();
        }

        // Style is applied before loading so forced sizes are in the layout params before the page
        // starts measuring; a null target resets style to its defaults.
        applyStyle((webTarget != null ? webTarget.getStyle() : null));

        // load from the content
        if (!TextUtils.isEmpty(embedCode)) {
            // Embed code wins over the URL when both are set; with neither, reset2 blanks the
            // view.
            loadEmbed(embedCode);

        } else if (!TextUtils.isEmpty(url)) {
            loadUrl(url);

        } else {
            reset2();
        }
    }

    /**
     * Load html data embed to the web view
     *
     * @param embedCode embed html data
     */
    public void loadEmbed(final String embedCode) {
        // The spinner is shown before validation, so each exit below either hides it or leaves
        // that to page finish.
        setProgressVisible(true);

        if (StringUtils.isNullOrEmpty(embedCode)) {
            reset2();
            return;
        }

        // An unsupported embed leaves whatever the web view currently shows.
        if (!aspectRatioHelper.isEmbedSupported(embedCode)) {
            setProgressVisible(false);
            return;
        }

        // Set before loading so onMeasure can size wrapping sides from the ratio once it is known.
        awaitingEmbedResize = true;
        internalLoadData(embedCode);
    }

    /**
     * Loads the web view for given url location
     *
     * @param url webpage location
     */
    public void loadUrl(final String url) {
        // URL loads take their size from reported content, not from the embed ratio.
        awaitingEmbedResize = false;
        setProgressVisible(true);
        // Runs before the empty check and returns on its own for an empty URL.
        clearCacheByInterval(url);

        if (TextUtils.isEmpty(url)) {
            reset2();
            return;
        }

        if (!aspectRatioHelper.isUrlSupported(url)) {
            setProgressVisible(false);
            return;
        }

        Logger2.logDebug(TAG, "loadUrl: %s", url);
        internalLoad(url);
    }

    /**
     * Clear internal state, apply style changes, clear view and set progress bar invisible
     */
    public void reset2() {
        Logger2.logDebug(TAG, "reset()");
        awaitingEmbedResize = false;
        applyStyle(null);
        aspectRatioHelper.clear();
        embedSource.reset();
        // The helper has just been cleared, so about:blank is run through internalLoad from a
        // clean state.
        internalLoad("about:blank");
        setProgressVisible(false);
    }

    private void clearCacheByInterval(String url) {
        if (StringUtils.isNullOrEmpty(url) || webView == null) {
            return;
        }

        final Uri uri = Uri.parse(url);
        if (uri != null && uri.isHierarchical()) {
            // The cclear value controls clearing: below 1 clears the cache now; otherwise the time
            // of the last clear, stored under the URL with its query removed, is passed to
            // shouldUpdate with the interval.
            final String clearParam = uri.getQueryParameter("cclear");

            if (StringUtils.isNullOrEmpty(clearParam)) {
                return;
            }

            // A non-numeric value makes Long.parseLong throw NumberFormatException, which
            // propagates out of loadUrl.
            final long interval = Long.parseLong(clearParam);
            final String cleanUri = uri.buildUpon().clearQuery().build().toString();

            Logger2.logDebug(TAG, "WebView clear interval: %s clearedUri: %s", BelsatroUtil.time().logTime(interval), cleanUri);

            if (interval < 1) {
                Logger2.logError(TAG, "webView.clearCache()");
                webView.clearCache(true);
                // Storing the time here lets a later nonzero interval measure from this clear.
                BelsatroSettings.getPreferences().putLong(cleanUri, BelsatroUtil.time().getMsNow());

            } else {
                final long cleanedUpdate = BelsatroSettings.getPreferences().getLong(cleanUri, 0L);

                if (BelsatroUtil.time().shouldUpdate(TAG, cleanedUpdate, interval)) {
                    Logger2.logError(TAG, "webView.clearCache()");
                    BelsatroSettings.getPreferences().putLong(cleanUri, BelsatroUtil.time().getMsNow());
                    webView.clearCache(true);
                }
            }
        }
    }

    private void flushCookies() {
        CookieManager cookieManager = CookieManager.getInstance();
        if (cookieManager == null) {
            return;
        }

        cookieManager.flush();
    }

    //<editor-fold defaultstate="collapsed" desc="Getters for views">
    public EmbedChromeClient getWebChromeClient() {
        // These return the clients and web view created in initWebView, which are null in edit
        // mode.
        return webChromeClient;
    }

    public WebView getWebView() {
        return webView;
    }

    public WebViewClientBase getWebViewClient() {
        return webViewClient;
    }
    //</editor-fold>
}
