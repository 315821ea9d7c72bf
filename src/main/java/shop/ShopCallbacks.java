/*
 * Contract for the shop and billing operations that the rest of the code calls. It covers starting
 * contest, product and subscription purchases from a BaseActivity, querying products, checking
 * subscriptions and verifying purchases, and reading package and subscription-period data.
 * Outcomes reach callers through ListCallback, PurchaseCallback and ResultListener.
 * ResultListeners are added and removed as a group, while PurchaseCallbacks are bound per shop
 * key.
 */
package shop;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestParticipant;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroPurchaseData;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroShop;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroShopPackage;

import app.ui2.BaseActivity;

import java.util.List;

public interface  ShopCallbacks {

	void startContestPurchase(@NonNull BaseActivity activity, @NonNull BelsatroContestData contestData, @NonNull BelsatroContestParticipant participantData, @NonNull BelsatroShop shopData, @NonNull BelsatroShopPackage shopPackageData);

	/**
	 * The result listener may be null, so callers can start the flow without waiting for its
	 * outcome.
	 */
	void startShopFlow(@NonNull Context context, @Nullable ResultListener resultListener);

	void purchaseProduct(@NonNull BaseActivity activity, @NonNull BelsatroShop shop, @NonNull BelsatroShopPackage shopPackage);

	void purchaseSubscription(@NonNull BaseActivity activity, @NonNull BelsatroShop shop, @NonNull BelsatroShopPackage shopPackage);

	/**
	 * Matching products arrive through the callback rather than as a return value.
	 */
	void queryProducts(@NonNull BelsatroShop shop, @NonNull ListCallback productAnswerCallback);

	void checkShopSubscription(@NonNull String shopKey, @NonNull PurchaseCallback answerCallback);

	/**
	 * The outcome goes to the given callback through either its complete or its result method.
	 */
	void verifyPurchase(@NonNull BelsatroPurchaseData purchaseData, @NonNull PurchaseCallback answerCallback);

	@NonNull
	List getShopPackages(@NonNull BelsatroShop shop);

	SubscriptionPeriod getSubscriptionPeriod(@NonNull BelsatroShopPackage pkg);

	/**
	 * Listeners added here stay registered until passed to removeListener.
	 */
	void addListener(@NonNull ResultListener listener);

	void removeListener(@NonNull ResultListener listener);

	/**
	 * The purchase results of the shop with this key go to the callback, in place of one set
	 * before.
	 */
	void setShopCallback(@NonNull String shopKey, PurchaseCallback callback);

}
