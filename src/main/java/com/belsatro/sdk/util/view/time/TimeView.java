package com.belsatro.sdk.util.view.time;

import com.belsatro.sdk.R;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

import com.belsatro.sdk.util.engine.BelsatroUtil;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import app.core.BelsatroSettings;

import app.resources2.StringRes;

/**
 * Text showing the time left until endTime, or how long ago it was, between prefix and endText.
 */
public class TimeView extends AppCompatTextView {

    private Date endTime;

    private boolean showSeconds = false;

    private String prefix = "";
    private String endText = "";
    private String customText = null;

    public TimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initStyle();
    }

    /**
     * Returns only the padding "0" for values under 10. The caller appends the formatted number.
     */
    private String leadingZero(int n) {
        return n < 10 ? "0" : "";
    }

    private void initStyle() {
        setNumberStyle(R.style.numberStyle);
        // Set after the text appearance so 16sp replaces that style's size.
        setTimeTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
    }

    @SuppressWarnings("deprecation")
    private void setNumberStyle(int styleId) {
        setTextAppearance(getContext(), styleId);
    }

    private void updateText() {
        // Non-empty custom text replaces any time display.
        if (!TextUtils.isEmpty(customText)) {
            setText(customText);
            return;
        }

        // Without an end time the current text stays as it is.
        if (endTime == null) return;
        Date now = new Date();
        if (endTime.before(now)) {
            setText(String.format("%s %s %s",
                    prefix,
                    BelsatroUtil.time().timeAgo(endTime, true),
                    endText));
            return;
        }
        // For example, 93784000 ms splits into 1 day, 2 h, 3 min and 4 s. Days are not wrapped.
        long diffInMillis = endTime.getTime() - now.getTime();
        int seconds = (int) (TimeUnit.MILLISECONDS.toSeconds(diffInMillis) % 60);
        int minutes = (int) (TimeUnit.MILLISECONDS.toMinutes(diffInMillis) % 60);
        int hours = (int) (TimeUnit.MILLISECONDS.toHours(diffInMillis) % 24);
        int days = (int) TimeUnit.MILLISECONDS.toDays(diffInMillis);
        // With showSeconds off the seconds slot is empty, leaving a double space before endText.
        setText(String.format("%s %s %s %s %s %s",
                prefix,
                leadingZero(days) + BelsatroSettings.getResourceString(R.string.timeDays, days),
                leadingZero(hours) + BelsatroSettings.getResourceString(R.string.timeHours, hours),
                leadingZero(minutes) + BelsatroSettings.getResourceString(R.string.timeMinutes, minutes),
                showSeconds ? leadingZero(seconds) + BelsatroSettings.getResourceString(R.string.timeSeconds, seconds) : "",
                endText));
    }

    /**
     * This returns the end text of the View.
     *
     * @return Text
     */
    public String getEndText() {
        return endText;
    }

    /**
     * This returns the prefix of the View.
     *
     * @return prefix
     */
    public String getPrefix() {
        return prefix;
    }

    /**
     * This sets the text that is after the time.
     *
     * @param endText text to be attached after the time
     */
    public void setEndText(String endText) {
        // Prefix, end text, custom text and showSeconds take effect only when setEndTime next
        // refreshes the text.
        this.endText = endText;
    }

    /**
     * This sets the end time of the View and updates the text.
     *
     * @param endTime the end time the time will count towards
     */
    public void setEndTime(Date endTime) {
        this.endTime = endTime;
        updateText();
    }

    /**
     * This sets the prefix of the View.
     *
     * @param prefix text before the time
     */
    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    /**
     * This sets the custom text of the View. This overrides the end time.
     *
     * @param customText the text
     */
    public void setCustomText(String customText) {
        this.customText = customText;
    }

    /**
     * This sets the text size for the time text view.
     *
     * @param unit for example TypedValue.COMPLEX_UNIT_SP
     * @param size the size of the text
     */
    public void setTimeTextSize(int unit, float size) {
        setTextSize(unit, size);
    }

    /**
     * This sets the visibility for the seconds in the time text.
     *
     * @param show true showing seconds otherwise false
     */
    public void setShowSeconds(boolean show) {
        showSeconds = show;
    }
}
