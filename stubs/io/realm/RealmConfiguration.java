/*
 * Stand-in for Realm's RealmConfiguration (io.realm 10.x): names the Realm a handle opens; its path
 * picks the in-memory object store. The store starts empty with each process, so there is never a
 * stored older schema for the schema version, migration or delete-on-migration settings to act on;
 * they are only checked.
 */
package io.realm;

import java.io.File;

public class RealmConfiguration {
    private final File folder;
    private final String fileName;

    private RealmConfiguration(Builder builder) {
        this.folder = builder.folder;
        this.fileName = builder.fileName;
    }

    public String getPath() {
        return new File(folder, fileName).getAbsolutePath();
    }

    public static class Builder {
        private final File folder;
        private String fileName = "default.realm";

        public Builder() {
            folder = Realm.defaultFolder();
        }

        public Builder name(String filename) {
            if (filename == null || filename.isEmpty()) {
                throw new IllegalArgumentException("A non-empty filename must be provided");
            }
            this.fileName = filename;
            return this;
        }

        public Builder schemaVersion(long schemaVersion) {
            if (schemaVersion < 0) {
                throw new IllegalArgumentException("Realm schema version numbers must be 0 (zero) or higher. Yours was: " + schemaVersion);
            }
            return this;
        }

        public Builder migration(RealmMigration migration) {
            if (migration == null) {
                throw new IllegalArgumentException("A non-null migration must be provided");
            }
            return this;
        }

        public Builder deleteRealmIfMigrationNeeded() {
            return this;
        }

        /**
         * The store keeps objects of any model class, so the modules only have to be given.
         */
        public Builder modules(Object baseModule, Object... additionalModules) {
            if (baseModule == null) {
                throw new IllegalArgumentException("A non-null module must be provided");
            }
            return this;
        }

        // The store may be used from any thread.
        public Builder allowQueriesOnUiThread(boolean allowQueriesOnUiThread) {
            return this;
        }

        public Builder allowWritesOnUiThread(boolean allowWritesOnUiThread) {
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(this);
        }
    }
}
