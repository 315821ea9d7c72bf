package util;

/**
 * Lets a component take a back press: canHandleBack asks, and handleBack reports whether the press
 * was consumed.
 */
public interface BackHandler {

    boolean canHandleBack();

    boolean handleBack();

}
