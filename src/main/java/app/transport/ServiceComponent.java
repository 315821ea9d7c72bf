/*
 * Wires the transport runtime's object graph by hand from data-transport factories, in Dagger
 * style. initialize builds Providers in dependency order, each new one taking earlier ones as
 * inputs, and ends with the TransportRuntime provider. The getters just read the memoized event
 * store and runtime. Instances come only from the builder, which needs an application context.
 */
package app.transport;

import android.content.Context;

import app.transport.dispatch.EventDispatcherFactory;
import app.transport.dispatch.ProvideClientFactory;
import app.transport.dispatch.RuntimeFactory;

import com.google.android.datatransport.runtime.ExecutionModule_ExecutorFactory;

import com.google.android.datatransport.runtime.backends.CreationContextFactory_Factory;
import com.google.android.datatransport.runtime.backends.MetadataBackendRegistry_Factory;

import com.google.android.datatransport.runtime.dagger.internal.DoubleCheck;
import com.google.android.datatransport.runtime.dagger.internal.InstanceFactory;
import com.google.android.datatransport.runtime.dagger.internal.Preconditions;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.Uploader_Factory;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkInitializer_Factory;

import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStoreModule_DbNameFactory;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStoreModule_PackageNameFactory;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStoreModule_SchemaVersionFactory;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStoreModule_StoreConfigFactory;
import com.google.android.datatransport.runtime.scheduling.persistence.SQLiteEventStore_Factory;
import com.google.android.datatransport.runtime.scheduling.persistence.SchemaManager_Factory;

import javax.inject.Provider;

import com.google.android.datatransport.runtime.time.TimeModule_EventClockFactory;
import com.google.android.datatransport.runtime.time.TimeModule_UptimeClockFactory;

final class ServiceComponent extends RuntimeComponent {
    /**
     * Raw Providers filled only by initialize, which sets what each one holds. For example,
     * clockProvider holds the package-name provider and backendProvider holds the SchemaManager
     * provider.
     */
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

    private void initialize(Context applicationContext) {
        // DoubleCheck.provider memoizes lazily and thread-safely, so every consumer of
        // schedulerProvider shares one executor.
        this.schedulerProvider = DoubleCheck.provider(ExecutionModule_ExecutorFactory.create());
        this.contextProvider = InstanceFactory.create(applicationContext);
        // Unscoped, so each get makes a new instance; only the memoized backend registry below
        // consumes it.
        CreationContextFactory_Factory storageFactory = CreationContextFactory_Factory.create(this.contextProvider, TimeModule_EventClockFactory.create(), TimeModule_UptimeClockFactory.create());
        this.storageProvider = storageFactory;
        this.eventStoreFactoryProvider = DoubleCheck.provider(MetadataBackendRegistry_Factory.create(this.contextProvider, storageFactory));
        // The SchemaManager is built from the context, database name and schema version. It is
        // unscoped but consumed only by the memoized event store.
        this.backendProvider = SchemaManager_Factory.create(this.contextProvider, EventStoreModule_DbNameFactory.create(), EventStoreModule_SchemaVersionFactory.create());
        this.clockProvider = DoubleCheck.provider(EventStoreModule_PackageNameFactory.create(this.contextProvider));
        // One SQLiteEventStore serves the whole graph. The same eventStoreProvider is passed into
        // several slots of the dispatcher, uploader and initializer factories, so they all share
        // this store, and getEventStore returns it too.
        this.eventStoreProvider = DoubleCheck.provider(SQLiteEventStore_Factory.create(TimeModule_EventClockFactory.create(), TimeModule_UptimeClockFactory.create(), EventStoreModule_StoreConfigFactory.create(), this.backendProvider, this.clockProvider));
        // The client and runtime factories are unscoped, so each consumer that calls get receives
        // its own instance.
        ProvideClientFactory clientFactory = ProvideClientFactory.create(TimeModule_EventClockFactory.create());
        this.clientProvider = clientFactory;
        RuntimeFactory runtimeFactory = RuntimeFactory.create(this.contextProvider, this.eventStoreProvider, clientFactory, TimeModule_UptimeClockFactory.create());
        this.workerProvider = runtimeFactory;
        // The dispatcher takes the shared executor, the backend registry, the runtime factory and
        // the event store twice.
        this.schedulingProvider = EventDispatcherFactory.create(this.schedulerProvider, this.eventStoreFactoryProvider, runtimeFactory, this.eventStoreProvider, this.eventStoreProvider);
        // The event store fills three of the uploader's nine input slots.
        this.jobInfoProvider = Uploader_Factory.create(this.contextProvider, this.eventStoreFactoryProvider, this.eventStoreProvider, this.workerProvider, this.schedulerProvider, this.eventStoreProvider, TimeModule_EventClockFactory.create(), TimeModule_UptimeClockFactory.create(), this.eventStoreProvider);
        this.stateProvider = WorkInitializer_Factory.create(this.schedulerProvider, this.eventStoreProvider, this.workerProvider, this.eventStoreProvider);
        // The arguments must match TransportRuntimeFactory's slot order: uptime clock, wall clock,
        // Scheduler, Uploader, WorkInitializer. TransportRuntimeFactory.get builds a new runtime on
        // every call, so DoubleCheck.provider decides whether getTransportRuntime returns one
        // shared instance.
        this.transportRuntimeProvider = DoubleCheck.provider(TransportRuntimeFactory.create(TimeModule_EventClockFactory.create(), TimeModule_UptimeClockFactory.create(), this.schedulingProvider, this.jobInfoProvider, this.stateProvider));
    }

    @Override
    EventStore getEventStore() {
        // Repeated calls return the same memoized store, which close in RuntimeComponent then
        // closes.
        return (EventStore)this.eventStoreProvider.get();
    }

    @Override
    TransportRuntime getTransportRuntime() {
        // Returns the same memoized runtime on every call. The first call builds it, which runs
        // its constructor's ensureContextsScheduled.
        return (TransportRuntime)this.transportRuntimeProvider.get();
    }

    /**
     * Private, so the builder and its context checks are the only way to create a component.
     */
    private ServiceComponent(Context context) {
        initialize(context);
    }

    private static final class ComponentBuilderImpl implements ComponentBuilder {

        private Context applicationContext;

        @Override
        public  RuntimeComponent build() {
            // build checks with checkBuilderRequirement that a context was supplied before wiring starts.
            Preconditions.checkBuilderRequirement(applicationContext, Context.class);
            return new ServiceComponent(applicationContext);
        }

        @Override
        public ComponentBuilderImpl setApplicationContext(Context context) {
            // checkNotNull rejects a null context immediately with a NullPointerException, before
            // build is reached.
            applicationContext = (Context) Preconditions.checkNotNull(context);
            return this;
        }

    }

}
