/*
 * Builds EventDispatcher instances from five injected providers. create and the constructor only
 * store the providers, and nothing is read from them until get runs. Each get call pulls a fresh
 * value from every provider, casts each one to the type the constructor needs and passes them
 * through newInstance, so every call yields a new dispatcher.
 */
package app.transport.dispatch;

import com.google.android.datatransport.runtime.dagger.internal.Factory;

import java.util.concurrent.Executor;

import com.google.android.datatransport.runtime.backends.BackendRegistry;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkScheduler;

import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;

import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;

import javax.inject.Provider;

public final class EventDispatcherFactory implements Factory {
    /**
     * The providers are raw, so a provider that supplies the wrong type fails with a
     * ClassCastException only when get runs.
     */
    private final Provider executorProvider;

    private final Provider backendRegistryProvider;

    private final Provider uploaderProvider;

    private final Provider eventStoreProvider;

    private final Provider schedulerProvider;

    public EventDispatcherFactory(
            Provider executorProvider,
            Provider backendRegistryProvider,
            Provider uploaderProvider,
            Provider eventStoreProvider,
            Provider schedulerProvider) {
        this.executorProvider = executorProvider;
        this.backendRegistryProvider = backendRegistryProvider;
        this.uploaderProvider = uploaderProvider;
        this.eventStoreProvider = eventStoreProvider;
        this.schedulerProvider = schedulerProvider;
    }

    public static EventDispatcherFactory create(
            Provider executorProvider,
            Provider backendRegistryProvider,
            Provider uploaderProvider,
            Provider eventStoreProvider,
            Provider schedulerProvider) {
        return new EventDispatcherFactory(executorProvider, backendRegistryProvider, uploaderProvider, eventStoreProvider, schedulerProvider);
    }

    /**
     * Builds a dispatcher directly from ready values, bypassing the providers.
     */
    public static EventDispatcher newInstance(Executor executor, BackendRegistry backendRegistry, WorkScheduler uploader, EventStore eventStore, SynchronizationGuard scheduler) {
        return new EventDispatcher(executor, backendRegistry, uploader, eventStore, scheduler);
    }

    @Override
    public EventDispatcher get() {
        // Argument order matches the EventDispatcher constructor: executor, backend registry,
        // uploader, event store, and then the guard held by schedulerProvider.
        return newInstance(
                (Executor) executorProvider.get(),
                (BackendRegistry) backendRegistryProvider.get(),
                (WorkScheduler) uploaderProvider.get(),
                (EventStore) eventStoreProvider.get(),
                (SynchronizationGuard) schedulerProvider.get());
    }
}
