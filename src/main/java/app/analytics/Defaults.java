/*
 * Returns the first argument when it is non-null, otherwise the second, which must not be null.
 */
package app.analytics;

import java.util.Objects;

public abstract class Defaults{
    public static Object firstNonNull(Object obj, Object defaultObj) {
        if (obj != null) {
            return obj;
        }
        return Objects.requireNonNull(defaultObj, "defaultObj");
    }
}
