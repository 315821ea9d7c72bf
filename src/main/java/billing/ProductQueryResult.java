/*
 * Immutable pairing of a query's BillingResult with its product list. The constructor keeps the
 * list reference as given, so changes the caller makes to that list show through getProducts.
 */
package billing;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingResult;

import java.util.List;

public final class ProductQueryResult {

    private final List products;
    private final BillingResult billingResult;

    public ProductQueryResult(@NonNull BillingResult billingResult, @NonNull List products) {
        this.products = products;
        this.billingResult = billingResult;
    }

    @NonNull
    public final BillingResult getBillingResult() {
        return billingResult;
    }

    @NonNull
    public final List getProducts() {
        return products;
    }

}
