/*
 * Shows a web-hosted video inside a frame whose overlay carries a thumbnail and starts playback
 * when tapped. setVideo stores the video data, refreshes click handling, and then either shows a
 * thumbnail and defers loading, or loads the source at once when no thumbnail can be found. A tap
 * on the overlay fades it out, loads the source and calls play2. The source is the embedded HTML
 * if present; otherwise a link, rewritten to a YouTube or Vimeo player URL where the host is
 * recognised. The fullScreenOnly and inFullScreen flags decide together whether this view takes
 * touches itself and opens the video through a content click listener, or lets them reach the web
 * view.
 */
package com.belsatro.sdk.activity.video;

import com.belsatro.sdk.R;
import web.WebViewControl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import events.WorkService;

import util.StringUtils;

import com.belsatro.sdk.db.realm.model.BelsatroImageData;
import com.belsatro.sdk.db.realm.model.BelsatroVideoData;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.service.image.ImageLoader;
import com.belsatro.sdk.service.image.ImageRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.view.web.BelsatroWebEmbedView;

import java.util.List;

import app.core.BelsatroSettings;

import app.resources2.ResourceIds;

import app.content.BelsatroContentClickListener;

import app.log.Logger2;

/**
 * Builds its child views in the constructor, so every field below is set before any public method
 * runs.
 */
public class VideoEmbedView extends FrameLayout implements VideoEmbed {

    private static final String TAG = "C-VideoEmbedView";

    private BelsatroWebEmbedView webEmbedView;
    private View overlayView;
    private ImageView thumbnailView;

    /**
     * When true and not in full screen, touches are intercepted and a tap opens the video instead
     * of playing it inline.
     */
    private boolean fullScreenOnly = false;
    /**
     * True while this view is shown in a full-screen context; it turns off the click listener and
     * hides the web view.
     */
    private boolean inFullScreen = false;
    private BelsatroVideoData videoData;
    /**
     * Read by toEmbedUrl for the fs parameter of YouTube embed URLs, so it only affects sources
     * loaded after it is set.
     */
    private boolean youtubeFullScreenEnabled = true;

    public VideoEmbedView(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        // Inflates with attachToRoot true, so the layout's views become children of this frame and
        // the findViewById calls below can find them.
        LayoutInflater.from(getContext()).inflate(R.layout.video_embed_view, this, true);

        webEmbedView = findViewById(R.id.video_embed_web_view);
        webEmbedView.fillParentLayout();
        // After each page load, injects CSS that hides the YouTube player context menu; the page
        // URL is passed along but not used.
        webEmbedView.getWebViewClient().setOverrideEnabled(true)
                .setPageListener(url -> hideYoutubeContextMenu((String) url));

        // Asks the system to keep the screen on for as long as this view is visible.
        setKeepScreenOn(true);

        overlayView = findViewById(R.id.video_embed_overlay);
        BelsatroUtil.view(overlayView)
                .setupRippleForeground(0, Color.BLACK);
        thumbnailView = findViewById(R.id.video_embed_thumbnail);
        overlayView.setOnClickListener(this::onOverlayClick);
    }

    private void hideYoutubeContextMenu(String url) {
        webEmbedView.injectStyle(".ytp-contextmenu {visibility: hidden;}");
    }

    private void hideOverlay() {
        overlayView.setVisibility(GONE);
    }

    private void setWebPoster(Bitmap poster) {
        webEmbedView.getWebChromeClient()
                .setDefaultPoster(poster);
    }

    private void onThumbnailLoaded(String url, Bitmap bitmap,
                                   int sampleSize) {
        // Hands the decoded thumbnail to the web chrome client as its default poster; the url and
        // sampleSize arguments are ignored.
        WorkService.execute(() -> setWebPoster(bitmap));
    }

