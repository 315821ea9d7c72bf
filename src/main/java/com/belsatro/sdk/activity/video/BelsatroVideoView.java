/*
 * Hosts a video player inside a container, puts ads in front of it and sizes itself to 16:9.
 * setVideoData is the main entry: when there is no player or the video id changes, it drops the
 * old player, and createPlayer picks a new one from the configured factory, ExoPlayerView for MP4
 * URLs, or VideoEmbedView for other sources. It then pushes the full-screen flag, thumbnail, style
 * and video into the player. play, pause, seekTo, setStyle, setThumbnail and setFullScreenContext
 * store their values in fields, so a player created later still receives them. A header ad found
 * in the video data replaces the video until the ad listener resumes playback, and a lifecycle
 * observer detaches the player when the owning fragment or activity is destroyed.
 */
package com.belsatro.sdk.activity.video;

import com.belsatro.sdk.R;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Lifecycle;

import app.ads.VideoAdListener;
import app.core.BelsatroSettings;
import app.factory.ArticleAds;
import app.factory.VideoActivityFactory;
import app.resources2.ResourceIds;

import com.belsatro.sdk.activity.video.exo.ExoPlayerView;
import com.belsatro.sdk.db.realm.model.BelsatroImageData;
import com.belsatro.sdk.db.realm.model.BelsatroVideoData;
import com.belsatro.sdk.db.realm.model.article.BelsatroAdData;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.view.ad.BelsatroAdView;

import org.json.JSONObject;

public class BelsatroVideoView extends FrameLayout {

    private BelsatroVideoData videoData;
    private BelsatroImageData thumbnail;
    private BelsatroStyle style;
    private VideoEmbed player;

    private FrameLayout containerView;
    private BelsatroAdView adView;
    private ProgressBar loadingView;
    private ArticleAds.Builder adConfig;
    private TextView messageView;

    private boolean playRequested = false;
    private long seekPosition = 0L;
    private boolean fullScreen = false;
    private boolean autoMeasureDisabled = false;
    private boolean youtubeFullScreenEnabled = true;

    /**
     * One listener instance is shared: showAd installs it on the ad displayer, showVideo removes
     * it, and when the displayer calls it the video is shown and played again.
     */
    private final VideoAdListener resumeAction = this::resumePlayback;

    public BelsatroVideoView(Context context) {
        super(context);
        initViews();
    }

    public BelsatroVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    /**
     * The builder starts disabled. setVideoData reads only its header slot, which holds the
     * video's preroll ad.
     */
    public static ArticleAds.Builder buildAdConfig(BelsatroVideoData videoData) {
        ArticleAds.Builder config = new ArticleAds.Builder().setEnabled(false);
        if (videoData != null) {
            config.setHeaderAd(videoData.getAd_preroll())
                    .setFooterAd(videoData.getAd_midroll())
                    .setMiddleAd(videoData.getAd_postroll())
                    .setSidebarAd(videoData.getAd_pause());
        }
        return config;
    }

    /**
     * Reads the view's already measured size, so it must run after a first measure pass. With a
     * constrained width the width is kept and the height becomes width divided by ratio; for
     * example, 1080 at 16:9 gives 1080 / 1.777... = 607.5, which is cut to 607. With an
     * unspecified width the height is kept and the width is derived from it.
     */
    public static int[] measureSize(View view, int widthMeasureSpec, int heightMeasureSpec, float aspectRatio) {
        int parentWidth = view.getMeasuredWidth();
        int parentHeight = view.getMeasuredHeight();

        boolean fixedWidth = MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED;

        final int finalWidth, finalHeight;
        if (fixedWidth) {
            finalWidth = parentWidth;
            finalHeight = (int) (finalWidth / aspectRatio);
        } else {
            finalHeight = parentHeight;
            finalWidth = (int) (finalHeight * aspectRatio);
        }
        return new int[]{finalWidth, finalHeight};
    }

