package com.belsatro.sdk.db.realm;

import io.realm.RealmConfiguration;

/**
 * Lets the app take over what happens to a stored database of an older schema version. Set with
 * BelsatroRealm.setMigrationOverride before BelsatroRealm.init.
 */
public interface BelsatroMigrationOverride {

    /**
     * Returns true when it has configured the builder itself, so that the default (delete or
     * migrate) is not applied.
     */
    boolean overrideMigration(RealmConfiguration.Builder builder, int oldVersion, int newVersion);
}
