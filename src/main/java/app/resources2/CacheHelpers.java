/*
 * Builds DataLoader objects that pair a Realm cache lookup with a server request for each kind of
 * SDK content, and offers static entry points for setup, login and tracking. Each loader factory
 * sets a tag, a loaderKey, and a realmHelper that runs one of the private getters inside
 * BelsatroRealmHelper.transaction. Most factories also set a request and an update interval. The
 * private getters look up a record by id and return either a detached copy or null. Shared state
 * lives in BelsatroSettings and in the single ShopLoaderFactory held here.
 */
package app.resources2;

import android.content.Context;

import events.EventListener;

import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.BelsatroImageData;
import com.belsatro.sdk.db.realm.model.app.BelsatroAppData;
import com.belsatro.sdk.db.realm.model.app.BelsatroScreenData;
import com.belsatro.sdk.db.realm.model.article.BelsatroArticleData;
import com.belsatro.sdk.db.realm.model.article.BelsatroWebContent;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestParticipant;
import com.belsatro.sdk.db.realm.model.convention.BelsatroConventionData;
import com.belsatro.sdk.db.realm.model.feed.BelsatroFeedData;
import com.belsatro.sdk.db.realm.model.feed.BelsatroFeedPageData;
import com.belsatro.sdk.db.realm.model.user.BelsatroMyProfile;
import com.belsatro.sdk.service.web.request.ProviderError;
import com.belsatro.sdk.service.web.request.convention.FetchSingleConvention;

import article.FetchArticleRequest;
import app.core.BelsatroSettings;
import feed.FeedPageRequest;
import feed.FetchFeedRequest;
import app.fetch.FetchAppDataRequest;
import app.fetch.FetchScreenRequest;
import app.image.request.FetchImageDataRequest;
import app.log.Logger2;
import web.WebContentRequest;
import app.web.request.FetchMyProfileRequest;

import contest.request.FetchContestRequest;
import contest.request.FetchParticipantRequest;
import contest.request.FetchParticipantsRequest;

import io.realm.Realm;

import java.util.AbstractCollection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import util.StringUtils;

/**
 * Declared abstract and given only static members, so it cannot be instantiated directly and is
 * used through the class name.
 */
public abstract class CacheHelpers {
    /**
     * Created once when the class loads, then handed to every caller of getCacheManager, including
     * the subscription check that init starts.
     */
    private static final ShopLoaderFactory cacheManager = new ShopLoaderFactory();

    // Cache helpers

    public static void init(Context context) {
        // BelsatroSettings is set up before the subscription check. Every other helper here reads
        // through BelsatroSettings, so init has to come first.
        BelsatroSettings.init(context);

        // init sub-services
        getCacheManager().runSubscriptionCheck();
    }

    /**
     * Delegates to the data store held by BelsatroSettings, so it needs init to have run first.
     */
    public static boolean isLoggedIn() {
        return BelsatroSettings.getDataStore().isLoggedIn();
    }

    /**
     * Returns null when no article has this id. Otherwise copyFromRealm returns an unmanaged copy,
     * which stays readable after the transaction's Realm closes. The getters below use the same
     * lookup-then-copy pattern.
     */
    private static BelsatroArticleData getArticle(String articleId, Realm realm) {
        BelsatroArticleData article = BelsatroArticleData.getArticle(realm, articleId);
        if (article == null) return null;
        return realm.copyFromRealm(article);
    }

    private static BelsatroAppData getAppData(String appId, Realm realm) {
        BelsatroAppData appData = BelsatroAppData.getAppData(realm, appId);
        if (appData == null) return null;
        return realm.copyFromRealm(appData);
    }

    private static BelsatroContestData getContest(String contestId, Realm realm) {
        BelsatroContestData contest = BelsatroContestData.getContest(realm, contestId);
        if (contest == null) return null;
        return realm.copyFromRealm(contest);
    }

    /**
     * An empty result becomes null, so a caller cannot tell a contest with no cached participants
     * from one that was never cached. A non-empty result is copied into a detached list.
     */
    private static List<BelsatroContestParticipant> getContestParticipants(String contestId, FetchParticipantsRequest.SortOrder sortOrder, Realm realm) {
        AbstractCollection<BelsatroContestParticipant> contestParticipants = BelsatroContestParticipant.getContestParticipants(realm, contestId, sortOrder);
        if (contestParticipants.isEmpty()) return null;
        return realm.copyFromRealm(contestParticipants);
    }

