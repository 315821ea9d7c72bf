/*
 * Stand-in for Realm's @Ignore annotation (io.realm 10.x): the in-memory object store in stubs/io/realm
 * reads it by reflection and neither stores nor copies such a field.
 */
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface Ignore {
}
