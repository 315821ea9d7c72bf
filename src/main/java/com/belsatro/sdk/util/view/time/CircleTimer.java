/*
 * Shows a countdown as a ring that fills up, next to a text of the remaining time. Both are
 * refreshed by a Runnable that reposts itself on the Handler created in the constructor.
 * startTimer stores the end time and total duration, sets the ring to the elapsed fraction at once
 * and posts the first tick. Each tick rewrites the text and animates the ring forward, then either
 * reposts itself after an interval that shrinks as the end nears, or clears the running flag and
 * calls the finish listener. Attaching to a window restarts ticking while running, and detaching
 * removes pending ticks.
 */
package com.belsatro.sdk.util.view.time;

import com.belsatro.sdk.R;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.log.Logger2;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import app.resources2.ResourceIds;
import app.resources2.StringRes;

public class CircleTimer extends FrameLayout {

    private RoundProgressView progressView;
    private TextView timeText;

    /**
     * Created only outside edit mode, so in the layout preview it stays null, which is why the
     * attach and detach callbacks check it.
     */
    private Handler handler;
    private Runnable onFinishListener;

    /**
     * Length in milliseconds that the full ring represents; the elapsed fraction is 1 minus the
     * remaining time divided by this.
     */
    private float totalDuration = 0;
    /**
     * Epoch milliseconds at which the countdown ends, compared with System.currentTimeMillis on
     * every tick.
     */
    private long endTime = 0;
    /**
     * True from startTimer until a tick sees the end time reached; lets onAttachedToWindow resume
     * ticking after a detach.
     */
    private boolean running = false;

    public CircleTimer(Context context, AttributeSet attrs) {
        super(context, attrs);

        initViews(context);
        applyAttributes(context, attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (running && handler != null) {
            // Removing first keeps a single tick chain even if one was still queued.
            handler.removeCallbacks(tickRunnable);
            handler.post(tickRunnable);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (handler != null) {
            // Stops ticking while off screen; running stays true so reattaching resumes it.
            handler.removeCallbacks(tickRunnable);
        }
        super.onDetachedFromWindow();
    }

    private final Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            setText(getTimeText());
            updateProgress();
            // Strictly later, so a tick landing exactly on the end time finishes; removing before
            // reposting keeps one pending tick.
            if (endTime > System.currentTimeMillis()) {
                handler.removeCallbacks(tickRunnable);
                handler.postDelayed(tickRunnable, getUpdateInterval());
            } else {
                // This tick has already drawn zero seconds and animated toward full progress, so
                // the listener runs after the last update.
                running = false;
                if (onFinishListener != null) {
                    onFinishListener.run();
                }
            }
        }
    };

    private String getTimeText() {
        // Rounds the remaining time up to whole seconds and clamps at 0: 1500 ms left shows 2
        // seconds, and an overdue end shows 0.
        long seconds = (long) Math.max(Math.ceil((endTime - System.currentTimeMillis()) / 1000f), 0);
        // A UTC calendar set to the remaining duration yields its parts below a day without a
        // time-zone shift: for 90061 s, HOUR_OF_DAY is 1, MINUTE 1 and SECOND 1.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTimeInMillis(TimeUnit.SECONDS.toMillis(seconds));

        // Shows only the two largest units: 90061 s (1 day 1 h 1 min 1 s) gives days and hours;
        // under a day, hours and minutes; under an hour, minutes and seconds; under a minute,
        // seconds alone.
        if (TimeUnit.SECONDS.toDays(seconds) > 0) {
            return getResources().getString(R.string.timeDays, TimeUnit.SECONDS.toDays(seconds)) + " " +
                    getResources().getString(R.string.timeHours, calendar.get(Calendar.HOUR_OF_DAY));
        } else if(TimeUnit.SECONDS.toHours(seconds) > 0) {
            return getResources().getString(R.string.timeHours, calendar.get(Calendar.HOUR_OF_DAY)) + " " +
                    getResources().getString(R.string.timeMinutes, calendar.get(Calendar.MINUTE));
        } else if(TimeUnit.SECONDS.toMinutes(seconds) > 0) {
            return getResources().getString(R.string.timeMinutes, calendar.get(Calendar.MINUTE)) + " " +
                    getResources().getString(R.string.timeSeconds, calendar.get(Calendar.SECOND));
        } else {
            return getResources().getString(R.string.timeSeconds, seconds);
        }
    }

    /**
     * Refresh rate follows the remaining time truncated to whole seconds: over 3600 s every 30 s,
     * over 90 s every second, otherwise every 100 ms; 3601 s gives 30000 and 90 s gives 100.
     */
    private long getUpdateInterval() {
        long seconds = TimeUnit.MILLISECONDS.toSeconds(endTime - System.currentTimeMillis());
        if(seconds > TimeUnit.HOURS.toSeconds(1)) {
            return 30000;
        }else if(seconds > 90) {
            return 1000;
        }else {
            return 100;
        }
    }

