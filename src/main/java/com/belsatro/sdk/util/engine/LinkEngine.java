/*
 * Turns one navigation target, given either as a url string or as an intent bundle, into a content
 * type, a content key and a bundle of intent extras. The url constructor reads type and key from a
 * belsatro-scheme uri or from ctype and ckey query parameters, fills the bundle through
 * setupDataFromInternalUri, then copies the remaining query parameters. The bundle constructor
 * either parses intent_internal_url or rebuilds a belsatro uri from the extras. clickFromUrl and
 * updateDataFromUrl turn the parsed target into a click listener or into extras on another bundle.
 */
package com.belsatro.sdk.util.engine;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import app.content.BelsatroContentClickListener;
import app.log.Logger2;
import util.StringUtils;

import java.util.List;

/**
 * This engine can handle links given as:
 * 1. https/http url
 * 2. belsatro://contest/key
 * 3. Bundle from intent
 * 4. url with ctype and ckey query parameters
 */
public class LinkEngine extends SimpleLinkEngine {
    private static final String TAG = "LinkEngine";

    /**
     * Null when the url constructor got an empty string; getQueryParameterValue then returns null
     * and isNavigationUndefined returns true.
     */
    private Uri uri; // Starting point
    /**
     * Starts empty for the url constructor; the bundle constructor replaces it with the caller's
     * own bundle, so every later write lands in that caller's object.
     */
    private Bundle data = new Bundle(); // Generated data from starting point
    /**
     * Content type such as article; setupDataFromInternalUri can rewrite participant to
     * contest_loader.
     */
    private String type;
    /**
     * Content key with the first slash of the uri path removed, or the raw ckey value for
     * non-belsatro urls.
     */
    private String key;

    private static final String BELSATRO_URL_PREFIX = "belsatro";
    private static final String BELSATRO_URL_QUERY_PARAMETER_KEY  = "ckey";
    private static final String BELSATRO_URL_QUERY_PARAMETER_TYPE = "ctype";

    LinkEngine(final String url) {
        if(!TextUtils.isEmpty(url)) {
            uri = Uri.parse(url);
            if(BELSATRO_URL_PREFIX.equals(uri.getScheme())) {
                type = uri.getAuthority();
                key = uri.getPath();
                if(key != null) {
                    key = key.replaceFirst("/", "");
                }
                setupDataFromInternalUri();
            } else {
                type = uri.getQueryParameter(BELSATRO_URL_QUERY_PARAMETER_TYPE);
                key = uri.getQueryParameter(BELSATRO_URL_QUERY_PARAMETER_KEY);
            }
            // Copy all query parameters into the data
            for(String name : uri.getQueryParameterNames()) {
                // This runs after setupDataFromInternalUri. A query parameter with the same name
                // as a generated entry, such as shop_redirect or manage_subscription, leaves
                // that entry as it is.
                if(!data.containsKey(name)) {
                    data.putString(name, uri.getQueryParameter(name));
                }
            }
        }

        logInit();
    }

    /**
     * Switches on the type field, not on a type derived from the given bundle, so type must be set
     * first. Campaign and local-campaign share one extra; an unlisted type logs and returns null.
     */
    private String getKeyFromData(Bundle data) {
        if(StringUtils.isNullOrEmpty(type)) {
            Logger2.logInfo(TAG, "Unable to get key from DATA, type[null]");
            return null;
        }
        switch (type) {
            case "article":             return data.getString("intent_article_key", null);
            case "feed":                return data.getString("intent_feed_key", null);
            case "campaign":
            case "local-campaign":      return data.getString("intent_campaign_key", null);
            case "web":                 return data.getString("intent_web_key", null);
            case "sup":                 return data.getString("intent_sup_key", null);
            case "contest":             return data.getString("intent_contest_key", null);
            case "convention":          return data.getString("intent_convention_key", null);
            case "survey":              return data.getString("intent_survey_id", null);
            case "participant":         return data.getString("intent_participant_key", null);
            case "image":               return data.getString("intent_image_id", null);
            case "shop":                return data.getString("intent_shop_key", null);
            case "video":               return data.getString("intent_video_id", null);
            case "screen":              return data.getString("screen_key", null);
            case "consent":             return data.getString("intent_belsatro_key");
        }
        Logger2.logDebug(TAG, "unknown data type[%s] for key", type);
        return null;
    }

    /**
     * Checks keys in the order shown and returns the first match, so a bundle holding both
     * intent_article_key and intent_feed_key yields article. Campaign, sup, convention and consent
     * extras are not detected here and give null.
     */
    private String getTypeFromData(final Bundle data) {
        if(data.containsKey("intent_article_key")) {
            return "article";
        } else if(data.containsKey("intent_feed_key")) {
            return "feed";
        } else if(data.containsKey("intent_web_key")) {
            return "web";
        } else if(data.containsKey("intent_contest_key")) {
            return "contest";
        } else if(data.containsKey("intent_participant_key")) {
            return "participant";
        } else if(data.containsKey("intent_image_id")) {
            return "image";
        } else if(data.containsKey("intent_shop_key")) {
            return "shop";
        } else if(data.containsKey("intent_survey_id")) {
            return "survey";
        } else if(data.containsKey("screen_key")) {
            return "screen";
        } else if(data.containsKey("intent_video_id")) {
            return "video";
        }
        return null;
    }

