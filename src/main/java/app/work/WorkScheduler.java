package app.work;

import android.content.Context;

import androidx.work.Configuration;
import androidx.work.Operation;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;
import androidx.work.impl.WorkManagerImpl;

import java.util.Collections;
import java.util.List;

/**
 * Single-item methods are final and route through the abstract list methods, so subclasses
 * implement only the list versions.
 */
public abstract class WorkScheduler {
	/**
	 * Obtains the instance associated with the given context.
	 *
	 * @param context The application {@link Context}
	 * @return The library's {@link WorkManager} instance associated with {@code context}
	 */
	public static WorkManager getInstance(Context context) {
		return WorkManagerImpl.getInstance(context);
	}

	/**
	 * Initializes the scheduler with the given configuration.
	 *
	 * @param context       The application {@link Context}
	 * @param configuration The configuration
	 * @see #getInstance(Context)
	 */
	public static void initialize(Context context, Configuration configuration) {
		WorkManagerImpl.initialize(context, configuration);
	}

	/**
	 * Only subclasses construct instances; getInstance(Context) hands out the library's WorkManager.
	 */
	protected WorkScheduler() {
	}

	/**
	 * Begins a chain of {@link JobRequest} with a single {@link JobRequest}.
	 *
	 * @param work The work to start a chain with
	 * @return A {@link WorkContinuation} that allows for further chaining of dependent {@link JobRequest}
	 */
	public final
	WorkContinuation beginWith(JobRequest work) {
		// beginWithAll receives an immutable one-element list; implementations must not add to or
		// remove from it.
		return beginWithAll(Collections.singletonList(work));
	}

	/**
	 * Begins a chain of {@link JobRequest} with one or more {@link JobRequest}s.
	 *
	 * @param work One or more {@link JobRequest}s to start a chain with
	 * @return A {@link WorkContinuation} that allows for further chaining of dependent {@link JobRequest}
	 */
	public abstract
	WorkContinuation beginWithAll(List<JobRequest> work);

	/**
	 * Enqueues a single {@link WorkRequest}.
	 *
	 * @param work The {@link WorkRequest} to be enqueued
	 * @return The {@link Operation} for this request
	 */
	public final
	Operation enqueue(WorkRequest work) {
		// Same rule as beginWith: enqueueAll gets an immutable list of exactly one request.
		return enqueueAll(Collections.singletonList(work));
	}

	/**
	 * Enqueues one or more {@link WorkRequest}s.
	 *
	 * @param work One or more {@link WorkRequest}s to be enqueued
	 * @return The {@link Operation} for this request
	 */
	public abstract
	Operation enqueueAll(List<WorkRequest> work);

	/**
	 * Cancels the work with the given unique name.
	 *
	 * @param uniqueWorkName The unique name of the work to cancel
	 * @return The {@link Operation}
	 */
	public abstract
	Operation cancelWorkByName(String uniqueWorkName);
}