    private static BelsatroConventionData getConvention(String entryId, Realm realm) {
        // Queried directly on the "key" field instead of through a model helper method.
        BelsatroConventionData convention = realm.where(BelsatroConventionData.class).equalTo("key", entryId).findFirst();
        if (convention == null) return null;
        return realm.copyFromRealm(convention);
    }

    private static BelsatroFeedData getFeedData(String feedId, Realm realm) {
        BelsatroFeedData feedData = BelsatroFeedData.getFeedData(realm, feedId);
        if (feedData == null) return null;
        return realm.copyFromRealm(feedData);
    }

    private static BelsatroFeedPageData getFeedPageData(String feedPageId, Realm realm) {
        BelsatroFeedPageData feedPageData = BelsatroFeedPageData.getFeedPageData(realm, feedPageId);
        if (feedPageData == null) return null;
        return realm.copyFromRealm(feedPageData);
    }

    private static BelsatroImageData getImage(String imageId, Realm realm) {
        BelsatroImageData imageData = BelsatroImageData.getImage(realm, imageId);
        if (imageData == null) return null;
        return realm.copyFromRealm(imageData);
    }

    /**
     * Unlike the other getters, this returns whatever the data store's loadMyProfile gives, with
     * no null check or copyFromRealm here.
     */
    private static BelsatroMyProfile getMyProfile(Realm realm) {
        return BelsatroSettings.getDataStore().loadMyProfile(realm);
    }

    private static BelsatroScreenData getScreen(String screenId, Realm realm) {
        BelsatroScreenData screenData = BelsatroScreenData.getScreen(realm, screenId);
        if (screenData == null) return null;
        return realm.copyFromRealm(screenData);
    }

    private static BelsatroContestParticipant getContestParticipant(String participantId, Realm realm) {
        BelsatroContestParticipant participant = BelsatroContestParticipant.getContestParticipant(realm, participantId);
        if (participant == null) return null;
        return realm.copyFromRealm(participant);
    }

    private static BelsatroWebContent getWebContent(String webContentId, Realm realm) {
        // Matches on the "web_data_key" field, which webLoader fills with the page URL.
        BelsatroWebContent webContent = realm.where(BelsatroWebContent.class).equalTo("web_data_key", webContentId).findFirst();
        if (webContent == null) return null;
        return realm.copyFromRealm(webContent);
    }

    /**
     * Starts login with a listener that only logs. In the error message, the request id fills the
     * first %s and the error code, or "null", fills the second.
     */
    public static void loginAnonymously() {
        login(new EventListener() {
            @Override
            public void onEvent(int requestId) {
                Logger2.logDebug("BelsatroSDK", "Anonymous login success.");
            }

            @Override
            public void onError(int requestId, ProviderError error) {
                Logger2.logDebug("BelsatroSDK", "Anonymous login failed with error code %s.\n%s", requestId, error != null ? error.getCode() : "null");
            }
        });
    }

    /**
     * Passes the provider id stored in the settings cache as the user id for the anonymous login.
     */
    public static void login(EventListener onLogin) {
        BelsatroSettings.getDataStore().loginAnonymously(getStoredUserId(), onLogin);
    }

    public static void setTrackingEnabled(boolean enabled) {
        BelsatroSettings.getCache().setTrackingEnabled(enabled);
    }

    public static ShopLoaderFactory getCacheManager() {
        return cacheManager;
    }

    /**
     * Uses the app key from the start settings as the app id; currentAppLoader feeds it to
     * appLoader.
     */
    public static String getCurrentAppId() {
        return BelsatroSettings.getStartSettings().getAppKey();
    }

    /**
     * With a null or empty id, the loader still gets a cache lookup but no request, so it can only
     * return what is already cached.
     */
    public static DataLoader articleLoader(String articleId) {
        DataLoader loader = new DataLoader();
        loader.setTag("article-helper");
        loader.loaderKey = articleId;

        // handle returning data from cache
        loader.realmHelper = BelsatroRealmHelper.transaction(realm -> getArticle(articleId, realm));

        // server side updates
        if (!StringUtils.isNullOrEmpty(articleId)) {
            loader.request = new FetchArticleRequest(articleId);
        }

        // One day is 86,400,000 ms.
        loader.setUpdateInterval(TimeUnit.DAYS.toMillis(1)); // 1 days
        return loader;
    }

