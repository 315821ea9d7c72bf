package web;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebView;

import app.core.BelsatroSettings;
import app.log.Logger2;

/**
 * What the app's web views ask of a WebView besides loading: run script, pause and resume,
 * clear what it keeps, keep its cookies, and hand links to other apps.
 */
public abstract class WebViewControl {

    private static final String TAG = "WebViewControl";

    /**
     * Runs the script in the page; with arguments the script is a format for them.
     */
    public static void evaluateJavascript(WebView webView, String script, Object... args) {
        String code = args != null && args.length > 0 ? String.format(script, args) : script;
        webView.evaluateJavascript(code, null);
    }

    public static void evaluate(WebView webView, String script) {
        evaluateJavascript(webView, script);
    }

    /**
     * Pauses the page, its media included.
     */
    public static void pause(WebView webView) {
        webView.onPause();
    }

    public static void play(WebView webView) {
        webView.onResume();
    }

    public static void clearCache(WebView webView) {
        webView.clearCache(true);
    }

    public static void clearHistory(WebView webView) {
        webView.clearHistory();
    }

    /**
     * Keeps the cookies the page set, so they are there next time.
     */
    public static void afterPageLoad(WebView webView) {
        CookieManager.getInstance().flush();
    }

    /**
     * The full-screen view is gone: the web view takes its place and the focus back.
     */
    public static void afterCustomViewHidden(WebView webView) {
        webView.requestLayout();
        webView.requestFocus();
    }

    /**
     * A link leaves the app: the page's cookies are kept first.
     */
    public static void onOpenUrl(String url) {
        Logger2.logDebug(TAG, "Opening url[%s]", url);
        CookieManager.getInstance().flush();
    }

    /**
     * Opens the uri in the app that handles it, such as the browser.
     */
    public static void openExternally(Uri uri) {
        onOpenUrl(uri.toString());
        Context context = BelsatroSettings.getContext();
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger2.logInfoThrowable(e, TAG, "No app to open[%s]", uri);
        }
    }
}
