/*
 * Embeds an ExoPlayer video in a frame layout with a thumbnail, custom controls, a loading spinner
 * and an overlay container, and keeps one PlaybackSession per video for readiness, end state,
 * saved position and an analytics tracker. setVideo creates the session. setPlayWhenReady(true)
 * then calls startPlayback, which builds a fresh player and a progressive media source and seeks
 * to the saved position. Player callbacks feed the private onPlayerStateChanged, which moves the
 * session between started, resumed or paused, and ended, and forwards each event to the
 * PlayerListeners in the listener list. Pausing, detaching or losing the context releases the
 * player and sets a flag bit, and the player is rebuilt on resume or reattach only when that bit
 * is the only one set.
 */
package com.belsatro.sdk.activity.video.exo;

import com.belsatro.sdk.R;
import com.google.android.exoplayer2.text.CueGroup;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.belsatro.sdk.activity.video.BelsatroVideoView;
import com.belsatro.sdk.activity.video.VideoEmbed;
import com.belsatro.sdk.db.realm.model.BelsatroImageData;
import com.belsatro.sdk.db.realm.model.BelsatroVideoData;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.service.image.ImageLoader;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.view.BelsatroLifecycleFrameLayout;
import com.google.android.exoplayer2.ui.StyledPlayerView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import com.google.android.exoplayer2.trackselection.TrackSelectionParameters;

import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;

import com.google.android.exoplayer2.util.Util;

import app.resources2.ResourceIds;

import com.google.android.exoplayer2.DeviceInfo;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.Tracks;

import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.video.VideoSize;

import app.content.BelsatroContentClickListener;

import app.player.ControlsBridge;
import app.player.PlayerHolder;
import app.player.PlayerListener;
import player.PlayerOverlay;
import app.player.PositionListener;
import app.player.ProgressPoller;

import app.log.Logger2;

import util.StringUtils;

public class ExoPlayerView extends BelsatroLifecycleFrameLayout implements VideoEmbed, Player.Listener, PlayerListener {

    private static final String TAG = "ExoPlayerView";
    /**
     * Bits of invalidContextFlags, each marking a separate reason the player was released. onPause
     * and removeFromParent set DESTROYED, onDetachedFromWindow sets DETACHED, and
     * invalidateContext sets INVALID_CONTEXT; onResume, onAttachedToWindow and setupPlayer clear
     * them in that order.
     */
    private static final int INVALID_CONTEXT_FLAG_DESTROYED = 1;
    private static final int INVALID_CONTEXT_FLAG_DETACHED_FROM_VIEW = 1 << 1;
    private static final int INVALID_CONTEXT_FLAG_INVALID_CONTEXT = 1 << 2;
    /**
     * Null whenever no playback is set up: setupPlayer creates it and releasePlayer nulls it, so
     * every use checks for null first.
     */
    private ExoPlayer exoPlayer;
    private PlaybackSession session;
    /**
     * Requested play state kept across player rebuilds: onPlaybackPaused copies it from the player
     * before releasing, and startPlayback applies it to the new player.
     */
    private boolean playWhenReady;
    private BelsatroImageData thumbnailData;

    private ImageView thumbnailView;
    private ViewGroup playerContainer;
    private StyledPlayerView playerView;
    private ExoPlayerControls controls;
    private ProgressBar spinner;
    private FrameLayout overlayContainer;

    /**
     * Position in milliseconds is narrowed to int for the seek bar, whose max is set from the
     * duration in onPlaybackStateChanged.
     */
    private final PositionListener progressListener = new PositionListener() {

        @Override public void onPositionChanged(long position) {
             controls.setSeekBarProgress((int) position);
        }
    };

    private final List listeners = new ArrayList();
    private int invalidContextFlags = 0;
    private boolean inFullScreen = false;
    /**
     * Cached so setupPlayer can apply it to each new StyledPlayerView, since playerView is null
     * between releases.
     */
    private int resizeMode = 0;
    /**
     * While true and not in full screen, play/pause opens full screen instead of playing inline;
     * setVideo(null) sets it back to true.
     */
    private boolean fullScreenOnly = true;

