/*
 * Receives purchase outcomes: one method for a completed purchase, the other for a result that
 * carries a code and a message.
 */
package shop;

import androidx.annotation.NonNull;

import com.belsatro.sdk.db.realm.model.purchase.BelsatroPurchaseData;

public interface PurchaseCallback {

	void onPurchaseComplete(@NonNull BelsatroPurchaseData purchaseData);

	void onPurchaseResult(@NonNull BelsatroPurchaseData purchaseData, int resultCode, @NonNull String message);

}
