/*
 * Holds two fixed integer constants, both assigned once in a static initializer.
 */
package subtitle.style;

public abstract class ToastStringIds {
    public static final int id;
    public static final int id2;

    static {
        id = 2131820554;
        id2 = 2131820555;
    }
}
