package app.transport.dispatch;

import app.inject.InstanceFactory;
import app.inject.ProviderSupplier;

import app.provider.Provider;

import app.transport.scheduler.SchedulerConfig;

import app.transport.time.Clock;

/**
 * Supplies a SchedulerConfig built from the Clock returned by the delegate provider on each get().
 */
public final class ProvideClientFactory implements ProviderSupplier {
    private final Provider delegate;

    public ProvideClientFactory(Provider delegate) {
        this.delegate = delegate;
    }

    public static SchedulerConfig provideClient(Clock clock) {
        // The module's result goes through checkNotNull, so a null config is rejected here.
        return (SchedulerConfig) InstanceFactory.checkNotNull(SchedulerConfigModule.provideConfig(clock), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static ProvideClientFactory create(Provider delegate) {
        return new ProvideClientFactory(delegate);
    }

    @Override
    public SchedulerConfig get() {
        return provideClient((Clock) delegate.get());
    }
}
