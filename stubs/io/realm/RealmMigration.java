/*
 * Stand-in for Realm's RealmMigration (io.realm 10.x): upgrades a stored schema. The in-memory
 * object store starts empty with each process, so it never has an older schema to migrate.
 */
package io.realm;

public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
