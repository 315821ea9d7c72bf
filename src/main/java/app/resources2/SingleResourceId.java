/*
 * Holds a single fixed integer resource id as a public static constant.
 */
package app.resources2;

public abstract class SingleResourceId {
    public static final int resourceIdOnly = 2131886081;
}
