/*
 * Gives WorkManager a concrete request type that is built through its own builder. The builder
 * sets OverwritingInputMerger, so when inputs share a key, later values replace earlier ones.
 * create and the factory build a request from a worker class alone. Building fails if backoff
 * criteria are combined with a device-idle constraint on API 23 or later.
 */
package app.work;

import android.os.Build;

import androidx.work.OverwritingInputMerger;
import androidx.work.WorkRequest;

public final class JobRequest extends WorkRequest {

    public static final JobRequestFactory factory = new JobRequestFactory();

    public JobRequest(JobRequestBuilder builder) {
        super(builder.getId$work_runtime_release(), builder.getWorkSpec$work_runtime_release(), builder.getTags$work_runtime_release());
    }

    public static final class JobRequestFactory {
        private JobRequestFactory() {
        }

        public final JobRequest newRequest(Class workerClass) {
            return (JobRequest) new JobRequestBuilder(workerClass).build();
        }
    }

    public static final JobRequest create(Class workerClass) {
        return factory.newRequest(workerClass);
    }

    public static final class JobRequestBuilder extends WorkRequest.Builder {
        public JobRequestBuilder(Class workerClass) {
            super(workerClass);
            getWorkSpec$work_runtime_release().inputMergerClassName = OverwritingInputMerger.class.getName();
        }

        @Override
        public JobRequestBuilder getThisObject$work_runtime_release() {
			return this;
        }

        @Override
        public JobRequest buildInternal$work_runtime_release() {
            // The test yields 0, which leads to the throw, only when backoff is set, SDK_INT is at
            // least 23 and the device must be idle.
            if ((getBackoffCriteriaSet$work_runtime_release() && Build.VERSION.SDK_INT >= 23 && getWorkSpec$work_runtime_release().constraints.requiresDeviceIdle() ? 0 : 1) != 0) {
                return new JobRequest(this);
            }
            throw new IllegalArgumentException("Cannot set backoff criteria on an idle mode job".toString());
        }
    }
}
