package app.concurrent;

import android.os.Looper;

import app.log.Logger2;

import java.util.Locale;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A {@link ThreadFactory} that creates threads with a common base name prefix and a counter suffix [format: {@code "baseName-counter"}], or with the base name alone if the name is fixed, and sets the {@link Runnable} as the threads target.
 * {@link Looper} preparation is done for the runnable in {@link #runWithLooper(String, Runnable)}.
 */
public class NamedThreadFactory implements ThreadFactory {
    /**
     * The suffix starts at 0, giving "base-0", "base-1" and so on; it is unused when the name is
     * fixed.
     */
    private final AtomicInteger counter = new AtomicInteger(0);
    private final String namePrefix;
    private final boolean fixedName;

    public NamedThreadFactory(String baseName) {
        this(baseName, false);
    }

    public NamedThreadFactory(String baseName, boolean fixedName) {
        this.namePrefix = baseName;
        this.fixedName = fixedName;
    }

    private static void runWithLooper(final String threadName, final Runnable target) {
        // Looper.prepare throws if the thread already has a looper, so it is called only when none
        // exists.
        if (Looper.myLooper() == null) {
            Logger2.logDebug("NamedThreadFactory",
                    "[%s] Looper.prepare()", threadName);
            Looper.prepare();
        }

        target.run();
    }

    @Override
    public Thread newThread(Runnable r) {
        String threadName;

        // With a fixed name, every thread gets the same name.
        if (fixedName) { // exactly the same as namePrefix
            threadName = namePrefix;
        } else {
            threadName = String.format(Locale.ENGLISH, "%s-%d", namePrefix,
                    counter.getAndIncrement());
        }
        Logger2.logDebug("NamedThreadFactory", "created new Thread: %s",
                threadName);

        // The looper is prepared inside the new thread, because a Looper binds to the thread that
        // calls prepare.
        final Thread newThread = new Thread(
                () -> runWithLooper(threadName, r)
                , threadName);
        return newThread;
    }
}
