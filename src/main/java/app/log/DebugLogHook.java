/*
 * Hook that Logger2.log calls in debug mode; arguments are ignored.
 */
package app.log;

public abstract class DebugLogHook extends TaggedLogger {
    public static void crashOnLog(int logLevel, String tag, String message) {
        // always throws a NullPointerException
        throw null;
    }
}
