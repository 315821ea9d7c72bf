/*
 * Starts the worker with the given UUID and parameters, returning a ListenableFuture.
 */
package app.work;

import android.content.Context;

import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.UUID;

public interface WorkerLauncher {
    ListenableFuture launch(Context context, UUID workerId, WorkerParameters params);
}
