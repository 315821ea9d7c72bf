package app.work2;

import androidx.work.impl.f0_2;
import androidx.work.impl.v_2;

import app.work.Logger2;

public class StopWorkRunnable implements Runnable {

    private static final String tag = Logger2.createTag("StopWorkRunnable");
    private final f0_2 processor;
    private final v_2 token;
    private final boolean foreground;

    public StopWorkRunnable(f0_2 processor, v_2 token, boolean foreground) {
        this.processor = processor;
        this.token = token;
        this.foreground = foreground;
    }

    @Override
    public void run() {
        boolean success;
        // The foreground flag picks t or u on processor.o(); the outcome is only logged at verbose
        // level, never returned or rethrown.
        if (foreground) {
            success = processor.o().t(token);
        } else {
            success = processor.o().u(token);
        }
        Logger2.getInstance().verbose(tag, "StopWorkRunnable for " + token.a().b() + "; Processor.stopWork = " + success);
    }

}
