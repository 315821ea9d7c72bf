package app.model;

import java.util.List;

/**
 * ItemList over the list it was given; the list is kept, not copied.
 */
class SimpleItemList extends ItemList {

    private final List items;

    SimpleItemList(List items) {
        this.items = items;
    }

    @Override
    public List getItems() {
        return items;
    }
}
