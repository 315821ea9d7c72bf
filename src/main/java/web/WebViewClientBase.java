/*
 * Decides which navigations leave the WebView. Both shouldOverrideUrlLoading variants reach
 * handleUrl. handleUrl first tries handleSpecialUri (external opening, content links, tel and
 * mailto), then a link intercept, and then blocks non-HTTP schemes. Regex rules loaded from app
 * data decide which web URLs open in the browser. When a page finishes, the listener is told, play
 * and fullscreen scripts may be injected, and history or cache are cleared as configured. Setters
 * return this for chaining.
 */
package web;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.content.BelsatroContentClickListener;
import app.core.BelsatroSettings;
import web.WebViewControl;
import app.log.Logger2;
import app.resources2.CacheHelpers;

import com.belsatro.sdk.db.realm.model.app.BelsatroAppData;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import util.ResultCallback;
import util.StringUtils;

/**
 * Base class for Belsatro WebView client
 */

public abstract class WebViewClientBase extends WebViewClient {

    /**
     * Receives the URL of each finished page.
     */
    private ResultCallback pageListener;
    /**
     * While true, the default, handleSpecialUri opens every non-null URI externally, so nothing
     * passed to handleUrl loads in the WebView.
     */
    private boolean overrideEnabled = true;
    /**
     * Stays set and clears the cache after every finished page.
     */
    private boolean clearCacheOnFinish = false;
    /**
     * One-shot: onPageFinished resets it after clearing history once.
     */
    private boolean clearHistoryOnFinish = false;
    private boolean pageLoading = false;
    /**
     * Set while the page's video should play; a page that finishes loading meanwhile starts it.
     */
    private boolean playing = false;
    /**
     * Set while fullscreen is done by the page itself: a page that finishes loading meanwhile shows
     * its video over the whole page.
     */
    private boolean forceJSFullscreen = false;
    /**
     * Regex strings from app data. While empty, shouldOpenInBrowser only honours the query flag.
     */
    private final Set whitelist = new HashSet();

    public WebViewClientBase() {
        // The whitelist fills only when the loader delivers app data; each delivery adds its rules
        // to the set.
        CacheHelpers.currentAppLoader()
                .setDataListener(appData -> loadWhitelist((BelsatroAppData) appData))
                .refresh();
    }

    private boolean handleSpecialUri(Uri uri) {
        if (uri == null) {
            // A null URI counts as handled, so the navigation is cancelled.
            return true;
        }
        boolean handled = false;
        // With overriding off, a URI still opens externally when its belsatro_open_in_browser
        // query parameter is true or it misses every whitelist rule.
        if (overrideEnabled || shouldOpenInBrowser(uri)) {
            handled = true;
            WebViewControl.openExternally(uri);
        }

        // Only hierarchical URIs are checked, because getQueryParameter throws
        // UnsupportedOperationException on opaque ones.
        if (!handled && uri.isHierarchical()) {
            String type = uri.getQueryParameter("ctype");
            String key = uri.getQueryParameter("ckey");

            if ("share".equalsIgnoreCase(type) && StringUtils.isNullOrEmpty(key)) {
                Bundle bundle = new Bundle();
                bundle.putString("intent_share_url", uri.toString());

                new BelsatroContentClickListener()
                        .setContentType("share")
                        .addExtras(bundle)
                        .openContent();

                handled = true;
            } else if (!TextUtils.isEmpty(type) && !TextUtils.isEmpty(key)) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("manage_subscription", true);

                BelsatroContentClickListener.fromLink(String.format("belsatro://%s/%s", type, key))
                        .addExtras(bundle)
                        .openContent();

                handled = true;
            }
        }

