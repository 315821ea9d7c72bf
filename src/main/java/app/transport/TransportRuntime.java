package app.transport;

import android.content.Context;

import app.transport.dispatch.EventSink;

import events.EncodingUtil;
import events.EventCallback;
import events.EventSender;

import java.util.Collections;
import java.util.Set;

import scheduling.EventGuard;
import scheduling.EventStore;

import clock.Clock;

public class TransportRuntime implements EventTransport {

    /**
     * Volatile so that the double-checked locking in initialize publishes a fully built component
     * to other threads.
     */
    private static volatile RuntimeComponent instance;

    private final Clock uptimeClock;
    private final Clock wallClock;
    private final EventSink scheduler;
    private final EventStore store;

    /* package */ TransportRuntime(
            Clock uptimeClock,
            Clock wallClock,
            EventSink scheduler,
            EventStore store,
            EventGuard guard
    ) {
        this.uptimeClock = uptimeClock;
        this.wallClock = wallClock;
        this.scheduler = scheduler;
        this.store = store;

        // Building a runtime runs the guard's initialization, once for each instance.
        guard.initialize();

    }

    /**
     * Both clocks are read when send is called, not when the job later runs.
     */
    private JobRequest buildJobInfo(EventTask eventTask) {
        return JobRequest.builder()
                .setUptime(uptimeClock.getTime())
                .setWallTime(wallClock.getTime())
                .setTransportName(eventTask.getTransportName())
                .setPayload(new EventPayloadBuilder(eventTask.getEncoding(), eventTask.getPayload()))
                .setCode(eventTask.getEvent().getCode())
                .build();
    }

    /**
     * Throws IllegalStateException until initialize has been called.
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
     * Only EventPayloadImpl can declare several encodings, returned as a read-only view. Any other
     * payload supports "proto" only.
     */
    private static Set getSupportedEncodings(EventPayload event) {
        if (event instanceof EventPayloadImpl) {
            EventPayloadImpl eventPayload = (EventPayloadImpl) event;
            return Collections.unmodifiableSet(eventPayload.getEncodings());
        } else  {
            return Collections.singleton(EncodingUtil.of("proto"));
        }
    }

    /**
     * Only the first call builds the component; later calls, even with a different context, are
     * ignored.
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
            final EventTask eventTask,
            final EventCallback callback
    ) {
        scheduler.schedule(
                eventTask.getContext().withPriority(eventTask.getEvent().getPriority()),
                buildJobInfo(eventTask),
                callback
        );
    }

    public EventStore getStore() {
        return store;
    }

    public EventSender createEventSender(EventPayload event) {
        EventEncodingBuilder eventEncodingBuilder = EventEncodingBuilder.builder()
                .setName(event.getName())
                .setExtras(event.getExtras());
        return new EventSenderImpl(
                TransportRuntime.getSupportedEncodings(event),
                eventEncodingBuilder.build(),
                this
        );
    }



}
