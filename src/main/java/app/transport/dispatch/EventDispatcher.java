/*
 * Schedules transport events off the caller's thread. schedule hands the work to the executor, and
 * dispatch then looks up the backend named by the context, lets it decorate the event, stores the
 * event and schedules an upload. The callback receives null on success, or the exception that
 * stopped scheduling. It runs on the executor's thread, not the caller's.
 */
package app.transport.dispatch;

import com.google.android.datatransport.runtime.EventInternal;
import com.google.android.datatransport.runtime.TransportContext;
import app.transport.TransportRuntime;

import com.google.android.datatransport.TransportScheduleCallback;

import com.google.android.datatransport.runtime.backends.BackendRegistry;
import com.google.android.datatransport.runtime.backends.TransportBackend;

import com.google.android.datatransport.runtime.scheduling.Scheduler;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkScheduler;

import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;

import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;

import java.util.concurrent.Executor;
import java.util.logging.Logger;

public class EventDispatcher implements Scheduler {

    /**
     * Logs under the TransportRuntime class name rather than this class.
     */
    private static final Logger LOGGER = Logger.getLogger(TransportRuntime.class.getName());

    private final BackendRegistry backendRegistry;
    private final WorkScheduler uploader;
    private final EventStore eventStore;
    /**
     * Guard used to run persisting and upload scheduling as one critical section.
     */
    private final SynchronizationGuard scheduler;
    private final Executor executor;

    public EventDispatcher(Executor executor,
                           BackendRegistry backendRegistry,
                           WorkScheduler uploader,
                           EventStore eventStore,
                           SynchronizationGuard scheduler) {
        this.executor = executor;
        this.backendRegistry = backendRegistry;
        this.uploader = uploader;
        this.eventStore = eventStore;
        this.scheduler = scheduler;
    }

    @Override
    public void schedule(TransportContext event, EventInternal jobRequest, TransportScheduleCallback eventCallback) {
        executor.execute(() -> dispatch(event, eventCallback, jobRequest));
    }

    private void dispatch(TransportContext event, TransportScheduleCallback eventCallback, EventInternal jobRequest) {
        try {
            TransportBackend backend = backendRegistry.get(event.getBackendName());
            // An unknown backend name is reported to the callback as an IllegalArgumentException,
            // and nothing is stored.
            if (backend == null) {
                String message = String.format("Transport backend '%s' is not registered", event.getBackendName());
                Exception exception = new IllegalArgumentException(message);
                LOGGER.warning(message);
                eventCallback.onSchedule(exception);
                return;
            }
            EventInternal modifiedJobRequest = backend.decorate(jobRequest);

            // Persisting and scheduling run together under the guard, so the stored event and its
            // upload job are set up in one section; 1 is passed as the attempt number.
            scheduler.runCriticalSection(() -> {
                eventStore.persist(event, modifiedJobRequest);
                uploader.schedule(event, 1);
                return null;
            });
            eventCallback.onSchedule(null);
        } catch (Exception e) {
            LOGGER.warning("Error scheduling event " + e.getMessage());
            eventCallback.onSchedule(e);
        }
    }
}
