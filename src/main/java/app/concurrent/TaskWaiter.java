/*
 * Tracks FutureTasks by name in a map, using the map itself as the lock. addTask registers tasks,
 * cancelTasks cancels and forgets them all, and isAllTasksCompleted reports whether each one is
 * done. newTrueTask only builds a task that yields TRUE and does not register or run it.
 */
package app.concurrent;

import app.log.Logger2;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.FutureTask;

public class TaskWaiter {
    private final Map tasks = new HashMap();

    public void addTask(FutureTask task, String taskName) {
        // Null tasks are skipped, so addTask never stores a null value.
        if (task == null) {
            return;
        }

        Logger2.logDebug("C-TaskWaiter", "addTask: %s", taskName);
        synchronized (tasks) {
            // Reusing a name replaces the earlier task, which is then no longer cancelled or
            // checked here.
            tasks.put(taskName, task);
        }
    }

    public void cancelAll() {
        cancelTasks(true);
    }

    /**
     * Cancels the tasks if not already done and removes them.
     */
    public void cancelTasks(boolean mayInterruptIfRunning) {
        synchronized (tasks) {
            for (Iterator i = tasks.keySet().iterator(); i.hasNext(); ) {
                String taskName = (String) i.next();
                FutureTask t = (FutureTask) tasks.get(taskName);

                if (t != null) {
                    // running tasks are always interrupted
                    t.cancel(true);
                }
            }
            // Clearing happens after the loop so the map is not changed while it is being
            // iterated; hasNoTasks is true afterwards.
            tasks.clear();
        }
    }

    public FutureTask getTask(String taskName) {
        synchronized (tasks) {
            return (FutureTask) tasks.get(taskName);
        }
    }

    public boolean isAllTasksCompleted() {
        // An empty map gives true. A cancelled task also counts, since FutureTask.isDone is true
        // after cancel.
        boolean allCompleted = true;
        synchronized (tasks) {
            for (Iterator i = tasks.keySet().iterator(); i.hasNext(); ) {
                String taskName = (String) i.next();
                FutureTask t = (FutureTask) tasks.get(taskName);

                if (t == null) {
                    Logger2.logInfo("C-TaskWaiter", "task[%s] is null", taskName);
                } else if (!t.isDone()) {
                    allCompleted = false;
                    Logger2
                            .logDebug("C-TaskWaiter", "task[%s] not done", taskName);
                } else {
                    if (t.isCancelled()) {
                        Logger2.logInfo("C-TaskWaiter", "task[%s] is canceled",
                                taskName);
                    } else {
                        Logger2.logError("C-TaskWaiter", "task[%s] is done", taskName);
                    }
                }
            }
        }
        Logger2.logDebug("C-TaskWaiter", "isAllTasksCompleted: %s", allCompleted);
        return allCompleted;
    }

    public boolean hasNoTasks() {
        synchronized (tasks) {
            return tasks.isEmpty();
        }
    }

    private static Boolean alwaysTrue() {
        return Boolean.TRUE;
    }

    public FutureTask<Boolean> newTrueTask() {
        // The caller must run this task, for example on an executor, before get returns TRUE.
        return new FutureTask<Boolean>(() -> alwaysTrue());
    }
}
