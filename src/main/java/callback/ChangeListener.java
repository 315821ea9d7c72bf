package callback;

/**
 * Receives the data changes that an app.resource.Dispatcher reports.
 */
public interface ChangeListener {
}
