package util;

/**
 * Creates the resources of a pool (app.concurrent.ResourcePool).
 *
 * @param <T> type of the resource
 */
public interface ResourceFactory<T> {

    /**
     * A new resource, or null when none can be made.
     */
    T create();
}
