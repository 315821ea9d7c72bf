package app.ui;

/**
 * Lets scrolling be switched on or off.
 */
public interface ScrollingToggle {

    /**
     * Passing false turns scrolling off and true turns it back on.
     */
    void setScrollingEnabled(boolean pEnabled);

}
