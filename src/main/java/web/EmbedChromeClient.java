/*
 * Shows a page's fullscreen video view either as an overlay on the host BelsatroScreenActivity or
 * inside a supplied container view. It also passes geolocation, permission and file chooser
 * requests to that activity. onShowCustomView saves the scroll position and registers
 * fullscreenHandler as a back listener; in overlay mode it also pins the container size and locks
 * orientation. onHideCustomView undoes these and records the current orientation, which
 * onOrientationChanged compares against later. The embed view and the container are held weakly.
 * When the context is not a BelsatroScreenActivity, most requests are declined or left unanswered.
 */
package web;

import com.belsatro.sdk.R;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import web.WebViewControl;
import app.log.Logger2;

import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.service.image.ImageLoader;
import com.belsatro.sdk.util.view.web.BelsatroWebEmbedView;

import events.WorkService;

import java.lang.ref.WeakReference;
import java.util.Arrays;

import util.BackHandler;
import util.BackHandlers;

/**
 * With the overlay in use, the custom view is shown as a fullscreen overlay on the activity;
 * otherwise it is added to the custom view container, which is shown and hidden with View.setVisibility.
 */

public abstract class EmbedChromeClient extends WebChromeClient {

    /**
     * Held weakly so the client does not keep the embed view alive; every use checks for null.
     */
    private final WeakReference embedView;
    /**
     * Scroll offsets are captured in onShowCustomView and reapplied after the custom view is
     * hidden.
     */
    private int scrollX;
    private int scrollY;
    /**
     * Window flags from before lockOrientation; unlockOrientation restores only the fullscreen bit
     * from them.
     */
    private int savedFlags;
    /**
     * A 1x1 bitmap returned as the video poster in place of the WebView's built-in one while it
     * stays valid.
     */
    private Bitmap defaultPoster = Bitmap.createBitmap(1, 1, ImageLoader.BITMAP_CONFIG);
    /**
     * Set on each hide. It stays UNDEFINED until the first hide, which onOrientationChanged treats
     * the same as any non-landscape value.
     */
    private int orientation = Configuration.ORIENTATION_UNDEFINED;
    private boolean useOverlay = true;
    /**
     * When false, a page's request to show its video fullscreen is declined.
     */
    private boolean fullscreenEnabled = true;
    /**
     * The WebView's callback while a custom view is shown. It is nulled right after
     * onCustomViewHidden so the back handler and the hide path never notify twice.
     */
    private CustomViewCallback customViewCallback;
    /**
     * The container's layout width and height from before saveLayoutSize pinned them to pixel
     * sizes.
     */
    private int savedWidth;
    private int savedHeight;
    private WeakReference customViewRef;
    /**
     * Registered with the activity while a custom view is shown. It returns true once it has
     * notified the WebView, and false when nothing is shown so the press passes on.
     */
    private final BackHandler fullscreenHandler = new BackHandler() {
        @Override
        public boolean canHandleBack() {
            return BackHandlers.defaultHandle(this);
        }

        @Override
        public boolean handleBack() {
            if (customViewCallback != null) {
                customViewCallback.onCustomViewHidden();
                customViewCallback = null;
                return true;
            }

            return false;
        }
    };
    /**
     * Null until lockOrientation runs, so an unlock without a prior lock leaves the requested
     * orientation alone.
     */
    private Integer savedOrientation = null;

    public EmbedChromeClient(BelsatroWebEmbedView embedView) {
        this.embedView = new WeakReference(embedView);
    }

    private Context getContext() {
        BelsatroWebEmbedView webEmbedView = (BelsatroWebEmbedView) embedView.get();
        return webEmbedView != null ? webEmbedView.getContext() : null;
    }

    private View getCustomViewContainer() {
        return customViewRef != null ? (View) customViewRef.get() : null;
    }

    private void restoreScroll(BelsatroWebEmbedView embedView) {
        if (embedView != null) {
            embedView.scrollTo(scrollX, scrollY);
        }
    }

    private static void refreshWebView(BelsatroWebEmbedView embedView) {
        // Only cache and history are cleared; the page is not reloaded here.
        WebView webView = embedView.getWebView();
        if (webView != null) {
            WebViewControl.clearCache(webView);
            WebViewControl.clearHistory(webView);
        }
    }

