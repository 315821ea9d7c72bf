/*
 * Keeps a table of web intercepts keyed by id and turns a matching URI into a click listener. The
 * listener opens internal content, a redirect or the web page, or returns a blacklist marker. The
 * class also classifies URLs as video or MP4 links. loadWebIntercepts must run first: it clears
 * the table, reads bundled intercepts from a raw JSON array, then asks the current app loader for
 * AppData whose custom data may add more. Entries are stored by id, so a later entry with the same
 * id replaces an earlier one, and AppData intercepts override bundled ones.
 */
package com.belsatro.sdk.util.engine;

import com.belsatro.sdk.R;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import util.StringUtils;

import com.belsatro.sdk.db.realm.BelsatroRealm;
import com.belsatro.sdk.db.realm.model.app.BelsatroAppData;

import com.google.gson.Gson;

import app.log.Logger2;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import com.google.gson.stream.JsonReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.resources2.CacheHelpers;
import app.resources2.SingleResourceId;

import app.content.BelsatroContentClickListener;

public class SimpleLinkEngine {

    private static final String TAG = "SimpleLinkEngine";

    /**
     * These authority patterns must match the whole authority through String.matches. The optional
     * leading group allows subdomains such as www or m.
     */
    private static final String YOUTUBE_AUTHORITY = "(.+[.])?youtube[.].+";
    private static final String YOUTU_BE_AUTHORITY = "(.+[.])?youtu[.]be+";
    private static final String VIMEO_AUTHORITY = "(.+[.])?vimeo[.].+";

    private static final String JSON_KEY_WEB_INTERCEPT = "web_intercepts";

    /**
     * Web intercept data mapped by intercept id.
     */
    private final Map<String, WebInterceptData> webInterceptDataMap = new HashMap<>();

    SimpleLinkEngine() {}

    /**
     * Null entries are skipped, and an existing entry with the same id is replaced.
     */
    private void addWebIntercept(WebInterceptData interceptData) {
        if(interceptData != null) {
            webInterceptDataMap.put(interceptData.getId(), interceptData);
            Logger2.logDebug(TAG,"InterceptData: %s", interceptData.getId());
        }
    }