        // tel: and mailto: URIs are opaque. FLAG_ACTIVITY_NEW_TASK lets startActivity work from a
        // context that is not an activity.
        if (!handled && uri.isOpaque()) {
            String scheme = uri.getScheme();
            if ("tel".equals(scheme)) {
                Intent dial = new Intent(Intent.ACTION_DIAL, uri);
                dial.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                BelsatroSettings.getContext().startActivity(dial);
                handled = true;
            } else if ("mailto".equals(scheme)) {
                Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                BelsatroSettings.getContext().startActivity(intent);
                handled = true;
            }
        }
        Logger2.logDebug("BelsatroWebViewClient", "handle[%s] uri: %s", handled, uri);
        return handled;
    }

    private static boolean isHttpUri(Uri uri) {
        // Case-insensitive; a URI with no scheme is not HTTP.
        return "http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme());
    }

    private void loadWhitelist(BelsatroAppData appData) {
        if (appData == null) {
            return;
        }

        JSONObject customData = appData.getCustom_data();
        if (customData == null) {
            return;
        }

        // A missing web_wl key leaves the set as it was, and duplicate rules collapse because it
        // is a Set.
        JSONArray array = customData.optJSONArray("web_wl");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                String rule = array.optString(i);
                whitelist.add(rule);
            }
        }
    }

    private boolean shouldOpenInBrowser(Uri uri) {
        // Opaque URIs such as mailto: never go to the browser from here.
        if (uri == null || uri.isOpaque()) {
            return false;
        }

        if (uri.getBooleanQueryParameter("belsatro_open_in_browser", false)) {
            return true;
        }

        // if whitelist is set, we'll open the content in the browser if no match is found
        if (!whitelist.isEmpty()) {
            for (Object item : whitelist) {
                // Each rule is compiled on every call and may match anywhere in the full URI, as
                // find is used. A rule "/help/" keeps any URI containing that path inside, and an
                // invalid rule throws PatternSyntaxException.
                String rule = (String) item;
                Pattern pattern = Pattern.compile(rule);
                Matcher matcher = pattern.matcher(uri.toString());
                if (matcher.find()) {
                    return false;
                }
            }
        }

        // Reached with a non-empty whitelist only when no rule matched, so the URI goes to the
        // browser; an empty whitelist gives false.
        return !whitelist.isEmpty();
    }

    protected boolean handleUrl(Uri uri) {
        // Order matters: special handling first, then the link intercept, then blocking non-HTTP
        // URIs. The first that applies decides.
        boolean overrideUri = handleSpecialUri(uri);
        BelsatroContentClickListener listener = null;

        if (!overrideUri) {
            // The intercept is looked up only when nothing was handled, so it never runs for URIs
            // already opened elsewhere.
            listener = BelsatroUtil.link().getWebIntercept(uri);
        }

        if (overrideUri) {
            // override already handled
            Logger2.logDebug("BelsatroWebViewClient", "uri handling is overridden");
        } else if (listener != null) {
            listener.openContent();
            overrideUri = true;
        } else if (!isHttpUri(uri)) {
            Logger2.logInfo("BelsatroWebViewClient", "Override non HTTP URL[%s]", uri);
            overrideUri = true;
        }

        Logger2.logError("BelsatroWebViewClient", "internalShouldOverrideUrlLoading(): %s uri: %s", overrideUri, uri);

        return overrideUri;
    }

    public WebViewClientBase setClearHistory(boolean clear) {
        this.clearHistoryOnFinish = clear;

        return this;
    }

    public WebViewClientBase setClearCache(boolean clear) {
        this.clearCacheOnFinish = clear;

        return this;
    }

    public WebViewClientBase setPageListener(ResultCallback pageListener) {
        this.pageListener = pageListener;

        return this;
    }

    public WebViewClientBase setOverrideEnabled(boolean enabled) {
        this.overrideEnabled = enabled;

        return this;
    }

    public WebViewClientBase setUrlFilter(UrlFilter filter) {
        return this;
    }

    public WebViewClientBase setPlaying(boolean playing) {
        this.playing = playing;

        return this;
    }

    public WebViewClientBase setForceJSFullscreen(boolean force) {
        this.forceJSFullscreen = force;

        return this;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        Logger2.logDebug("BelsatroWebViewClient", "onPageFinished: %s", url);
        if (pageListener != null) {
            // The listener runs before super and before any scripts are injected.
            pageListener.onResult(url);
        }

        super.onPageFinished(view, url);
        pageLoading = false;

        // The video element may appear only after the page has loaded: the play script waits for it,
        // and the style applies to it whenever it comes.
        if (playing) {
            // Injected after every finished page while playing is set, including later
            // navigations.
            WebViewControl.evaluate(view, "(function(){function go(){var v=document.querySelector('video');if(v){v.play();}return v;}"
                    + "if(!go()){var o=new MutationObserver(function(){if(go()){o.disconnect();}});o.observe(document.body,{childList:true,subtree:true});}})();");
        }
        if (forceJSFullscreen) {
            // z-index 2147483647 is the largest 32-bit integer, keeping the video above
            // everything. A new style element is appended on each finished page.
            WebViewControl.evaluate(view, "(function(){var s=document.createElement('style');"
                    + "s.textContent='video{position:fixed!important;left:0;top:0;width:100%!important;height:100%!important;z-index:2147483647;background:#000;}';"
                    + "document.head.appendChild(s);})();");
        }

        if (clearHistoryOnFinish) {
            // History clearing takes the place of afterPageLoad for that one page.
            clearHistoryOnFinish = false;
            WebViewControl.clearHistory(view);
        } else {
            WebViewControl.afterPageLoad(view);
        }

        if (clearCacheOnFinish) {
            WebViewControl.clearCache(view);
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        Logger2.logDebug("BelsatroWebViewClient", "onPageStarted: %s", url);
        pageLoading = true;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, final String stringUrl) {
        Logger2.logDebug("BelsatroWebViewClient", "shouldOverrideUrlLoadingStringUrl[%s]: %s", "string", stringUrl);
        if (TextUtils.isEmpty(stringUrl)) {
            // Empty URLs are cancelled rather than loaded.
            return true;
        }

        Uri uri = Uri.parse(stringUrl);
        if (uri == null) {
            return true;
        }

        return handleUrl(uri);
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, final WebResourceRequest request) {
        Uri uri = request.getUrl();
        Logger2.logDebug("BelsatroWebViewClient", "shouldOverrideUrlLoading[%s]: %s", "request", uri);

        // this applies to HTTP redirects
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && request.isRedirect()) {
            Logger2.logDebug("BelsatroWebViewClient", "redirect: %s", uri);
            // only non HTTP redirects are overridden
            return !isHttpUri(request.getUrl());
        }

        // loads without a user gesture are never overridden
        if (!request.hasGesture()) {
            Logger2.logInfo("BelsatroWebViewClient", "Not overriding non gesture url load");
            return false;
        }

        // Only gesture-driven loads that are not redirects reach handleUrl here, whereas the
        // String variant passes every non-empty URL.
        return handleUrl(uri);
    }

    /**
     * A marker type with no methods, accepted by setUrlFilter.
     */
    public static interface UrlFilter {

    }

}
