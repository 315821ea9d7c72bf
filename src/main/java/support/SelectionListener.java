package support;

/**
 * Hears a change of an item's selection in a grid adapter.
 */
public interface SelectionListener {

    /**
     * @param selected whether the item with the given id is now selected
     * @param id       the item id
     * @return false to veto the change
     */
    boolean onSelectionChange(boolean selected, long id);
}
