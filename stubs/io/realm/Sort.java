/*
 * Stand-in for Realm's Sort (io.realm 10.x): sort direction of the in-memory object store's queries.
 */
package io.realm;

public enum Sort {
    ASCENDING,
    DESCENDING
}