    private void logInit() {
        Logger2.logDebug(TAG, "type[%s] key[%s] uri[%s]", type, key, uri);
    }

    /**
     * Translates type and key into typed extras in data, so both fields must be set first; the
     * web, shop, contest and browser cases also read query parameters from uri. An empty type
     * returns before anything is written, including the content type entry.
     */
    private void setupDataFromInternalUri() {
        if(StringUtils.isNullOrEmpty(type)) {
            return;
        }
        switch (type) {
            case "article":
                data.putString("intent_article_key", key);
                break;
            case "feed":
                data.putString("intent_feed_key", key);
                break;
            case "campaign":
            case "local-campaign":
                data.putString("intent_campaign_key", key);
                break;
            case "screen":
                data.putString("screen_key", key);
                break;
            case "web": {
                data.putString("intent_web_key", key);
                if (uri != null) {
                    // True for any non-empty value other than 0: 1 or yes give true, while 0 or a
                    // missing parameter give false.
                    String s = uri.getQueryParameter("open_in_browser");
                    data.putBoolean("intent_open_in_browser", !TextUtils.isEmpty(s) && !"0".equals(s));
                }
                break;
            }
            case "image":
                data.putString("intent_image_id", key);
                break;
            case "share":
                data.putString("intent_share_url", key);
                break;
            case "shop": {
                if (uri != null) {
                    List<String> param = uri.getQueryParameters("manage_subscription");
                    String manage_subscription_value = null;
                    if(param != null && !param.isEmpty()) {
                        manage_subscription_value = param.get(0);
                    }
                    // Keeps a value already present, which happens when data is the caller's
                    // bundle from the bundle constructor. parseBoolean gives true only for true in
                    // any letter case, and false for null.
                    if(!data.containsKey("manage_subscription")) {
                        data.putBoolean("manage_subscription", Boolean.parseBoolean(manage_subscription_value));
                    }

                    param = uri.getQueryParameters("shop_redirect");
                    String shop_redirect_value = null;
                    if(param != null && !param.isEmpty()) {
                        shop_redirect_value = param.get(0);
                    }
                    // Written even when null, so the key exists and the later query-copy loop does
                    // not replace it.
                    data.putString("shop_redirect", shop_redirect_value);
                }
                data.putString("intent_shop_key", key);
                break;
            }
            case "video":
                data.putString("intent_video_id", key);
                break;
            case "convention":
                data.putString("intent_convention_key", key);
                break;
            case "contest":
                if(uri != null) {
                    List<String> pathSegments = uri.getPathSegments();
                    if(pathSegments.size() == 3 && "participant".equals(pathSegments.get(1))) {
                        String participantKey = pathSegments.get(2);
                        data.putString("intent_participant_key", participantKey);
                    }
                    if(!pathSegments.isEmpty()) {
                        data.putString("intent_contest_key", pathSegments.get(0));
                    }
                }
                break;
            case "participant":
                data.putString("intent_participant_key", key);
                // Participants open through the contest loader, as in clickFromUrl.
                type = "contest_loader";
                break;
            case "survey":
                data.putString("intent_survey_id", key);
                break;
            case "browser":
                if (uri != null) {
                    List<String> param = uri.getQueryParameters("url");
                    String url = null;
                    if (param != null && !param.isEmpty()) {
                        url = param.get(0);
                    }
                    // Only the first url parameter is used and a missing one stores null; this
                    // case forces opening in the browser regardless.
                    data.putString("intent_url", url);
                }
                data.putBoolean("intent_open_in_browser", true);
                break;
            case "sup":
                data.putString("intent_sup_key", key);
                break;
            case "consent":
                data.putString("intent_belsatro_key", key);
                break;
        }

        // Stored for every non-empty type so the bundle constructor can recover it from
        // intent_belsatro_content_type.
        data.putString("intent_belsatro_content_type", type);
    }

