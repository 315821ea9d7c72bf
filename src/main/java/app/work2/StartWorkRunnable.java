/*
 * Holds one start request, made of a WorkManagerImpl, a start/stop token and runtime extras, until
 * run() passes them on to start the work.
 */
package app.work2;

import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.StartStopToken;

/**
 * Forwards the token and params unchanged to processor.getProcessor().startWork on whatever thread runs this.
 */
public class StartWorkRunnable implements Runnable {

    private WorkManagerImpl processor;
    private StartStopToken token;
    private WorkerParameters.RuntimeExtras params;

    public StartWorkRunnable(
        WorkManagerImpl processor,
        StartStopToken token,
        WorkerParameters.RuntimeExtras params) {
        this.processor = processor;
        this.token = token;
        this.params = params;
    }

    @Override
    public void run() {
        // The processor is fetched through getProcessor() when run() executes, not at
        // construction.
        processor.getProcessor().startWork(token, params);
    }

}
