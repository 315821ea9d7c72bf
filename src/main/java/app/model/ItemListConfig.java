package app.model;

/**
 * Settings for the requests that ItemList builds.
 */
final class ItemListConfig {

    /**
     * Priority of an item list request; 0 is the default priority.
     */
    static final int PRIORITY = 0;

    private ItemListConfig() {
    }
}
