/*
 * Supplies the SchedulerConfig on every get call by taking a Clock from the delegate provider and
 * passing it to SchedulingConfigModule.config.
 */
package app.transport.dispatch;

import com.google.android.datatransport.runtime.dagger.internal.Factory;
import com.google.android.datatransport.runtime.dagger.internal.Preconditions;

import javax.inject.Provider;

import com.google.android.datatransport.runtime.scheduling.SchedulingConfigModule;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.SchedulerConfig;

import com.google.android.datatransport.runtime.time.Clock;

public final class ProvideClientFactory implements Factory {
    private final Provider delegate;

    public ProvideClientFactory(Provider delegate) {
        this.delegate = delegate;
    }

    public static SchedulerConfig provideClient(Clock clock) {
        // A null config fails here with a NullPointerException carrying this message, rather than
        // reaching the injection target.
        return (SchedulerConfig) Preconditions.checkNotNull(SchedulingConfigModule.config(clock), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static ProvideClientFactory create(Provider delegate) {
        return new ProvideClientFactory(delegate);
    }

    @Override
    public SchedulerConfig get() {
        // The delegate must supply a Clock, or the cast throws a ClassCastException.
        return provideClient((Clock) delegate.get());
    }
}
