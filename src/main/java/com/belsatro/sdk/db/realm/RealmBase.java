/*
 * An empty abstract class: it declares no fields, methods or constructors.
 */
package com.belsatro.sdk.db.realm;

public abstract class RealmBase {
}
