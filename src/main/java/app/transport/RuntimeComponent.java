/*
 * Gives access to the transport runtime and its event store, and closing the component closes that
 * event store. ComponentBuilder must receive an application context before build.
 */
package app.transport;

import android.content.Context;

import java.io.Closeable;
import java.io.IOException;

import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;

abstract class RuntimeComponent implements Closeable {
    abstract EventStore getEventStore();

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
