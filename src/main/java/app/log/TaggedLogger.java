/*
 * Base class that gives each subclass a tag taken from its class name and its own enabled flag.
 * Every log method forwards to Logger2.log with that tag and flag, passing levels 0, 1, 2 or 3.
 */
package app.log;

import android.text.TextUtils;

public abstract class TaggedLogger {
    private final int maxTagLength = 20;
    protected String tag;
    private boolean enabled = true;

    public TaggedLogger() {
        tag = getClass().getSimpleName();

        // Anonymous subclasses have an empty simple name, so the superclass name is used instead.
        if (TextUtils.isEmpty(tag)) {
            Class<?> superclass = getClass().getSuperclass();
            if (superclass != null) {
                tag = superclass.getSimpleName();
            }
        }

        if (tag != null) {
            if (tag.length() > maxTagLength) {
                // A 25-character name becomes its first 20 characters plus "...", which is 23
                // characters. Logger2.formatTag later cuts that to 20 characters plus "…".
                tag = tag.substring(0, maxTagLength)
                        + "...";
            }
        }
    }

    public TaggedLogger(String tag) {
        this.tag = tag;

        if (tag != null) {
            if (tag.length() > maxTagLength) {
                this.tag = this.tag.substring(0, maxTagLength)
                        + "...";
            }
        }
    }

    protected void logDebug(String msg, Object... args) {
        Logger2.log(null, tag, msg, 0, enabled, args);
    }

    protected void logDebugThrowable(Throwable e, String msg, Object... args) {
        Logger2.log(e, tag, msg, 0, enabled, args);
    }

    protected void logWarn(String msg, Object... args) {
        Logger2.log(null, tag, msg, 1, enabled, args);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        // Disabling silences every method except logWarn, because Logger2.log still passes level
        // 1.
        this.enabled = enabled;
    }

    public void setTag(String tag) {
        // Unlike the constructors, this does not shorten long tags.
        this.tag = tag;
    }

    protected void logError(String msg, Object... args) {
        Logger2.log(null, tag, msg, 3, enabled, args);
    }

    protected void logInfo(String msg, Object... args) {
        Logger2.log(null, tag, msg, 2, enabled, args);
    }

    protected void logInfoThrowable(Throwable e, String msg, Object... args) {
        Logger2.log(e, tag, msg, 2, enabled, args);
    }
}
