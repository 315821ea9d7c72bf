/*
 * Stand-in for Realm's @RealmModule annotation (io.realm 10.x): marks a module class that names the
 * model classes of a schema. The in-memory store keeps objects of any model class, so nothing reads it.
 */
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RealmModule {
    boolean library() default false;

    boolean allClasses() default false;
}
