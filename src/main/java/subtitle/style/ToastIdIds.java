/*
 * Holds one fixed integer constant, assigned once in a static initializer.
 */
package subtitle.style;

public abstract class ToastIdIds {
    public static final int id;

    static {
        id = 2131296274;
    }
}
