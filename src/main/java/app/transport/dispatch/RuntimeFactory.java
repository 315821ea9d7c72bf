/*
 * Supplies the WorkScheduler by reading a context, an event store, a scheduler config and a clock
 * from four providers and passing them to SchedulingModule.workScheduler. create and the
 * constructor only store the providers. Each get call reads every provider again and builds a new
 * scheduler through that module method.
 */
package app.transport.dispatch;

import android.content.Context;

import com.google.android.datatransport.runtime.dagger.internal.Factory;
import com.google.android.datatransport.runtime.dagger.internal.Preconditions;

import com.google.android.datatransport.runtime.scheduling.SchedulingModule;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.SchedulerConfig;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkScheduler;

import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;

import javax.inject.Provider;

import com.google.android.datatransport.runtime.time.Clock;

public final class RuntimeFactory implements Factory {
    private final Provider contextProvider;

    private final Provider eventStoreProvider;

    /**
     * Supplies the SchedulerConfig, while configProvider below supplies the Clock.
     */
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
     * Static, so callers that already hold the four values can build the scheduler without
     * providers.
     */
    public static WorkScheduler provideRuntime(Context context, EventStore eventStore, SchedulerConfig client, Clock config) {
        // A null work scheduler throws a NullPointerException with this message instead of being
        // returned.
        return (WorkScheduler) Preconditions.checkNotNull(SchedulingModule.workScheduler(context, eventStore, client, config), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public WorkScheduler get() {
        // The casts follow the provider order from the constructor, so providers swapped at create
        // fail with a ClassCastException here.
        return provideRuntime(
                (Context) contextProvider.get(),
                (EventStore) eventStoreProvider.get(),
                (SchedulerConfig) clientProvider.get(),
                (Clock) configProvider.get());
    }
}
