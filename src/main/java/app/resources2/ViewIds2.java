/*
 * Two fixed int constants, grouped in an abstract holder class.
 */
package app.resources2;

public abstract class ViewIds2 {
public static final int viewFirst = 2131427333;
public static final int viewSecond = 2131427336;
}