    public static DataLoader currentAppLoader() {
        return appLoader(getCurrentAppId());
    }

    /**
     * Unlike articleLoader, the request is built even when appId is null or empty.
     */
    public static DataLoader appLoader(String appId) {
        DataLoader loader = new DataLoader();
        loader.setTag("app-helper");
        loader.loaderKey = appId;

        // handle returning data from cache
        loader.realmHelper = BelsatroRealmHelper.transaction(realm -> getAppData(appId, realm));

        // server side updates
        loader.request = new FetchAppDataRequest(appId);
        // Seven days is 604,800,000 ms.
        loader.setUpdateInterval(TimeUnit.DAYS.toMillis(7)); // 7 days
        return loader;
    }

    public static DataLoader contestLoader(String contestId) {
        DataLoader loader = new DataLoader();
        loader.setTag("contest-helper");
        loader.loaderKey = contestId;

        // handle returning data from cache
        loader.realmHelper = BelsatroRealmHelper.transaction(realm -> getContest(contestId, realm));

        // server side updates
        if (!StringUtils.isNullOrEmpty(contestId)) {
            // Contest loaders carry two requests, one for "data_type_static" and one for
            // "data_type_active" in activeDataRequest, and set no update interval.
            loader.request = new FetchContestRequest(contestId, "data_type_static");
            loader.activeDataRequest = new FetchContestRequest(contestId, "data_type_active");
        }
        // update on application launch only
        return loader;
    }

    /**
     * Fixes the sort order to MOST_VOTED. listId reaches only the server requests, never the cache
     * lookup.
     */
    public static DataLoader mostVotedParticipantsLoader(String contestId, String listId) {
        return participantsLoader(contestId, listId, FetchParticipantsRequest.SortOrder.MOST_VOTED);
    }

    public static DataLoader participantsLoader(String contestId, String listId, FetchParticipantsRequest.SortOrder sortOrder) {
        DataLoader loader = new DataLoader();
        loader.setTag("participants-helper");
        // The key is the contest id alone, so loaders for different listId or sortOrder values on
        // the same contest share a loaderKey.
        loader.loaderKey = contestId;

        // handle returning data from cache
        loader.realmHelper = BelsatroRealmHelper.transaction(realm -> getContestParticipants(contestId, sortOrder, realm));

        // server side updates
        if (!StringUtils.isNullOrEmpty(contestId)) {
            // The static and active requests differ only in their data type string; both pass null
            // as the last argument.
            loader.request = new FetchParticipantsRequest(contestId, listId, sortOrder, "data_type_static", null);
            loader.activeDataRequest = new FetchParticipantsRequest(contestId, listId, sortOrder, "data_type_active", null);
        }
        // update on application launch only
        return loader;
    }

    public static DataLoader participantLoader(String participantId) {
        DataLoader loader = new DataLoader();
        loader.setTag("participant-helper");
        loader.loaderKey = participantId;

        // handle returning data from cache
        loader.realmHelper = BelsatroRealmHelper.transaction(realm -> getContestParticipant(participantId, realm));

        // server side updates
        if (!StringUtils.isNullOrEmpty(participantId)) {
            // Same static/active pairing as contestLoader, keyed by participant id.
            loader.request = new FetchParticipantRequest(participantId, "data_type_static");
            loader.activeDataRequest = new FetchParticipantRequest(participantId, "data_type_active");
        }
        // update on application launch only
        return loader;
    }

    public static DataLoader conventionLoader(String entryId) {
        DataLoader loader = new DataLoader();
        loader.setTag("screen-helper");
        loader.loaderKey = entryId;

        // handle returning data from cache
        loader.realmHelper = BelsatroRealmHelper.transaction(realm -> getConvention(entryId, realm));

        // server side updates
        if (!StringUtils.isNullOrEmpty(entryId)) {
            // Fetches one convention entry by the same id the cache lookup matches against "key".
            loader.request = new FetchSingleConvention(entryId);
        }

        // TimeUnit.toMillis returns a long; 28 days is 2,419,200,000 ms, which is above
        // Integer.MAX_VALUE (2,147,483,647).
        loader.setUpdateInterval(TimeUnit.DAYS.toMillis(28)); // 28 days
        return loader;
    }

