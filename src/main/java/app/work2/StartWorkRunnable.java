package app.work2;

import androidx.work.WorkerParameters;
import androidx.work.impl.f0_2;
import androidx.work.impl.v_2;

/**
 * Forwards the token and params unchanged to processor.o().q on whatever thread runs this.
 */
public class StartWorkRunnable implements Runnable {

    private f0_2 processor;
    private v_2 token;
    private WorkerParameters.a_2 params;

    public StartWorkRunnable(
        f0_2 processor,
        v_2 token,
        WorkerParameters.a_2 params) {
        this.processor = processor;
        this.token = token;
        this.params = params;
    }

    @Override
    public void run() {
        processor.o().q(token, params);
    }

}
