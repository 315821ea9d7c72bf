package request;

/**
 * A request's priority, and whether a cached answer is preferred. Made by builder.RequestBuilder.
 */
public class Request {

    private final int priority;
    private final boolean cachePriority;

    public Request(int priority, boolean cachePriority) {
        this.priority = priority;
        this.cachePriority = cachePriority;
    }
}
