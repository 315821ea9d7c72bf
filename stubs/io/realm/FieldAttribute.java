/*
 * Stand-in for Realm's FieldAttribute (io.realm 10.x): extra properties of a field added through
 * RealmObjectSchema.
 */
package io.realm;

public enum FieldAttribute {
    INDEXED,
    PRIMARY_KEY,
    REQUIRED
}
