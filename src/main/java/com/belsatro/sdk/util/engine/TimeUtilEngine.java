/*
 * Formats and parses dates for display and server exchange, measures elapsed time, and builds
 * localized "time ago" text. Each pattern lives in a static ThreadLocalDateFormatter, so every
 * thread lazily gets its own SimpleDateFormat built with the default locale; the server patterns
 * are pinned to UTC, while the display patterns use the device time zone. The parse methods return
 * null on empty input or on a ParseException, after logging the failure. The "time ago" methods
 * take the application context from BelsatroSettings and choose plural or short string resources
 * by the size of the elapsed delta.
 */
package com.belsatro.sdk.util.engine;

import com.belsatro.sdk.R;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import util.StringUtils;

import app.log.Logger2;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import app.core.BelsatroSettings;

import app.resources2.StringRes;

/**
 * Helper util class for Time functions.
 */

public class TimeUtilEngine {

    private static final String TAG = "TimeEngine";
    /**
     * Date format
     */
    public static final String SERVER_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    /**
     * Holds only a time of day; the quoted 'Z' in both server patterns is literal text, not a zone
     * field.
     */
    public static final String SERVER_DATE_FORMAT_SHORT = "HH:mm:ss'Z'";
    /**
     * The zone is set to UTC because the literal 'Z' gives the parser no offset to read; otherwise
     * times would be taken as device-local.
     */
    private static final ThreadLocalDateFormatter serverTimeFormat = new ThreadLocalDateFormatter(SERVER_DATE_FORMAT, TimeZone.getTimeZone("UTC"));
    private static final ThreadLocalDateFormatter serverTimeFormatShort = new ThreadLocalDateFormatter(SERVER_DATE_FORMAT_SHORT, TimeZone.getTimeZone("UTC"));
    /**
     * Without a zone argument this formatter uses the device time zone, so a parsed birthday is
     * local midnight.
     */
    private static final ThreadLocalDateFormatter serverBirthdayFormat = new ThreadLocalDateFormatter("yyyy-MM-dd");
    private static final ThreadLocalDateFormatter dateFormat = new ThreadLocalDateFormatter("dd.MM.yyyy");
    private static final ThreadLocalDateFormatter dateAndTimeFormat = new ThreadLocalDateFormatter("dd.MM.yyyy HH:mm");
    private static final ThreadLocalDateFormatter clockTimeFormat = new ThreadLocalDateFormatter("HH:mm");
    /**
     * "EE" gives the abbreviated day name in the default locale.
     */
    private static final ThreadLocalDateFormatter dayOfWeekFormat = new ThreadLocalDateFormatter("EE");
    /**
     * "MMMM" writes the full month name in the default locale.
     */
    private static final ThreadLocalDateFormatter birthdayUiFormat = new ThreadLocalDateFormatter("MMMM d, yyyy");


    public String formatDate(Date date) {
        return dateFormat.get().format(date);
    }

    public String formatDateAndTime(Date date) {
        if (date == null) return null;
        return dateAndTimeFormat.get().format(date);
    }

    public String formatClockTime(Date date) {
        if (date == null) return null;
        return clockTimeFormat.get().format(date);
    }

    public String formatDayOfWeek(Date date) {
        if (date == null) return null;
        return dayOfWeekFormat.get().format(date);
    }

    public Calendar getCalendarNow() {
        // Returns a new Calendar set to now in the default zone and locale on each call.
        return Calendar.getInstance();
    }

    /**
     * Return Date object with now() time.
     */
    public Date getDateNow() {return new Date();}

    /**
     * Gives current time now() in milliseconds.
     *
     * @return time as long.
     */
    public long getMsNow() {
        return System.currentTimeMillis();
    }

    public String formatServerTime(Date date) {
        if (date == null) return null;
        return serverTimeFormat.get().format(date);
    }

    public String formatUiBirthday(Date date) {
        return birthdayUiFormat.get().format(date);
    }

    public String formatServiceBirthday(Date date) {
        if (date == null) return null;
        return serverBirthdayFormat.get().format(date);
    }

