/*
 * Holds one layout resource identifier as a compile-time constant.
 */
package app.work;

public abstract class ResourceIds {
	public static final int LAYOUT_ID = 2131034143;
}
