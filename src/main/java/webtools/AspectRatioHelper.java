package webtools;

import android.net.Uri;
import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The width-to-height ratio of what a web embed view shows, read from the embed code's size or set
 * from the measured page, and which content the web view can load at all.
 */
public class AspectRatioHelper {

    private static final Pattern WIDTH = Pattern.compile("width\\s*=\\s*[\"']?(\\d+(?:\\.\\d+)?)[\"']?", Pattern.CASE_INSENSITIVE);
    private static final Pattern HEIGHT = Pattern.compile("height\\s*=\\s*[\"']?(\\d+(?:\\.\\d+)?)[\"']?", Pattern.CASE_INSENSITIVE);

    private float ratio = -1f;

    public boolean hasRatio() {
        return ratio > 0;
    }

    /**
     * Width divided by height; -1 while unknown.
     */
    public float getRatio() {
        return ratio;
    }

    public void setRatio(float ratio) {
        this.ratio = ratio;
    }

    public void clear() {
        ratio = -1f;
    }

    /**
     * Any non-empty embed code can be shown. When it gives its own width and height (as an iframe
     * does), their ratio becomes the view's ratio.
     */
    public boolean isEmbedSupported(String embedCode) {
        if (TextUtils.isEmpty(embedCode)) {
            return false;
        }
        Matcher width = WIDTH.matcher(embedCode);
        Matcher height = HEIGHT.matcher(embedCode);
        if (width.find() && height.find()) {
            float w = Float.parseFloat(width.group(1));
            float h = Float.parseFloat(height.group(1));
            if (w > 0 && h > 0) {
                setRatio(w / h);
            }
        }
        return true;
    }

    /**
     * true for what a web view loads itself: web pages, files, inline data and blank pages.
     */
    public boolean isUrlSupported(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        String scheme = Uri.parse(url).getScheme();
        if (scheme == null) {
            return false;
        }
        switch (scheme.toLowerCase()) {
            case "http":
            case "https":
            case "file":
            case "data":
            case "about":
                return true;
            default:
                return false;
        }
    }
}
