/*
 * Process-wide entry point for sending events; initialize must run before getInstance. initialize
 * builds the RuntimeComponent once, and getInstance returns its shared TransportRuntime.
 * createEventSender gives TransportFactoryImpl objects that route sends back into send. send turns
 * each SendRequest into an EventInternal and schedules it.
 */
package app.transport;

import android.content.Context;

import com.google.android.datatransport.runtime.scheduling.Scheduler;

import com.google.android.datatransport.Encoding;
import com.google.android.datatransport.TransportFactory;
import com.google.android.datatransport.TransportScheduleCallback;
import com.google.android.datatransport.runtime.EncodedDestination;
import com.google.android.datatransport.runtime.EncodedPayload;
import com.google.android.datatransport.runtime.EventInternal;
import com.google.android.datatransport.runtime.SendRequest;
import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.TransportFactoryImpl;
import com.google.android.datatransport.runtime.TransportInternal;

import java.util.Collections;
import java.util.Set;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.Uploader;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkInitializer;

import com.google.android.datatransport.runtime.time.Clock;

public class TransportRuntime implements TransportInternal {

    /**
     * Volatile so that, together with the lock in initialize, other threads see the fully built
     * component.
     */
    private static volatile RuntimeComponent instance;

    private final Clock uptimeClock;
    private final Clock wallClock;
    private final Scheduler scheduler;
    private final Uploader store;

    /* package */ TransportRuntime(
            Clock uptimeClock,
            Clock wallClock,
            Scheduler scheduler,
            Uploader store,
            WorkInitializer guard
    ) {
        this.uptimeClock = uptimeClock;
        this.wallClock = wallClock;
        this.scheduler = scheduler;
        this.store = store;

        // Runs during construction, so each newly built runtime asks the WorkInitializer to
        // schedule existing contexts.
        guard.ensureContextsScheduled();

    }

    /**
     * eventMillis comes from the clock in the uptimeClock slot and uptimeMillis from the wallClock
     * slot. ServiceComponent fills those slots with the event-clock and uptime-clock factories, in
     * that order. The payload keeps the request's encoding together with its bytes.
     */
    private EventInternal buildJobInfo(SendRequest eventTask) {
        return EventInternal.builder()
                .setEventMillis(uptimeClock.getTime())
                .setUptimeMillis(wallClock.getTime())
                .setTransportName(eventTask.getTransportName())
                .setEncodedPayload(new EncodedPayload(eventTask.getEncoding(), eventTask.getPayload()))
                .setCode(eventTask.getEvent().getCode())
                .build();
    }

    /**
     * Throws IllegalStateException until initialize has run.
     */
    public static TransportRuntime getInstance() {
        RuntimeComponent runtime = instance;
        if (runtime == null) {
            throw new IllegalStateException("Not initialized!");
        } else {
            return runtime.getTransportRuntime();
        }
    }

    /**
     * Only EncodedDestination can declare several encodings, returned as a read-only view. Any other
     * payload supports "proto" only.
     */
    private static Set getSupportedEncodings(EventPayload event) {
        if (event instanceof EncodedDestination) {
            EncodedDestination eventPayload = (EncodedDestination) event;
            return Collections.unmodifiableSet(eventPayload.getSupportedEncodings());
        } else  {
            return Collections.singleton(Encoding.of("proto"));
        }
    }

    /**
     * Double-checked locking builds the component once; later calls are ignored, even with another
     * context. A null context fails in setApplicationContext.
     */
    public static void initialize(Context context) {
        if (instance == null) {
            synchronized (TransportRuntime.class) {
                if (instance == null) {
                    instance = ServiceComponent.builder()
                            .setApplicationContext(context)
                            .build();
                }
            }
        }
    }

    @Override
    public void send(
            final SendRequest eventTask,
            final TransportScheduleCallback callback
    ) {
        // The event's priority replaces the priority in the request's transport context before
        // scheduling, and callback is handed to the scheduler unchanged.
        scheduler.schedule(
                eventTask.getTransportContext().withPriority(eventTask.getEvent().getPriority()),
                buildJobInfo(eventTask),
                callback
        );
    }

    public Uploader getStore() {
        return store;
    }

    /**
     * The payload's name becomes the backend name and its bytes become the context extras. Passing
     * this as TransportInternal makes transports from the factory call send here.
     */
    public TransportFactory createEventSender(EventPayload event) {
        TransportContext.Builder eventEncodingBuilder = TransportContext.builder()
                .setBackendName(event.getName())
                .setExtras(event.getExtras());
        return new TransportFactoryImpl(
                TransportRuntime.getSupportedEncodings(event),
                eventEncodingBuilder.build(),
                this
        );
    }



}
