/*
 * Callback reporting progress as an int, a saved file and volume changes.
 */
package app.callbacks;

import java.io.File;

public interface ProgressListener {
    void onProgress(int progress);

    void onFileSaved(File file);

    void onVolumeChanged(float vol);
}