    private String toEmbedUrl(String url) {
        Uri uri = Uri.parse(url);
        if (uri == null) {
            return url;
        }
        String host = uri.getAuthority();
        if (TextUtils.isEmpty(host)) {
            return url;
        }
        String videoId = null;
        // Matches youtube. with an optional subdomain prefix, so both youtube.com and
        // m.youtube.com are accepted.
        if (host.matches("(.+[.])?youtube[.].+")) {
            if (uri.getQueryParameterNames().contains("v")) {
                videoId = uri.getQueryParameter("v");
            } else if (url.contains("shorts")) {
                // eg: https://www.youtube.com/shorts/{videoId}
                List<String> pathSegments = uri.getPathSegments();
                // For /shorts/abc the segments are [shorts, abc], giving index 1 and the id abc.
                // If shorts is the last segment, the last segment itself is taken. If shorts
                // appears only outside the path, indexOf returns -1 and the first segment is used.
                int index = pathSegments.indexOf("shorts") + 1;
                if (index < pathSegments.size()) {
                    videoId = pathSegments.get(index);
                } else {
                    videoId = uri.getLastPathSegment();
                }
            }
            if (!TextUtils.isEmpty(videoId)) {
                url = String.format("https://www.youtube.com/embed/%s?" +
                        "enablejsapi=1&playsinline=1&rel=0" +
                        "&fs=%d&autoplay=0&modestbranding=1", videoId, youtubeFullScreenEnabled ? 1 : 0);
            }
        } else if (host.matches("(.+[.])?youtu[.]be+")) {
            videoId = uri.getLastPathSegment();
            if (!TextUtils.isEmpty(videoId)) {
                url = String.format("https://www.youtube.com/embed/%s?" +
                        "enablejsapi=1&playsinline=1&rel=0" +
                        "&fs=%d&autoplay=0&modestbranding=1", videoId, youtubeFullScreenEnabled ? 1 : 0);
            }
        } else if (host.matches("(.+[.])?vimeo[.].+")) {
            List<String> pathSegments = uri.getPathSegments();
            // Only single-segment paths such as vimeo.com/12345 are rewritten to the player URL;
            // longer paths are left as they are.
            if (pathSegments.size() == 1) {
                videoId = pathSegments.get(0);
                url = String.format("https://player.vimeo.com/video/%s?title=0&byline=0&playsinline=1&responsive=0", videoId);
            }
        }

        return url;
    }

    /**
     * Picks a source in priority order: embedded HTML, then the external link, then the video URL.
     * If none is present it clears the video, which also nulls videoData. It does nothing when no
     * video is set.
     */
    private void loadVideoSource() {
        if (this.videoData != null) {
            String embeddedCode = this.videoData.getEmbedded();
            String link = this.videoData.getExternal_link();
            if (TextUtils.isEmpty(link)) {
                link = this.videoData.getVideoUrl();
            }
            if (!StringUtils.isNullOrEmpty(embeddedCode)) {
                loadEmbedHtml(embeddedCode);
            } else if (!StringUtils.isNullOrEmpty(link)) {
                loadVideoUrl(toEmbedUrl(link));
            } else {
                clearVideo();
            }
        }
    }

    private void onOverlayClick(View view) {
        // Fades the overlay out over 300 ms. The end action then sets it to GONE, so the hidden
        // overlay no longer takes clicks.
        overlayView.animate()
                .setDuration(300)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .alpha(0)
                .withEndAction(this::hideOverlay);

        // When a thumbnail is shown, this is the only place the source gets loaded, so the web
        // view stays empty until the overlay is tapped.
        loadVideoSource();
        play2();
    }

    private void clearVideo() {
        videoData = null;
        webEmbedView.reset2();
    }

    @Override
    public void removeFromParent(ViewGroup parent) {
        parent.removeView(this);
    }

    @Override
    public void pause2() {
        // Pauses through WebViewControl only when a WebView exists, but always records the
        // not-playing state on the web view client.
        Logger2.logDebug(TAG, "pause()");
        WebView webView = webEmbedView.getWebView();
        if (webView != null) {
            WebViewControl.pause(webView);
        }
        webEmbedView.getWebViewClient()
            .setPlaying(false);
    }

