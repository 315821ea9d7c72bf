/*
 * Stand-in for Realm's @Required annotation (io.realm 10.x): marks a field that may not hold null;
 * kept at run time so it can be read by reflection.
 */
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD,ElementType.METHOD})
public @interface Required {
}
