package com.belsatro.sdk.db.realm;

import io.realm.annotations.RealmModule;

/**
 * The Realm schema of the SDK: every model class of the library.
 */
@RealmModule(library = true, allClasses = true)
public class BelsatroRealmModule {
}
