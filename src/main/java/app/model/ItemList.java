/*
 * Abstract holder of an item list. of wraps a list in SimpleItemList, and buildRequest builds a
 * Request with ItemListConfig.PRIORITY and cache priority turned on.
 */
package app.model;

import java.util.List;

import request.Request;
import builder.RequestBuilder;

public abstract class ItemList {

    public abstract List getItems();

    /**
     * @return new ItemList instance holding the given items
     */
    public static ItemList of(List items) {
        return new SimpleItemList(items);
    }

    public static Request buildRequest() {
        return new RequestBuilder()
                .withPriority(ItemListConfig.PRIORITY)
                .withCachePriority(true)
                .build();
    }
}