    @Override
    public void play2() {
        // Mirrors pause2: plays when a WebView exists and always marks the client as playing.
        Logger2.logDebug(TAG, "play()");
        WebView webView = webEmbedView.getWebView();
        if (webView != null) {
            WebViewControl.play(webView);
        }
        webEmbedView.getWebViewClient()
            .setPlaying(true);
    }

    @Override
    public void seekTo(long progress) {
    }

    private boolean tryLoadYoutubeThumbnail(String url) {
        if (StringUtils.isNullOrEmpty(url)) {
            return false;
        }

        Uri uri = Uri.parse(url);
        if (uri == null) {
            return false;
        }
        String host = uri.getAuthority();
        if (TextUtils.isEmpty(host)) {
            return false;
        }

        boolean canLoadThumbnail = false;
        String videoId = null;

        if (host.matches("(.+[.])?youtube[.].+")) {
            if (uri.getQueryParameterNames().contains("v")) {
                videoId = uri.getQueryParameter("v");
            } else if (url.contains("shorts")) {
                // eg: https://www.youtube.com/shorts/{videoId}
                List<String> pathSegments = uri.getPathSegments();
                int index = pathSegments.indexOf("shorts") + 1;
                if (index < pathSegments.size()) {
                    videoId = pathSegments.get(index);
                } else {
                    videoId = uri.getLastPathSegment();
                }
            }
            canLoadThumbnail = !TextUtils.isEmpty(videoId);
        } else if (host.matches("(.+[.])?youtu[.]be+")) {
            videoId = uri.getLastPathSegment();
            canLoadThumbnail = !TextUtils.isEmpty(videoId);
        }
        if (canLoadThumbnail) {
            showThumbnail(ImageRequest.of(String.format("https://img.youtube.com/vi/%s/hqdefault.jpg", videoId)));
        }
        return canLoadThumbnail;
    }

    private void showThumbnail(ImageRequest imageRequest) {
        // The overlay is visible exactly when there is a thumbnail request, so a null request also
        // removes the tap-to-play overlay.
        overlayView.setVisibility(imageRequest != null ? View.VISIBLE : View.GONE);
        if (imageRequest != null) {
            // On load, the bitmap is also set as the web poster through onThumbnailLoaded, so the
            // player shows the same image.
            imageRequest.setLoadCallback(this::onThumbnailLoaded)
                    .setEnterAnimation(AnimationUtils.loadAnimation(BelsatroSettings.getContext(), R.anim.thumbnail_enter))
                    .showIn(thumbnailView);
        } else {
            // With no thumbnail, a 1×1 bitmap replaces the web view's default poster.
            Bitmap poster = Bitmap.createBitmap(1, 1, ImageLoader.BITMAP_CONFIG);
            webEmbedView.getWebChromeClient().setDefaultPoster(poster);
        }
    }

    private void updateClickState() {
        // Installs a click listener only when all three hold: full-screen-only mode, not already
        // in full screen, and video data present. The listener opens the video with playing set to
        // true.
        if (inFullScreen || !fullScreenOnly || videoData == null) {
            setOnClickListener(null);
            setFocusable(false);
            setClickable(false);
        } else {
            setOnClickListener(new BelsatroContentClickListener()
                    .applyVideo(videoData)
                    .setPlaying(true));
            setFocusable(true);
            setClickable(true);
        }
        // In full screen the inline web view is hidden and JS full screen is forced.
        if (inFullScreen) {
            hideWebView();
        }
    }

    public void hideWebView() {
        // Forces JS full screen before hiding the web view.
        setForceJSFullscreen(true);
        View webView = webEmbedView.getWebView();
        if (webView != null) {
            webView.setVisibility(GONE);
        }
    }

