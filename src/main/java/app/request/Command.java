/*
 * The contract RequestManager uses to name, start, run, chain and report one HTTP request.
 */
package app.request;

import okhttp3.Callback;
import okhttp3.Request;

public interface Command extends Callback {
    Request getRequest();

    void onStart();

    void onStatus(boolean start);

    String getName();

    Command getNext();

    boolean isStackable();

    boolean shouldSkipIfOngoing();
}
