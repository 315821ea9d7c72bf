package com.belsatro.sdk.util.engine;

import app.log.Logger2;

import java.io.Closeable;
import java.io.File;

public class FileUtilEngine {

    private static final String TAG = "FileUtilEngine";

    /**
     * Close the given {@link Closeable} instances.
     *
     * @param closeables List of {@link Closeable} instances to close.
     */
    public void close(Closeable... closeables) {
        // Each close is isolated, so a throwing or null entry does not stop the rest from closing.
        for (Closeable closeable : closeables) {
            try {
                closeable.close();
            } catch (Throwable ignore) {
            }
        }
    }

    /**
     * Fetch file sizes from given file object.
     *
     * @param file File to get all sizes from, if it is set up as a folder.
     */
    public void listFileSizes(File file) {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) for (File listedFile : files) listFileSizes(listedFile);
        }

        // Integer division by 1000, so files under 1000 bytes log 0kb. A directory is logged after
        // its children.
        Logger2.logDebug(TAG, "[%s]size: %skb", file.getAbsolutePath(), (file.length() / 1000));
    }
}