    /**
     * Passing true disables chrome-client full screen and enables forcing on the web view client.
     * Passing false reverses both and also runs document.exitFullscreen() in the page.
     */
    public void setForceJSFullscreen(boolean force) {
        webEmbedView.getWebChromeClient()
                .setFullscreenEnabled(!force);
        webEmbedView.getWebViewClient().setForceJSFullscreen(force);
        WebView webView = webEmbedView.getWebView();
        if (webView != null && !force) {
            WebViewControl.evaluate(webView, "document.exitFullscreen();");
        }
    }

    public long getPosition() {
        return 0;
    }

    @Override
    public void attachTo(ViewGroup parent) {
        // Fills the parent in both directions before being added to it.
        setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        parent.addView(this);
    }

    @Override
    public void setFullScreenOnly(boolean enabled) {
        this.fullScreenOnly = enabled;
        // Re-evaluates click handling, because that depends on this flag, inFullScreen and
        // videoData together.
        updateClickState();
    }

    @Override
    public void setInFullScreen(boolean enabled) {
        this.inFullScreen = enabled;
        updateClickState();
    }

    @Override
    public boolean isPlaying() {
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // in full-screen-only mode touches go to this view's click listener, not the web view
        return !inFullScreen && fullScreenOnly || super.onInterceptTouchEvent(ev);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measures normally first. If either dimension is unconstrained, it measures again with
        // exact sizes from BelsatroVideoView.measureSize. The ratio 16 / 9f is float division,
        // about 1.778; integer 16 / 9 would give 1.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        // fall back to a 16:9 size when a dimension is unconstrained
        if (widthMode == MeasureSpec.UNSPECIFIED || heightMode == MeasureSpec.UNSPECIFIED) {
            int[] wh = BelsatroVideoView.measureSize(this, widthMeasureSpec, heightMeasureSpec,
                    16 / 9f);
            super.onMeasure(MeasureSpec.makeMeasureSpec(wh[0], MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(wh[1], MeasureSpec.EXACTLY));
        }
    }

    @Override
    public void setVideo(BelsatroVideoData videoData) {
        // Click state is updated right after storing the data, because the listener it installs
        // captures the current videoData.
        this.videoData = videoData;
        updateClickState();
        if (this.videoData != null) {
            String link = this.videoData.getExternal_link();
            BelsatroImageData thumbnail = this.videoData.getImage();
            // A stored image wins: it is shown and loading waits for a tap.
            if (thumbnail != null) {
                setThumbnail(thumbnail);
                return;
            }
            // try load youtube thumbnail by default and play video on user action
            if (!tryLoadYoutubeThumbnail(link)) {
                setThumbnail(null);
                loadVideoSource();
            }
        } else {
            clearVideo();
        }
    }

    @Override
    public void setThumbnail(BelsatroImageData thumbnail) {
        if (thumbnail != null) {
            // Shows the image request chosen from the image data's chooser.
            showThumbnail(thumbnail.getImageChooser());
        } else {
            showThumbnail(null);
        }
    }

    @Override
    public void setStyle(BelsatroStyle style) {
        webEmbedView.applyStyle(style);
        // Fill-parent layout is applied again after the style, matching the setup in initViews.
        webEmbedView.fillParentLayout();
    }

    public void setYoutubeFullScreenEnabled(boolean enabled) {
        this.youtubeFullScreenEnabled = enabled;
    }

    public void loadEmbedHtml(String embedCode) {
        webEmbedView.loadEmbed(embedCode);
        // The background is reset after each load, for both embedded HTML and URLs.
        resetWebViewBackground();
    }

    private void resetWebViewBackground() {
        WebView webView = webEmbedView.getWebView();
        if (webView != null) {
            // The last call decides the result, so the web view ends up with the video_background
            // color.
            webView.setBackground(null);
            webView.setBackgroundColor(Color.BLACK);
            webView.setBackgroundResource(R.color.video_background);
        }
    }

    public void loadVideoUrl(String link) {
        webEmbedView.loadUrl(link);
        resetWebViewBackground();
    }
}
