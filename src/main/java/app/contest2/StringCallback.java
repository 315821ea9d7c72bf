/*
 * Receives a single string result through onResult.
 */
package app.contest2;

public interface StringCallback {
    void onResult(String s);
}
