/*
 * Declares change notification to a listener and dispatch between targets at a position.
 */
package app.resource;

import java.util.List;

import callback.ChangeListener;

public interface Dispatcher {

    void notifyChange(Object data, ChangeListener changeListener);

    void dispatch(DispatchTarget currentDestination, int itemPosition, List pager, DispatchTarget destination);
}
