/*
 * Overlay view that inflates a controls layout (seek bar, play/pause, full-screen and two jump
 * views) and shows or hides that layout with fades or instant changes. Callers push playback state
 * through setStarted, setIsPlaying, setIsVideoEnded and setSeekBarProgress. Those flags, combined
 * in isAutoHideAllowed, decide whether a delayed hide is posted on the controls layout after each
 * state change, touch-down or finished seek. Taps on the root toggle the controls only between
 * start and end; otherwise they force them visible. A seek-bar drag freezes progress updates and
 * auto-hide until the finger lifts, then reports the final position once to the SeekListener.
 */
package com.belsatro.sdk.activity.video.exo;

import com.belsatro.sdk.R;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;

import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorListener;

import com.belsatro.sdk.util.view.BelsatroLifecycleFrameLayout;

import app.resources2.ResourceIds;

public class ExoPlayerControls extends BelsatroLifecycleFrameLayout {

    /**
     * Length in milliseconds of the alpha animation used when visibility changes without forcing.
     */
    private long controlsAnimationLength = 400;
    /**
     * Milliseconds before a posted hide runs; with 800, the controls start fading 0.8 s after they
     * were last made eligible to hide.
     */
    private long controlsFadeDelay = 800;
    private boolean fadeToggleEnabled = true;
    private boolean automaticFadeEnabled = true;
    /**
     * True only between onStartTrackingTouch and onStopTrackingTouch; it blocks both external
     * progress updates and auto-hide.
     */
    private boolean userSeeking;

    private boolean started = false;
    private boolean playing = false;
    private boolean videoEnded = false;

    /**
     * Holds the requested state, which is set before any fade finishes; it starts true, so
     * initViews forces the layout visible.
     */
    private boolean controlsVisible = true;

    private ViewGroup controlsLayout;
    private ExoPlayerJumpView jumpBackButton;
    private ExoPlayerJumpView jumpForwardButton;
    private SeekBar seekBar;
    private ImageButton playPauseButton;
    private ImageButton fullScreenButton;
    private SeekListener seekListener;

    /**
     * Kept as one instance because removeCallbacks only removes the exact Runnable object that was
     * posted.
     */
    private final Runnable hideControlsRunnable = () -> hideControls();
    private final View.OnClickListener rootClickListener = (v) -> onRootClick(v);

    public ExoPlayerControls(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    /**
     * Removes a pending hide only when auto-hide is no longer allowed; while it is still allowed,
     * an already scheduled hide is left to run.
     */
    private void cancelAutoHide(){
        if(!isAutoHideAllowed()){
            controlsLayout.removeCallbacks(hideControlsRunnable);
        }
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.videoplayer_controls_view, this, true);
        controlsLayout = findViewById(R.id.controls_layout);
        jumpBackButton = findViewById(R.id.jump_back_button);
        jumpForwardButton = findViewById(R.id.jump_forward_button);
        seekBar = findViewById(R.id.seekbar);
        playPauseButton = findViewById(R.id.play_pause_button);
        fullScreenButton = findViewById(R.id.fullscreen_button);
        setFocusable(true);
        setClickable(true);
        setOnClickListener(rootClickListener);
        // Forced, because the flag already equals true and an unforced call would return early
        // without applying alpha or visibility.
        setControlsVisible(controlsVisible, true);
        seekBar.setOnSeekBarChangeListener(seekBarChangeListener);
        jumpBackButton.setForward(false);
        jumpForwardButton.setForward(true);
    }

    private void hideControls(){
        setControlsVisible(false, false);
    }

    /**
     * Before start or after the end, a tap can only bring the controls back instantly, never hide
     * them.
     */
    private void onRootClick(View v){
        if(!fadeToggleEnabled){
            return;
        }
        if(started && !videoEnded){
            boolean newState = !controlsVisible;
            setControlsVisible(newState, false);
        }else{
            setControlsVisible(true, true);
        }
    }

    private boolean isAutoHideAllowed(){
        return automaticFadeEnabled && started && playing && !videoEnded && !userSeeking;
    }

    /**
     * An unchanged, unforced request does nothing but drop a hide that is no longer allowed. Any
     * other request clears the pending hide and cancels a running fade before applying the new
     * state.
     */
    public void setControlsVisible(boolean visible, boolean forced){
        if(controlsVisible == visible && forced == false){
            cancelAutoHide();
            return;
        }
        controlsVisible = visible;
        controlsLayout.removeCallbacks(hideControlsRunnable);
        controlsLayout.animate().cancel();
        final boolean forVisible = visible;
        if(forced){
            // The forced path applies the final alpha and visibility at once, with no animation.
            controlsLayout.setAlpha(visible ? 1.0f : 0f);
            controlsLayout.setVisibility(visible ? VISIBLE : GONE);

            // Also hide after some seconds
            if(visible && isAutoHideAllowed()){
                controlsLayout.removeCallbacks(hideControlsRunnable);
                controlsLayout.postDelayed(hideControlsRunnable, controlsFadeDelay);
            }

        }else{
            // During a fade-out the layout stays VISIBLE until onAnimationEnd sets it GONE; during
            // a fade-in it is made VISIBLE at the start so the alpha rise can be seen.
            ViewCompat.animate(controlsLayout).setDuration(controlsAnimationLength).alpha(visible ? 1.0f : 0).setListener(new ViewPropertyAnimatorListener() {
                @Override
                public void onAnimationCancel(View v) {

                }

                @Override
                public void onAnimationEnd(View v) {
                    if(!forVisible){
                        v.setVisibility(GONE);
                    }else{
                        // Also hide after some seconds
                        if(isAutoHideAllowed()){
                            controlsLayout.removeCallbacks(hideControlsRunnable);
                            controlsLayout.postDelayed(hideControlsRunnable, controlsFadeDelay);
                        }
                    }
                }

                @Override
                public void onAnimationStart(View v) {
                    if(forVisible){
                        v.setVisibility(VISIBLE);
                    }
                }
            }).start();
        }
    }

