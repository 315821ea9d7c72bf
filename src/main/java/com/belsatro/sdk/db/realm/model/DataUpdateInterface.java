package com.belsatro.sdk.db.realm.model;

import java.util.Date;

/**
 * Implemented by models that keep the time they were last stored, so loaders can tell when the
 * cached copy is stale. Active data is the part that changes often (counts, votes) and has its
 * own, shorter refresh time.
 */
public interface DataUpdateInterface {

    Date getInternalUpdateTime();
    void setInternalUpdateTime(Date internalUpdateTime);
    Date getInternalActiveUpdateTime();
    boolean hasActiveData();
}
