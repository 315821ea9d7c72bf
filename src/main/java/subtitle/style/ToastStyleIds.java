/*
 * Holds one fixed integer constant, assigned once in a static initializer.
 */
package subtitle.style;

public abstract class ToastStyleIds {
    public static final int id;

    static {
        id = 2131099823;
    }
}