    public static DataLoader feedLoader(String feedId) {
        DataLoader loader = new DataLoader();
        loader.setTag("feed-helper");
        loader.loaderKey = feedId;

        // handle returning data from cache
        loader.realmHelper = BelsatroRealmHelper.transaction(realm -> getFeedData(feedId, realm));

        // server side updates
        if (!StringUtils.isNullOrEmpty(feedId)) {
            loader.request = new FetchFeedRequest(feedId);
        }

        // A one-day interval, 86,400,000 ms, the same as articles.
        loader.setUpdateInterval(TimeUnit.DAYS.toMillis(1)); // 1 day
        return loader;
    }

    /**
     * referenceDate goes only to the server request. The cache lookup uses feedPageId alone, so it
     * returns the same cached page whatever date is passed.
     */
    public static DataLoader feedPageLoader(String feedPageId, Date referenceDate) {
        DataLoader loader = new DataLoader();
        loader.setTag("feed-page-helper");
        loader.loaderKey = feedPageId;

        // handle returning data from cache
        loader.realmHelper = BelsatroRealmHelper.transaction(realm -> getFeedPageData(feedPageId, realm));

        // server side updates
        if (!StringUtils.isNullOrEmpty(feedPageId)) {
            loader.request = new FeedPageRequest(feedPageId, referenceDate);
        }

        // Two days is 172,800,000 ms.
        loader.setUpdateInterval(TimeUnit.DAYS.toMillis(2)); // 2 days
        return loader;
    }

    /**
     * The request is built even for a null or empty imageId, as in appLoader and webLoader.
     */
    public static DataLoader imageLoader(String imageId) {
        DataLoader loader = new DataLoader();
        loader.setTag("image-helper");
        loader.loaderKey = imageId;

        // handle returning data from cache
        loader.realmHelper = BelsatroRealmHelper.transaction(realm -> getImage(imageId, realm));

        // server side updates

        loader.request = new FetchImageDataRequest(imageId);

        // 180 days is 15,552,000,000 ms, the longest interval set in this class.
        loader.setUpdateInterval(TimeUnit.DAYS.toMillis(180)); // 180 days
        return loader;
    }

    public static DataLoader myProfileLoader() {
        DataLoader loader = new DataLoader();
        loader.setTag("myProfile-helper");
        // The user id is read once, when the loader is built. A later change of user in the data
        // store does not change this key.
        loader.loaderKey = BelsatroSettings.getDataStore().getUserId();

        // handle returning data from cache
        loader.realmHelper = BelsatroRealmHelper.transaction(realm -> getMyProfile(realm));

        // server side updates
        loader.request = new FetchMyProfileRequest();

        loader.setUpdateInterval(TimeUnit.DAYS.toMillis(7)); // 7 days
        return loader;
    }

    /**
     * Reads the provider id kept in the settings cache; login passes it on as the user id.
     */
    public static String getStoredUserId() {
        return BelsatroSettings.getCache().getProviderId();
    }

    public static DataLoader screenLoader(String screenId) {
        DataLoader loader = new DataLoader();
        loader.setTag("screen-helper");
        loader.loaderKey = screenId;

        // handle returning data from cache
        loader.realmHelper = BelsatroRealmHelper.transaction(realm -> getScreen(screenId, realm));

        // server side updates
        if (!StringUtils.isNullOrEmpty(screenId)) {
            // Built only for a non-empty screenId, as in articleLoader.
            loader.request = new FetchScreenRequest(screenId);
        }

        // 24 days is 2,073,600,000 ms, also above Integer.MAX_VALUE.
        loader.setUpdateInterval(TimeUnit.DAYS.toMillis(24)); // 24 days
        return loader;
    }

    public static DataLoader webLoader(String url) {
        DataLoader loader = new DataLoader();
        loader.setTag("web-helper");
        // The URL itself serves as both the loader key and the cache lookup value.
        loader.loaderKey = url;

        // handle returning data from cache
        loader.realmHelper = BelsatroRealmHelper.transaction(realm -> getWebContent(url, realm));

        // server side updates
        loader.request = new WebContentRequest(url);

        // 24 hours gives the same 86,400,000 ms as the one-day article and feed intervals.
        loader.setUpdateInterval(TimeUnit.HOURS.toMillis(24)); // 24 hours
        return loader;
    }
}