    private final ExoPlayerControls.SeekListener seekListener = new ControlsBridge(this);

    public ExoPlayerView(Context context) {
        super(context);
        initViews();
    }

    /**
     * The external link is used when the source is "external" or when the video URL is empty, so
     * an external video with a filled URL still plays the link; null video gives null, which
     * startPlayback treats as nothing to play.
     */
    private static String resolveSource(BelsatroVideoData video) {
        if (video == null) return null;
        String videoUrl = video.getVideoUrl();
        if ("external".equals(video.getSource()) || TextUtils.isEmpty(videoUrl)) {
            return video.getExternal_link();
        } else {
            return videoUrl;
        }
    }

    private void initViews() {
        // Inflated with attachToRoot true, so the views found below are children of this layout.
        LayoutInflater.from(getContext()).inflate(R.layout.exoPlayerView, this, true);

        thumbnailView = findViewById(R.id.thumbnail);
        playerContainer = findViewById(R.id.playerContainer);
        controls = findViewById(R.id.controls);
        spinner = findViewById(R.id.spinner);
        overlayContainer = findViewById(R.id.overlayContainer);

        controls.setPlayButtonVisibility(true);
        controls.setFullScreenToggleEnabled(true);
        controls.setOnSeekListener(seekListener);
        controls.setOnFullScreenClick(fullScreenClickListener);
        controls.setOnPlayPauseClick(playPauseClickListener);

        // Both buttons show 10 seconds, the same step that seekBack and seekForward apply in
        // milliseconds.
        controls.getJumpBackButton().setJumpAmountSeconds((int) TimeUnit.MILLISECONDS.toSeconds(10000L));
        controls.getJumpForwardButton().setJumpAmountSeconds((int) TimeUnit.MILLISECONDS.toSeconds(10000L));

        controls.getJumpBackButton().setOnJumpClickListener(this::seekBack);
        controls.getJumpForwardButton().setOnJumpClickListener(this::seekForward);

        setKeepScreenOn(true);
        setFocusable(false);
        setClickable(false);
        setBackgroundColor(0xFF000000);

        // Skipped in the layout editor preview, so the spinner keeps its default color there.
        if (!isInEditMode()) {
            BelsatroUtil.color().setupSpinnerColorResource(spinner, R.color.spinnerColor);
        }
    }

    // True only when the flags equal exactly the tested flags.
    private boolean hasFlags(int testedFlagInt) {
        // Example: with flags DESTROYED|DETACHED (3) and tested DESTROYED (1), 3&1 is 1 but 3|1 is
        // 3, not 1, so the result is false and no restore happens while a second reason is still
        // set.
        return ((invalidContextFlags & testedFlagInt) == testedFlagInt)
                && ((invalidContextFlags | testedFlagInt) == testedFlagInt);
    }

    /**
     * Only moves a live player; unlike seekTo it leaves the session position unchanged, which is
     * saved later by onPlaybackPaused.
     */
    private void seekBack(View v) {
        if (exoPlayer != null) {
            exoPlayer.seekTo(exoPlayer.getCurrentPosition() - 10000L);
        }
    }

    private void seekForward(View v) {
        if (exoPlayer != null) {
            exoPlayer.seekTo(exoPlayer.getCurrentPosition() + 10000L);
        }
    }

    /**
     * Given to PlayerHolder as a callback; the flag stays set until the next setupPlayer, so
     * hasFlags checks for the other causes fail meanwhile, and onPlaybackPaused saves the position
     * and releases the player.
     */
    private void invalidateContext() {
        setInvalidContextFlag(INVALID_CONTEXT_FLAG_INVALID_CONTEXT);
        onPlaybackPaused();
    }

    private final View.OnClickListener fullScreenClickListener = ExoPlayerView.this::onFullScreenClick;

    /**
     * In full screen this tears down playback and finishes the host Activity when the context is
     * one; inline it opens full screen, carrying whether the player is currently set to play.
     */
    private void onFullScreenClick(View view) {
        if (inFullScreen) {
            releasePlayer();
            if (session != null) {
                session.getTracker().cancel();
            }

            if (getContext() instanceof Activity) {
                Activity a = (Activity) getContext();
                a.finish();
            }
        } else {
            if (session != null)
                launchFullScreen(isPlaying());
        }
    }

