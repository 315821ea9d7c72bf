package app.transport.dispatch;

import android.content.Context;

import app.inject.InstanceFactory;
import app.inject.ProviderSupplier;

import app.transport.scheduler.SchedulerConfig;
import app.transport.scheduler.WorkScheduler;

import app.transport.store.EventStoreContract;

import app.provider.Provider;

import app.transport.time.Clock;

/**
 * Supplies a WorkScheduler from a context, event store, scheduler config and clock. All four are
 * fetched again on each get().
 */
public final class RuntimeFactory implements ProviderSupplier {
    private final Provider contextProvider;

    private final Provider eventStoreProvider;

    private final Provider clientProvider;

    private final Provider configProvider;

    public RuntimeFactory(
            Provider contextProvider,
            Provider eventStoreProvider,
            Provider clientProvider,
            Provider configProvider) {
        this.contextProvider = contextProvider;
        this.eventStoreProvider = eventStoreProvider;
        this.clientProvider = clientProvider;
        this.configProvider = configProvider;
    }

    public static RuntimeFactory create(
            Provider contextProvider,
            Provider eventStoreProvider,
            Provider clientProvider,
            Provider configProvider) {
        return new RuntimeFactory(contextProvider, eventStoreProvider, clientProvider, configProvider);
    }

    /**
     * The parameter names don't follow their types: client is the SchedulerConfig and config is
     * the Clock. The result goes through checkNotNull before it is returned.
     */
    public static WorkScheduler provideRuntime(Context context, EventStoreContract eventStore, SchedulerConfig client, Clock config) {
        return (WorkScheduler) InstanceFactory.checkNotNull(SchedulingModule.provideWorkScheduler(context, eventStore, client, config), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public WorkScheduler get() {
        // clientProvider must yield a SchedulerConfig and configProvider a Clock, or a cast fails
        // here.
        return provideRuntime(
                (Context) contextProvider.get(),
                (EventStoreContract) eventStoreProvider.get(),
                (SchedulerConfig) clientProvider.get(),
                (Clock) configProvider.get());
    }
}
