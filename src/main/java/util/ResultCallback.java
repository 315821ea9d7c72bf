package util;

/**
 * Callback that receives one result.
 *
 * @param <T> type of the result
 */
public interface ResultCallback<T> {

    void onResult(T result);
}
