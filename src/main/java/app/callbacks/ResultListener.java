/*
 * Callback for open, item selection, failure, close and retry events.
 */
package app.callbacks;

public interface ResultListener {

    void onOpen();
    void onItemsSelected(String[] items);
    void onFailed(String error);

    void onClose();

    void onRetry();
}
