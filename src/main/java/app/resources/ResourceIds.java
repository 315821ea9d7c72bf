/*
 * Holds one resource ID as a compile-time constant.
 */
package app.resources;

public abstract class ResourceIds {
    public static final int resourceId = 2130969027;
}
