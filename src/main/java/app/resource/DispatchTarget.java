package app.resource;

/**
 * A place that an app.resource.Dispatcher moves between.
 */
public interface DispatchTarget {
}
