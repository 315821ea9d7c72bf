package com.belsatro.shop;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.SkuType;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.belsatro.sdk.BelsatroSDK;
import com.belsatro.sdk.activity.BelsatroBaseActivity;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestParticipant;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroShop;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroShopPackage;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroSubscriptionData;
import com.belsatro.sdk.db.realm.model.purchase.MyShopPurchase;
import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.service.analytics.CABuilder;
import com.belsatro.sdk.service.analytics.BelsatroAnalytic;
import com.belsatro.sdk.service.log.BelsatroLogService;
import com.belsatro.sdk.service.purchase.BelsatroShopManagerInterface;
import com.belsatro.sdk.service.purchase.ShopPackageListingUpdateListener;
import com.belsatro.sdk.service.purchase.ShopPackagePurchaseErrorListener;
import com.belsatro.sdk.service.purchase.ShopPackagePurchaseSuccessListener;
import com.belsatro.sdk.service.purchase.ShopSubscriptionData;
import com.belsatro.sdk.service.web.request.shop.BuySingleItem;
import com.belsatro.sdk.service.web.request.shop.BuySubscription;
import com.belsatro.sdk.service.web.request.shop.TestVoteBuyAndConsume;
import com.belsatro.sdk.service.web.request.shop.VoteBuyAndConsume;
import com.belsatro.sdk.util.concurrency.NamedThreadFactory;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import io.realm.RealmList;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Order of events.
 *
 * When user enters the view that has the shop, <code>loadPackages()</code> is called.
 * This will dispatch (partial) package loading once the information on the packages has been received.
 *
 * When a user clicks a purchase button in the UI, call <code>buySingleItem()</code>, <code>buySubscription()</code> or <code>buyVotes()</code>.
 * This will set up the pending purchase and launch the Play Store purchase flow once the service is connected.
 *
 * After the purchase flow has been finalized on Play Store, the purchase is granted on server side by
 * <code>consumePurchaseOnServer()</code> and then consumed or acknowledged on Play Store.
 *
 * Runnables in <code>runOnConnect</code> are actions that require a connection and
 * are run once the connection is made.
 *
 * @See {@link com.belsatro.sdk.service.purchase.ShopPackagePurchaseSuccessListener} listener.
 * @See {@link com.belsatro.sdk.service.purchase.ShopPackagePurchaseErrorListener} listener.
 * @See {@link com.belsatro.sdk.service.purchase.ShopPackageListingUpdateListener} listener.
 */
public class BelsatroShopManager extends BelsatroLogService implements BelsatroShopManagerInterface {

	/*****************************************************************************************************
	 * Instance variables
	 *****************************************************************************************************/

	/**
	 * Reference to the billing client. We only keep one reference.
	 */
	private BillingClient billingClient;

	/**
	 * Reference to the thread on which the purchase items are managed.
	 * All service calls are handled on this thread, ensuring proper order of execution.
	 */
	private final ExecutorService thread;

	/**
	 * Looper of the internal {@link #thread} thread.
	 * Private reference for internal purposes to see if we are on the right thread and need to dispatch in the Looper queue.
	 */
	private Looper threadLooper;
	/**
	 * Approved shop packages mapped to Play Store sid keys.
	 */
	private final Map<String, BelsatroShopPackage> approvedPackages;
	/**
	 * Runnables that need to be executed as soon as we have a service connection.
	 */
	private final List<Runnable> runOnConnect;
	/**
	 * Pending purchase waiting.
	 * When purchase starts, success listeners are attached to this pending purchase.
	 */
	private PendingPurchase pendingPurchase;
	/**
	 * SKU map mapping SKU for shop Ids.
	 */
	private final Map<String, SkuDetails> skuMap;
	/**
	 * Service connection completed and ready
	 */
	private boolean isReady;
	/**
	 * Service connection is in process right now...
	 */
	private boolean isStarted;
	/**
	 * When set, all the predefined SKUs will be assumed to be good and
	 * all the calls to Play Store will be skipped.
	 * Defaults to FALSE.
	 */
	private boolean billingDebug = false;

	/*****************************************************************************************************
	 * Initializer
	 *****************************************************************************************************/
	public BelsatroShopManager() {
		this.approvedPackages	= new HashMap<>();
		this.runOnConnect		= new ArrayList<>();
		this.skuMap				= new HashMap<>();
		this.isReady			= false;
		this.isStarted			= false;
		// A single worker thread runs every billing request in submission order. Its first task
		// prepares the Looper that isMyThread() compares against. Until that task has run,
		// threadLooper is null, so all callers post to the executor and ordering is still kept.
		this.thread				= Executors.newSingleThreadExecutor(new NamedThreadFactory("Examplesoft-IAP"));
		thread.execute(this::prepareThreadLooper);
	}


	/*****************************************************************************************************
	 * Private and protected methods
	 *****************************************************************************************************/

	/**
	 * Dispatch sku query result to the appropriate packages.
	 */
	private void handleSkuQueryResult(List<BelsatroShopPackage> packages, ShopPackageListingUpdateListener listener, BelsatroShop shop, BillingResult billingResult, List<SkuDetails> skuList) {
		switch (billingResult.getResponseCode()) {
			case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
			case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
			case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
			case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
				w("SkuQuery SERVICE result[%s] msg: %s", decodeBillingResultCode(billingResult.getResponseCode()), billingResult.getDebugMessage());
				break;
			case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
				w("SkuQuery ITEM/FEATURE result[%s] msg: %s", decodeBillingResultCode(billingResult.getResponseCode()), billingResult.getDebugMessage());
				break;
			case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
				d("SkuQuery ITEM result[ITEM_ALREADY_OWNED] msg: %s", billingResult.getDebugMessage());
				logSkuDetails(skuList);
				break;
			case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
			case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
				w("SkuQuery ITEM/FEATURE result[%s] msg: %s", decodeBillingResultCode(billingResult.getResponseCode()), billingResult.getDebugMessage());
				break;
			case BillingClient.BillingResponseCode.OK:
				i("SkuQuery result[OK] msg: %s", billingResult.getDebugMessage());
				break;
			case BillingClient.BillingResponseCode.USER_CANCELED:
				i("SkuQuery result[USER_CANCELED] msg: %s", billingResult.getDebugMessage());
				break;
			default:
				e("SkuQuery ERROR result[%s] msg: %s", decodeBillingResultCode(billingResult.getResponseCode()), billingResult.getDebugMessage());
				break;
		}
		// SKU details are merged into skuMap whatever the response code was, and they are never
		// removed. Packages approved by earlier queries stay approved, and the listener is
		// notified even when the query failed.
		if (skuList != null) {
			for (SkuDetails sku : skuList) {
				debugSku(sku);
				skuMap.put(sku.getSku(), sku);
			}
		} else {
			w("SkuQuery skuList: NULL");
		}

		for (BelsatroShopPackage shopPackage : packages) {
			String sid = shopPackage.getPlay_id();
			if (skuMap.containsKey(sid)) {
				approvedPackages.put(sid, shopPackage);
			}
		}
		// loadPackages() sends one query per SKU type, so a shop with both consumables and
		// subscriptions gets this notification up to twice. Each notification reflects the
		// approvals known at that moment.
		notifyPackagesUpdate(listener, shop);
	}

