/*
 * Stand-in for Realm's DynamicRealm (io.realm 10.x): the schema-level handle a RealmMigration works
 * on. The in-memory object store never migrates, so only its schema is given.
 */
package io.realm;

public class DynamicRealm {
    private final RealmSchema schema;

    DynamicRealm(RealmSchema schema) {
        this.schema = schema;
    }

    public RealmSchema getSchema() {
        return schema;
    }
}
