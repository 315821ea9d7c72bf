package app.core;

import app.factory.ArticleAds;
import app.factory.ContentActivityFactory;
import app.factory.FallbackFactory;
import app.factory.ItemFactory;
import app.factory.VideoActivityFactory;

/**
 * Holds factories that are set after construction. Each getter returns null until its setter has
 * been called. The constructor is package-private, so instances are created within app.core.
 */
public class ComponentHolder {
    private VideoActivityFactory tracker;
    private ContentActivityFactory primaryService;
    private ItemFactory secondaryService;

    ComponentHolder() {}

    public void setTracker(VideoActivityFactory tracker) {
        this.tracker = tracker;
    }

    public void setPrimaryService(ContentActivityFactory primaryService) {
        this.primaryService = primaryService;
    }

    public void setSecondaryService(ItemFactory secondaryService) {
        this.secondaryService = secondaryService;
    }

    public ArticleAds getConfig() {
        return null;
    }

    public VideoActivityFactory getTracker() {
        return tracker;
    }

    public ContentActivityFactory getPrimaryService() {
        return primaryService;
    }

    public ItemFactory getSecondaryService() {
        return secondaryService;
    }

    public FallbackFactory getFallback() {
        return null;
    }
}