	/**
	 * Our thread is where we handle the service calls from Google IAP.
	 * The looper prepares for the queued thread call.
	 */
	private void prepareThreadLooper() {
		// The Looper is only prepared and never looped in this class. It serves purely as an
		// identity marker for recognising the billing thread.
		Looper.prepare();
		threadLooper = Looper.myLooper();
	}

	/**
	 * Purchase listener for the Google IAP.
	 *
	 * @param billingResult Result of the purchase flow action.
	 * @param purchases  	List of completed purchases. May be NULL.
	 */
	private void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
		int resultCode = billingResult.getResponseCode();
		d("Purchase Listener Billing result code[%s] debug[%s] purchases[%s]", decodeBillingResultCode(resultCode), billingResult.getDebugMessage(), purchases != null ? purchases.size() : "null");
		// ITEM_ALREADY_OWNED is handled like OK, so an owned item is still granted on the server
		// and finalized.
		if (resultCode == BillingClient.BillingResponseCode.OK ||
			resultCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
			if (purchases == null || purchases.isEmpty()) {
				/*
				 * Nothing to handle, treat as success.
				 */
				notifySuccess();
				return;
			}
			for(Purchase purchase : purchases) {
				handlePurchase(purchase);
			}
		} else {
			notifyError(resultCode, billingResult.getDebugMessage());
		}
	}

	/**
	 * Dispatch the listing of the packages.
	 *
	 * We broadcast even if there are no approved packages. If there are none, empty list is sent.
	 */
	private void dispatchPackagesListing(BelsatroShop shop, ShopPackageListingUpdateListener listener) {
		List<BelsatroShopPackage> packages;
		if (billingDebug) {
			packages = shop.getPackages();
		} else {
			packages = getApprovedPackages(shop);
		}
		d("notifying for shop[%s] approved packages: %s", shop.getShop_key(), getPackagesLog(packages));
		listener.onShopPackageListingUpdate(packages);
	}

	/**
	 * Purchase consume async error response callback.
	 */
	private void onConsumeFailedResponse(BillingResult billingResult, String purchaseToken) {
		/*
		 * We'll notify about the failed purchase even if the consume succeeds
		 */
		if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
			w("Billing client consume async error[%s] msg: %s", decodeBillingResultCode(billingResult.getResponseCode()), billingResult.getDebugMessage());
		}
		notifyError(billingResult.getResponseCode(), billingResult.getDebugMessage());
	}

	/**
	 * Purchase consume async response callback.
	 */
	private void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
		if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
			notifySuccess();
		} else {
			w("Billing client consume async error[%s] msg: %s", decodeBillingResultCode(billingResult.getResponseCode()), billingResult.getDebugMessage());
			notifyError(billingResult.getResponseCode(), billingResult.getDebugMessage());
		}
	}

	/**
	 * Purchase acknowledge async response.
	 */
	private void onAcknowledgeResponse(BillingResult billingResult) {
		if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
			notifySuccess();
		} else {
			w("Billing client acknowledge error[%s] msg: %s", decodeBillingResultCode(billingResult.getResponseCode()), billingResult.getDebugMessage());
			notifyError(billingResult.getResponseCode(), billingResult.getDebugMessage());
		}
	}

	/**
	 * Query for purchase and subscriptions details.
	 */
	private void queryExistingPurchases() {
		long ts = System.currentTimeMillis();
		/*
		 * Start Query non-subscription purchases
		 */
		Purchase.PurchasesResult purchasesResult = getPurchaseResults(SkuType.INAPP);
		long elapsedTime = System.currentTimeMillis() - ts;
		d("Querying purchases elapsed time: %dms", elapsedTime);

		List<Purchase> purchasesList = purchasesResult.getPurchasesList();
		/*
		 * Start Query Subscriptions
		 */
		if (areSubscriptionsSupported()) {
			Purchase.PurchasesResult subscriptionResult = getPurchaseResults(SkuType.SUBS);
			elapsedTime = System.currentTimeMillis() - ts;
			d("Querying purchases and subscriptions elapsed time: %dms", elapsedTime);
			if (purchasesList != null) {
				d("Querying subscriptions result code: %d  res: %d", subscriptionResult.getResponseCode(), purchasesList.size());
			}
			List<Purchase> purchasesListToAdd = subscriptionResult.getPurchasesList();
			// If the subscription query fails, only subscriptions are skipped; in-app purchases
			// are still processed below. The lists are merged only when both queries returned a
			// list.
			if (subscriptionResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
				/*
				 * We have an error for subscription query.
				 */
				e("Got an error response trying to query subscription purchases");
			} else if (purchasesList != null && purchasesListToAdd != null) {
				purchasesList.addAll(purchasesListToAdd);
			}
		} else if (purchasesResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
			/*
			 * Getting subscriptions isn't supported. Just capture as information only
			 */
			d("Skipped subscription purchases query since they are not supported");
		} else {
			/*
			 * Some other purchases query error.
			 */
			w("queryPurchases() got an error response code: %d", purchasesResult.getResponseCode());
		}

		if (billingClient == null || purchasesResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
			w("Billing client was null or result code[%d] was bad - quitting", purchasesResult.getResponseCode());
			return;
		}

		d("Query inventory was successful.");
		// Restored purchases go through the same path as a fresh purchase. handlePurchase()
		// ignores them unless a pending purchase is set.
		purchaseListener.onPurchasesUpdated(purchasesResult.getBillingResult(), purchasesList);
	}

	/**
	 * Callback for test consume and buy attempts.
	 */
	private void notifyTestVoteError(String package_key, int code) {
		notifyError(code, String.format("Examplesoft server error during package[%s] buy and consume", package_key));
	}

	/**
	 * Callback for test consume and buy attempts.
	 */
	private void notifyTestSubscriptionError(String package_key, int code) {
		notifyError(code, String.format("Examplesoft server error during package[%s] buy and consume", package_key));
	}

	/**
	 * Callback for test consume and buy attempts.
	 */
	private void notifyTestSingleItemError(String package_key, int code) {
		notifyError(code, String.format("Examplesoft server error during package[%s] buy and consume", package_key));
	}

	/**
	 * Connection is alive and we can start the purchase process.
	 *
	 * Must be run on the service thread.
	 */
	private void launchBillingFlow(BelsatroShopPackage shopPackage, PendingPurchase pendingPurchase, ShopPackagePurchaseSuccessListener successListener, ShopPackagePurchaseErrorListener errorListener, BelsatroShop shop, BelsatroBaseActivity activity) {
		String package_key		= shopPackage.getPackage_key();
		String sku				= shopPackage.getPlay_id();
		// The previous pending purchase is captured before it is replaced. This lets the duplicate
		// check below see an unfinished earlier purchase, while errors and analytics from here on
		// reach the listeners of this new attempt.
		PendingPurchase pending = this.pendingPurchase;

		pendingPurchase.setSku(sku);
		pendingPurchase.setSuccessListener(successListener);
		pendingPurchase.setErrorListener(errorListener);
		pendingPurchase.setShopKey(shop.getShop_key());
		pendingPurchase.setPackageKey(package_key);
		pendingPurchase.setStartedTime(new Date());

		// The pending purchase is installed before the debug branch, so test server callbacks can
		// notify these listeners.
		internalSetPendingPurchase(pendingPurchase);
		logAnalytic("purchase", "click", this.pendingPurchase);

		if (billingDebug) {
			testConsumePurchaseOnServer(pendingPurchase);
			return;
		}

		// skuDetails is fetched on query
		SkuDetails skuDetails = skuMap.get(sku);
		if (skuDetails == null) {
			w("Could not begin billing flow, SkuDetail not found for package: %s", package_key);
			// -12 and -11 are local error codes passed to the error listener. They are not Play
			// Store response codes.
			notifyError(-12, String.format("No SKU found for package: %s", package_key));
			return;
		}

		/*
		 * An extra check here, if the original purchase was not finalized properly
		 * or if return is received late, we might get two button presses
		 * that trigger the same purchase
		 */
		if (pending != null) {
			w("Package[%s] sku[%s] already has a pending purchase created at[%s]", sku, skuDetails.getSku(), BelsatroUtil.time().formatDateAndTime(pending.getStartedTime()));
			// Re-query purchases to finish the earlier purchase
			queryPurchases();
			return;
		}

		BillingFlowParams.Builder billingFlowParamsBuilder = BillingFlowParams
				.newBuilder()
				.setSkuDetails(skuDetails);

		String type = skuDetails.getType();
		if (SkuType.SUBS.equals(type)) {
			SubscriptionState state = getSubscriptionStatus(shop, null, null);

			if (state.isActiveOnGoogleAccount()) {
				/*
				 * This is part of the upgrade/downgrade flow for subscriptions.
				 * Don't set this parameter if you're not in an upgrade/downgrade flow!
				 */
				String currOldSku			= state.getPlay_id();
				String currOldPurchaseToken = state.getPurchaseToken();

				// The upgrade or downgrade parameters are set only when the current subscription
				// is a different SKU and has a purchase token. Buying the same SKU again launches
				// a plain flow.
				if (!TextUtils.isEmpty(currOldSku) &&
					!TextUtils.equals(currOldSku, skuDetails.getSku()) &&
					!TextUtils.isEmpty(currOldPurchaseToken)) {

					/*
					 * type of immediate replace of old subscription with the new one
					 * in the upgrade/downgrade flow.
					 */
					billingFlowParamsBuilder.setReplaceSkusProrationMode(1);
					billingFlowParamsBuilder.setOldSku(currOldSku, currOldPurchaseToken);
				}
			}
		}

		BillingFlowParams billingFlowParams = billingFlowParamsBuilder.build();
		BillingResult billingOutcome = billingClient.launchBillingFlow(activity, billingFlowParams);
		if (billingOutcome == null) {
			w("Error completing purchase, billing result is null for package[%s]",
					package_key);
			notifyError(-11, String.format("Billing result is null for package: %s", package_key));
			return;
		}
		int responseCode = billingOutcome.getResponseCode();
		if (responseCode == BillingClient.BillingResponseCode.OK) {
			d("Shop Package[%s] billing flow launched", package_key);
			return;
		}

		w("Billing error[%s] for package[%s] error: %s", decodeBillingResultCode(billingOutcome.getResponseCode()), package_key, billingOutcome.getDebugMessage());

		if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
			/*
			 * We have already bought this, so finalize
			 */
			queryPurchases();
			return;
		}
		/*
		 * We could not start the flow as the response was not OK.
		 */
		notifyError(responseCode, billingOutcome.getDebugMessage());
	}

	/**
	 * Trigger the buy process once the billing service is connected.
	 * See {@link #launchBillingFlow(BelsatroShopPackage, PendingPurchase, ShopPackagePurchaseSuccessListener, ShopPackagePurchaseErrorListener, BelsatroShop, BelsatroBaseActivity)}.
	 */
	private void buy(BelsatroBaseActivity activity, BelsatroShop shop, BelsatroShopPackage shopPackage, PendingPurchase pendingPurchase, ShopPackagePurchaseSuccessListener successListener, ShopPackagePurchaseErrorListener errorListener) {
		executeServiceRequestOrStartService(
			() -> launchBillingFlow(shopPackage, pendingPurchase, successListener, errorListener, shop, activity)
		);
	}

	/**
	 * Something went wrong when consuming from our server side and we need to consume locally.
	 */
	private void completeFailedPurchase(Purchase purchase) {
		executeServiceRequestOrStartService(
				() -> consumeFailedPurchase(purchase)
		);
	}

	/**
	 * Purchase was granted on server side, consume or acknowledge it on Play Store.
	 */
	private void completePurchase(Purchase purchase) {
		executeServiceRequestOrStartService(
				() -> finalizePurchase(purchase)
		);
	}

	/**
	 * Grant the purchase on server side according to the type of the pending purchase.
	 * On success the purchase is completed on Play Store.
	 */
	private void consumePurchaseOnServer(Purchase purchase) {
		String sku = purchase.getSku();

		/*
		 * Something went wrong, and pending purchase has been lost or reference has been broken.
		 */
		if (pendingPurchase == null) {
			w("Unable to complete purchase[%s], no pending purchase found", sku);
			return;
		}
		// The server request is chosen by the class of the pending purchase, not by the Play Store
		// purchase. The subtype checks must stay ahead of the else branch, because every pending
		// purchase is a PendingPurchase and would otherwise be sent as a single item.
		if (pendingPurchase instanceof PendingSubscriptionPurchase) {
			new BuySubscription(pendingPurchase.getShopKey(), pendingPurchase.getPackageKey(), purchase.getPurchaseToken(), BelsatroSDK.getAppKey())
					.setOnErrorListener(code -> onSubscriptionBuyError(purchase, sku, code))
					.setOnSuccessListener(() -> onSubscriptionBuySuccess(purchase))
					.runRequest();
		} else if (pendingPurchase instanceof PendingVotePurchase) {
			new VoteBuyAndConsume(pendingPurchase.getShopKey(),
								  pendingPurchase.getPackageKey(),
								  ((PendingVotePurchase)pendingPurchase).getTargetContestKey(),
								  ((PendingVotePurchase)pendingPurchase).getTargetParticipantKey(),
								  ((PendingVotePurchase)pendingPurchase).getVoteCount(),
								  purchase.getPurchaseToken(),
								  BelsatroSDK.getAppKey())
					.setOnErrorListener(code -> onVoteBuyError(purchase, sku, code))
					.setOnSuccessListener(() -> onVoteBuySuccess(purchase))
					.runRequest();
		} else {
			new BuySingleItem(pendingPurchase.getShopKey(),
							  pendingPurchase.getPackageKey(),
							  purchase.getPurchaseToken(),
							  BelsatroSDK.getAppKey())
					.setOnErrorListener(code -> onSingleItemBuyError(purchase, sku, code))
					.setOnSuccessListener(() -> onSingleItemBuySuccess(purchase))
					.runRequest();
		}
	}

	/**
	 * Executes given request if connection to Google IAP server is established.
	 */
	private boolean executeServiceRequest(Runnable runnable) {
		// A true return means "handled, do not queue". A null runnable, or a request made while
		// there is no billing client, is dropped rather than kept for a later connection.
		if (runnable == null) return true;
		if (billingClient == null) {
			w("Unable to execute service request: Billing client is null");
			// When called from the billing thread the runnable runs inline, before any tasks
			// already waiting in the executor. From any other thread it is posted behind them, so
			// requests made off-thread keep their submission order.
			return true;
		}

		// A false return means "queue it and reconnect". Clearing isReady here makes the next
		// startServiceConnection() actually open a new connection when the client has dropped
		// without a disconnect callback. In debug mode the client's own readiness is ignored.
		if (!isReady || !(billingClient.isReady() || billingDebug)) {
			isReady = false;
			return false;
		}

		if (isMyThread()) { // on the iap-thread
			runnable.run();
		} else {
			thread.execute(runnable);
		}
		return true;
	}

	/**
	 * Executes given request or queues it for execution when connection is established.
	 */
	private void executeServiceRequestOrStartService(Runnable runnable) {
		if (executeServiceRequest(runnable)) {
			return;
		}
		// The queue is shared with the billing callback thread and with endConnection(), so it is
		// always accessed under its own lock.
		synchronized (runOnConnect) {
			runOnConnect.add(runnable);
		}
		startServiceConnection();
	}

	/**
	 * Consume purchase in case of error on server side when trying to grant resources.
	 */
	private void consumeFailedPurchase(Purchase purchase) {
		ConsumeParams.Builder consumeParams = ConsumeParams.newBuilder()
				.setPurchaseToken(purchase.getPurchaseToken());
		billingClient.consumeAsync(consumeParams.build(), (billingResult, token) -> onConsumeFailedResponse(billingResult, token));
	}

	/**
	 * Attempts to find the active subscription associated with the package from
	 * Play Store purchases and backend purchases. Returns null if none is found.
	 */
	private SubscriptionState getActiveSubscription(BelsatroShopPackage shopPackage, List<MyShopPurchase> shopPurchases, List<Purchase> purchases) {
		if (shopPackage == null) return null;
		String packageSku = shopPackage.getPlay_id();

		if (TextUtils.isEmpty(packageSku)) return null;
		SkuDetails skuDetails = skuMap.get(packageSku);
		if (skuDetails == null) return null;

		Purchase gPurchase = null;
		if (purchases != null) {
			for(Purchase p : purchases) {
				if (p != null &&
					packageSku.equals(p.getSku())) {
					gPurchase = p;
				}
			}
		}

		SubscriptionState state	= new SubscriptionState();
		state.setActiveOnGoogleAccount(gPurchase != null);
		state.setPurchaseToken(gPurchase != null ? gPurchase.getPurchaseToken() : null);
		if (gPurchase != null) {
			state.setPlay_id(packageSku);
			state.setAutoRenewing(gPurchase.isAutoRenewing());
			state.setAcknowledged(gPurchase.isAcknowledged());
		}
		// A backend subscription for the same package key overrides the Play Store purchase token.
		// The last matching entry in either list wins.
		for(int i = 0; shopPurchases != null && i < shopPurchases.size(); i++) {
			MyShopPurchase mine = shopPurchases.get(i);
			BelsatroSubscriptionData sub	= mine.getSubscription();
			String p_key					= shopPackage.getPackage_key();
			if (sub != null &&
					TextUtils.equals(mine.getPackage_key(), p_key)) {
				state.setPlay_id(packageSku);
				state.setPurchaseToken(mine.getPurchase_token());
				state.setShopPackage(shopPackage);
				state.setActiveBelsatroPurchase(mine);
			}
		}

		// A state is returned only if the package's SKU matched a Play Store purchase or a backend
		// subscription; otherwise the result is null. A package whose SKU details are not yet in
		// skuMap also returns null.
		if (TextUtils.isEmpty(state.getPlay_id()))
			return null;

		return state;
	}

	/**
	 * Returns approved packages for shop to be published. This means that the packages have valid SKUs.
	 * The price info of the packages is updated from the SKU details.
	 */
	private List<BelsatroShopPackage> getApprovedPackages(BelsatroShop shop) {
		List<BelsatroShopPackage> packages = shop.getPackages();
		List<BelsatroShopPackage> approved = new ArrayList<>();
		if (packages == null) {
			return approved;
		}
		for(BelsatroShopPackage shopPackage : packages) {
			// Packages are matched by Play id and returned in shop order. The returned objects are
			// the instances stored during the SKU query, and their price fields are updated in
			// place.
			BelsatroShopPackage appr = approvedPackages.get(shopPackage.getPlay_id());
			if (appr == null) {
				continue;
			}
			SkuDetails skuDetails = skuMap.get(appr.getPlay_id());
			if (skuDetails != null) {
				appr.setPriceString(skuDetails.getPrice());
				appr.setPrice(skuDetails.getPriceAmountMicros() / 10_000L);
			}
			approved.add(appr);
		}

		return approved;
	}

	/**
	 * Play ids of the packages for logging.
	 */
	private String getPackagesLog(List<BelsatroShopPackage> packages) {
		StringBuilder builder = new StringBuilder();
		builder.append("[");
		for (BelsatroShopPackage shopPackage : packages) {
			builder.append(shopPackage.getPlay_id());
			builder.append(", ");
		}
		if (builder.length() > 4) {
			builder.delete(builder.length() - 2, builder.length());
		}
		return builder.append("]").toString();
	}

	private Purchase.PurchasesResult getPurchaseResults(String type) {
		Purchase.PurchasesResult res = billingClient.queryPurchases(type);
		debugPurchaseResults(res);
		return res;
	}

	/**
	 * Consume or acknowledge the purchase on Play Store based on its SKU type.
	 */
	private void finalizePurchase(Purchase purchase) {
		SkuDetails skuDetails = skuMap.get(purchase.getSku());
		String type = skuDetails != null ? skuDetails.getType() : null;

		/*
		 * Consume the purchase so it is available for re-purchase
		 */
		if (skuDetails == null ||
			SkuType.INAPP.equals(type)) {
			ConsumeParams.Builder ack = ConsumeParams.newBuilder()
					.setPurchaseToken(purchase.getPurchaseToken());
			billingClient.consumeAsync(ack.build(), (billingResult, token) -> onConsumeResponse(billingResult, token));
		} else if (SkuType.SUBS.equals(type)) {
			// An already acknowledged subscription makes no Play Store call, so no acknowledge
			// callback follows on this path.
			if (!purchase.isAcknowledged()) {
				AcknowledgePurchaseParams.Builder ack = AcknowledgePurchaseParams.newBuilder()
						.setPurchaseToken(purchase.getPurchaseToken());
				billingClient.acknowledgePurchase(ack.build(), billingResult -> onAcknowledgeResponse(billingResult));
			}
		}
	}

	/**
	 * Handle the purchase response for the active purchase.
	 *
	 * Grant the purchased resources to the user on server side and then finalize the purchase on Play Store.
	 *
	 * @param purchase purchase data to be handled
	 */
	private void handlePurchase(Purchase purchase) {
		if (purchase == null) {
			return;
		}
		if (pendingPurchase == null) { // something gone wrong
			w("Unknown state, no pending purchase found");
			return;
		}

		/*
		 * Complete the purchase on server side when in one of these states:
		 *
		 * - PENDING
		 * - PURCHASED
		 * - UNSPECIFIED_STATE
		 */
		switch (purchase.getPurchaseState()) {
			case Purchase.PurchaseState.PENDING:
				d("Purchase[%s] state: PENDING", purchase.getSku());
				consumePurchaseOnServer(purchase);
				break;
			case Purchase.PurchaseState.PURCHASED:
				i("Purchase[%s] state: PURCHASED", purchase.getSku());
				consumePurchaseOnServer(purchase);
				break;
			case Purchase.PurchaseState.UNSPECIFIED_STATE:
				i("Purchase[%s] state: UNSPECIFIED_STATE", purchase.getSku());
				consumePurchaseOnServer(purchase);
				break;
			default:
				w("Purchase state[%s] package[%s] time[%s]", purchase.getPurchaseState(), purchase.getPackageName(), purchase.getPurchaseTime());
				break;
		}
	}

	/**
	 * Requests for sku details.
	 */
	private void internalQuerySkuDetailsAsync(String type, List<String> skuList, SkuDetailsResponseListener skuDetailsResponseListener) {
		executeServiceRequestOrStartService(
				()-> doQuerySkuDetails(type, skuList, skuDetailsResponseListener));
	}

	/**
	 * Thread safe pending purchase setter. Call with NULL to clear pending purchase.
	 */
	private void internalSetPendingPurchase(PendingPurchase pending) {
		// This lock guards only the write. Readers take a single snapshot of the field.
		synchronized (this) {
			pendingPurchase = pending;
		}
	}

	/**
	 * Internal verifier for when the package listing can be relied on. Otherwise, the SKU details need to be queried.
	 */
	private boolean isAllPackagesApproved(List<BelsatroShopPackage> packages) {
		// An empty package list counts as fully approved, so loadPackages() notifies at once
		// without querying Play Store.
		for(BelsatroShopPackage pkg : packages) {
			String play_id		= pkg.getPlay_id();
			if (!approvedPackages.containsKey(play_id)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Verifier to see if we are on the iap-thread.
	 */
	private boolean isMyThread() {
		Looper myLooper = Looper.myLooper();
		return myLooper != null && myLooper.equals(threadLooper);
	}

	/**
	 * Error callback on buy subscription attempt.
	 */
	private void onSubscriptionBuyError(Purchase purchase, String sku, int errorCode) {
		// Only HTTP 400 leads to a local consume, which then reports an error to the listener. Any
		// other server code reports the error and leaves the purchase unconsumed on Play Store.
		if (errorCode == HttpURLConnection.HTTP_BAD_REQUEST) {
			/*
			 * Request was rejected, consume the purchase locally.
			 */
			completeFailedPurchase(purchase);
		} else {
			notifyError(errorCode, String.format("Examplesoft server error during package[%s] buy and consume", sku));
		}
	}

	private static void logAnalytic(String action, String type, PendingPurchase pending) {
		logAnalytic(action, type, pending, null, null);
	}

	/**
	 * Outputs debug sku content.
	 */
	private void logSkuDetails(List<SkuDetails> skuList) {
		if (skuList == null) {
			d("SkuList: NULL");
			return;
		}
		int cnt = 0;
		StringBuilder builder = new StringBuilder();
		builder.append("[");
		for (SkuDetails skuDetails : skuList) {
			builder.append(skuDetails);
			builder.append(", ");
			cnt++;
		}
		// Removes the trailing ", " after the last entry. With no entries, nothing is trimmed.
		if (cnt > 0) {
			int l = builder.length();
			builder.delete(l - 2, l);
		}
		builder.append("]");

		d("SkuList: %s", builder.toString());
	}

	/**
	 * Callback from consume and buy attempt.
	 */
	private void onSubscriptionBuySuccess(Purchase purchase) {
		// now consume the purchase
		completePurchase(purchase);
	}

	/**
	 * Broadcast the error.
	 */
	private void notifyError(int responseCode, String message) {
		// The pending purchase is read once and cleared before the listener is posted. Only the
		// first outcome for a purchase reaches its listeners; any later success or error finds no
		// pending purchase and is dropped. Clearing first also lets a listener start a new
		// purchase straight away.
		PendingPurchase pending = pendingPurchase;
		if (pending == null) return;
		logAnalytic("purchase", "fail", pending, responseCode, message);
		ShopPackagePurchaseErrorListener listener = pending.getErrorListener();

		internalSetPendingPurchase(null);
		if (listener == null) return;
		BelsatroWorkService.runOnUiThread(() -> listener.onPurchaseError(responseCode, message));
	}

	/**
	 * Dispatch the package listing on the UI thread.
	 */
	private void notifyPackagesUpdate(ShopPackageListingUpdateListener listener, BelsatroShop shop) {
		BelsatroWorkService.runOnUiThread(() -> dispatchPackagesListing(shop, listener));
	}

	/**
	 * Broadcast success and reset flow.
	 */
	private void notifySuccess() {
		// Same single-delivery rule as notifyError(): analytics are logged, then the pending
		// purchase is cleared, and only after that is the listener posted to the UI thread.
		PendingPurchase pending = pendingPurchase;
		if (pending == null) return;

		logAnalytic("purchase", "success", pending);
		ShopPackagePurchaseSuccessListener listener = pending.getSuccessListener();

		internalSetPendingPurchase(null);
		if (listener == null) return;
		BelsatroWorkService.runOnUiThread(() -> {
			listener.onPurchaseSuccess();
		});
	}

	/**
	 * Error callback on buy vote/s attempt.
	 */
	private void onVoteBuyError(Purchase purchase, String sku, int errorCode) {
		if (errorCode == HttpURLConnection.HTTP_BAD_REQUEST) {
			/*
			 * Request was rejected, consume the purchase locally.
			 */
			completeFailedPurchase(purchase);
		} else {
			notifyError(errorCode, String.format("Examplesoft server error during package[%s] buy and consume", sku));
		}
	}

	/**
	 * Runs the requests that were queued while waiting for the connection.
	 */
	private void onBillingClientStarted() {
		synchronized (runOnConnect) {
			boolean success = true;
			Iterator<Runnable> iter = runOnConnect.iterator();
			// The loop stops at the first request that cannot run, so later requests never
			// overtake an earlier one. Only executed requests are removed; the rest stay queued
			// for the next successful connection.
			while(iter.hasNext() && success) {
				success = executeServiceRequest(iter.next());
				if (success) { // executed requests are no longer waiting for the connection
					iter.remove();
				}
			}
		}
	}

	/**
	 * Callback from vote buy and consume attempt.
	 */
	private void onVoteBuySuccess(Purchase purchase) {
		completePurchase(purchase);
	}

	/**
	 * Look for purchases done outside the app or not finalized purchases.
	 */
	private void queryPurchases() {
		executeServiceRequestOrStartService(
				()-> queryExistingPurchases()
		);
	}

	/**
	 * Callback from consume and buy attempt.
	 */
	private void onSingleItemBuyError(Purchase purchase, String sku, int errorCode) {
		if (errorCode == HttpURLConnection.HTTP_BAD_REQUEST) {
			/*
			 * Request was rejected.
			 * In this case we need to consume the purchase locally.
			 */
			completeFailedPurchase(purchase);
		} else {
			notifyError(errorCode, String.format("Examplesoft server error during package[%s] buy and consume", sku));
		}
	}

	/**
	 * Attempt connection to the IAP service.
	 *
	 * We are checking the ready and started state before attempting a connection, since
	 * there can be great number of in-parallel calls.
	 */
	private void startServiceConnection() {
		// In debug mode the service counts as ready without a Play Store connection, so queued
		// requests run immediately.
		if (billingDebug) {
			isReady		= true;
			isStarted	= false;
			return;
		}
		// Many calls can arrive in parallel. Once one connection attempt is in progress or
		// connected, further calls do nothing.
		if (isReady || isStarted) {
			/*
			 * Already working, bypass starting another connection.
			 */
			return;
		}
		isStarted = true;
		billingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
					i("Billing service has been connected");
					isStarted	= false;
					isReady		= true;
					onBillingClientStarted();
				}
			}

			@Override
			public void onBillingServiceDisconnected() {
				w("onBillingServiceDisconnected()");
				// Only readiness is cleared on disconnect. The next request fails its readiness
				// check and starts a new connection.
				isReady		= false;
			}
		});
	}

	private void testConsumePurchaseOnServer(PendingPurchase pending) {
		String package_key = pending.getPackageKey();
		if (pending instanceof PendingVotePurchase) {
			new TestVoteBuyAndConsume(pending.getShopKey(),
									  package_key,
									  ((PendingVotePurchase)pending).getTargetContestKey(),
									  ((PendingVotePurchase)pending).getTargetParticipantKey(),
									  ((PendingVotePurchase)pending).getVoteCount())
					.setOnErrorListener(code -> notifyTestVoteError(package_key, code))
					.setOnSuccessListener(() -> notifySuccess())
					.runRequest();
		} else if (pending instanceof PendingSubscriptionPurchase) {
			// Test purchases send no purchase token. Success is reported directly, with no Play
			// Store consume or acknowledge step.
			new BuySubscription(pending.getShopKey(), package_key, null, BelsatroSDK.getAppKey())
					.setOnErrorListener(code -> notifyTestSubscriptionError(package_key, code))
					.setOnSuccessListener(() -> notifySuccess())
					.runRequest();
		} else {
			new BuySingleItem(pending.getShopKey(), package_key, null, BelsatroSDK.getAppKey())
					.setTestMode(true)
					.setOnErrorListener(code -> notifyTestSingleItemError(package_key, code))
					.setOnSuccessListener(() -> notifySuccess())
					.runRequest();
		}
	}

	/**
	 * Callback from consume and buy attempt.
	 */
	private void onSingleItemBuySuccess(Purchase purchase) {
		// now consume the purchase
		completePurchase(purchase);
	}

	/**
	 * Requests for sku details.
	 * Sku types supported are 'subs' and 'inapp'
	 */
	private void doQuerySkuDetails(String type, List<String> skuList, SkuDetailsResponseListener skuDetailsResponseListener) {
		d("QuerySku type[%s] list: %s", type, skuList);
		SkuDetailsParams.Builder params =
				SkuDetailsParams.newBuilder()
						.setSkusList(skuList)
						.setType(type);

		billingClient.querySkuDetailsAsync(
				params.build(),
				skuDetailsResponseListener);
	}

	/**
	 * Verify whatever Subscriptions are supported on user's smartphone.
	 *
	 * @return true if able to be purchased. false otherwise.
	 */
	public boolean areSubscriptionsSupported() {
		// Needs a billing client; this method is only reached from queryExistingPurchases(), after
		// the client has been built.
		BillingResult response = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
		if (response.getResponseCode() != BillingClient.BillingResponseCode.OK) {
			String msg = "areSubscriptionsSupported() got an error response: " + response;
		}
		return response.getResponseCode() == BillingClient.BillingResponseCode.OK;
	}

	/*****************************************************************************************************
	 * Interface implementations
	 *****************************************************************************************************/

	@Override
	public void buySingleItem(BelsatroBaseActivity activity, BelsatroShop shop, BelsatroShopPackage shopPackage, ShopPackagePurchaseSuccessListener successListener, ShopPackagePurchaseErrorListener errorListener) {
		buy(activity, shop, shopPackage, new PendingPurchase(), successListener, errorListener);
	}

	@Override
	public void buySubscription(BelsatroBaseActivity activity, BelsatroShop shop, BelsatroShopPackage shopPackage, ShopPackagePurchaseSuccessListener successListener, ShopPackagePurchaseErrorListener errorListener) {
		buy(activity, shop, shopPackage, new PendingSubscriptionPurchase(), successListener, errorListener);
	}

	@Override
	public void buyVotes(BelsatroBaseActivity activity, BelsatroContestData data, BelsatroContestParticipant participant, BelsatroShop shop, BelsatroShopPackage shopPackage, ShopPackagePurchaseSuccessListener successListener, ShopPackagePurchaseErrorListener errorListener) {
		PendingVotePurchase pending = new PendingVotePurchase();
		// The vote count comes from the package itself and is not supplied by the caller.
		pending.setVoteCount(shopPackage.getGet_votes_count());
		pending.setTargetContestKey(data.getContest_key());
		pending.setTargetParticipantKey(participant.getParticipant_key());

		buy(activity, shop, shopPackage, pending, successListener, errorListener);
	}

	@Override
	public void endConnection() {
		if (pendingPurchase != null) {
			w("clearing pending purchase on endConnection()");
			pendingPurchase = null;
		}
		if (billingClient == null) return;

		// Queued requests are discarded and will never run. A later startConnection() builds a new
		// client.
		synchronized (runOnConnect) {
			runOnConnect.clear();
		}
		billingClient.endConnection();
		billingClient				= null;
		isReady = false;
		isStarted = false;
	}

	@Override
	public ShopSubscriptionData getShopSubscriptionData(BelsatroShopPackage shopPackage) {
		if (billingDebug) {
			return new ShopSubscriptionData()
					.setPlayId(shopPackage.getPlay_id())
					.setPriceMicros(shopPackage.getPrice() * 1000L)
					.setPriceString(shopPackage.getPriceString())
					.setIso8601Duration("P1M");
		}
		SkuDetails details = skuMap.get(shopPackage.getPlay_id());
		String type = details != null ? details.getType() : null;
		// Returns null for SKUs not yet loaded into skuMap and for any SKU that is not a
		// subscription.
		if (details == null ||
			!SkuType.SUBS.equals(type)) {
			return null;
		} else {
			String dur = details.getSubscriptionPeriod();
			return new ShopSubscriptionData()
					.setPlayId(details.getSku())
					.setPriceMicros(details.getPriceAmountMicros())
					.setPriceString(details.getPrice())
					.setIso8601Duration(dur);
		}
	}

	@Override
	public SubscriptionState getSubscriptionStatus(BelsatroShop shop, BelsatroShopPackage shopPackage, List<MyShopPurchase> shopPurchases) {
		// This method never returns null. Without a billing client it returns an empty state.
		// Purchases are queried synchronously on the calling thread.
		if (billingClient == null) return new SubscriptionState();
		List<Purchase> purchases = getPurchaseResults(SkuType.SUBS).getPurchasesList();
		SubscriptionState state = null;
		if (shopPackage == null) {
			SubscriptionState aliveState = null;
			List<BelsatroShopPackage> packages = shop.getPackages();
			for(int i = 0; packages != null && i < packages.size(); i++) {
				SubscriptionState tmp = getActiveSubscription(packages.get(i), shopPurchases, purchases);
				// The first package the user has access to wins. Failing that, the last package
				// that is active on the Google account is used, and an empty state is returned
				// when neither exists.
				if (tmp != null && tmp.hasAccess()) {
					state = tmp;
					break;
				}
				if (tmp != null && tmp.isActiveOnGoogleAccount()) {
					aliveState = tmp;
				}
			}
			if (state == null) {
				state = aliveState;
			}
		} else {
			state = getActiveSubscription(shopPackage, shopPurchases, purchases);
		}
		if (state == null) state = new SubscriptionState();
		state.debug();
		return state;
	}

	@Override
	public void loadPackages(BelsatroShop shop, final ShopPackageListingUpdateListener listener) {
		d("Load packages for shop[%s]", shop.getShop_key());
		List<BelsatroShopPackage> packages = shop.getPackages();

		RealmList<BelsatroShopPackage> approved = shop.getPackages();
		if (billingDebug || isAllPackagesApproved(approved)) {
			notifyPackagesUpdate(listener, shop);
			return;
		}

		Map<String, List<String>> skuLists = new HashMap<>();
		for(BelsatroShopPackage p : packages) {
			String type = null;
			// A switch on a String throws NullPointerException when the value is null, so every
			// package must have a type. Unrecognised types are queried as INAPP.
			switch (p.getType()) {
				case "consumable":
					type = SkuType.INAPP;
					break;
				case "permanent":
					type = SkuType.INAPP;
					break;
				case "subscription":
					type = SkuType.SUBS;
					break;
				default: // default type for IAP is INAPP
					type = SkuType.INAPP;
					break;
			}

			List<String> list = skuLists.get(type);
			if (list == null) {
				list = new ArrayList<>();
			}

			// Packages without a Play id are left out of the query, but their type's list is still
			// created. A type can therefore be queried with an empty SKU list.
			String sid = p.getPlay_id();
			if (!TextUtils.isEmpty(sid)) {
				d("Load package[%s] sku[%s]", p.getPackage_key(), sid);
				list.add(sid);
			}
			skuLists.put(type, list);
		}
		for(String type : skuLists.keySet()) {
			internalQuerySkuDetailsAsync(type, skuLists.get(type),
					(billingResult, skuDetailsList) -> handleSkuQueryResult(packages, listener, shop, billingResult, skuDetailsList));
		}
	}

	public void setBillingDebug(boolean billingDebug) {
		this.billingDebug = billingDebug;
	}

	@Override
	public void startConnection(Context context) {
		// Calling this again while a client exists does nothing, so there is only ever one
		// listener and one client.
		if (billingClient != null) {
			w("Billing client is already ready " + UUID.randomUUID().toString());
			return;
		}
		w("New Billing client was created " + UUID.randomUUID().toString());
		BillingClient.Builder builder =
				BillingClient.newBuilder(context);
		builder.setListener(purchaseListener);
		builder.enablePendingPurchases();
		billingClient = builder.build();
		startServiceConnection();
	}

	/**
	 * PurchasesUpdatedListener must be initialized BEFORE BillingClient.setListener will be called
	 */
	private final PurchasesUpdatedListener purchaseListener = (billingResult, purchases) -> onPurchasesUpdated(billingResult, purchases);

	/*****************************************************************************************************
	 * Static methods
	 *****************************************************************************************************/

	private static void logAnalytic(String acction, String label, PendingPurchase pending, int code) {
		logAnalytic(acction, label, pending, code, null);
	}

	private static void logAnalytic(String action, String label, PendingPurchase pending, Integer code, String err) {
		CABuilder builder =
				BelsatroAnalytic.event(label)
						.setAction(action)
						.addData("shop", pending.getShopKey())
						.addData("package", pending.getPackageKey());
		if (pending instanceof PendingVotePurchase) {
			builder.addData("contest", ((PendingVotePurchase)pending).getTargetContestKey());
			builder.addData("participant", ((PendingVotePurchase)pending).getTargetParticipantKey());
		}
		// The code is boxed so that null can mean "no code". A null or empty error message is left
		// out.
		if (code != null) builder.addData("code", code);
		if (!TextUtils.isEmpty(err)) {
			builder.addData("error", err);
		}
		builder.log();
	}

	/*****************************************************************************************************
	 * Debugging methods and flags
	 *****************************************************************************************************/

	private void debugPurchaseResults(Purchase.PurchasesResult res) {
	}

	private void debugSku(SkuDetails sku) {
	}

	private String decodeBillingResultCode(int code) {
		String name;
		switch (code) {
			case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
				name = "BILLING_UNAVAILABLE";
				break;
			case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
				name = "DEVELOPER_ERROR";
				break;
			case BillingClient.BillingResponseCode.ERROR:
				name = "ERROR";
				break;
			case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
				name = "FEATURE_NOT_SUPPORTED";
				break;
			case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
				name = "ITEM_ALREADY_OWNED";
				break;
			case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
				name = "ITEM_NOT_OWNED";
				break;
			case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
				name = "ITEM_UNAVAILABLE";
				break;
			case BillingClient.BillingResponseCode.OK:
				name = "OK";
				break;
			case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
				name = "SERVICE_DISCONNECTED";
				break;
			case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
				name = "SERVICE_TIMEOUT";
				break;
			case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
				name = "SERVICE_UNAVAILABLE";
				break;
			case BillingClient.BillingResponseCode.USER_CANCELED:
				name = "USER_CANCELED";
				break;
			default:
				// Codes not listed here are logged by this placeholder name instead of their
				// number.
				name = "?UNKNOWN?";
				break;
		}
		return name;
	}
}
