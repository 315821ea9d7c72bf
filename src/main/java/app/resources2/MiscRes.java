/*
 * Holds a single int id, assigned once when the class initializes.
 */
package app.resources2;

public abstract class MiscRes {

    public static final int value;

    static
    {
        value = 2132017434;
    }
}