    public Date parseBirthDate(String birthday) {
        if (TextUtils.isEmpty(birthday)) return null;
        try {
            // SimpleDateFormat is lenient by default, so out-of-range fields roll over instead of
            // raising a ParseException.
            return serverBirthdayFormat.get().parse(birthday);
        } catch (ParseException e) {
            Logger2.logInfoThrowable(e, TAG, "Error parsing birthday");
        }
        return null;
    }

    public Date parseServerTime(String serverTimeString) {
        if (StringUtils.isNullOrEmpty(serverTimeString)) return null;


        try {
            return serverTimeFormat.get().parse(serverTimeString);
        } catch (ParseException e) {
            Logger2.logInfoThrowable(e, TAG, "unable to parse serverTime[%s]", serverTimeString);
        }
        return null;
    }

    public Date parseServerTimeShort(String serverTimeString) {
        if (StringUtils.isNullOrEmpty(serverTimeString)) return null;

        try {
            // Only time fields are parsed, so the resulting Date falls on the epoch day in UTC.
            return serverTimeFormatShort.get().parse(serverTimeString);
        } catch (ParseException e) {
            Logger2.logInfoThrowable(e, TAG, "unable to parse serverTimeShort[%s]", serverTimeString);
        }

        return null;
    }

    public long getUnixTimestamp(Date date) {
        // Truncates toward zero, for example 1999 ms becomes 1 s.
        return TimeUnit.MILLISECONDS.toSeconds(date.getTime());
    }

    public Date parseUnixTimestamp(Number timestamp) {
        // longValue drops fractions, so 1.9 seconds becomes 1000 ms.
        return new Date(TimeUnit.SECONDS.toMillis(timestamp.longValue()));
    }

    public String timeServerFormat(Date date) {
        // Uses the same UTC server pattern as formatServerTime but has no null check.
        return serverTimeFormat.get().format(date);
    }

    public boolean shouldUpdate(String lastUpdate, Date intervalStart, long intervalMs) {
        // A null start counts as never updated, so it always asks for an update.
        if (intervalStart == null) return true;
        return shouldUpdate(lastUpdate, intervalStart.getTime(), intervalMs);
    }

    public boolean shouldUpdate(Date intervalStart, long intervalMs) {
        return shouldUpdate(null, intervalStart, intervalMs);
    }

    public boolean shouldUpdate(String lastUpdate, long intervalStartMs, long intervalMs) {
        long currentTimeMs = System.currentTimeMillis();
        // Inclusive bound: a start of 1000, an interval of 500 and a current time of 1500 give 500
        // >= 500, which is true.
        return (currentTimeMs - intervalStartMs) >= intervalMs;
    }

    /**
     * Formats given date to provided format.
     */
    public static class ThreadLocalDateFormatter extends ThreadLocal<DateFormat> {
        /**
         * Pattern handed to SimpleDateFormat; a null timeZone leaves the formatter on the device
         * default.
         */
        private final String format;
        private final TimeZone timeZone;

        public ThreadLocalDateFormatter(String format) {
            this.format = format;
            this.timeZone = null;
        }

        public ThreadLocalDateFormatter(String format, TimeZone timeZone) {
            this.format = format;
            this.timeZone = timeZone;
        }

        @Override
        public void remove() {
            super.remove();
        }

        @Override
        public DateFormat get() {
            return super.get();
        }


        @Override
        protected DateFormat initialValue() {
            // Runs on a thread's first get() or after remove(), giving each thread a private
            // instance because SimpleDateFormat is not thread-safe.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format, Locale.getDefault());
            if (timeZone != null) simpleDateFormat.setTimeZone(timeZone);
            return simpleDateFormat;
        }

        @Override
        public void set(DateFormat value) {
            super.set(value);
        }
    }

