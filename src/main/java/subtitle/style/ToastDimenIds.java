/*
 * Holds four fixed integer constants, each assigned once in the static initializer below.
 */
package subtitle.style;

public abstract class ToastDimenIds {
    public static final int id;
    public static final int id2;
    public static final int id3;
    public static final int id4;

    static {
        id = 2131165371;
        id2 = 2131165379;
        id3 = 2131165384;
        id4 = 2131165388;
    }
}
