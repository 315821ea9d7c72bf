/*
 * Static logging entry point using levels 0 debug, 1 warn, 2 info and 3 error. log drops the call
 * when disabled unless the level is 1. It calls the debug hook when debugMode is set, pads or
 * trims the tag, applies the format arguments and passes the result to dispatch. debugMode and
 * sinks are private and never written in this class, so both keep their initial false and empty
 * values.
 */
package app.log;

import android.text.TextUtils;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Static logger that formats tagged messages and passes them to the registered sinks.
 */
public abstract class Logger2 {
    private static boolean debugMode;
    private static boolean enabled = true;

    private static final Set sinks = new HashSet();

    public static void logDebug(String tag, String msg, Object... args) {
        log(null, tag, msg, 0, enabled, args);
    }

    public static void logDebugThrowable(Throwable e, String tag, String msg,
            Object... args) {
        log(e, tag, msg, 0, enabled, args);
    }

    public static void logWarnThrowable(Throwable e, String tag, String msg,
            Object... args) {
        log(e, tag, msg, 1, enabled, args);
    }

    static String formatTag(String tag) {
        final int tagWidth = 20;
        final String nullTagReplacement = "";
        String format;

        if (TextUtils.isEmpty(tag)) {
            tag = nullTagReplacement;
            // An empty or null tag becomes 21 spaces between brackets.
            format = "[%1$-" + (tagWidth + 1) + "s]";
        } else {
            // space left after the tag
            int i = tagWidth + 1 - tag.length();

            // Only tags longer than 21 characters are cut. A 25-character tag keeps its first 20
            // characters plus "…", while a 10-character tag is padded on the right to 21.
            if (i < 0) {
                // cut off chars at tagWidth and append an ellipsis
                tag = tag.substring(0, Math.min(tag.length(), tagWidth))
                        + "…";
                format = "[%1$s]";
            } else {
                format = "[%1$-" + (tagWidth + 1) + "s]";
            }
        }

        return String.format(format, tag);
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void logError(String tag, String msg, Object... args) {
        log(null, tag, msg, 3, enabled, args);
    }

    /**
     * Logs a line according to the configuration. Level 1 is logged even when disabled.
     */
    public static void log(Throwable e, String tag, String msg, int logLevel,
            boolean enabled, Object... args) {
        // Level 1 (warn) gets through even when enabled is false.
        if (!enabled && logLevel != 1) {
            return;
        }

        if (debugMode) {
            // crashOnLog throws, so in debug mode nothing reaches dispatch.
            DebugLogHook.crashOnLog(logLevel, tag, msg);
        }

        tag = formatTag(tag);
        // Without arguments the message is not passed to String.format, so a literal '%' is left
        // as it is.
        if (args != null && args.length > 0) {
            msg = String.format(msg, args);
        }

        dispatch(e, tag, msg, logLevel, enabled);
    }

    /**
     * Passes the formatted message to the registered sinks.
     */
    public static void dispatch(Throwable e, String tag, String msg, int logLevel,
            boolean enabled) {
        synchronized (sinks) {
            Iterator i = sinks.iterator();
            // With the sinks set empty, dispatch returns without doing anything.
            if (i.hasNext()) {
                throw null;
            }
        }
    }

    public static void logInfo(String tag, String msg, Object... args) {
        log(null, tag, msg, 2, enabled, args);
    }

    public static void logInfoThrowable(Throwable e, String tag, String msg,
            Object... args) {
        log(e, tag, msg, 2, enabled, args);
    }
}
