package app.res;

/**
 * Layout resource ids.
 */
public abstract class LayoutIds {

    /**
     * This constant is inlined into callers at compile time, so a change needs callers recompiled.
     */
    public static final int layoutId = 2131427334;
}
