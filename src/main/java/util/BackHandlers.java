package util;

/**
 * Holds a shared default for canHandleBack, which ignores its argument and always answers false.
 */
public abstract class BackHandlers {

    public static boolean defaultHandle(final BackHandler listener) {
        return false;
    }

}