    private final View.OnClickListener playPauseClickListener = ExoPlayerView.this::onPlayPauseClick;

    private void onPlayPauseClick(View view) {
        // A not-ready session is started; an ended one is rewound to 0 and restarted; only a
        // ready, playing or paused session toggles on isPlaying. Without a session it falls
        // through to the toggle, which starts nothing because setPlayWhenReady needs a session for
        // startPlayback to act.
        if (fullScreenOnly && !inFullScreen) {
            launchFullScreen(true);
        } else {
            if (session != null) {
                if (!session.isReady() && !session.isEnded()) {
                    setPlayWhenReady(true);
                    return;
                } else if (session.isEnded()) {
                    seekTo(0);
                    setPlayWhenReady(true);
                    return;
                }
            }
            setPlayWhenReady(!isPlaying());
        }
    }

    /**
     * One Runnable instance, so removeCallbacks can cancel a delayed show that is still pending.
     */
    private final Runnable showSpinnerTask = ExoPlayerView.this::showSpinner;

    private void showSpinner() {
        spinner.setVisibility(View.VISIBLE);
    }

    private void updateControls() {
        // Before the first ready state inline, the controls are forced visible and cannot be
        // tapped or faded, so the play button stays on screen over the thumbnail.
        if (session != null && (session.isReady() || inFullScreen)) {
            controls.setClickable(true);
            controls.setFadeToggleEnabled(true);
        } else {
            controls.setClickable(false);
            controls.setFadeToggleEnabled(false);
            controls.setControlsVisible(true, true);
        }
    }

    // Playback states: 1 idle, 3 ready, 4 ended.
    private void onPlayerStateChanged(int playbackState, boolean playWhenReady, int reason) {
        // Idle (for example after release or an error) leaves the session untouched.
        if (session == null) return;
        if (playbackState == 1) return;

        // Compared before setPlaying overwrites the stored flag, so it reflects a real toggle.
        boolean stateChanged = playWhenReady != session.isPlaying();
        session.setPlaying(playWhenReady);

        if (session.isPlaying()) {
            session.setEnded(false);
        }

        // The first ready state while playing marks the session started; later ready events skip
        // this because ready is already true.
        if (playbackState == 3 && session.isPlaying() && !session.isReady()) {
            session.setReady(true);
            onPlaybackStarted();
        } else if (session.isReady() && !session.isEnded() &&
                (playbackState == 4 || reason == 5)) {
            // End is detected from state 4 or play-when-ready reason 5, ExoPlayer's
            // end-of-media-item reason; the session resets to not ready so the next play goes
            // through the start branch again.
            session.setPlaying(false);
            session.setReady(false);
            session.setEnded(true);
            onPlayerReady();

        } else if (stateChanged && session.isReady() && !session.isEnded()) {
            // A toggle while ready: switching on routes to onPlayerError(), which marks the
            // controls as playing, and switching off routes to onBuffering, which marks them
            // paused.
            if (session.isPlaying()) {
                onPlayerError();
            } else {
                onBuffering();
            }
        }
    }

    /**
     * Stored even with no player view so the next setupPlayer uses it.
     */
    private void setExoPlayerResizeMode(int resizeMode) {
        this.resizeMode = resizeMode;
        if (playerView != null) {
            playerView.setResizeMode(resizeMode);
        }
    }

    private void setInvalidContextFlag(int flag) {
        invalidContextFlags |= flag;
    }

    @Override
    public void onPlaybackSuppressionReasonChanged(int playbackState) {
        Player.Listener.super.onPlaybackSuppressionReasonChanged(playbackState);
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
        Player.Listener.super.onLoadingChanged(isLoading);
    }

    @Override
    public void onPositionDiscontinuity(int i) {
        Player.Listener.super.onPositionDiscontinuity(i);
    }

