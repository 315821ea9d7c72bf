/*
 * Gives small string checks that tolerate null, apart from isBlank.
 */
package util;

public abstract class StringUtils {

    // empty check
    public static boolean containsText(final String text, final String input) {
        // False when either string is null or empty, so an empty text never matches, even though
        // String.contains("") is true.
        return !isNullOrEmpty(input) && !isNullOrEmpty(text) && input.contains(text);
    }

    public static boolean isNullOrEmpty(final String input) {
        return input == null || input.length() == 0;
    }

    /**
     * Two nulls are equal. A null against a non-null is unequal in either order, because
     * a.equals(null) is false.
     */
    public static boolean equalsNullSafe(final String a, final String b) {
        if (a == null && b == null) {
            return true;
        }

        if (a == null) {
            return false;
        }

        return a.equals(b);
    }

    public static boolean isBlank(String input) {
        // Unlike the other checks this throws on null. It is true for an empty string or one made
        // only of whitespace.
        return input.matches("\\s*");
    }

}
