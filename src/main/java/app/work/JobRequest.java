package app.work;

import android.os.Build;

import androidx.work.OverwritingInputMerger;

public final class JobRequest extends BaseWorkRequest {

    public static final JobRequestFactory factory = new JobRequestFactory();

    public JobRequest(JobRequestBuilder builder) {
        super(builder.getId(), builder.getWorkSpec(), builder.getTags());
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

    public static final class JobRequestBuilder extends BaseWorkRequest.Builder {
        public JobRequestBuilder(Class workerClass) {
            super(workerClass);
            // OverwritingInputMerger combines inputs from several parents, with later values
            // replacing earlier ones under the same key.
            getWorkSpec().inputMergerClassName = OverwritingInputMerger.class.getName();
        }

        @Override
        public JobRequestBuilder getThis() {
			return this;
        }

        @Override
        public JobRequest buildInternal() {
            // Builds unless backoff criteria are set and, on API 23 or higher, the constraints
            // require device idle; that combination throws.
            if ((hasBackoffCriteria() && Build.VERSION.SDK_INT >= 23 && getWorkSpec().constraints.requiresDeviceIdle() ? 0 : 1) != 0) {
                return new JobRequest(this);
            }
            throw new IllegalArgumentException("Cannot set backoff criteria on an idle mode job".toString());
        }
    }
}
