/*
 * Watches the "articles/<key>" node the same way the app connection watches its node. Each change
 * parses the remote update time and reads the article's stored internal update time from Realm.
 * The article is requested when the remote time is newer or either time is unknown. The request's
 * success notifies the listener.
 */
package com.belsatro.sdk.service.firebase;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import article.FetchArticleRequest;
import app.log.Logger2;
import app.request.ApiService;
import util.StringUtils;

import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.article.BelsatroArticleData;

import io.realm.Realm;

import java.util.Date;
import java.util.Map;

public class ArticleFirebaseConnection extends FirebaseConnection {

    private final String key;

    private ArticleFirebaseConnection(@NonNull String key) {
        this.key = key;
    }

    private void fetchArticle(@Nullable Date internalArticleUpdated) {
        // A null or empty key sends no request, so the listener is not notified for that change
        // event.
        if (!StringUtils.isNullOrEmpty(key)) {
            ApiService.getInstance().execute(new FetchArticleRequest(key, internalArticleUpdated).setSuccessListener(this::notifyListener));
        }
    }

    private Date getLocalUpdateTime() {
        return BelsatroRealmHelper.<Date>read(realm -> readUpdateTime(realm)).getData();
    }

    public static ArticleFirebaseConnection create(@NonNull String key) {
        return new ArticleFirebaseConnection(key);
    }

    @Nullable
    private Date readUpdateTime(@NonNull Realm realm) {
        // Returns null when no article row exists for the key, which makes onDataChange fetch.
        BelsatroArticleData dbData = BelsatroArticleData.getArticle(realm, key);
        if (dbData != null) {
            return dbData.getInternalUpdateTime();
        }
        return null;
    }

    @Override
    String getPath() {
        return "articles/" + key;
    }

    @Override
    protected void onDataChange(@NonNull Map data) {
        Logger2.logDebug(getLogTag(), "internalFirebaseDataChange");
        Date firebaseUpdateTime = FirebaseTimeParser.parseUpdatedTime(data);
        Date localUpdateTime = getLocalUpdateTime();
        // after() is strict, so identical times skip the fetch. A null from either side forces
        // one, e.g. a first run with no stored article.
        if (firebaseUpdateTime == null ||
                localUpdateTime == null ||
                firebaseUpdateTime.after(localUpdateTime)) {
            fetchArticle(firebaseUpdateTime);
        }
    }

}
