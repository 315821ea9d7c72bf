/*
 * Three image size tiers, each with a maximum width and a suffix string.
 */
package app.media2;

public enum ImageSize {
    SMALL(420, "thumb"),
    NORMAL(720, "default"),
    LARGE(1440, "large");

    public final int maxWidth;
    public final String suffix;

    ImageSize(int maxWidth, String suffix) {
        this.maxWidth = maxWidth;
        this.suffix = suffix;
    }
}
