/*
 * Stand-in for Realm's Case (io.realm 10.x): whether string conditions of the in-memory object
 * store's queries tell upper from lower case.
 */
package io.realm;

public enum Case {
    SENSITIVE,
    INSENSITIVE
}
