/*
 * Drives a countdown in a TextView. A JSON config becomes an optional end time and a list of UTC
 * repeat instants, and the nearest future one is the target. updateText writes the remaining time
 * into the format pattern. It shows the field text instead during cooldown or when no future
 * target remains, and otherwise reschedules itself through WorkService. The running flag is
 * switched by the host lifecycle (resume/pause), by scroll-driven visibility checks and by
 * applyConfig. destroy detaches listeners and drops the view reference, after which each
 * view-using method returns early.
 */
package com.belsatro.sdk.activity.content.text;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import util.StringUtils;

import com.belsatro.sdk.db.realm.model.article.ArticleFieldData;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.engine.TimeUtilEngine;

import app.log.Logger2;

import events.WorkService;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import app.core.BelsatroSettings;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class for showing either a time counter to a specific time or next repeating event.
 * When the counter is not active the field text is shown.
 * <p>
 * The data model is structured as this example:
 * {@code
 * {
 * "belsatro_time": {
 * "start": "2012-04-23T18:25:43.511Z",
 * "end": "2022-04-23T18:25:43.511Z",
 * // time after the counted time during which the field text is shown, defined in milliseconds
 * // use -1 to disable cooldown mode
 * "cooldown": 10000,
 * <p>
 * // Date time format uses dd, HH, mm, ss and an additional uppercase S to present milliseconds (SSS)
 * "format": "HH:mm:ss:SSS",
 * <p>
 * // UTC time of day for the counter to repeat. For example every wednesday at 19:00.
 * "repeat_time": "19:00:00Z", //optional
 * <p>
 * // either days of the week times for repeating the counter
 * "repeats": [
 * "tu",
 * "th",
 * "fr"
 * ],
 * <p>
 * // or specific times
 * "repeats": [
 * "2023-02-22T18:25:43.511Z",
 * "2023-02-22T19:25:43.511Z",
 * "2023-02-22T21:25:43.511Z",
 * ]
 * }
 * }
 */

class BelsatroArticleTextTime implements DefaultLifecycleObserver {

    private static final String TAG = "C-TextTime";

    /**
     * All calendars use UTC, so repeat times and day-of-week arithmetic do not depend on the
     * device time zone.
     */
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");
    /**
     * Parser for the repeat_time value, a UTC time of day such as 19:00:00Z; applyConfig later
     * moves the parsed time onto today's date.
     */
    private static final TimeUtilEngine.ThreadLocalDateFormatter timeFormatter = new TimeUtilEngine.ThreadLocalDateFormatter("HH:mm:ss'Z'", UTC);

    /**
     * Candidate target instants as UTC Calendars, cleared and rebuilt by each applyConfig; the
     * list is raw, so findNextTime casts each element.
     */
    private final List repeatTimes = new ArrayList();
    /**
     * Weak, so the counter does not keep the TextView alive; destroy sets it to null, after which
     * updateText, checkVisibility and the listener helpers return early.
     */
    private WeakReference viewRef;

    /**
     * The one pending updateText run; scheduleUpdate cancels it before scheduling again, so only
     * one refresh chain exists at a time.
     */
    private ScheduledFuture refreshTask;

    /**
     * Current target instant; null means there is none, and updateText then shows the field text
     * and stops scheduling.
     */
    private Calendar nextTime;

    private boolean running = true;
    private final int[] screenLocation = new int[2];
    /**
     * Set in applyConfig; while it is -1 the test in checkVisibility cannot pass, so scrolling
     * before configuration stops the counter.
     */
    private int screenHeight = -1;

    private String format;

    private Calendar endTime;

    /**
     * Cooldown length in milliseconds; any value of 0 or less turns cooldown off, since
     * updateNextTime and isOnCooldown both require it to be above 0.
     */
    private long cooldown = -1;
    /**
     * The cooldown window runs from the target to target plus cooldown and is computed only when a
     * new target is chosen.
     */
    private Calendar cooldownStart;
    private Calendar cooldownEnd;

    private ArticleFieldData fieldData;

    /**
     * One listener instance held in a field, because removeOnScrollChangedListener must get the
     * same object that was added; a new method reference would not match.
     */
    private final ViewTreeObserver.OnScrollChangedListener scrollListener = this::checkVisibility;

    /**
     * Registers with the lifecycle before bind; an onResume replayed at that point reaches
     * updateText, which returns at once because format is still unset.
     */
    public BelsatroArticleTextTime(ArticleFieldData field, JSONObject data, TextView textView) {
        this.viewRef = new WeakReference<>(textView);

        observeWindowLifecycle(textView);

        bind(field, data);
    }

    /**
     * Lets each scroll re-evaluate visibility through checkVisibility; does nothing once the view
     * is gone.
     */
    private void attachScrollListener() {
        if (viewRef == null) {
            return;
        }
        View anchorView = (View) viewRef.get();
        if (anchorView == null) {
            return;
        }
        ViewTreeObserver observer = anchorView.getViewTreeObserver();
        if (observer != null) {
            observer.addOnScrollChangedListener(scrollListener);
        }
    }

    /**
     * Picks a new target only when there is none or the current one has passed, so calling it on
     * every tick is cheap. Example: cooldown 10000 and a new target of 18:00:00 give a cooldown
     * window of 18:00:00 to 18:00:10.
     */
    private void updateNextTime() {
        if (nextTime == null || nextTime.getTimeInMillis() < System.currentTimeMillis()) {

            nextTime = findNextTime();
            if (nextTime != null) {
                String currentTimeString = fieldData != null ? fieldData.getText() : "";
                Logger2.logDebug(TAG, "fieldText[%s] next: %s", currentTimeString, nextTime.getTime().toLocaleString());
            }
            if (cooldown > 0 && nextTime != null) {
                cooldownStart = newUtcCalendar();
                cooldownStart.setTimeInMillis(nextTime.getTimeInMillis());
                cooldownEnd = newUtcCalendar();
                cooldownEnd.setTimeInMillis(nextTime.getTimeInMillis() + cooldown);
            }
        }
    }

    private void detachScrollListener() {
        if (viewRef == null) {
            return;
        }
        View anchorView = (View) viewRef.get();
        if (anchorView == null) {
            return;
        }
        ViewTreeObserver observer = anchorView.getViewTreeObserver();
        if (observer != null) {
            observer.removeOnScrollChangedListener(scrollListener);
        }
    }

    /**
     * Left-pads a 0 to 999 millisecond value to three digits: 7 gives "007", 42 gives "042", 512
     * stays "512".
     */
    private String formatMillis(long millis) {
        String fractionOfSecond = "";
        if (millis > 9 && millis < 100) {
            fractionOfSecond += "0";
        } else if (millis < 10) {
            fractionOfSecond += "00";
        }

        fractionOfSecond = fractionOfSecond + millis;
        return fractionOfSecond;
    }

    /**
     * Substitutes the remaining time into format and returns null with no target or format.
     * Example: 90061001 ms left yields days 1, hours 25 (1 once wrapped by 24 when dd is present),
     * minutes 1, seconds 1 and millis 1, so SSS becomes "001".
     */
    private String buildCountdownText() {
        if (nextTime == null || StringUtils.isNullOrEmpty(format)) {
            return null;
        }
        String finalString = format;
        long millis = nextTime.getTimeInMillis() - System.currentTimeMillis();

        int daysVal = (int) TimeUnit.MILLISECONDS.toDays(millis);
        String days = String.valueOf(daysVal);
        // Only the first dd is replaced and days are not padded; the other fields replace every
        // occurrence.
        finalString = finalString.replaceFirst("dd", days);

        int hoursVal = (int) TimeUnit.MILLISECONDS.toHours(millis);
        String hours;
        // With dd present, hours are taken modulo 24 so whole days are not counted twice; without
        // it, HH carries the total hours.
        if (format.contains("dd")) {
            hours = BelsatroUtil.time().addZeroToLessThanTen(hoursVal % 24);
        } else {
            hours = BelsatroUtil.time().addZeroToLessThanTen(hoursVal);
        }
        finalString = finalString.replace("HH", hours);

        int minutesVal = (int) (TimeUnit.MILLISECONDS.toMinutes(millis) % 60);
        String minutes = BelsatroUtil.time().addZeroToLessThanTen(minutesVal);
        finalString = finalString.replace("mm", minutes);

        int secondsVal = (int) (TimeUnit.MILLISECONDS.toSeconds(millis) % 60);
        String seconds = BelsatroUtil.time().addZeroToLessThanTen(secondsVal);
        finalString = finalString.replace("ss", seconds);

        String fractionOfSecond = formatMillis(millis % 1000);
        finalString = finalString.replace("SSS", fractionOfSecond);

        return finalString;
    }

    private Calendar newUtcCalendar() {
        Calendar calendar = Calendar.getInstance(UTC);
        return calendar;
    }

    /**
     * Returns the earliest repeat instant strictly in the future, or a copy of endTime when that
     * is earlier or no repeat qualifies. Example: repeats at 10:00 and 12:00, now 11:00 and end
     * 11:30 give 12:00 as the candidate, which end then replaces with 11:30.
     */
    private Calendar findNextTime() {
        Calendar nextTempTime = null;
        if (!repeatTimes.isEmpty()) {
            for (Object o : repeatTimes) {
                Calendar time = (Calendar) o;
                if (time.getTimeInMillis() > System.currentTimeMillis()) {
                    if (nextTempTime == null || nextTempTime.after(time)) {
                        nextTempTime = time;
                    }
                }
            }
        }
        if (endTime != null) {
            if (nextTempTime == null || nextTempTime.after(endTime)) {
                // Copied so nextTime never shares its Calendar object with endTime.
                nextTempTime = newUtcCalendar();
                nextTempTime.setTimeInMillis(endTime.getTimeInMillis());
            }
        }

        return nextTempTime;
    }

    /**
     * Resets the target list and next time first, so a rebind never mixes old and new targets. A
     * null config, a missing start, or a current time before start or after end stops the counter
     * without building any targets.
     */
    private void applyConfig(JSONObject configData) {
        repeatTimes.clear();
        nextTime = null;

        if (configData == null) {
            setRunning(false);
            return;
        }

        // Measured here because checkVisibility compares the view's on-screen position with it.
        screenHeight = BelsatroUtil.view().getWindowHeight(BelsatroSettings.getContext());

        final Calendar now = newUtcCalendar();
        Date currentTime = now.getTime();

        Date startTime = BelsatroUtil.time().parseServerTime(configData.optString("start"));
        Date endTime = BelsatroUtil.time().parseServerTime(configData.optString("end"));

        if (endTime != null) {
            this.endTime = newUtcCalendar();
            this.endTime.setTime(endTime);
        } else {
            this.endTime = null;
        }
        if (startTime == null || currentTime.before(startTime) || (this.endTime != null && now.after(this.endTime))) {
            Logger2.logDebug(TAG, "Not starting Belsatro time, current time not between start and end");
            setRunning(false);
            return;
        }

        attachScrollListener();

        // A missing cooldown defaults to -1, which disables it.
        this.cooldown = configData.optLong("cooldown", -1);
        this.format = configData.optString("format");

        String repeatTimeString = configData.optString("repeat_time");

        Date relativeTime = parseRepeatTime(repeatTimeString);

        if (relativeTime != null) {
            Calendar time = newUtcCalendar();
            final Calendar startCal = newUtcCalendar();
            startCal.setTime(startTime);
            time.setTime(relativeTime);

            // Moves the repeat time of day onto today's UTC date, giving a base instant for the
            // weekday codes.
            time.set(Calendar.YEAR, now.get(Calendar.YEAR));
            time.set(Calendar.MONTH, now.get(Calendar.MONTH));
            time.set(Calendar.DAY_OF_YEAR, now.get(Calendar.DAY_OF_YEAR));

            // Seconds and milliseconds are zeroed, so only the hour and minute of repeat_time
            // count: 19:00:30Z becomes 19:00:00.
            time.set(Calendar.SECOND, 0);
            time.set(Calendar.MILLISECOND, 0);

            JSONArray daysArr = configData.optJSONArray("repeats");

            if (daysArr != null) {
                for (int i = 0; i < daysArr.length(); i++) {
                    String day = daysArr.optString(i);

                    Calendar newTime = newUtcCalendar();
                    newTime.setTimeInMillis(time.getTimeInMillis());
                    // Moves the base instant to that weekday in the same calendar week; if that is
                    // already past it jumps a week. Example: on a Thursday at 20:00 with
                    // repeat_time 19:00, "tu" and "th" both fall in the past and become next
                    // Tuesday and next Thursday.
                    setDayOfWeek(newTime, day);

                    if (newTime.before(now)) {
                        newTime.add(Calendar.DAY_OF_YEAR, 7);
                    }

                    // Only instants strictly before endTime are kept.
                    if (this.endTime == null || this.endTime.after(newTime)) {
                        repeatTimes.add(newTime);
                    }
                }
            }
        } else {
            // Without repeat_time, each repeats entry is read as an absolute timestamp;
            // unparseable entries are skipped, and past ones are kept but ignored by findNextTime.
            JSONArray daysArr = configData.optJSONArray("repeats");

            if (daysArr != null) {
                for (int i = 0; i < daysArr.length(); i++) {
                    String day = daysArr.optString(i);

                    Date time;
                    time = BelsatroUtil.time().parseServerTime(day);

                    if (time != null) {
                        Calendar newTime = newUtcCalendar();
                        newTime.setTime(time);

                        if (this.endTime == null || this.endTime.after(newTime)) {
                            repeatTimes.add(newTime);
                        }
                    }
                }
            }
        }

        // The target must exist before setRunning(true), because that renders at once through
        // updateText.
        updateNextTime();
        attachScrollListener();
        setRunning(true);
    }

    /**
     * True only while now lies strictly inside the window that updateNextTime set for the current
     * target.
     */
    private boolean isOnCooldown() {
        if (cooldown > 0 && cooldownStart != null && cooldownEnd != null) {
            long currentTime = System.currentTimeMillis();
            if (cooldownStart.getTimeInMillis() < currentTime && cooldownEnd.getTimeInMillis() > currentTime) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null for an empty or unparseable value, which sends applyConfig to the
     * absolute-timestamp branch.
     */
    private Date parseRepeatTime(String repeatTime) {
        if (TextUtils.isEmpty(repeatTime)) {
            return null;
        }

        Date time = null;
        try {
            time = timeFormatter.get().parse(repeatTime);
        } catch (ParseException e) {
            Logger2.logInfoThrowable(e, TAG, "unable to parse serverTimeShort[%s]", repeatTime);
        }
        return time;
    }

    /**
     * Uses the same lookup as observeWindowLifecycle: the fragment holding the view, else an
     * AppCompatActivity context. findFragment throws IllegalStateException when the view is not in
     * a fragment, so removal only reaches the Lifecycle it was added to.
     */
    private void removeWindowLifecycle() {
        if (viewRef == null) {
            Logger2.logInfo(TAG, "Unable to remove Lifecycle observing, WeakText null");
            return;
        }
        TextView textView = (TextView) viewRef.get();
        if (textView == null) {
            Logger2.logInfo(TAG, "Unable to remove Lifecycle observing, textView null");
            return;
        }

        Lifecycle lifecycle = null;

        try {
            lifecycle = FragmentManager.findFragment(textView).getLifecycle();
        } catch (IllegalStateException e) {
            Context context = textView.getContext();
            if (context instanceof AppCompatActivity) {
                AppCompatActivity activity = (AppCompatActivity) context;
                lifecycle = activity.getLifecycle();
            }
        }

        if (lifecycle == null) {
            Logger2.logInfo(TAG, "Unable to remove Lifecycle observing, no window lifecycle");
            return;
        }

        lifecycle.removeObserver(this);

        Logger2.logError(TAG, "Window lifecycle observing removed");
    }

    private void showFieldText(TextView textView) {
        if (fieldData != null) {
            textView.setText(fieldData.getText());
        } else {
            textView.setText("");
        }
    }

    /**
     * Refreshes every 300 ms, every 35 ms when the format shows milliseconds, and every 5000 ms
     * during cooldown, which overrides both.
     */
    private void scheduleUpdate() {
        if (!running) {
            Logger2.logDebug(TAG, "not scheduling next, isRunning[false]");
            return;
        }

        long delay = 300;

        if (format != null && format.contains("SSS")) {
            delay = 35;
        }
        if (isOnCooldown()) {
            Logger2.logDebug(TAG, "onCooldown");
            delay = 5000;
        }

        if (refreshTask != null) {
            refreshTask.cancel(true);
        }
        refreshTask = WorkService.schedule(this::updateText, delay);
    }

    /**
     * Starting renders at once, and updateText continues the chain; stopping cancels the pending
     * run, and scheduleUpdate then refuses to schedule more.
     */
    private void setRunning(boolean running) {
        this.running = running;

        if (running) {
            updateText();
        } else {
            if (refreshTask != null) {
                refreshTask.cancel(true);
            }
        }
    }

    /**
     * Codes outside mo to su leave the date unchanged, so such an entry counts as today at the
     * repeat time.
     */
    private static void setDayOfWeek(Calendar time, String dayOfWeek) {
        switch (dayOfWeek) {
            case "mo":
                time.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                break;
            case "tu":
                time.set(Calendar.DAY_OF_WEEK, Calendar.TUESDAY);
                break;
            case "we":
                time.set(Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY);
                break;
            case "th":
                time.set(Calendar.DAY_OF_WEEK, Calendar.THURSDAY);
                break;
            case "fr":
                time.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY);
                break;
            case "sa":
                time.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
                break;
            case "su":
                time.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
                break;
        }
    }

    /**
     * Removing before adding keeps a single registration when called again. Adding to an already
     * resumed Lifecycle replays events up to onResume, which calls setRunning(true).
     */
    private void observeWindowLifecycle(TextView textView) {
        if (textView == null) {
            Logger2.logDebug(TAG, "Unable to setup lifecycle observing: TextView is null");
            return;
        }

        Lifecycle lifecycle = null;

        try {
            lifecycle = FragmentManager.findFragment(textView).getLifecycle();
        } catch (IllegalStateException e) {
            Context context = textView.getContext();
            if (context instanceof AppCompatActivity) {
                AppCompatActivity activity = (AppCompatActivity) context;
                lifecycle = activity.getLifecycle();
            }
        }

        if (lifecycle == null) {
            return;
        }

        lifecycle.removeObserver(this);
        lifecycle.addObserver(this);
    }

    /**
     * On each tick outside cooldown, refreshes the target and renders it. During cooldown it keeps
     * the target and shows the field text. The cooldown window was set when this target was
     * chosen, so it starts as soon as the target passes.
     */
    private void updateText() {
        if (viewRef == null) {
            return;
        }
        TextView textView = (TextView) viewRef.get();
        if (textView == null) {
            return;
        }

        if (TextUtils.isEmpty(this.format)) {
            return;
        }

        boolean onCoolDown = isOnCooldown();

        if (!onCoolDown) {
            updateNextTime();
        }

        String time = buildCountdownText();

        if (onCoolDown || TextUtils.isEmpty(time)) {
            showFieldText(textView);
        } else {
            textView.setText(time);
        }

        // The chain ends when, outside cooldown, no future target remains; only a later
        // setRunning(true) or bind restarts it.
        if (!onCoolDown && (nextTime == null || nextTime.getTimeInMillis() <= System.currentTimeMillis())) {
            Logger2.logError(TAG, "No next time");
            showFieldText(textView);
        } else {
            scheduleUpdate();
        }
    }

    @Override
    public void onResume(@NonNull LifecycleOwner owner) {
        Logger2.logDebug(TAG, "onResume");
        setRunning(true);
    }

    @Override
    public void onPause(@NonNull LifecycleOwner owner) {
        Logger2.logDebug(TAG, "onPause");
        setRunning(false);
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        destroy();
    }

    /**
     * Stops ticking, removes both listeners and clears the view reference and calendars; a run
     * that fires later returns early because viewRef is null.
     */
    public void destroy() {
        Logger2.logDebug(TAG, "onDestroy");
        setRunning(false);

        detachScrollListener();
        removeWindowLifecycle();

        viewRef = null;

        nextTime = null;
        endTime = null;
        cooldownStart = null;
        cooldownEnd = null;
    }

    /**
     * Runs on every scroll. The view counts as visible when its top y is above 0 and no more than
     * screenHeight. Example: with screenHeight 2000, y 150 keeps it running, while y -40 or y 2100
     * stops it.
     */
    public void checkVisibility() {
        if (viewRef == null) {
            return;
        }
        View anchorView = (View) viewRef.get();
        if (anchorView == null) {
            return;
        }
        anchorView.getLocationOnScreen(screenLocation);

        boolean shouldBeRunning = screenLocation[1] > 0 && screenLocation[1] <= screenHeight;

        setRunning(shouldBeRunning);
    }

    /**
     * Replaces the field data and reapplies the config on an existing counter, so a reused view
     * does not need a new instance.
     */
    public void bind(ArticleFieldData field, JSONObject data) {
        this.fieldData = field;
        applyConfig(data);
    }
}
