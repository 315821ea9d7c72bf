package app.transport;

import android.content.Context;

import java.io.Closeable;
import java.io.IOException;

import persistence.EventStoreContract;

/**
 * Closing the component closes only its event store.
 */
abstract class RuntimeComponent implements Closeable {
    abstract EventStoreContract getEventStore();

    abstract TransportRuntime getTransportRuntime();

    @Override
    public void close() throws IOException {
        getEventStore().close();
    }

    interface ComponentBuilder {

        RuntimeComponent build();

        ComponentBuilder setApplicationContext(Context context);

    }

}
