/*
 * Holds, once per process, a fixed worker pool, a Handler on the main looper and a single-thread
 * scheduler behind static helpers. init must be called exactly once before use. get throws if it
 * has not run, while execute, schedule, runOnMain, postMainDelayed and removeMainCallbacks read
 * the instance directly. Work goes to the pool, delayed work to the scheduler thread, and UI work
 * to the main handler.
 */
package events;

import android.os.Handler;
import android.os.Looper;

import app.concurrent.NamedThreadFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * A separate thread worker for potentially heavy work
 * Separate handler on the main thread
 */

public class WorkService {

    private final ExecutorService workers;
    private final Handler mainHandler;
    private final ScheduledExecutorService scheduler;
    private static WorkService instance;

    private WorkService(int threadCount) {
        // The pool keeps threadCount threads, and Executors.newFixedThreadPool throws
        // IllegalArgumentException when threadCount is zero or less.
        workers = Executors.newFixedThreadPool(threadCount, new NamedThreadFactory("Belsatro-WS"));
        mainHandler = new Handler(Looper.getMainLooper());
        scheduler = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("Belsatro-D-WS"));
    }

    public static void removeMainCallbacks(final Runnable callback) {
        instance.mainHandler.removeCallbacks(callback);
    }

    public static void execute(final Runnable runnable) {
        instance.workers.execute(runnable);
    }

    public static WorkService get() {
        if (instance == null) {
            throw new IllegalStateException("BelsatroWorkService not initialized!");
        }
        return instance;
    }

    public static void init(final int threadCount) {
        // A second init throws rather than replacing the pools, so earlier callers keep the same
        // executors.
        if (instance != null) {
            throw new IllegalStateException("BelsatroWorkService has already been initialized!");
        }
        instance = new WorkService(threadCount);
    }

    public static boolean isMainThread() {
        Looper looper = Looper.myLooper();
        // Threads with no Looper get null from myLooper and count as off the main thread.
        return looper != null && looper.equals(Looper.getMainLooper());
    }

    /**
     * The task runs on the scheduler thread, not the main thread, and the returned future can
     * cancel it before it fires.
     */
    public static ScheduledFuture schedule(final Runnable runnable, final long millis) {
        return instance.scheduler.schedule(
                runnable,
                millis,
                TimeUnit.MILLISECONDS
        );
    }

    public static void runOnMain(final Runnable runnable) {
        // On the main thread the runnable finishes before this returns. Elsewhere it is queued, so
        // ordering against the caller is not guaranteed.
        if (isMainThread()) {
            runnable.run();
        } else {
            instance.mainHandler.post(runnable);
        }
    }

    /**
     * Even with 0 milliseconds the runnable is deferred to a later main-loop turn, unlike
     * runOnMain, which runs it at once on the main thread.
     */
    public static void postMainDelayed(final Runnable runnable, final long millis) {
        instance.mainHandler.postDelayed(runnable, millis);
    }

    public void submit(final Runnable runnable) {
        workers.execute(runnable);
    }

}
