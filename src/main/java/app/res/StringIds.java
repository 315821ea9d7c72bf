/*
 * Holds two int constants used as string resource ids.
 */
package app.res;

/**
 * String resource ids.
 */
public abstract class StringIds {

    public static final int stringFirst = 2132017670;

    public static final int stringSecond = 2132017827;
}