    public ExoPlayerJumpView getJumpBackButton(){
        return jumpBackButton;
    }

    public ExoPlayerJumpView getJumpForwardButton(){
        return jumpForwardButton;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Each touch-down restarts the hide timer; returning false lets the children still receive
        // the whole gesture.
        if(ev.getAction() == MotionEvent.ACTION_DOWN){
            // Reset auto fade timer on touch
            controlsLayout.removeCallbacks(hideControlsRunnable);
            if(controlsVisible && isAutoHideAllowed()){
                controlsLayout.postDelayed(hideControlsRunnable, controlsFadeDelay);
            }
        }
        return false;
    }

    public void setAutomaticFadeEnabled(boolean automaticFadeEnabled){
        this.automaticFadeEnabled = automaticFadeEnabled;
        cancelAutoHide();
    }

    public void setControlsAnimationLength(long controlsAnimationLength){
        this.controlsAnimationLength = controlsAnimationLength;
    }

    public void setControlsFadeDelay(long controlsFadeDelay){
        this.controlsFadeDelay = controlsFadeDelay;
    }

    public void setFadeToggleEnabled(boolean fadeToggleEnabled){
        this.fadeToggleEnabled = fadeToggleEnabled;
        cancelAutoHide();
    }

    public void setFullScreenToggleEnabled(boolean fullScreenToggleEnabled){
        fullScreenButton.setVisibility(fullScreenToggleEnabled ? VISIBLE : GONE);
    }

    /**
     * Playing also marks the video started and clears the ended flag. While the video is ended the
     * icon is left alone, so setIsPlaying(false) after the end keeps the replay icon.
     */
    public void setIsPlaying(boolean isPlaying){
        playing = isPlaying;
        if(isPlaying){
            setStarted(true);
            videoEnded = false;
        }
        if(!videoEnded) {
            playPauseButton.setImageResource(isPlaying ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        }
        controlsLayout.removeCallbacks(hideControlsRunnable);
        if(isAutoHideAllowed()){
            controlsLayout.postDelayed(hideControlsRunnable, controlsFadeDelay);
        }
    }

    /**
     * On end, the controls are forced visible with the replay icon, and cancelAutoHide then drops
     * any hide because videoEnded blocks auto-hide. Clearing the flag replays setIsPlaying with
     * the current state to restore the icon and the timer.
     */
    public void setIsVideoEnded(boolean isEnded){
        videoEnded = isEnded;
        if(isEnded){
            playPauseButton.setImageResource(R.drawable.replay);
            setControlsVisible(true, true);
        }else{
            setIsPlaying(playing);
        }
        cancelAutoHide();
    }

    public void setOnFullScreenClick(OnClickListener fullScreenClick){
        fullScreenButton.setOnClickListener(fullScreenClick);
    }

    public void setOnPlayPauseClick(OnClickListener playPauseClick){
        playPauseButton.setOnClickListener(playPauseClick);
    }

    public void setOnSeekListener(SeekListener seekListener){
        this.seekListener = seekListener;
    }

    public void setPlayButtonVisibility(boolean visibility) {
        playPauseButton.setVisibility(visibility ? VISIBLE : GONE);
    }

    /**
     * Later values given to setSeekBarProgress must use the same unit as this maximum.
     */
    public void setSeekBarMax(int maxDurationMs){
        seekBar.setMax(maxDurationMs);
    }

    /**
     * Ignored during a drag so that playback updates do not move the thumb under the user's
     * finger.
     */
    public void setSeekBarProgress(int progress){
        if(!userSeeking){
            seekBar.setProgress(progress);
        }
    }

    /**
     * The jump views are shown whether or not playback has started; the seek bar is shown only
     * once it has.
     */
    public void setStarted(boolean started){
        this.started = started;
        jumpBackButton.setVisibility(VISIBLE);
        jumpForwardButton.setVisibility(VISIBLE);
        seekBar.setVisibility(started ? VISIBLE : GONE);
        cancelAutoHide();
    }

    public interface SeekListener{
        void onSeek(int progress);
    }

    /**
     * The position is reported only when tracking stops, so intermediate progress changes are not
     * handled.
     */
    private final SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            userSeeking = true;
            cancelAutoHide();
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Cleared before the isAutoHideAllowed check below; otherwise no hide could be
            // scheduled after a seek.
            userSeeking = false;
            if(seekListener != null){
                seekListener.onSeek(seekBar.getProgress());
            }
            controlsLayout.removeCallbacks(hideControlsRunnable);
            if(isAutoHideAllowed()){
                controlsLayout.postDelayed(hideControlsRunnable, controlsFadeDelay);
            }
        }
    };
}
