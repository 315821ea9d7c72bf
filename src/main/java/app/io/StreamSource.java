/*
 * Named, typed, closeable source that can report availability and open streams.
 */
package app.io;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

public interface StreamSource extends Closeable {
    String getName();

    String getType();

    InputStream openStream() throws IOException;

    boolean isAvailable();
}