    private void handleBackPress(BelsatroWebEmbedView embedView) {
        // Only container mode passes the press to the activity, and never to one that is finishing
        // or destroyed.
        if (!useOverlay) {
            Context ctx = embedView.getContext();
            if (ctx instanceof BelsatroScreenActivity) {
                BelsatroScreenActivity activity = (BelsatroScreenActivity) ctx;
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    activity.onBackPressed();
                }
            }
        }
    }

    /**
     * Saves the current flags and requested orientation before switching to sensor rotation and
     * fullscreen. It must be paired with one unlockOrientation, which restores both.
     */
    private void lockOrientation() {
        Context ctx = getContext();
        if (ctx instanceof BelsatroScreenActivity) {
            BelsatroScreenActivity activity = (BelsatroScreenActivity) ctx;
            savedFlags = activity.getWindow().getAttributes().flags;
            savedOrientation = activity.getRequestedOrientation();
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    private void unlockOrientation() {
        Context ctx = getContext();
        if (ctx instanceof BelsatroScreenActivity) {
            BelsatroScreenActivity activity = (BelsatroScreenActivity) ctx;
            // Using FLAG_FULLSCREEN as the mask changes only that bit, setting it back to whatever
            // savedFlags held.
            activity.getWindow().setFlags(savedFlags, WindowManager.LayoutParams.FLAG_FULLSCREEN);

            if (savedOrientation != null) {
                activity.setRequestedOrientation(savedOrientation);
            }
        }
    }

    private void restoreLayoutSize() {
        View view = getCustomViewContainer();
        if (view != null) {
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            layoutParams.width = savedWidth;
            layoutParams.height = savedHeight;
            view.setLayoutParams(layoutParams);
        }
    }

    /**
     * Saves the container's layout params, then pins them to its measured pixel size. For example
     * MATCH_PARENT (-1) with a measured width of 1080 saves -1 and sets 1080, and
     * restoreLayoutSize puts -1 back.
     */
    private void saveLayoutSize() {
        View view = getCustomViewContainer();
        if (view != null) {
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            savedWidth = layoutParams.width;
            savedHeight = layoutParams.height;
            layoutParams.width = view.getWidth();
            layoutParams.height = view.getHeight();
            view.setLayoutParams(layoutParams);
        }
    }

    @Override
    public Bitmap getDefaultVideoPoster() {
        // Falls back to the WebView's default when the poster was set to null or has been
        // recycled.
        if (defaultPoster == null || defaultPoster.isRecycled()) {
            return super.getDefaultVideoPoster();
        }

        return defaultPoster;
    }

    /**
     * Refreshes the web view, or goes back when the overlay is not used, depending on
     * the new rotation and the orientation recorded when the custom view was hidden.
     */
    public void onOrientationChanged(final int newOrientation) {
        BelsatroWebEmbedView embedView = (BelsatroWebEmbedView) this.embedView.get();
        if (embedView == null) {
            return;
        }

        // Zero only when newOrientation is 90 plus a multiple of 180. For example 90 gives 0 and
        // 270 gives 180 % 180 = 0 (true), while 0 gives 90 and 180 gives 90 (false).
        int fullScreenPortrait = Math.abs(newOrientation - 90) % 180;
        boolean fullScreenPortraitBool = fullScreenPortrait == 0;

        // Going back happens when the flag is true and the recorded orientation is landscape, or
        // when it is false and the recorded orientation is anything else. For example, with
        // LANDSCAPE recorded, 270 goes back and 0 refreshes.
        boolean shouldGoBack =
                fullScreenPortraitBool && orientation == Configuration.ORIENTATION_LANDSCAPE
                        || !fullScreenPortraitBool && orientation != Configuration.ORIENTATION_LANDSCAPE;

        if (!shouldGoBack) {
            // A zero delay still defers the work to a later main-loop turn, after this callback
            // returns.
            WorkService.postMainDelayed(() -> refreshWebView(embedView), 0);
        } else {
            WorkService.postMainDelayed(() -> handleBackPress(embedView), 0);
        }
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        Logger2.logDebug("BelsatroWebChromeClient", "onGeolocationPermissionsShowPrompt: %s", origin);
        Context context = getContext();
        // Only the activity can answer; otherwise the callback is never invoked here.
        if (context instanceof BelsatroScreenActivity) {
            ((BelsatroScreenActivity) context).handleWebGpsPermission(origin, callback);
        }
    }

    /**
     * Without the overlay, the back listener is removed, the view is taken out of the container,
     * the container is hidden, and the WebView callback is not notified. With the overlay, the
     * view and its orientation, callback and size are all restored.
     */
    @Override
    public void onHideCustomView() {
        Context context = getContext();
        // Container mode detaches the view itself and never notifies customViewCallback.
        if (!useOverlay) {
            if (context instanceof BelsatroScreenActivity) {
                ((BelsatroScreenActivity) context).removeBackPressListener(fullscreenHandler);
            }
            View container = getCustomViewContainer();
            if (container instanceof ViewGroup) {
                // Found by the id onShowCustomView assigned to the shown view.
                View shownView = container.findViewById(R.id.web_custom_view);
                if (shownView != null) {
                    ((ViewGroup) container).removeView(shownView);
                }
            }
            if (container != null) {
                // The container is made INVISIBLE rather than GONE, so it keeps its layout space.
                container.setVisibility(View.INVISIBLE);
            }
        } else {
            if (context instanceof BelsatroScreenActivity) {
                BelsatroScreenActivity activity = (BelsatroScreenActivity) context;
                activity.removeBackPressListener(fullscreenHandler);
                View customView = activity.findViewById(R.id.web_custom_view);
                if (customView != null) {
                    activity.removeOverlay(customView);
                }

                // The window flags and orientation saved by lockOrientation are put back only when
                // the context is the activity, as they were saved only then.
                unlockOrientation();
            }

            if (customViewCallback != null) {
                customViewCallback.onCustomViewHidden();
                customViewCallback = null;
            }

            // Done after the overlay is removed, so the container returns to its original layout
            // params such as MATCH_PARENT.
            restoreLayoutSize();
        }

        BelsatroWebEmbedView embedView = (BelsatroWebEmbedView) this.embedView.get();
        if (embedView != null) {
            // The orientation at hide time is what onOrientationChanged later compares the device
            // rotation with.
            orientation = embedView.getContext().getResources().getConfiguration().orientation;
            if (embedView.getWebView() != null) {
                WebViewControl.afterCustomViewHidden(embedView.getWebView());
            }
        }

        // Posted so the scroll is reapplied after the hide work above; restoreScroll ignores a
        // null embed view.
        WorkService.postMainDelayed(() -> restoreScroll(embedView), 0);
    }

    @Override
    public void onPermissionRequest(PermissionRequest request) {
        Logger2.logDebug("BelsatroWebChromeClient", "onPermissionRequest: %s", Arrays.toString(request.getResources()));
        Context ctx = getContext();
        // Outside the activity the request is neither granted nor denied here.
        if (ctx instanceof BelsatroScreenActivity) {
            BelsatroWebEmbedView embedView = (BelsatroWebEmbedView) this.embedView.get();
            String currentUrl = null;
            if (embedView != null) {
                WebView webView = embedView.getWebView();
                if (webView != null) {
                    currentUrl = webView.getUrl();
                }
            }

            ((BelsatroScreenActivity) ctx).handleWebPermissionRequest(currentUrl, request);
        }
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // A declined request is reported back at once and nothing is stored.
        if (!fullscreenEnabled) {
            callback.onCustomViewHidden();
            return;
        }
        customViewCallback = callback;
        BelsatroWebEmbedView currentEmbedView = (BelsatroWebEmbedView) embedView.get();
        if (currentEmbedView != null) {
            scrollX = currentEmbedView.getScrollX();
            scrollY = currentEmbedView.getScrollY();
        }

        Context context = getContext();
        if (context instanceof BelsatroScreenActivity) {
            BelsatroScreenActivity activity = (BelsatroScreenActivity) context;
            // Removing before adding keeps a single registration even if show is called twice
            // without a hide.
            activity.removeBackPressListener(fullscreenHandler);
            activity.addBackPressListener(fullscreenHandler);

            view.setKeepScreenOn(true);
            view.setBackgroundColor(Color.BLACK);
            // This id is how onHideCustomView finds the view again in either mode.
            view.setId(R.id.web_custom_view);
            view.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            ));

            if (useOverlay) {
                // The size is saved before the overlay is added, so it reflects the layout before
                // fullscreen.
                saveLayoutSize();
                lockOrientation();
                activity.addOverlay(view);
            } else {
                View customView = getCustomViewContainer();
                // If the container is unset or not a ViewGroup, the view is not shown anywhere,
                // although the callback and back listener stay registered.
                if (customView instanceof ViewGroup) {
                    ((ViewGroup) customView).addView(view);
                    customView.setVisibility(View.VISIBLE);
                }
            }

            view.bringToFront();
        } else {
            // Without the activity the request is declined immediately.
            callback.onCustomViewHidden();
            customViewCallback = null;
        }
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathValueCallback, FileChooserParams fileChooserParams) {
        Logger2.logDebug("BelsatroWebChromeClient", "onShowFileChooser");
        Context context = getContext();
        if (context instanceof BelsatroScreenActivity) {
            BelsatroScreenActivity activity = (BelsatroScreenActivity) context;
            // Per the WebChromeClient contract, returning true means the activity took the
            // callback and must invoke it later; false cancels the chooser.
            return activity.handleWebFileChooser(webView.getUrl(), filePathValueCallback, fileChooserParams);
        }

        return false;
    }

    public EmbedChromeClient setDefaultPoster(Bitmap defaultPoster) {
        this.defaultPoster = defaultPoster;
        return this;
    }

    public EmbedChromeClient setFullscreenEnabled(boolean enabled) {
        this.fullscreenEnabled = enabled;
        return this;
    }

    public EmbedChromeClient setUseOverlay(boolean useOverlay) {
        this.useOverlay = useOverlay;
        // Switching to container mode hides the container at once; switching back to overlay
        // leaves its visibility as it is.
        if (!useOverlay) {
            View view = getCustomViewContainer();
            if (view != null) {
                view.setVisibility(View.INVISIBLE);
            }
        }

        return this;
    }

    public EmbedChromeClient setCustomViewContainer(View container) {
        // null clears the container. In container mode a new container starts invisible until a
        // custom view is shown.
        if (container != null) {
            if (!useOverlay) {
                container.setVisibility(View.INVISIBLE);
            }

            customViewRef = new WeakReference(container);
        } else {
            customViewRef = null;
        }

        return this;
    }

}
