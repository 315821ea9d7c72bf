/*
 * Works out which social platform a web embed belongs to, either from raw HTML given to loadHtml
 * or from a share URL given to identifyUrl. It records the platform, content ID and base URL and,
 * for Instagram, an embed URL to load instead of the source. Each entry point first clears the
 * other's input: loadHtml drops sourceUri and the override, and identifyUrl drops html and the
 * override. Regex extraction goes through matchGroup, and resolveEmbedUri with buildOverrideUri
 * turns an Instagram ID into the override. Callers read the results through the getters.
 */
package com.belsatro.sdk.util.view.web;

import android.net.Uri;

import app.log.Logger2;

import util.StringUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

class WebEmbedHelper
{
    private static final String BELSATRO_WEB_EMBED_TAG = "C-WEmbedHelper";

    /**
     * Platform tag such as "instagram" or "youtube"; loadHtml sets it to null when it finds no
     * known embed markup.
     */
    private String platform = null;
    private String embedId = null;
    private String baseUrl = null;
    private Uri sourceUri = null;
    /**
     * Embed URL to load in place of the source; it is set only on the Instagram path, and only
     * when an ID was found.
     */
    private Uri uriOverride = null;
    private String html = null;

    private boolean identified = false;

    void loadHtml(String html)
    {
        sourceUri = null;
        this.uriOverride = null;
        this.identified = true;

        // Wrap a bare fragment in a full document and drop its width limits
        if(!html.contains("<html"))
        {
            String defaults = "<!DOCTYPE html><html lang=\"en\"><head><meta http-equiv=\"content-type\" " +
                    "content=\"text/html; charset=utf-8\"><title>BelsatroWebEmbedView</title></head><body></body></html>";
            html = defaults.replace("<body></body>", "<body>" + html
                    .replaceAll("max-width:[^;]*;", "")
                    .replaceAll("min-width:[^;]*;", "") + "</body>");
        }

        // Markup is tested in a fixed order and the first match wins, so HTML that holds both an
        // Instagram and a Twitter class is treated as Instagram.
        if(html.contains("class=\"instagram-media\""))
        {
            platform = "instagram";
            baseUrl = "https://www.instagram.com";
            // The ID is the segment after /p/, /reel/ or /tv/ in the permalink, e.g.
            // ".../reel/AbC_1/" gives "AbC_1". No match leaves the ID empty, and resolveEmbedUri
            // then builds nothing. sourceUri was cleared above, so no query parameters are copied.
            embedId = matchGroup(html, "data-instgrm-permalink=\"https://www.instagram.com(?:/p/|/reel/|/tv/)([A-Za-z0-9_-]+)");
            resolveEmbedUri();
        }
        else if(html.contains("class=\"twitter-tweet\""))
        {
            String css = "<style>twitter-widget {\nmargin:auto;\n}</style></head>";
            // Inserts a centring rule just before </head>. A wrapped fragment always has that tag,
            // but a full document without one gets no rule.
            html = html.replace("</head>", css);
            platform = "twitter";
            baseUrl = "https://twitter.com";
        }
        else if(html.contains("class=\"tiktok-embed\""))
        {
            platform = "tiktok";
            baseUrl = "https://www.tiktok.com/";
        }
        else if(html.contains("twitch.tv"))
        {
            platform = "twitch";
            baseUrl = "https://www.twitch.tv";
        }
        else {
            // Unknown markup is loaded relative to the app's assets folder.
            baseUrl = "file:///android_asset/";
            platform = null;
        }
        Logger2.logDebug(BELSATRO_WEB_EMBED_TAG, "embed platform[%s] id[%s]", platform, embedId);
        this.html = html;
    }

