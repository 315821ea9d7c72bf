/*
 * Holds a WorkSpec until its next run time and then hands it to the wrapped Scheduler, using the
 * RunnableScheduler for the delay. A map from work id to its pending runnable lets schedule and
 * cancel drop an earlier timer.
 */
package work;

import androidx.work.RunnableScheduler;
import androidx.work.impl.Scheduler;
import app.work.Logger2;
import java.util.HashMap;
import java.util.Map;
import androidx.work.impl.model.WorkSpec;

/**
 * Handles work that is executed with a delay.
 */
public class DelayedWorkTracker  {
    static final String TAG = Logger2.createTag("DelayedWorkTracker");

    final Scheduler workProcessor;
    private final RunnableScheduler alarmScheduler;

    /**
     * Maps a work id to its pending runnable; schedule replaces any earlier entry, so each id has
     * at most one timer.
     */
    private final Map scheduledRunnables;

    public DelayedWorkTracker(Scheduler workProcessor, RunnableScheduler alarmScheduler) {
        this.workProcessor = workProcessor;
        this.alarmScheduler = alarmScheduler;
        this.scheduledRunnables = new HashMap();
    }

    public void schedule(final WorkSpec workSpec) {

        // A new schedule for the same id cancels the earlier timer first, so the work is passed on
        // only once.
        Runnable runnable = (Runnable) scheduledRunnables.remove(workSpec.id);
        if (runnable != null) {
            alarmScheduler.cancel(runnable);
        }

        final Runnable scheduledRunnable = new Runnable() {
            @Override
            public void run() {
                Logger2.getInstance().verbose(TAG, "Scheduling work " + workSpec.id);
                workProcessor.schedule(workSpec);
            }
        };

        scheduledRunnables.put(workSpec.id, scheduledRunnable);

        // Schedule it.
        final long now = System.currentTimeMillis();
        // Delay is the next run time minus now: a run due at now plus 5000 ms gives 5000.
        long delay = workSpec.calculateNextRunTime() - now;
        alarmScheduler.scheduleWithDelay(delay, scheduledRunnable);
    }

    /**
     * Unknown ids are ignored; a known id has its timer cancelled and its entry removed.
     */
    public void cancel(String workSpecId) {
        final Runnable runnable = (Runnable) scheduledRunnables.remove(workSpecId);
        if (runnable != null) {
            alarmScheduler.cancel(runnable);
        }
    }

}
