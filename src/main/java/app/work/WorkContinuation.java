/*
 * Chain of jobs that can be extended; then wraps one job in a list for thenAll.
 */
package app.work;

import androidx.work.Operation;

import java.util.Collections;
import java.util.List;

public abstract class WorkContinuation {
	public abstract Operation getOperation();

	public abstract WorkContinuation thenAll(List<JobRequest> jobs);

	public final WorkContinuation then(JobRequest job) {
		return thenAll(Collections.singletonList(job));
	}
}