    /**
     * Writes time in ms, sec, min, hours, days as one String.
     *
     * @param ms
     */
    public String logTime(long ms) {
        // Splits ms into parts, for example 90061001 gives "1 days, 1h, 1min, 1s, 1ms"; zero parts
        // are left out.
        int ms_ = (int) (ms % 1000);
        int s = (int) (TimeUnit.MILLISECONDS.toSeconds(ms) % 60);
        int m = (int) (TimeUnit.MILLISECONDS.toMinutes(ms) % 60);
        int h = (int) (TimeUnit.MILLISECONDS.toHours(ms) % 24);
        // Days are not wrapped, so long spans show a day count of any size.
        int d = (int) (TimeUnit.MILLISECONDS.toDays(ms));
        StringBuilder builder = new StringBuilder();

        if (d > 0)
            builder.append(d).append(" days");
        if (h > 0) {
            if (builder.length() > 0) builder.append(", ");
            builder.append(h).append("h");
        }
        if (m > 0) {
            if (builder.length() > 0) builder.append(", ");
            builder.append(m).append("min");
        }
        if (s > 0) {
            if (builder.length() > 0) builder.append(", ");
            builder.append(s).append("s");
        }
        if (ms_ > 0) {
            if (builder.length() > 0) builder.append(", ");
            builder.append(ms_).append("ms");
        }
        // When no part is positive, as with 0 or a negative value, the raw count is printed, for
        // example "0ms" or "-5ms".
        if (builder.length() == 0)
            builder.append(ms).append("ms");

        return builder.toString();
    }

    /**
     * Writes time in ms, sec, min, hours, days as one String from given time.
     *
     * @param fromMs
     */
    public String logTimeFrom(long fromMs) {
        // Wall-clock difference between now and fromMs, formatted by logTime.
        long ms = getMsNow() - fromMs;
        return logTime(ms);
    }

    /**
     * Writes time in ns
     *
     * @param fromNs
     */
    public String logTimeFromNano(long fromNs) {
        // Only meaningful when fromNs came from System.nanoTime(); for example, a 1500 difference
        // prints "1500ns".
        long ns = System.nanoTime() - fromNs;
        return String.format("%dns", ns);
    }

    public String timeFormatShort(Date date) {
        // Builds a new formatter on each call, with the default zone and locale.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
        return simpleDateFormat.format(date);
    }

    /**
     * Method formats passed value to string, adding 0 to values less than 10
     *
     * @param value Number
     * @return Result string
     */
    @SuppressWarnings("StringBufferReplaceableByString")
    public String addZeroToLessThanTen(int value) {
        StringBuilder stringBuilder = new StringBuilder();
        // Values below 10 gain a leading "0", so 7 gives "07" while 12 stays "12".
        if (value < 10) {
            stringBuilder.append("").append("0");
        }
        stringBuilder.append(value);
        return stringBuilder.toString();
    }

    public String timeAgo(Date from, boolean longDate) {
        // True selects the plural resource wording; false selects the short resources.
        return longDate ? timeSinceLong(from) : timeSinceShort(from);
    }

