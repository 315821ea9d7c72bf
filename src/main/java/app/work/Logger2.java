package app.work;

import android.util.Log;

/**
 * Global logger holder; the instance is shared process-wide and swapped under LOCK.
 */
public abstract class Logger2 {
    /**
     * Caps the caller's tag part, so with the three-character "WM-" prefix a created tag is at
     * most 23 characters.
     */
    private static final int MAX_TAG_LENGTH = 20;

    private static final Object LOCK = new Object();

    private static volatile Logger2 instance;

    public abstract void verbose(String tag, String message);

    public abstract void verboseWithThrowable(String tag, String message, Throwable e);

    public abstract void debug(String tag, String message);

    public abstract void debugWithThrowable(String tag, String message, Throwable e);

    public abstract void info(String tag, String message);

    public abstract void infoWithThrowable(String tag, String message, Throwable e);

    public abstract void warning(String tag, String message);

    public abstract void error(String tag, String message);

    public abstract void errorWithThrowable(String tag, String message, Throwable e);

    /**
     * The base class stores no level; subclasses such as NoOpLogger keep their own.
     */
    @SuppressWarnings("ConstantConditions")
    public Logger2(int loggingLevel) {
    }

    /**
     * Gets the global instance.  If it hasn't been set, a default implementation {@link NoOpLogger} is
     * created and returned.
     *
     * @return The global instance.
     */
    public static Logger2 getInstance() {
        synchronized (LOCK) {
            // Lazily installs a NoOpLogger at Log.DEBUG, so this never returns null; after
            // setLogger(null) the next call installs a new one.
            if (instance == null) {
                instance = new NoOpLogger(Log.DEBUG);
            }
            return instance;
        }
    }

    /**
     * Sets the global logger instance.
     *
     * @param logger The global instance.
     */
    public static void setLogger(Logger2 logger) {
        synchronized (LOCK) {
            instance = logger;
        }
    }

    /**
     * Creates a tag prefixed with "WM-", keeping at most the first 20 characters of the given tag.
     *
     * @param tag The tag
     * @return The prefixed tag
     */
    public static String createTag(String tag) {
        // A null tag throws NullPointerException here.
        int length = tag.length();
        // Capacity 23 is the 3-character prefix plus the 20-character maximum; a 25-character tag
        // yields "WM-" plus its first 20.
        StringBuilder builder = new StringBuilder(23);
        builder.append("WM-");
        if (length >= MAX_TAG_LENGTH) {
            builder.append(tag.substring(0, MAX_TAG_LENGTH));
        } else {
            builder.append(tag);
        }
        return builder.toString();
    }

    /**
     * An implementation of {@link Logger2} that does nothing.
     */
    public static class NoOpLogger extends Logger2 {

        private final int logLevel;

        /**
         * @param loggingLevel The logging level
         */
        public NoOpLogger(int loggingLevel) {
            super(loggingLevel);
            this.logLevel = loggingLevel;
        }

        @Override
        public void verbose(String tag, String message) {
        }

        @Override
        public void verboseWithThrowable(String tag, String message, Throwable throwable) {
        }

        @Override
        public void debug(String tag, String message) {
        }

        @Override
        public void debugWithThrowable(String tag, String message, Throwable throwable) {
        }


        @Override
        public void info(String tag, String message) {
        }

        @Override
        public void infoWithThrowable(String tag, String message, Throwable throwable) {
        }

        @Override
        public void warning(String tag, String message) {
        }

        @Override
        public void error(String tag, String message) {
        }

        @Override
        public void errorWithThrowable(String tag, String message, Throwable throwable) {
        }
    }
}
