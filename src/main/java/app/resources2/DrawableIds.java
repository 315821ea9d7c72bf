/*
 * Four fixed int constants, grouped in an abstract holder class and read by name.
 */
package app.resources2;

public abstract class DrawableIds {
public static final int drawableFirst = 2130837507;
public static final int drawableSecond = 2130837509;
public static final int drawableThird = 2130837516;
public static final int drawableFourth = 2130837542;
}
