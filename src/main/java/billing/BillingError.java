/*
 * Pairs an integer error code with a non-null message, both set once in the constructor.
 */
package billing;

import androidx.annotation.NonNull;

public final class BillingError {

    private final int code;
    private final String message;

    public BillingError(int code, @NonNull String message) {
        this.code = code;
        this.message = message;
    }

}
