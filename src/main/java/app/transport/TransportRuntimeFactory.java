/*
 * Dagger-style factory for TransportRuntime that keeps five untyped Providers. On each get it
 * pulls one value from each, casts it and passes it through newTransportRuntime to the
 * package-private TransportRuntime constructor. It does no caching itself.
 */
package app.transport;

import com.google.android.datatransport.runtime.scheduling.Scheduler;

import com.google.android.datatransport.runtime.dagger.internal.Factory;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.Uploader;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkInitializer;

import javax.inject.Provider;

import com.google.android.datatransport.runtime.time.Clock;

public final class TransportRuntimeFactory implements Factory {

    /**
     * Raw Providers whose order matches the constructor parameters. The casts in get fix what each
     * must supply: two Clocks, a Scheduler, an Uploader and a WorkInitializer, whatever names like
     * storeProvider and uploaderProvider suggest.
     */
    private final Provider uptimeClockProvider;
    private final Provider wallClockProvider;
    private final Provider schedulerProvider;
    private final Provider storeProvider;
    private final Provider uploaderProvider;

    public TransportRuntimeFactory(
            Provider uptimeClockProvider,
            Provider wallClockProvider,
            Provider schedulerProvider,
            Provider storeProvider,
            Provider uploaderProvider
    ) {
        this.uptimeClockProvider = uptimeClockProvider;
        this.wallClockProvider = wallClockProvider;
        this.schedulerProvider = schedulerProvider;
        this.storeProvider = storeProvider;
        this.uploaderProvider = uploaderProvider;
    }

    public static TransportRuntimeFactory create(
            Provider uptimeClockProvider,
            Provider wallClockProvider,
            Provider schedulerProvider,
            Provider storeProvider,
            Provider uploaderProvider) {
        return new TransportRuntimeFactory(
                uptimeClockProvider,
                wallClockProvider,
                schedulerProvider,
                storeProvider,
                uploaderProvider
        );
    }

    /**
     * Builds a runtime directly from ready values, for callers that hold no Providers; the
     * arguments pass through in the same order.
     */
    public static TransportRuntime newTransportRuntime(
            Clock uptimeClock,
            Clock wallClock,
            Scheduler scheduler,
            Uploader store,
            WorkInitializer uploader
    ) {
        return new TransportRuntime(
                uptimeClock,
                wallClock,
                scheduler,
                store,
                uploader
        );
    }

    @Override
    public TransportRuntime get() {
        return newTransportRuntime(
            (Clock) uptimeClockProvider.get(),
            (Clock) wallClockProvider.get(),
            (Scheduler) schedulerProvider.get(),
            (Uploader) storeProvider.get(),
            (WorkInitializer) uploaderProvider.get()
        );
    }

}