    /**
     * Classifies a share URL by exact host name, so "instagram.com" without "www" is not
     * recognised and sets identified to false. Parse and regex errors are logged and swallowed,
     * leaving whatever fields were already set.
     */
    void identifyUrl(String url)
    {
        if(StringUtils.isNullOrEmpty(url))
            return;
        try
        {
            sourceUri = Uri.parse(url);
            if(sourceUri == null)
                return;

            html = null;
            uriOverride = null;
            String tail = sourceUri.getPath();
            identified = true;

            if("www.instagram.com".equals(sourceUri.getHost()))
            {
                platform = "instagram";
                embedId = matchGroup(tail, "(?:/p/|/reel/|/tv/)([A-Za-z0-9_-]+)");
                resolveEmbedUri();
            }
            else if("youtu.be".equals(sourceUri.getHost()) || "www.youtube.com".equals(sourceUri.getHost()))
            {
                platform = "youtube";
                // For youtube.com the ID can sit in the query, so extractFromUri rebuilds path,
                // query and fragment: "/watch?v=abc123&t=5" yields "abc123" because the group
                // stops at "&".
                embedId = "youtu.be".equals(sourceUri.getHost()) ? sourceUri.getLastPathSegment()
                        : extractFromUri(sourceUri, "(?:\\/watch\\?v=|\\/embed\\/|\\/v\\/)([\\w\\-]+)");
            }
            else if("www.facebook.com".equals(sourceUri.getHost()))
            {
                platform = "facebook";
                embedId = matchGroup(tail, "\\/(?:posts|photos|videos|activity|story|permalink\\.php\\?story_fbid|video\\.php)\\/(\\w+)");
            }
            else if("fb.watch".equals(sourceUri.getHost()))
            {
                platform = "facebook";
                embedId = sourceUri.getLastPathSegment();
            }
            else if("vimeo.com".equals(sourceUri.getHost()))
            {
                platform = "vimeo";
                // Takes the trailing run of digits, e.g. path "/12345" gives "12345"; any other
                // path gives an empty ID.
                embedId = matchGroup(tail, "\\/([0-9]+)$");
            }
            else {
                identified = false;
            }
        }
        catch(Exception ex)
        {
            Logger2.logInfoThrowable(ex, BELSATRO_WEB_EMBED_TAG, "Error trying to identify platform and ID for url: %s",url);
        }
        Logger2.logDebug(BELSATRO_WEB_EMBED_TAG,"uri[%s] platform[%s] id[%s]", sourceUri, platform, embedId);
    }

    private void resolveEmbedUri()
    {
        if(StringUtils.isNullOrEmpty(embedId))
            return;
        // Always builds the Instagram /p/ embed form, even for IDs that came from /reel/ or /tv/
        // links.
        buildOverrideUri(String.format("https://www.instagram.com/p/%s/embed/", embedId));
    }

    private void buildOverrideUri(String embedString)
    {
        try
        {
            uriOverride = Uri.parse(embedString);
            // Carry the source URL's query parameters over to the embed URL
            if(sourceUri != null)
            {
                Uri.Builder builder = uriOverride.buildUpon();
                // E.g. source ".../p/AbC_1/?utm_source=x" gives override
                // ".../p/AbC_1/embed/?utm_source=x".
                for(String param : sourceUri.getQueryParameterNames())
                {
                    builder.appendQueryParameter(param, sourceUri.getQueryParameter(param));
                }
                uriOverride = builder.build();
            }
            Logger2.logDebug(BELSATRO_WEB_EMBED_TAG, "Constructed uriOverride: %s", uriOverride.toString());
        }
        catch(Exception ex)
        {
            Logger2.logInfoThrowable(ex, BELSATRO_WEB_EMBED_TAG, "Error making Instagram embed Uri");
        }
    }

    private static String extractFromUri(Uri uri, String pattern)
    {
        String paths = uri.getPath();
        String query = uri.getQuery();
        String frag = uri.getFragment();
        if(query != null)
            paths += "?" + query;
        if(frag != null)
            paths += "#" + frag;
        return WebEmbedHelper.matchGroup(paths, pattern);
    }

    /**
     * Returns the first capture group of the first match. When nothing matches it returns an empty
     * string, never null, and callers test for empty.
     */
    private static String matchGroup(String string, String pattern)
    {
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(string);
        if(m.find())
            return m.group(1);
        return "";
    }

    public String getBaseUrl()
    {
        return baseUrl;
    }

    public String getEmbedId()
    {
        return embedId;
    }

    public Uri getSourceUri()
    {
        return sourceUri;
    }

    public Uri getUriOverride()
    {
        return uriOverride;
    }

    public String getPlatform()
    {
        return platform;
    }

    public boolean isIdentified()
    {
        return identified;
    }

    public void reset()
    {
        this.platform = null;
        this.embedId = null;
        this.baseUrl = null;
        this.sourceUri = null;
        this.uriOverride = null;
        this.html = null;
    }
}