    @Override
    public void onResume(androidx.lifecycle.LifecycleOwner source) {
        super.onResume(source);
        // Restores only when DESTROYED was the only flag; the flag is then cleared either way.
        if (hasFlags(INVALID_CONTEXT_FLAG_DESTROYED)) {
            onPlaybackEnded();
        }
        clearInvalidContextFlag(INVALID_CONTEXT_FLAG_DESTROYED);
    }

    @Override
    public void onPlayerReady() {
        // Runs when the session ends: stops playback, shows the thumbnail above the player, sets
        // the controls to their ended look and finishes the tracker before notifying listeners.
        setPlayWhenReady(false);
        thumbnailView.setVisibility(View.VISIBLE);
        updateControls();
        controls.setIsVideoEnded(true);

        if (session != null) {
            session.getTracker().finish();
        }

        synchronized (listeners) {
            Iterator it = listeners.iterator();
            while (it.hasNext()) {
                PlayerListener d = (PlayerListener) it.next();
                d.onPlayerReady();
            }
        }
    }

    public ProgressPoller startPositionUpdates(PositionListener listener) {
        // The poller is posted on this view's message queue; null is returned when there is no
        // player to poll.
        if (exoPlayer == null) return null;
        ProgressPoller runnable = new ProgressPoller(exoPlayer, listener, this);
        post(runnable);
        return runnable;
    }

