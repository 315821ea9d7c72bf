package builder;

import request.Request;

/**
 * Builds a Request step by step. Unset values stay at priority 0 and no cache priority.
 */
public class RequestBuilder {

    private int priority;
    private boolean cachePriority;

    public RequestBuilder withPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public RequestBuilder withCachePriority(boolean cachePriority) {
        this.cachePriority = cachePriority;
        return this;
    }

    public Request build() {
        return new Request(priority, cachePriority);
    }
}