    private void initViews(Context context) {
        if (!isInEditMode()) {
            handler = new Handler();
        }

        LayoutInflater.from(context).inflate(R.layout.circleTimerLayout, this, true);
        timeText = findViewById(R.id.timerText);
        progressView = findViewById(R.id.timerProgress);
    }

    private void applyAttributes(Context context, AttributeSet attrs) {
        if (attrs == null) return;
        TypedArray a = null;
        try {
            a = context.obtainStyledAttributes(attrs, R.styleable.CircleTimer, 0, 0);
            if (a == null) return;

            // Iterates only the attributes present in the XML, so an attribute left out keeps
            // whatever the child views already have rather than these defaults.
            for (int i = 0; i < a.getIndexCount(); i++) {
                int attribute = a.getIndex(i);
                if (attribute == R.styleable.CircleTimer_progressColor) {
                    setProgressColor(a.getColor(attribute, Color.BLACK));
                } else if (attribute == R.styleable.CircleTimer_secondaryProgressColor) {
                    setSecondaryProgressColor(a.getColor(attribute, Color.GRAY));
                } else if (attribute == R.styleable.CircleTimer_progress) {
                    setProgress(a.getFloat(attribute, 1));
                } else if (attribute == R.styleable.CircleTimer_progressWidth) {
                    setProgressWidth(a.getDimensionPixelSize(attribute, context.getResources().getDimensionPixelSize(R.dimen.timerDefaultSize)));
                } else if (attribute == R.styleable.CircleTimer_text) {
                    setText(a.getString(attribute));
                } else if (attribute == R.styleable.CircleTimer_textSize) {
                    setTimeTextSize(TypedValue.COMPLEX_UNIT_PX, a.getDimensionPixelSize(attribute, context.getResources().getDimensionPixelSize(R.dimen.timerDefaultSize)));
                } else if (attribute == R.styleable.CircleTimer_textColor) {
                    setTextColor(a.getColor(attribute, Color.BLACK));
                } else if (attribute == R.styleable.CircleTimer_showText) {
                    setShowText(a.getBoolean(attribute, true));
                }
            }
        } finally {
            if (a != null) a.recycle();
        }
    }

    private void updateProgress() {
        // Elapsed fraction: 15000 ms left of 60000 gives 0.75; after the end it exceeds 1, which
        // animateTo clamps.
        float durationLeft = endTime - System.currentTimeMillis();
        animateProgress(1f - (durationLeft / totalDuration));
    }

    /**
     * Animates the progress bar between the current and the given state.
     * @param progress ranges between 0.0 and 1.0. Bigger values than 1 are defined as 1.
     */
    public void animateProgress(float progress) {
        progressView.animateTo(progress);
    }

    /**
     * This sets the text size for the time text view.
     * @param unit for example TypedValue.COMPLEX_UNIT_SP
     * @param size the size of the text
     */
    public void setTimeTextSize(int unit, float size) {
        timeText.setTextSize(unit, size);
    }

    /**
     * This will start the timer for the given end time. Times here are defined in unix time.
     * @param endTime the end time of the timer to finish
     * @param duration total duration of the timer
     */
    public void startTimer(long endTime, long duration) {
        // A past end time only logs and returns, leaving running unchanged and not calling the
        // finish listener; an end time equal to now is accepted.
        if (endTime < System.currentTimeMillis()) {
            Logger2.logDebug("CircleTimer", "End time already passed");
            return;
        }

        this.totalDuration = duration;
        this.endTime = endTime;
        float durationLeft = endTime - System.currentTimeMillis();
        // Sets the ring directly instead of animating, so it jumps to the elapsed share: ending
        // 30000 ms from now with duration 60000 starts at 0.5; later ticks only move it forward.
        progressView.setProgress(1f - (durationLeft / this.totalDuration));
        running = true;
        // The first tick sets the text and starts the chain.
        handler.post(tickRunnable);
    }

    /**
     * This sets a runnable to call when this timer finishes.
     */
    public void setOnTimerFinishesListener(Runnable endAction) {
        this.onFinishListener = endAction;
    }

    public void setProgress(float progress) {
        progressView.setProgress(progress);
    }

    public void setProgressColor(int color) {
        progressView.setColor(color);
    }

    public void setProgressWidth(int width) {
        progressView.setProgressWidth(width);
    }

    public void setSecondaryProgressColor(int color) {
        progressView.setSecondaryColor(color);
    }

    public void setShowText(boolean show) {
        timeText.setVisibility(show ? VISIBLE : GONE);
    }

    public void setText(String s) {
        timeText.setText(s);
    }

    public void setTextColor(int color) {
        timeText.setTextColor(color);
    }

    public void setText(int stringRes) {
        timeText.setText(stringRes);
    }
}
