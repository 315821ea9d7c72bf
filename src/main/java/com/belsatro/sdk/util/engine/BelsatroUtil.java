package com.belsatro.sdk.util.engine;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Static front to the engines of this package. The engines without a view are shared, one per
 * process (the link engine keeps the web intercepts, the api engine its retry counts); the engines
 * for a view or a link are made new for each call.
 */
public final class BelsatroUtil {

    private static final ApiUtilEngine API = new ApiUtilEngine();
    private static final TimeUtilEngine TIME = new TimeUtilEngine();
    private static final ColorUtilEngine COLOR = new ColorUtilEngine();
    private static final SimpleViewUtilEngine VIEW = new SimpleViewUtilEngine();
    private static final SimpleTextUtilEngine TEXT = new SimpleTextUtilEngine();
    private static final SimpleImageUtilEngine IMAGE = new SimpleImageUtilEngine();
    private static final SimpleLinkEngine LINK = new SimpleLinkEngine();
    private static final LifecycleUtilEngine LIFECYCLE = new LifecycleUtilEngine();
    private static final FileUtilEngine FILE = new FileUtilEngine();
    private static final ShareUtilEngine SHARE = new ShareUtilEngine();

    private BelsatroUtil() {}

    public static ApiUtilEngine api() {
        return API;
    }

    public static TimeUtilEngine time() {
        return TIME;
    }

    public static ColorUtilEngine color() {
        return COLOR;
    }

    public static SimpleViewUtilEngine view() {
        return VIEW;
    }

    public static <V extends View> ViewUtilEngine<V> view(V view) {
        return new ViewUtilEngine<>(view);
    }

    public static SimpleTextUtilEngine text() {
        return TEXT;
    }

    public static TextUtilEngine text(TextView view) {
        return new TextUtilEngine(view);
    }

    public static SimpleImageUtilEngine image() {
        return IMAGE;
    }

    public static ImageUtilEngine image(ImageView view) {
        return new ImageUtilEngine(view);
    }

    public static SimpleLinkEngine link() {
        return LINK;
    }

    public static LinkEngine link(String url) {
        return new LinkEngine(url);
    }

    public static LinkEngine link(Bundle data) {
        return new LinkEngine(data);
    }

    public static LifecycleUtilEngine Lifecycle() {
        return LIFECYCLE;
    }

    public static FileUtilEngine file() {
        return FILE;
    }

    public static ShareUtilEngine share() {
        return SHARE;
    }
}
