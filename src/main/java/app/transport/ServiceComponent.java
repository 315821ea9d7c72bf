package app.transport;

import android.content.Context;

import app.transport.dispatch.EventDispatcherFactory;
import app.transport.dispatch.ProvideClientFactory;
import app.transport.dispatch.RuntimeFactory;

import store.EventStoreFactory;
import store.EventStoreModule;

import inject.ContextModule;
import inject.InstanceFactory;
import inject.ProviderFactory;

import scheduling.JobInfoFactory;
import scheduling.StateFactory;

import persistence.ClockModule;
import persistence.EventStoreBuilder;
import persistence.EventStoreContract;
import persistence.EventStoreDelegate;
import persistence.UploaderFactory;
import persistence.UptimeClock;
import persistence.WallClock;

import provider.Provider;

import clock.UptimeClockSource;
import clock.WallClockSource;

/**
 * A hand-wired dependency graph for the transport runtime. The private constructor means it can
 * only be created through builder().
 */
final class ServiceComponent extends RuntimeComponent {
    private Provider backendProvider;
    private Provider clockProvider;
    private Provider contextProvider;
    private Provider eventStoreFactoryProvider;
    private Provider eventStoreProvider;
    private Provider jobInfoProvider;
    private Provider schedulerProvider;
    private Provider schedulingProvider;
    private Provider stateProvider;
    private Provider storageProvider;
    private Provider transportRuntimeProvider;
    private Provider workerProvider;
    private Provider clientProvider;

    public static ComponentBuilder builder() {
        return new ComponentBuilderImpl();
    }

    /**
     * The order matters: each provider is passed into those created after it. The context provider
     * must exist before the storage factories, and the event store must exist before the
     * dispatcher, job-info and state factories.
     */
    private void initialize(Context applicationContext) {
        this.schedulerProvider = ProviderFactory.create(ApplicationHolder.create());
        this.contextProvider = ContextModule.create(applicationContext);
        EventStoreFactory storageFactory = EventStoreFactory.create(this.contextProvider, UptimeClockSource.create(), WallClockSource.create());
        this.storageProvider = storageFactory;
        this.eventStoreFactoryProvider = ProviderFactory.create(EventStoreModule.create(this.contextProvider, storageFactory));
        this.backendProvider = UploaderFactory.create(this.contextProvider, UptimeClock.create(), WallClock.create());
        this.clockProvider = ProviderFactory.create(ClockModule.create(this.contextProvider));
        this.eventStoreProvider = ProviderFactory.create(EventStoreBuilder.create(UptimeClockSource.create(), WallClockSource.create(), EventStoreDelegate.create(), this.backendProvider, this.clockProvider));
        ProvideClientFactory clientFactory = ProvideClientFactory.create(UptimeClockSource.create());
        this.clientProvider = clientFactory;
        RuntimeFactory runtimeFactory = RuntimeFactory.create(this.contextProvider, this.eventStoreProvider, clientFactory, WallClockSource.create());
        this.workerProvider = runtimeFactory;
        this.schedulingProvider = EventDispatcherFactory.create(this.schedulerProvider, this.eventStoreFactoryProvider, runtimeFactory, this.eventStoreProvider, this.eventStoreProvider);
        this.jobInfoProvider = JobInfoFactory.create(this.contextProvider, this.eventStoreFactoryProvider, this.eventStoreProvider, this.workerProvider, this.schedulerProvider, this.eventStoreProvider, UptimeClockSource.create(), WallClockSource.create(), this.eventStoreProvider);
        this.stateProvider = StateFactory.create(this.schedulerProvider, this.eventStoreProvider, this.workerProvider, this.eventStoreProvider);
        // The arguments must match TransportRuntimeFactory's slot order: uptime clock, wall clock,
        // EventSink, EventStore, EventGuard. TransportRuntimeFactory.get builds a new runtime on
        // every call, so ProviderFactory.create decides whether getTransportRuntime returns one
        // shared instance.
        this.transportRuntimeProvider = ProviderFactory.create(TransportRuntimeFactory.create(UptimeClockSource.create(), WallClockSource.create(), this.schedulingProvider, this.jobInfoProvider, this.stateProvider));
    }

    @Override
    EventStoreContract getEventStore() {
        return (EventStoreContract)this.eventStoreProvider.get();
    }

    @Override
    TransportRuntime getTransportRuntime() {
        return (TransportRuntime)this.transportRuntimeProvider.get();
    }

    private ServiceComponent(Context context) {
        initialize(context);
    }

    private static final class ComponentBuilderImpl implements ComponentBuilder {

        private Context applicationContext;

        @Override
        public  RuntimeComponent build() {
            // build checks with requireSet that a context was supplied before wiring starts.
            InstanceFactory.requireSet(applicationContext, Context.class);
            return new ServiceComponent(applicationContext);
        }

        @Override
        public ComponentBuilderImpl setApplicationContext(Context context) {
            // A null context is rejected here, when it is set, rather than later in build.
            applicationContext = (Context) InstanceFactory.requireNonNull(context);
            return this;
        }

    }

}