    /**
     * Method converts date to a long "time ago" text
     *
     * @param from Start date
     * @return Result string
     */
    private String timeSinceLong(Date from) {
        // A null date yields null rather than text.
        if (from == null) return null;

        final Context context = BelsatroSettings.getContext();
        long start = from.getTime();
        long now = getMsNow();

        long delta = now - start;
        String timeDifference;

        // Plural resources are read through Resources so getQuantityString can pick the form that
        // fits each count.
        Resources resources = context.getResources();

        // A start in the future uses the time_ago_future string and gets no suffix.
        if (delta < 0) {
            timeDifference = context.getString(R.string.time_ago_future);
        } else if (TimeUnit.MILLISECONDS.toSeconds(delta) > 60) {
            @SuppressWarnings("StringBufferReplaceableByString") StringBuilder stringBuilder = new StringBuilder();
            long minutes = TimeUnit.MILLISECONDS.toMinutes(delta);
            if (minutes >= 60) {
                long hours = TimeUnit.MILLISECONDS.toHours(delta);

                if (hours >= 24) {
                    long days = TimeUnit.MILLISECONDS.toDays(delta);

                    /*
                    Convert to weeks if > 7 days
                     */
                    if (days > 7) {
                        // Integer division: 10 days gives 1 week.
                        long weeks = days / 7;

                        /*
                        Convert to month until year
                         */
                        if (weeks > 5 && weeks < 52) {
                            // Weeks from 6 to 51 become months at four weeks each, so 100 days
                            // gives 14 weeks and then 3 months.
                            long months = weeks / 4;
                            // The first count selects the plural form and the second fills the
                            // format argument.
                            stringBuilder.append(resources.getQuantityString(R.plurals.time_months, (int) months, months));
                        } else if (weeks > 52) {
                            // Above 52 weeks, years are counted from days, so 400 days gives 57
                            // weeks and then 1 year.
                            long years = days / 365;
                            stringBuilder.append(resources.getQuantityString(R.plurals.time_years, (int) years, years));
                        } else
                            //Weeks
                            stringBuilder.append(resources.getQuantityString(R.plurals.time_weeks, (int) weeks, weeks));
                    } else {
                        stringBuilder.append(resources.getQuantityString(R.plurals.time_days, (int) days, days));
                    }
                } else {
                    //Hours
                    stringBuilder.append(resources.getQuantityString(R.plurals.time_hours, (int) hours, hours));
                }
            } else {
                //Minutes
                stringBuilder.append(resources.getQuantityString(R.plurals.time_minutes, (int) minutes, minutes));
            }
            // Every bucket from minutes upward gets the time_ago_since string appended after a
            // space.
            stringBuilder.append(" ").append(context.getString(R.string.time_ago_since));
            timeDifference = stringBuilder.toString();
        } else {
            //Seconds
            timeDifference = context.getString(R.string.time_ago_future);
        }
        // A delta of 60 seconds or less resolves to the same time_ago_future string as a future
        // start.
        return timeDifference;
    }

    /**
     * Method creates a short "time ago" text from date
     *
     * @param from Start date
     * @return Result string
     */
    private String timeSinceShort(Date from) {
        // A null date yields null.
        if (from == null) return null;

        final Context context = BelsatroSettings.getContext();
        long start = from.getTime();
        long now = System.currentTimeMillis();

        long delta = now - start;
        String timeDifference;

        if (delta < 0) {
            timeDifference = context.getString(R.string.time_ago_future);
        } else {
            @SuppressWarnings("StringBufferReplaceableByString") StringBuilder stringBuilder = new StringBuilder();
            // Any delta of 60 seconds or less, including 0, falls into the seconds branch below.
            long seconds = TimeUnit.MILLISECONDS.toSeconds(delta);
            if (seconds > 60) {
                long minutes = TimeUnit.MILLISECONDS.toMinutes(delta);
                if (minutes >= 60) {
                    long hours = TimeUnit.MILLISECONDS.toHours(delta);

                    if (hours >= 24) {
                        long days = TimeUnit.MILLISECONDS.toDays(delta);

                        if (days > 7) {
                            // This short form has no month bucket, so 30 days shows as 4 weeks.
                            long weeks = days / 7;
                            if (weeks > 52) {
                                // Past 52 weeks, years come from days / 365, so 400 days gives 1.
                                long years = days / 365;
                                stringBuilder.append(context.getString(R.string.time_short_year, years));
                            } else
                                stringBuilder.append(context.getString(R.string.time_short_week, weeks));
                        } else {
                            stringBuilder.append(context.getString(R.string.time_short_day, days));
                        }
                    } else {
                        stringBuilder.append(context.getString(R.string.time_short_hour, hours));
                    }
                } else {
                    stringBuilder.append(context.getString(R.string.time_short_minutes, minutes));
                }
            } else {
                //Second
                stringBuilder.append(context.getString(R.string.time_short_second, seconds));
            }
            // Every non-future result ends with the time_ago_since suffix after a space.
            stringBuilder.append(" ").append(context.getString(R.string.time_ago_since));
            timeDifference = stringBuilder.toString();
        }


        return timeDifference;
    }

}