    protected MediaSource buildMediaSource(Uri uri) {
        // Builds a progressive-only source over HTTP with 8-second connect and read timeouts and
        // redirects allowed between http and https; the data source factory also handles local
        // URIs.
        String userAgent = Util.getUserAgent(getContext(), "com.example.sdk");
        DefaultDataSource.Factory dataSourceFactory
                = new DefaultDataSource.Factory(getContext(), new DefaultHttpDataSource.Factory().setUserAgent(userAgent).setTransferListener(null).setConnectTimeoutMs(8000).setReadTimeoutMs(8000).setAllowCrossProtocolRedirects(true));
        DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
        MediaSource source;
        source = new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory).createMediaSource(MediaItem.fromUri(uri));
        return source;
    }

    @Override
    public void onIsLoadingChanged(boolean isPlaying) {
        Player.Listener.super.onIsLoadingChanged(isPlaying);
    }

    public void clearInvalidContextFlag(int flag) {
        invalidContextFlags &= ~flag;
    }

    public void onSeekProcessed() {
    }

    @Override
    public void onPause(androidx.lifecycle.LifecycleOwner source) {
        super.onPause(source);
        // The destroyed cause is marked before pausing, so onResume can tell whether to restore.
        setInvalidContextFlag(INVALID_CONTEXT_FLAG_DESTROYED);
        onPlaybackPaused();
    }

    protected void setupPlayer() {
        // Releases any previous player first, so at most one player and player view exist, and
        // clears the invalid-context flag that the old player's callback may have set.
        releasePlayer();
        clearInvalidContextFlag(INVALID_CONTEXT_FLAG_INVALID_CONTEXT);

        exoPlayer = PlayerHolder.createPlayer(getContext(), this::invalidateContext);
        exoPlayer.addListener(this);

        playerView = new StyledPlayerView(getContext());
        playerView.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
        ));
        playerView.setResizeMode(resizeMode);
        playerView.setUseController(false);
        playerView.setControllerAutoShow(false);
        playerView.setBackgroundColor(0xFF000000);
        playerView.setPlayer(exoPlayer);

        // Index 0 places the video view beneath the container's other children, which FrameLayout
        // draws later and therefore on top.
        playerContainer.addView(playerView, 0);
    }

    @Override
    public void removeFromParent(ViewGroup parent) {
        // Removing an attached view runs onDetachedFromWindow, which sets the detached flag and
        // pauses. The destroyed flag is then set too, so neither onResume nor onAttachedToWindow restores
        // playback while the other flag remains.
        parent.removeView(this);
        setInvalidContextFlag(INVALID_CONTEXT_FLAG_DESTROYED);
        releasePlayer();
        if (session != null) {
            session.getTracker().cancel();
        }
    }

    @Override
    public void onPlaybackStarted() {
        // Hides the thumbnail once the session turns ready while playing, then starts the tracker
        // and notifies listeners.
        thumbnailView.setVisibility(View.GONE);

        updateControls();
        controls.setStarted(true);
        controls.setIsPlaying(true);

        if (session != null) {
            session.getTracker().start();
        }

        synchronized (listeners) {
            Iterator it = listeners.iterator();
            while (it.hasNext()) {
                PlayerListener d = (PlayerListener) it.next();
                d.onPlaybackStarted();
            }
        }
    }

    // Playback states: 1 idle, 2 buffering, 3 ready.
    @Override
    public void onPlaybackStateChanged(int playbackState) {
        // The duration is in milliseconds, the same unit as the positions passed to the seek bar.
        if (playbackState == 3 && exoPlayer != null) {
            controls.setSeekBarMax((int) exoPlayer.getDuration());
        }

        // The play button is hidden only by setPlayWhenReady and is shown again on any state other
        // than idle or buffering.
        if (playbackState != 2 && playbackState != 1) {
            controls.setPlayButtonVisibility(true);
        }

        // The spinner shows only if idle (with a session) or buffering while set to play lasts 200
        // ms; any other state cancels the pending show and hides it.
        if (playbackState == 1 && session != null) {
            spinner.removeCallbacks(showSpinnerTask);
            spinner.postDelayed(showSpinnerTask, 200L);

        } else if (playbackState == 2 && exoPlayer != null && exoPlayer.getPlayWhenReady()) {
            spinner.removeCallbacks(showSpinnerTask);
            spinner.postDelayed(showSpinnerTask, 200L);

        } else {
            spinner.removeCallbacks(showSpinnerTask);
            spinner.setVisibility(View.GONE);
        }

        // Playback state changes reuse the toggle and end logic with reason 0, which never matches
        // the end reason 5.
        onPlayerStateChanged(playbackState, exoPlayer != null && exoPlayer.getPlayWhenReady(), 0);
    }

    @Override
    public void onTimelineChanged(Timeline timeline, int reason) {
        Player.Listener.super.onTimelineChanged(timeline, reason);
    }

    @Override
    public void onEvents(Player player, Player.Events events) {
        Player.Listener.super.onEvents(player, events);
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        // Any player error releases the player through onPlaybackInfo; the session flags are left
        // as they were.
        onPlaybackInfo(error);
    }

    @Override
    public void onPlaybackPaused() {
        // Saves the play request and the position before releasing, so onPlaybackEnded or a later
        // play can rebuild at the same point.
        if (exoPlayer != null) {
            playWhenReady = exoPlayer.getPlayWhenReady();
            if (session != null) {
                session.setPosition(getContentPosition());
            }
        }
        releasePlayer();

        synchronized (listeners) {
            Iterator it = listeners.iterator();
            while (it.hasNext()) {
                PlayerListener d = (PlayerListener) it.next();
                d.onPlaybackPaused();
            }
        }
    }

    protected void startPlayback() {
        // Without a session nothing is done; inline, the controls are not hidden for a
        // not-yet-ready session.
        if (session == null) return;

        if (!session.isReady() && inFullScreen) {
            controls.setControlsVisible(false, true);
        }

        String videoUrl = resolveSource(session.getVideo());
        // An empty source releases any player and leaves the view showing the thumbnail.
        if (TextUtils.isEmpty(videoUrl)) {
            releasePlayer();
            return;
        }

        // setupPlayer always assigns a new player here, so the null check only guards a factory
        // that might return null.
        setupPlayer();
        if (exoPlayer == null) return;

        controls.setIsPlaying(playWhenReady);
        exoPlayer.setPlayWhenReady(playWhenReady);

        if (session != null) {
            session.getTracker().setSource(videoUrl);
        }

        MediaSource mediaSource = buildMediaSource(Uri.parse(videoUrl));
        exoPlayer.setMediaSource(mediaSource);
        exoPlayer.prepare();
        // Seeks to the saved session position after prepare, so a rebuild after pause, or an
        // earlier seekTo, resumes there; a new session starts at 0.
        exoPlayer.seekTo(session.getPosition());
        startPositionUpdates(progressListener);
    }

    public void launchFullScreen(boolean playing) {
        if (session == null) return;

        // The position is passed only while a player exists; otherwise the click listener keeps
        // its own default.
        BelsatroContentClickListener ccl = new BelsatroContentClickListener().applyVideo(session.getVideo());
        if (thumbnailData != null) ccl.setImageId(thumbnailData.getImage_id());
        ccl.setPlaying(playing);
        if (exoPlayer != null) ccl.setPosition(getContentPosition());
        ccl.openContent();
    }

    @Override
    public void onPlayerErrorChanged(PlaybackException error) {
        Player.Listener.super.onPlayerErrorChanged(error);
    }

    public void releasePlayer() {
        // The view is removed from both this layout and the container, so this is safe whichever
        // parent holds it, and calling it again when already released only resets the play icon.
        controls.setIsPlaying(false);

        if (playerView != null) {
            removeView(playerView);
            playerContainer.removeView(playerView);
            playerView = null;
        }

        if (exoPlayer != null) {
            exoPlayer.release();
            exoPlayer = null;
            PlayerHolder.release();
        }
    }

    @Override
    public void pause2() {
        setPlayWhenReady(false);
    }

    @Override
    public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
        Player.Listener.super.onPositionDiscontinuity(oldPosition, newPosition, reason);
    }

    @Override
    public void onSkipSilenceEnabledChanged(boolean isLoading) {
        Player.Listener.super.onSkipSilenceEnabledChanged(isLoading);
    }

    @Override
    public void onAvailableCommandsChanged(Player.Commands availableCommands) {
        Player.Listener.super.onAvailableCommandsChanged(availableCommands);
    }

    @Override
    public void onMediaMetadataChanged(MediaMetadata mediaItem) {
        Player.Listener.super.onMediaMetadataChanged(mediaItem);
    }

    @Override
    public void onPlaybackEnded() {
        // The restore path for onResume and onAttachedToWindow: a session that had started or
        // ended gets a new player, resumed when it was ready with play requested; a never-started
        // session is left alone.
        if (session != null && (session.isReady() || session.isEnded())) {
            if (exoPlayer == null) startPlayback();
            if (session.isReady() && playWhenReady)
                setPlayWhenReady(true);
        }

        synchronized (listeners) {
            Iterator it = listeners.iterator();
            while (it.hasNext()) {
                PlayerListener d = (PlayerListener) it.next();
                d.onPlaybackEnded();
            }
        }
    }

    @Override
    public void play2() {
        setPlayWhenReady(true);
    }

    @Override
    public void onDeviceVolumeChanged(int mediaItemIndex, boolean reason) {
        Player.Listener.super.onDeviceVolumeChanged(mediaItemIndex, reason);
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int reason) {
        Player.Listener.super.onPlayerStateChanged(playWhenReady, reason);
    }

    public long getContentPosition() {
        if (exoPlayer == null)
            return session != null ? session.getPosition() : 0;

        return exoPlayer.getCurrentPosition();
    }

    public ExoPlayerControls getControlsLayout() {
        return this.controls;
    }

    public long getDuration() {
        if (exoPlayer == null)
            return session != null ? session.getVideo().getDuration() : 0;
        else
            return exoPlayer.getContentDuration();
    }

    public FrameLayout getOverlayContainer() {
        return this.overlayContainer;
    }

    public Player getPlayer() {
        return exoPlayer;
    }

    public long getPosition() {
        return getContentPosition();
    }

    public ImageView getThumbnailImageView() {
        return thumbnailView;
    }

    @Override
    public void onBuffering() {
        // Reached when play is switched off while ready; it only updates the play icon and
        // notifies listeners, keeping the player.
        Logger2.logDebug(TAG, "onExoPause");

        controls.setIsPlaying(false);

        synchronized (listeners) {
            Iterator it = listeners.iterator();
            while (it.hasNext()) {
                PlayerListener d = (PlayerListener) it.next();
                d.onBuffering();
            }
        }
    }

    @Override
    public void onPlaybackInfo(PlaybackException error) {
        // Logs the error code and message, or a null marker, then releases the player before
        // notifying listeners.
        if (error != null) {
            Logger2.logInfo(TAG, "Exo Playback error code[%s] msg[%s]", error.errorCode, error.getMessage());
        } else {
            Logger2.logInfo(TAG, "onExoError: ExoPlaybackException: null");
        }
        releasePlayer();

        synchronized (listeners) {
            Iterator it = listeners.iterator();
            while (it.hasNext()) {
                PlayerListener d = (PlayerListener) it.next();
                d.onPlaybackInfo(error);
            }
        }
    }

    @Override
    public void onRepeatModeChanged(int reason) {
        Player.Listener.super.onRepeatModeChanged(reason);
    }

    @Override
    public void onRenderedFirstFrame() {
        Player.Listener.super.onRenderedFirstFrame();
    }

    @Override
    public void onDeviceInfoChanged(DeviceInfo videoSize) {
        Player.Listener.super.onDeviceInfoChanged(videoSize);
    }

    @Override
    public void onVideoSizeChanged(VideoSize trackGroups) {
        Player.Listener.super.onVideoSizeChanged(trackGroups);
    }

    @Override
    public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
        // Without a player the state passed is 2 (buffering), so the toggle branches can still run
        // on the session.
        onPlayerStateChanged(exoPlayer != null ? exoPlayer.getPlaybackState()
                : 2, playWhenReady, reason);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restores only when DETACHED was the only flag, and then clears it.
        if (hasFlags(INVALID_CONTEXT_FLAG_DETACHED_FROM_VIEW)) {
            onPlaybackEnded();
        }
        clearInvalidContextFlag(INVALID_CONTEXT_FLAG_DETACHED_FROM_VIEW);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Detaching sets the flag and then saves the position and releases the player through
        // onPlaybackPaused.
        setInvalidContextFlag(INVALID_CONTEXT_FLAG_DETACHED_FROM_VIEW);
        onPlaybackPaused();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        // Only when a dimension is unconstrained, as inside a scroll view, is the view re-measured
        // to exact sizes from the video's aspect ratio, defaulting to 16:9 when unknown or not
        // positive.
        if (widthMode == MeasureSpec.UNSPECIFIED || heightMode == MeasureSpec.UNSPECIFIED) {

            float aspectRatio = session != null ? session.getVideo().getAspectRatio() : 0;
            if (aspectRatio <= 0) {
                aspectRatio = 1.7777778F;
            }

            int[] size = BelsatroVideoView.measureSize(this,
                    widthMeasureSpec, heightMeasureSpec, aspectRatio);

            super.onMeasure(MeasureSpec.makeMeasureSpec(size[0], MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(size[1], MeasureSpec.EXACTLY));
        }
    }

    @Override
    public void seekTo(long position) {
        // Stores the position in the session first, so a seek with no player takes effect when
        // startPlayback next runs.
        if (session != null)
            session.setPosition(position);
        if (exoPlayer != null)
            exoPlayer.seekTo(position);
    }

    @Override
    public void onMediaItemTransition(MediaItem mediaItem, int reason) {
        Player.Listener.super.onMediaItemTransition(mediaItem, reason);
    }

    @Override
    public void onMetadata(Metadata metadata) {
        Player.Listener.super.onMetadata(metadata);
    }

    @Override
    public void onTracksChanged(Tracks trackSelections) {
        Player.Listener.super.onTracksChanged(trackSelections);
    }

    @Override
    public void onCues(CueGroup cueGroup) {
        Player.Listener.super.onCues(cueGroup);
    }

    @Override
    public void onSurfaceSizeChanged(int playbackState, int errorCode) {
        Player.Listener.super.onSurfaceSizeChanged(playbackState, errorCode);
    }

    @Override
    public void onTrackSelectionParametersChanged(TrackSelectionParameters audioAttributes) {
        Player.Listener.super.onTrackSelectionParametersChanged(audioAttributes);
    }

    public void setExoPlayerOverlay(PlayerOverlay overlay) {
        // Not implemented!
    }

    @Override public void setFullScreenOnly(boolean fullScreenOnly) {
        this.fullScreenOnly = fullScreenOnly;
    }

    @Override public void setInFullScreen(boolean inFullScreen) {
        this.inFullScreen = inFullScreen;
        updateControls();
    }

    public void setMediaSourceFactory(MediaSource.Factory factory) {
        // Not implemented!
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        // The spinner is shown at once and the play button hidden only when play is requested
        // before the session is ready; with no player, a play request builds one through
        // startPlayback.
        boolean showSpinner = playWhenReady && session != null && !session.isReady() && !session.isEnded();
        if (showSpinner) {
            showSpinnerTask.run();
            controls.setPlayButtonVisibility(false);
        }
        this.playWhenReady = playWhenReady;
        if (exoPlayer != null) {
            exoPlayer.setPlayWhenReady(playWhenReady);
        } else if (playWhenReady) {
            startPlayback();
        }
    }

    public void setPlayWhenReadyListener(PlayWhenReadyListener resumePlayListener) {
        // Not implemented!
    }

    public void setScaleType(ImageView.ScaleType scaleType) {
        thumbnailView.setScaleType(scaleType);
        // FIT_CENTER maps to resize mode 0 (fit) and every other scale type to 3 (fill), while the
        // thumbnail uses the scale type directly.
        switch (scaleType) {
            case FIT_CENTER:
                setExoPlayerResizeMode(0);
                break;
            default:
                setExoPlayerResizeMode(3);
        }
    }

    @Override
    public void setStyle(BelsatroStyle videoStyle) {
        // Not implemented!
    }

    @Override
    public void setThumbnail(BelsatroImageData thumbnail) {
        this.thumbnailData = thumbnail;
        // A null thumbnail clears any pending load and the bitmap; the view is shown either way.
        if (thumbnail != null) {
            thumbnail.getImageChooser().into(thumbnailView);

        } else {
            ImageLoader.clear(thumbnailView);
            thumbnailView.setImageBitmap(null);
        }
        thumbnailView.setVisibility(View.VISIBLE);
    }

    @Override
    public void setVideo(BelsatroVideoData video) {
        BelsatroVideoData oldVideo = session != null ? session.getVideo() : null;
        String videoId = oldVideo != null ? oldVideo.getVideo_id() : null;

        // A new session is made only for a different object whose ID differs from the old one, or
        // when the old ID is empty or the new video is null. Example: old ID "a" and a new object
        // with ID "a" keeps the session and its position. The stored play request is reapplied, so
        // a view that was playing starts the new video.
        if (oldVideo != video && (video == null || StringUtils.isNullOrEmpty(videoId) || !videoId.equals(video.getVideo_id()))) {
            releasePlayer();
            if (video == null) {
                session = null;
                fullScreenOnly = true;
            } else {
                session = new PlaybackSession(video);
                setThumbnail(video.getImage());
                updateControls();
                setPlayWhenReady(playWhenReady);
            }
        }
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters status) {
        Player.Listener.super.onPlaybackParametersChanged(status);
    }

    @Override
    public void onPlayerError() {
        // Reached when play is switched back on while ready; it marks the controls as playing and
        // notifies listeners.
        Logger2.logDebug(TAG, "onExoPlay");

        controls.setIsPlaying(true);

        synchronized (listeners) {
            Iterator it = listeners.iterator();
            while (it.hasNext()) {
                PlayerListener d = (PlayerListener) it.next();
                d.onPlayerError();
            }
        }
    }

    @Override
    public boolean isPlaying() {
        // Reports the play request rather than actual playback, so it is also true while
        // buffering.
        return exoPlayer != null && exoPlayer.getPlayWhenReady();
    }

    @Override
    public void onIsPlayingChanged(boolean shuffleModeEnabled) {
        Player.Listener.super.onIsPlayingChanged(shuffleModeEnabled);
    }

    @Override
    public void attachTo(ViewGroup container) {
        // Fills the container with this view.
        setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        container.addView(this);
    }

    @Override
    public void onCues(List list) {
        Player.Listener.super.onCues(list);
    }

    public interface PlayWhenReadyListener {}
}