    /**
     * Does nothing when AppData, its custom data or its web_intercepts key is missing. A JSON
     * error stops the loop at that element, but intercepts added before it stay.
     */
    private void addAppDataIntercepts(BelsatroAppData appData) {
        if (appData == null) return;
        JSONObject customData = appData.getCustom_data();
        if (customData == null || !customData.has(JSON_KEY_WEB_INTERCEPT)) return;
        Gson gson = BelsatroRealm.getGsonParser();
        try {
            JSONArray jsonArray = customData.getJSONArray(JSON_KEY_WEB_INTERCEPT);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject intercept = jsonArray.getJSONObject(i);
                String interceptStr = intercept.toString();
                WebInterceptData data = (WebInterceptData) gson.fromJson(interceptStr, WebInterceptData.class);
                addWebIntercept(data);
            }
        } catch (JSONException err) {
            Logger2.logInfoThrowable(err, TAG, "Error loading AppData web intercepts");
        }
    }

    private void loadAppDataIntercepts() {
        // Registers the listener before calling refresh, so data delivered by that refresh reaches
        // addAppDataIntercepts.
        CacheHelpers.currentAppLoader().setDataListener(appData -> addAppDataIntercepts((BelsatroAppData) appData))
                .refresh();
    }

    void loadWebIntercepts(Context context) {
        // Clearing first means a reload drops intercepts that no longer exist in either source.
        webInterceptDataMap.clear();
        InputStream inputStream = null;
        InputStreamReader reader = null;
        JsonReader json = null;
        try {
            Gson gson = BelsatroRealm.getGsonParser();
            inputStream = context.getResources().openRawResource(R.raw.web_intercepts);
            reader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
            json = new JsonReader(reader);
            // The raw file must be a top-level JSON array of intercept objects. Each object is
            // read in turn without loading the whole file as one string.
            json.beginArray();
            while (json.hasNext()) {
                addWebIntercept((WebInterceptData) gson.fromJson(json, WebInterceptData.class));
            }
        } catch (Exception ex) {
            Logger2.logInfoThrowable(ex, TAG, "Error loading preinstalled web intercepts");
        } finally {
            // Runs in finally, so the streams are handed to close on both success and failure.
            BelsatroUtil.file().close(inputStream, reader, json);
        }
        // Also load intercepts defined in AppData
        loadAppDataIntercepts();
    }

    /**
     * Function for checking if webIntercepts contain an intercept that fits the URL's regex, scheme or domain.
     * @param url Url to check
     * @return Suitable web intercept or null if such is not found
     */
    public BelsatroContentClickListener getWebIntercept(Uri url) {
        if(url == null) return null;

        // The map is a HashMap, so when several intercepts match, the winner depends on iteration
        // order rather than load order.
        for(WebInterceptData interceptData : webInterceptDataMap.values()) {
            String urlString = url.toString();
            String urlDomain = url.getHost();
            String urlScheme = url.getScheme();

            // One test is enough for a match: the regex found anywhere in the full URL, or the
            // scheme test, or the host test.
            boolean isMapped = BelsatroUtil.text().isRegexHit(interceptData.getRegex(), urlString) || StringUtils.containsText(interceptData.getScheme(), urlScheme) || StringUtils.containsText(interceptData.getHost(), urlDomain);

            if(isMapped) {
                Logger2.logError(TAG, "WebIntercept[%s] uri[%s]", interceptData.getId(), url);
                WebInterceptActionData webInterceptActionData = interceptData.getAction();
                // A matching intercept without an action is passed over, and the search continues.
                if(webInterceptActionData != null) {
                    if (webInterceptActionData.isBlackList()) {
                        Logger2.logInfo(TAG,"BlackList uri[%s]", url);
                        // A blacklisted URI maps to the undefined link that isNavigationUndefined
                        // recognises.
                        return BelsatroContentClickListener.fromLink("belsatro://undefined");
                    }

                    String internalUrl = webInterceptActionData.getInternalUrl();
                    String redirectUrl = webInterceptActionData.getRedirect();

                    Map<String, String> paramsList = new HashMap<>();

                    // Opaque URIs such as mailto: throw on query parameter lookup, so only
                    // hierarchical ones have their parameters copied. For a repeated key,
                    // getQueryParameter keeps the first value.
                    if(url.isHierarchical()) {
                        Set<String> queryParameterNames = url.getQueryParameterNames();
                        for(String key : queryParameterNames) {
                            paramsList.put(key, url.getQueryParameter(key));
                        }
                    }
                    BelsatroContentClickListener clickListener = new BelsatroContentClickListener();
                    // Priority is internal URL, then redirect, then the original URL shown as web
                    // content. The first two get the original query parameters appended.
                    if(!StringUtils.isNullOrEmpty(internalUrl)) {
                        internalUrl = BelsatroUtil.api().addUrlParams(internalUrl, paramsList);
                        Logger2.logDebug(TAG,"internal url: %s", internalUrl);
                        clickListener.setLink(internalUrl);
                    }
                    else if (!StringUtils.isNullOrEmpty(redirectUrl)) {
                        redirectUrl = BelsatroUtil.api().addUrlParams(redirectUrl, paramsList);
                        Logger2.logDebug(TAG,"redirect to: %s", redirectUrl);
                        clickListener.setContentType("web");
                        clickListener.setUrl(redirectUrl);
                    }
                    else {
                        clickListener.setContentType("web");
                        clickListener.setUrl(url.toString());
                    }
                    if(webInterceptActionData.isOpenInBrowser()) {
                        clickListener.setOpenInBrowser(true);
                    }
                    return clickListener;
                }
            }
        }
        return null;
    }

    public boolean isVideoUrl(String value) {
        if(TextUtils.isEmpty(value)) return false;
        Uri uri = Uri.parse(value);
        String authority = uri.getAuthority();

        return isMP4(uri) || !TextUtils.isEmpty(authority) && (authority.matches(YOUTUBE_AUTHORITY) || authority.matches(YOUTU_BE_AUTHORITY) || authority.matches(VIMEO_AUTHORITY));
    }

    public boolean isMP4(String url) {
        if(TextUtils.isEmpty(url)) return false;

        Uri uri = Uri.parse(url);
        return isMP4(uri);
    }

    private boolean isMP4(Uri uri) {
        String lastPathSegment = uri.getLastPathSegment();
        if(!TextUtils.isEmpty(lastPathSegment)) {
            String[] mp4ExtensionList = new String[] {".mp4", ".m4a", ".m4p", ".m4b", ".m4r", ".m4v"};
            for(String ending : mp4ExtensionList) {
                if(lastPathSegment.toLowerCase().endsWith(ending)) return true;
            }
        }
        return false;
    }

    /**
     * Null or empty text is not treated as undefined. Any text containing the marker counts, even
     * with extra parts around it.
     */
    public boolean isNavigationUndefined(String value) {
        if(StringUtils.isNullOrEmpty(value)) return false;
        return value.contains("belsatro://undefined");
    }
}
