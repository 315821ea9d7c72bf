/*
 * Holds two fixed integer constants, both assigned once in a static initializer.
 */
package subtitle.style;

public abstract class ToastLayoutIds {
    public static final int id;
    public static final int id2;

    static {
        id = 2131427339;
        id2 = 2131427340;
    }
}
