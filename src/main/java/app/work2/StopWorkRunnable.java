/*
 * Stops the work identified by a start/stop token when run. A flag fixed at construction chooses
 * between the processor's foreground stop and its regular stop, and the outcome is logged with the
 * work spec id.
 */
package app.work2;

import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.StartStopToken;

import app.work.Logger2;

public class StopWorkRunnable implements Runnable {

    /**
     * Created once through Logger2.createTag and shared by every instance.
     */
    private static final String tag = Logger2.createTag("StopWorkRunnable");
    private final WorkManagerImpl processor;
    private final StartStopToken token;
    /**
     * Chosen at construction; run() uses it to pick which stop call to make.
     */
    private final boolean foreground;

    public StopWorkRunnable(WorkManagerImpl processor, StartStopToken token, boolean foreground) {
        this.processor = processor;
        this.token = token;
        this.foreground = foreground;
    }

    @Override
    public void run() {
        boolean success;
        // The foreground flag picks stopForegroundWork or stopWork on processor.getProcessor(); the outcome is only logged at verbose
        // level, never returned or rethrown.
        if (foreground) {
            success = processor.getProcessor().stopForegroundWork(token);
        } else {
            success = processor.getProcessor().stopWork(token);
        }
        // The work is identified in the log by token.getId().getWorkSpecId().
        Logger2.getInstance().verbose(tag, "StopWorkRunnable for " + token.getId().getWorkSpecId() + "; Processor.stopWork = " + success);
    }

}
