package app.core;

import app.factory.ArticleAds;
import app.factory.ContentActivityFactory;
import app.factory.ContestFactory;
import app.factory.VideoActivityFactory;

import skin.SkinFactory;

/**
 * Holds factories that are set after construction. Each getter returns null until its setter has
 * been called. The constructor is package-private, so instances are created within app.core.
 */
public class ComponentHolder {
    private VideoActivityFactory tracker;
    private ContentActivityFactory primaryService;
    private ContestFactory secondaryService;

    ComponentHolder() {}

    public void registerVideoFactory(VideoActivityFactory tracker) {
        this.tracker = tracker;
    }

    public void registerProfileFactory(ContentActivityFactory primaryService) {
        this.primaryService = primaryService;
    }

    public void registerContestFactory(ContestFactory secondaryService) {
        this.secondaryService = secondaryService;
    }

    public ArticleAds getVideoAdFactory() {
        return null;
    }

    public VideoActivityFactory getVideoActivityFactory() {
        return tracker;
    }

    public ContentActivityFactory getContentActivityFactory() {
        return primaryService;
    }

    public ContestFactory getContestFragmentProvider() {
        return secondaryService;
    }

    public SkinFactory getSkinFactory() {
        return null;
    }

    /**
     * Hook run before an ad view is built. The built-in ad views (image, article) need no
     * preparation, and no ad component is registered.
     */
    public void prepareAds() {
    }

    /**
     * Hook run after a screen has set up its toolbar. The registered factories keep no state that
     * depends on it.
     */
    public void refresh() {
    }
}
