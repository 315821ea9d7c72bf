package app.work;

import android.content.Context;

import java.util.UUID;

/**
 * Implementations start the worker with workerId, passing context and params.
 */
public interface WorkerLauncher {
    dc.a_2 launch(Context context, UUID workerId, WorkerParameters2 params);
}