    private void showVideo() {
        // Removing the ad listener first stops a late ad callback from resuming playback after the
        // video is already showing.
        adView.getVideoAdDisplayer().setAdListener(null);
        loadingView.setVisibility(GONE);
        containerView.setVisibility(VISIBLE);
        adView.setVisibility(GONE);
        adView.setAd(null);
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.video_view, this, true);
        containerView = findViewById(R.id.video_container);
        adView = findViewById(R.id.video_ad);
        loadingView = findViewById(R.id.video_progress);
        messageView = findViewById(R.id.video_message);
        setKeepScreenOn(true);
        setFocusable(false);
        setClickable(false);
        setBackgroundColor(Color.BLACK);
    }

    private void resumePlayback() {
        showVideo();
        play();
    }

    private void handleNoSource() {
    }

    private void setMessageVisible(boolean show) {
        messageView.setVisibility(show ? VISIBLE : GONE);
    }

    /**
     * The configured factory is asked first, and the built-in choice is made only when there is no
     * factory or it returns null. An MP4 video URL or external link gives ExoPlayerView; all three
     * sources empty gives null; anything else, such as an embed code only, gives VideoEmbedView.
     */
    public VideoEmbed createPlayer(BelsatroVideoData data) {
        VideoActivityFactory vaf = BelsatroSettings.getComponents().getVideoActivityFactory();
        VideoEmbed embed = null;
        if (vaf != null) {
            embed = vaf.createVideoActivity(getContext(), data);
        }
        if (embed == null && data != null) {
            String mp4Url = data.getVideoUrl();
            String extraMp4Url = data.getExternal_link();
            String embeddedUrl = data.getEmbedded();
            // && binds tighter than ||, so each URL is checked on its own for being non-empty and
            // MP4.
            if (!TextUtils.isEmpty(mp4Url) && BelsatroUtil.link().isMP4(mp4Url) || !TextUtils.isEmpty(extraMp4Url) && BelsatroUtil.link().isMP4(extraMp4Url)) {
                embed = new ExoPlayerView(getContext());
            } else if (TextUtils.isEmpty(mp4Url) && TextUtils.isEmpty(extraMp4Url) && TextUtils.isEmpty(embeddedUrl)) {
                handleNoSource();
            } else {
                embed = new VideoEmbedView(getContext());
            }
        }
        // The YouTube full-screen flag is applied to any VideoEmbedView, including one returned by
        // the factory.
        if (embed instanceof VideoEmbedView) {
            ((VideoEmbedView) embed).setYoutubeFullScreenEnabled(youtubeFullScreenEnabled);
        }
        return embed;
    }

    public void pause() {
        // The request is recorded even without a player, and setVideoData applies it when it sets
        // a new video.
        playRequested = false;
        if (player != null) {
            player.pause2();
        }
    }

    public void play() {
        playRequested = true;
        if (player != null) {
            player.play2();
        }
    }

    public void seekTo(long milliSeconds) {
        // The position is also kept for the next new player, which seeks to it once and then
        // resets it to 0.
        seekPosition = milliSeconds;
        if (player != null) {
            player.seekTo(milliSeconds);
        }
    }

    public void showAd(BelsatroAdData ad) {
        // The order matters: the resume listener is set first, and pause clears playRequested. The
        // container becomes INVISIBLE rather than GONE, so the view keeps its size while the ad
        // shows.
        adView.getVideoAdDisplayer().setAdListener(resumeAction);
        loadingView.setVisibility(VISIBLE);
        pause();
        containerView.setVisibility(INVISIBLE);
        adView.setVisibility(VISIBLE);
        adView.setAd(ad);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Lifecycle lifecycle;
        try {
            // If this lookup throws, fall back to the context when it is an AppCompatActivity. Otherwise no
            // observer is registered.
            lifecycle = FragmentManager.findFragment(this).getLifecycle();
        } catch (IllegalStateException e) {
            // If we cannot get the owner, we try if the context points to an owner
            Context context = getContext();
            if (context instanceof androidx.appcompat.app.AppCompatActivity) {
                androidx.appcompat.app.AppCompatActivity owner = (androidx.appcompat.app.AppCompatActivity) context;
                lifecycle = owner.getLifecycle();
            } else {
                lifecycle = null;
            }
        }
        if (lifecycle == null) return;
        // Removing before adding keeps a view that is attached again from registering the observer
        // twice.
        lifecycle.removeObserver(lifecycleObserver);
        lifecycle.addObserver(lifecycleObserver);
    }

    /**
     * Only onDestroy does work: it detaches the player from the container. The other callbacks keep the
     * interface defaults.
     */
    private final DefaultLifecycleObserver lifecycleObserver = new DefaultLifecycleObserver() {

        @Override
        public void onResume(LifecycleOwner owner) {
        }

        @Override
        public void onCreate(LifecycleOwner owner) {
        }

        @Override
        public void onPause(LifecycleOwner owner) {
        }

        @Override
        public void onStop(LifecycleOwner owner) {
        }

        @Override
        public void onDestroy(LifecycleOwner owner) {
            if (player != null) {
                player.removeFromParent(containerView);
            }
        }

        @Override
        public void onStart(LifecycleOwner owner) {
        }
    };

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The first pass gives the measured size that measureSize reads, and the second pass below
        // fixes the final size with EXACTLY specs.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        float ratio = 16.f / 9.f;
        float widthMode = MeasureSpec.getMode(widthMeasureSpec);
        float heightMode = MeasureSpec.getMode(heightMeasureSpec);
        if (autoMeasureDisabled) return;
        // In full screen, with both dimensions constrained by the parent, the first measurement is
        // kept; every other case is forced to 16:9.
        if (fullScreen && widthMode != MeasureSpec.UNSPECIFIED && heightMode != MeasureSpec.UNSPECIFIED) {
            // Keep the size given by the parent
        } else {
            int[] measuredSize = measureSize(this, widthMeasureSpec, heightMeasureSpec, ratio);
            int finalWidth = measuredSize[0];
            int finalHeight = measuredSize[1];
            super.onMeasure(MeasureSpec.makeMeasureSpec(finalWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(finalHeight, MeasureSpec.EXACTLY));
        }
    }

    public void setAutoMeasureDisabled(boolean disabled) {
        autoMeasureDisabled = disabled;
    }

    public void setFullScreenContext(boolean fullScreen) {
        this.fullScreen = fullScreen;
        if (player != null) {
            player.setInFullScreen(fullScreen);
        }
    }

    public void setLoading(boolean loading) {
        loadingView.setVisibility(loading ? VISIBLE : GONE);
    }

    public void setStyle(BelsatroStyle style) {
        this.style = style;
        if (player != null) {
            player.setStyle(style);
        }
    }

    public void setThumbnail(BelsatroImageData thumbnail) {
        this.thumbnail = thumbnail;
        if (player != null) {
            player.setThumbnail(thumbnail);
        }
    }

    /**
     * The player is rebuilt when there is no player, no previous or new data, or a different video
     * id. For the same id the player is kept and newSet is false, so only the settings and video
     * are pushed again, with no seek, ad or play-state change.
     */
    public void setVideoData(BelsatroVideoData videoData) {
        boolean newSet = true;
        if (player == null
                || this.videoData == null
                || videoData == null
                || !TextUtils.equals(this.videoData.getVideo_id(), videoData.getVideo_id())) {
            // recreate player
            if (player != null) {
                player.removeFromParent(containerView);
            }
            // Clears anything still left in the container before the new player attaches.
            containerView.removeAllViews();
            player = createPlayer(videoData);
            if (player != null) {
                player.attachTo(containerView);
            }
        } else {
            newSet = false;
        }
        this.videoData = videoData;
        if (player != null) {
            setMessageVisible(false);
            player.setInFullScreen(fullScreen);
            // The video's own image is used only when no thumbnail is set, and once stored it
            // stays for later videos, because the field is never cleared.
            if (videoData != null && thumbnail == null) {
                thumbnail = videoData.getImage();
            }
            player.setThumbnail(thumbnail);
            player.setStyle(style);
            player.setVideo(videoData);
            if (newSet) {
                player.seekTo(seekPosition);
                seekPosition = 0L;
                BelsatroSettings.getComponents().getVideoAdFactory();
                adConfig = buildAdConfig(videoData);
                // adConfig must be assigned before this call, because shouldFullScreenOnly reads
                // whether it is enabled.
                boolean fullScreenOnly = shouldFullScreenOnly(videoData, player instanceof ExoPlayerView);
                player.setFullScreenOnly(fullScreenOnly);
                BelsatroAdData ad = adConfig != null ? adConfig.getHeaderAd() : null;
                // A header ad is shown only when the player is not full-screen-only or the view is
                // already full screen. Without an ad, the player's state is brought in line with
                // the last play or pause request.
                if (ad != null) {
                    if (!fullScreenOnly || fullScreen) {
                        showAd(ad);
                    }
                } else if (playRequested && !player.isPlaying()) {
                    player.play2();
                } else if (!playRequested && player.isPlaying()) {
                    player.pause2();
                }
            }
        }
    }

    public void setYoutubeFullScreenEnabled(boolean youtubeFullScreenEnabled) {
        this.youtubeFullScreenEnabled = youtubeFullScreenEnabled;
    }

    /**
     * Null data returns the caller's default, which is true for ExoPlayerView. With custom data,
     * an enabled ad config forces true, and a full_screen_only value of "true" or "false", in any
     * letter case, decides; any other value falls back to the default. For example,
     * {"full_screen_only":"FALSE"} on ExoPlayerView gives false.
     */
    public boolean shouldFullScreenOnly(BelsatroVideoData data, boolean disableFullScreenForExo) {
        if (data == null) return disableFullScreenForExo;
        JSONObject extra = data.getCustom_data();
        if (extra != null) {
            // if ads then full screen only
            if (adConfig != null && adConfig.isEnabled()) {
                return true;
            }
            String fullScreenOnly = extra.optString("full_screen_only");
            if ("true".equalsIgnoreCase(fullScreenOnly)) {
                return true;
            } else if ("false".equalsIgnoreCase(fullScreenOnly)) {
                return false;
            }
        }
        return disableFullScreenForExo;
    }
}