    /**
     * Builds a click from the uri alone and shadows the type and key fields. A ctype plus ckey
     * pair takes precedence, then the belsatro scheme, then a url whose host contains
     * "belsatro.com".
     */
    public BelsatroContentClickListener clickFromUrl() {
        if(uri == null) {
            return null;
        }

        // The locals below hide the fields, so this method leaves type and key unchanged and reads
        // the uri afresh on each call.
        String scheme = uri.getScheme();
        String authority = uri.getAuthority();
        String type = uri.getQueryParameter(BELSATRO_URL_QUERY_PARAMETER_TYPE);
        String key = uri.getQueryParameter(BELSATRO_URL_QUERY_PARAMETER_KEY); // key from url

        if(!TextUtils.isEmpty(type) && !TextUtils.isEmpty(key)) {
            // Deeplink
            Logger2.logDebug(TAG, "deeplink[%s] ctype[%s] ckey[%s]", uri, type, key);
        } else if(scheme != null && scheme.equals(BELSATRO_URL_PREFIX)) {
            type = uri.getAuthority();
            key = uri.getPath();
        } else if(authority != null && authority.contains("belsatro.com")) {
            // Public url
            List<String> pathSegments = uri.getPathSegments();
            if(pathSegments.size() >= 2) {
                type = pathSegments.get(0);
                key = pathSegments.get(1);
            }
        }

        if(type == null) {
            Logger2.logInfo(TAG, "Unable to make click from url[%s]", uri);
            return null;
        }

        // Only the first slash goes, which turns a scheme path such as /abc into abc and leaves
        // public-url segments as they are.
        if(key != null) {
            key = key.replaceFirst("/", "");
        }

        BelsatroContentClickListener click = new BelsatroContentClickListener();
        click.setContentType(type);

        switch (type) {
            case "article": click.setArticleKey(key); break;
            case "survey": click.setSurveyId(key); break;
            case "app": click.setLink(String.format("belsatro://%s/%s", type, key)); break;
            case "web": {
                String value = uri.getQueryParameter("open_in_browser");
                boolean open_browser = !TextUtils.isEmpty(value) && !"0".equals(value);
                click.setWebKey(key).setOpenInBrowser(open_browser);
                break;
            }
            case "shop": click.setShopKey(key); break;
            case "video": click.setVideoId(key); break;
            case "browser":
                String url = null;
                List<String> param = uri.getQueryParameters("url");
                if(param != null && !param.isEmpty()) {
                    url = param.get(0);
                }
                // Browser links become web clicks that open externally, with the url taken from
                // the first url query parameter.
                click.setContentType("web").setUrl(url).setOpenInBrowser(true);
                break;
            case "feed": click.setFeedKey(key); break;
            case "image": click.setImageId(key); break;
            case "contest": click.setContestKey(key); break;
            case "participant":
                click.setContentType("contest_loader");
                click.setParticipantKey(key);
                break;
            case "screen": click.setScreenKey(key); break;
            // Types without a case here, such as campaign, sup, convention and consent, produce no
            // click.
            default:
                Logger2.logInfo(TAG, "Unknown content type[%s] url[%s]", type, uri);
                return null;
        }

        return click;
    }

    public Bundle getData() {
        return data;
    }

    public String getKey() {
        return key;
    }

    public String getQueryParameterValue(String key) {
        if(uri != null) {
            return uri.getQueryParameter(key);
        }
        return null;
    }

    public String getType() {
        return type;
    }

    public Uri getUri() {
        return uri;
    }

    /**
     * A null uri counts as undefined; otherwise the inherited string check decides.
     */
    public boolean isNavigationUndefined() {
        return uri == null || isNavigationUndefined(uri.toString());
    }

    /**
     * Writes key into the given bundle under the extra for the current type and returns that same
     * bundle; a null or empty type returns it untouched. Once setupDataFromInternalUri has renamed
     * participant to contest_loader, that type reaches the default branch.
     */
    public Bundle updateDataFromUrl(final Bundle intentData) {
        if(type == null || TextUtils.isEmpty(type)) {
            return intentData;
        }
        switch (type) {
            case "web": intentData.putString("intent_web_key", key); break;
            case "video": intentData.putString("intent_video_id", key); break;
            case "screen": intentData.putString("screen_key", key); break;
            case "article": intentData.putString("intent_article_key", key); break;
            case "image": intentData.putString("intent_image_id", key); break;
            case "shop": intentData.putString("intent_shop_key", key); break;
            case "feed": intentData.putString("intent_feed_key", key); break;
            case "contest": intentData.putString("intent_contest_key", key); break;
            case "participant": intentData.putString("intent_participant_key", key); break;
            case "survey": intentData.putString("intent_survey_id", key); break;
            case "consent": intentData.putString("intent_belsatro_key", key); break;
            default: Logger2.logInfo(TAG, "Unknown content type[%s] uri[%s]", type, uri); break;
        }
        return intentData;
    }

    /**
     * Prefers intent_internal_url when present and parses it as a belsatro-style uri without
     * checking its scheme; otherwise type comes from intent_belsatro_content_type or, failing
     * that, from the extras themselves.
     */
    LinkEngine(final Bundle data) {
        this.data = data;

        String url = data.getString("intent_internal_url");
        if(!TextUtils.isEmpty(url)) {
            uri = Uri.parse(url);
            type = uri.getAuthority();
            key = uri.getPath();
            if(key != null) {
                key = key.replaceFirst("/", "");
            }
            setupDataFromInternalUri();
        } else {
            type = data.getString("intent_belsatro_content_type");
            if(TextUtils.isEmpty(type)) {
                type = getTypeFromData(data);
            }
            // Must follow the type lookup because getKeyFromData switches on the type field.
            key = getKeyFromData(data);
            uri = Uri.parse(String.format("%s://%s/%s", BELSATRO_URL_PREFIX, type, key));
        }

        logInit();
    }
}
