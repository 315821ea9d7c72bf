/*
 * Lists purchase history rows, each pairing a purchase record with the contest participant it was
 * bought for. reloadOrders reads purchases from Realm and stores each one under its order ID in
 * ordersByKey. It then requests that purchase's participant. mergeOrderData joins the two halves,
 * and only complete pairs move to orderList. When orderList holds as many entries as there were
 * purchases, it is sorted and published to the paged adapter, and the working collections are
 * cleared. Tapping a row's verify button marks the order pending and calls the shop callbacks. The
 * result arrives on the main thread and triggers a full reload.
 */
package purchases;

import com.belsatro.sdk.R;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestParticipant;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroPurchaseData;
import com.belsatro.sdk.util.view.image.BelsatroModifiableImageView;
import com.belsatro.sdk.util.adapter.PagedGridAdapter;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.view.contest.BelsatroVoteCountStar;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import shop.PurchaseCallback;
import shop.ShopCallbacks;

import events.WorkService;

import app.core.BelsatroSettings;

import app.log.Logger2;

import app.resources2.CacheHelpers;
import app.resources2.ResourceIds;
import app.resources2.StringRes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PurchaseHistoryAdapter extends PagedGridAdapter {
	/**
	 * One row's data; the purchase and the participant arrive separately and in either order
	 * through mergeOrderData.
	 */
	static class OrderItem {
		private BelsatroContestParticipant participant;
		private BelsatroPurchaseData purchase;

		public BelsatroContestParticipant getParticipant() {
			return participant;
		}

		public BelsatroPurchaseData getPurchase() {
			return purchase;
		}

		/**
		 * Only entries with both halves are handed to addEntryToAdapter and bound, so
		 * bindOrderItem can dereference both.
		 */
		public boolean isComplete() {
			return purchase != null && participant != null;
		}

		public void setParticipant(BelsatroContestParticipant participant) {
			this.participant = participant;
		}

		public void setPurchase(BelsatroPurchaseData purchase) {
			this.purchase = purchase;
		}
	}


	/**
	 * Partial entries keyed by order ID; every access synchronizes on this map because participant
	 * results can arrive from loader callbacks.
	 */
	private final Map ordersByKey;
	/**
	 * Complete entries gathered for the current batch; guarded by its own monitor and emptied once
	 * the batch is published.
	 */
	private final List orderList;

	private ShopCallbacks purchaseManager;

	/**
	 * When set, takes precedence over contestKey in queryPurchases.
	 */
	private String participantKey;
	private String contestKey;

	/**
	 * Order IDs whose verification is in flight; bindOrderItem uses them to show the progress
	 * overlay and disable the button.
	 */
	private final Set pendingOrderIds = new HashSet<>();
	/**
	 * Number of purchases returned by the last query; publishing waits until orderList reaches it,
	 * and clearData resets it to zero.
	 */
	private int expectedCount = 0;

	public PurchaseHistoryAdapter() {
		ordersByKey = new HashMap();
		orderList = new ArrayList();
	}

	/**
	 * A null or empty result clears everything and refreshes immediately, because no completion
	 * would otherwise ever trigger a redraw.
	 */
	private void addOrders(List orders) {
		if (orders == null || orders.isEmpty()) {
			clearData();
			notifyDataSetChanged();
			return;
		}
		// Set before any participant load starts, so addEntryToAdapter has the right target even
		// if results come back synchronously.
		expectedCount = orders.size();
		Iterator orderIterator = orders.iterator();
		while (orderIterator.hasNext()) {
			loadParticipant((BelsatroPurchaseData) orderIterator.next());
		}
	}

	private void addEntryToAdapter(String orderId, PurchaseHistoryAdapter.OrderItem entry) {
		Logger2.logDebug("PurchaseHistoryAdapter", "addToAdapter: %s", orderId);
		synchronized (orderList) {
			orderList.add(entry);
			// With 3 purchases, the first two complete entries return here, and the third sorts
			// and publishes all three; publishing needs every queried order to complete.
			if (orderList.size() < expectedCount) {
				return;
			}
			Collections.sort(orderList, orderComparator);
			// Calls the superclass directly: the overridden clearData would reset expectedCount
			// and empty orderList before it is copied.
			super.clearData();
			Iterator orderItemIterator = orderList.iterator();
			while (orderItemIterator.hasNext()) {
				PurchaseHistoryAdapter.OrderItem item = (PurchaseHistoryAdapter.OrderItem) orderItemIterator.next();
				// The item ID is the order ID's hash; onItemPurchaseClicked resolves clicks back
				// to the entry through the same ID.
				appendData(item.getPurchase().getOrderID().hashCode(), item);
			}
		}
		// Done outside the orderList lock, because clearOrders takes both locks itself; the next
		// reload then starts from empty working state.
		clearOrders();
		setLoading(false);
		notifyDataSetChanged();
	}

	/**
	 * A null result is logged and dropped, which leaves that order incomplete. Otherwise the entry
	 * is found or created, and the matching half is set. The entry is stored again after the
	 * participant is set. Types other than a purchase or a participant are only logged.
	 */
	private void mergeOrderData(String orderId, Object data) {
		if (data == null) {
			Logger2.logInfo("PurchaseHistoryAdapter", "Trying to add null object to order[%s]", orderId);
			return;
		}
		PurchaseHistoryAdapter.OrderItem entry;
		synchronized (ordersByKey) {
			entry = (PurchaseHistoryAdapter.OrderItem) ordersByKey.get(orderId);
			if (entry == null) {
				entry = new PurchaseHistoryAdapter.OrderItem();
			}
			if (data instanceof BelsatroPurchaseData) {
				entry.setPurchase((BelsatroPurchaseData) data);
			}
			ordersByKey.put(orderId, entry);
		}
		if (data instanceof BelsatroContestParticipant) {
			entry.setParticipant((BelsatroContestParticipant) data);
		} else if (!(data instanceof BelsatroPurchaseData)) {
			Logger2.logInfo("PurchaseHistoryAdapter", "Unknown data for order[%s] data type[%s]", orderId, data.getClass().getSimpleName());
		}
		synchronized (ordersByKey) {
			ordersByKey.put(orderId, entry);
		}
		// For example, a purchase arrives and is stored incomplete; when its participant arrives,
		// the same entry becomes complete and is counted toward the batch.
		if (entry.isComplete()) {
			addEntryToAdapter(orderId, entry);
		}
	}

	private void clearOrders() {
		synchronized (ordersByKey) {
			ordersByKey.clear();
		}
		synchronized (orderList) {
			orderList.clear();
		}
	}

	/**
	 * Maps status keys to localized strings; "pending" and "purchased" share one string, and
	 * unknown keys are shown as they are. The key must not be null, since switching on a null
	 * String throws NullPointerException.
	 */
	private String localizeStatus(String statusKey) {
		switch (statusKey) {
			case "pending":
			case "purchased":
				return BelsatroSettings.getResourceString(R.string.status_pending);
			case "acknowledged":
				return BelsatroSettings.getResourceString(R.string.status_acknowledged);
			case "unspecified":
				return BelsatroSettings.getResourceString(R.string.status_unspecified);
		}
		return statusKey;
	}

	/**
	 * The purchase is merged first so the entry exists; the lambda captures orderId so the
	 * participant result is routed to the same entry.
	 */
	private void loadParticipant(BelsatroPurchaseData orderData) {
		String orderId = orderData.getOrderID();
		mergeOrderData(orderId, orderData);

		CacheHelpers.participantLoader(orderData.getParticipantKey()).setDataListener(result -> onParticipantLoaded(orderId, (BelsatroContestParticipant) result)).refresh();
	}

	private void onParticipantLoaded(String orderId, BelsatroContestParticipant participant) {
		mergeOrderData(orderId, participant);
	}

	// Pending orders first, otherwise the most recently updated first
	private static int compareEntries(PurchaseHistoryAdapter.OrderItem entry1, PurchaseHistoryAdapter.OrderItem entry2) {
		// Both purchases must have a non-null update time and status handling as below; the result
		// is negated to put the chosen order first.
		int comparison;

		Date timestamp1 = entry1.getPurchase().getInternalUpdateTime();
		Date timestamp2 = entry2.getPurchase().getInternalUpdateTime();

		String status1 = entry1.getPurchase().getStatus();
		String status2 = entry2.getPurchase().getStatus();

		// For example, status1 "pending" and status2 "acknowledged" gives 1, which is negated to
		// -1, so entry1 sorts first. Two pendings or two non-pendings fall back to time, with the
		// newer entry first after negation.
		if ("pending".equals(status1) && !"pending".equals(status2)) {
			comparison = 1;
		} else if ("pending".equals(status2) && !"pending".equals(status1)) {
			comparison = -1;
		} else {
			comparison = timestamp1.compareTo(timestamp2);
		}

		return -comparison;
	}



	/**
	 * participantKey wins over contestKey, and with neither set every purchase is loaded. The
	 * results are copied out of Realm so they outlive the read transaction.
	 */
	private List queryPurchases(Realm realm) {
		RealmQuery query = realm.where(BelsatroPurchaseData.class);
		if (!TextUtils.isEmpty(participantKey)) {
			query.equalTo("participantKey", participantKey);
		} else if (!TextUtils.isEmpty(contestKey)) {
			query.equalTo("contestKey", contestKey);
		} else {
			Logger2.logInfo("PurchaseHistoryAdapter", "Warning all purchases loaded");
		}
		RealmResults results = query.findAll();
		return realm.copyFromRealm(results);
	}

	/**
	 * Clears the pending mark before reloading, so the rebuilt rows show the button enabled again.
	 */
	private void onPurchaseStatusChanged(BelsatroPurchaseData purchaseData) {
		pendingOrderIds.remove(purchaseData.getOrderID());
		Logger2.logDebug("PurchaseHistoryAdapter", "PurchaseStatus for[%s] isPurchased[%s]", purchaseData.getOrderID(), "acknowledged".equals(purchaseData.getStatus()));
		reloadOrders();
	}

	/**
	 * Both callbacks post to the main thread through WorkService, so the toast and the adapter
	 * changes happen there regardless of the calling thread; only a purchase result shows the
	 * toast.
	 */
	private final PurchaseCallback purchaseCallback = new PurchaseCallback() {
		@Override
		public void onPurchaseResult(BelsatroPurchaseData purchaseData, int resultCode, String resultMessage) {
			WorkService.runOnMain(() -> showToastAndRefresh(purchaseData));
		}

		@Override
		public void onPurchaseComplete(BelsatroPurchaseData purchaseData) {
			WorkService.runOnMain(() -> refreshPurchase(purchaseData));
		}

		private void showToastAndRefresh(BelsatroPurchaseData data) {
			Toast.makeText(BelsatroSettings.getContext(), R.string.purchase_result_message, Toast.LENGTH_LONG).show();
			PurchaseHistoryAdapter.this.onPurchaseStatusChanged(data);
		}
		private void refreshPurchase(BelsatroPurchaseData data) {
			PurchaseHistoryAdapter.this.onPurchaseStatusChanged(data);
		}
	};

	/**
	 * Besides the adapter rows, also resets the batch count and the partial and complete entry
	 * collections.
	 */
	@Override
	public void clearData() {
		expectedCount = 0;
		clearOrders();
		super.clearData();
	}

	/**
	 * Three status cases. "pending" and "purchased" show the vote count as text, hide the stars
	 * and offer the verify button. "unspecified" shows an unspecified label with an empty value
	 * and hides the button and stars. Any other status shows the star count and hides the button.
	 * Every branch sets the visibility of each view it touches, because holders are recycled.
	 */
	protected void bindOrderItem(PurchaseHistoryAdapter.PurchaseViewHolder viewHolder, int position, PurchaseHistoryAdapter.OrderItem item) {
		if (item == null) {
			return;
		}
		BelsatroContestParticipant participant = (BelsatroContestParticipant) item.getParticipant();
		BelsatroPurchaseData purchase = (BelsatroPurchaseData) item.getPurchase();

		PurchaseHistoryAdapter.PurchaseViewHolder.getOrderIdView(viewHolder).setText(purchase.getOrderID());

		PurchaseHistoryAdapter.PurchaseViewHolder.getTitleView(viewHolder).setText(participant.getTitle());
		PurchaseHistoryAdapter.PurchaseViewHolder.getStatusView(viewHolder).setText(localizeStatus(purchase.getStatus()));
		PurchaseHistoryAdapter.PurchaseViewHolder.getDateView(viewHolder).setText(BelsatroUtil.time().formatDateAndTime(purchase.getCreated()));
		PurchaseHistoryAdapter.PurchaseViewHolder.getVoteStars(viewHolder).setText(BelsatroUtil.text().formatNumber(purchase.getVoteCount()));
		boolean isPurchase = "pending".equals(purchase.getStatus()) || "purchased".equals(purchase.getStatus());
		boolean isSpecific = !"unspecified".equals(purchase.getStatus());
		// 0 is View.VISIBLE and 4 is View.INVISIBLE, so for settled statuses the row keeps its
		// space but is hidden.
		PurchaseHistoryAdapter.PurchaseViewHolder.getDetailsRow(viewHolder).setVisibility(isPurchase || !isSpecific ? 0 : 4);
		PurchaseHistoryAdapter.PurchaseViewHolder.getLabelView(viewHolder).setText(!isSpecific ? BelsatroSettings.getResourceString(R.string.label_unspecified) : BelsatroSettings.getResourceString(R.string.label_votes) + ":");
		int rippleLightColor = isPurchase ? BelsatroUtil.color().getColorFromResource(R.color.ripple_highlight) : BelsatroUtil.color().getColorFromResource(R.color.ripple_default);
		BelsatroUtil.view(((PurchaseViewHolder) viewHolder).itemView).setupRippleForeground(rippleLightColor, Color.BLACK);
		if (!isSpecific) {
			PurchaseHistoryAdapter.PurchaseViewHolder.getValueView(viewHolder).setText("");
			PurchaseHistoryAdapter.PurchaseViewHolder.getStatusView(viewHolder).setTextColor(BelsatroUtil.color().getColorFromResource(R.color.status_highlight));
			PurchaseHistoryAdapter.PurchaseViewHolder.getActionButton(viewHolder).setVisibility(View.GONE);
			PurchaseHistoryAdapter.PurchaseViewHolder.getVoteStars(viewHolder).setVisibility(View.GONE);
		} else if (isPurchase) {
			PurchaseHistoryAdapter.PurchaseViewHolder.getValueView(viewHolder).setText(String.valueOf(purchase.getVoteCount()));
			PurchaseHistoryAdapter.PurchaseViewHolder.getVoteStars(viewHolder).setVisibility(View.GONE);
			PurchaseHistoryAdapter.PurchaseViewHolder.getStatusView(viewHolder).setTextColor(BelsatroUtil.color().getColorFromResource(R.color.status_highlight));
			PurchaseHistoryAdapter.PurchaseViewHolder.getActionButton(viewHolder).setVisibility(View.VISIBLE);
		} else {
			PurchaseHistoryAdapter.PurchaseViewHolder.getVoteStars(viewHolder).setVisibility(View.VISIBLE);
			PurchaseHistoryAdapter.PurchaseViewHolder.getStatusView(viewHolder).setTextColor(BelsatroUtil.color().getColorFromResource(R.color.status_default));
			PurchaseHistoryAdapter.PurchaseViewHolder.getActionButton(viewHolder).setVisibility(View.GONE);
		}
		// The overlay shows only for purchasable statuses whose order ID is in pendingOrderIds;
		// every other row is reset to the idle button.
		PurchaseHistoryAdapter.PurchaseViewHolder.setActionState(viewHolder, isPurchase && pendingOrderIds.contains(item.getPurchase().getOrderID()));
		participant.getImageChooser().loadInto(PurchaseHistoryAdapter.PurchaseViewHolder.getParticipantImage(viewHolder));
	}

	/**
	 * Wires each holder's action button to onItemPurchaseClicked.
	 */
	@Override
	protected PurchaseViewHolder createItemViewHolder(ViewGroup parent, int position) {
		return new PurchaseViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.purchase_history_item, parent, false),
				this::onItemPurchaseClicked);
	}

	/**
	 * itemId is the hash assigned in addEntryToAdapter. An unknown ID only refreshes the list.
	 * setPurchaseManager must have been called before any click.
	 */
	public void onItemPurchaseClicked(long itemId) {
		PurchaseHistoryAdapter.OrderItem item =
				(PurchaseHistoryAdapter.OrderItem) getDataById(itemId);
		if (item != null) {
			// Marked before the verify call, so the refresh below already shows the progress
			// overlay for this row.
			pendingOrderIds.add(item.getPurchase().getOrderID());
			purchaseManager.verifyPurchase(item.getPurchase(), purchaseCallback);
		}
		notifyDataSetChanged();
	}

	// API

	public void setContestKey(String contestKey) {
		this.contestKey = contestKey;
	}

	public void setPurchaseManager(ShopCallbacks manager) {
		this.purchaseManager = manager;
	}

	/**
	 * Clears only the working state, not the adapter rows, so the current list stays on screen
	 * until the new batch is complete; the query runs asynchronously.
	 */
	public void reloadOrders() {
		clearOrders();
		BelsatroRealmHelper.read(realm -> queryPurchases(realm))
				.onResult(result -> addOrders(result))
				.runTransactionAsync();
	}

	/**
	 * Looks up all row views once; the adapter reaches them through the static accessors. Tapping
	 * the row toggles the order details, and the action button reports the row's item ID to the
	 * adapter's listener.
	 */
	static class PurchaseViewHolder extends RecyclerView.ViewHolder {
		private final PagedGridAdapter.ItemIdListener listener;

		private final TextView titleView;
		private final TextView dateView;
		private final BelsatroModifiableImageView participantImage;
		private final View detailsRow;
		private final TextView labelView;
		private final TextView valueView;
		private final TextView statusView;
		private final BelsatroVoteCountStar voteStars;
		private final View overlayView;
		private final Button actionButton;
		private final View expandView;
		private final TextView orderIdView;

		public PurchaseViewHolder(View v, PagedGridAdapter.ItemIdListener listener) {
			super(v);
			this.listener = listener;
			v.setOnClickListener(view -> toggleExpanded(view));

			titleView = v.findViewById(R.id.purchase_item_title);
			dateView = v.findViewById(R.id.purchase_item_date);
			participantImage = v.findViewById(R.id.purchase_item_image);

			labelView = v.findViewById(R.id.purchase_item_votes_label);
			// Label texts are fixed once here; bindOrderItem later replaces the votes label per
			// status.
			labelView.setText(BelsatroSettings.getResourceString(R.string.label_votes) + ":");
			detailsRow = v.findViewById(R.id.purchase_item_votes_row);
			valueView = v.findViewById(R.id.purchase_item_votes_value);

			TextView statusLbl = v.findViewById(R.id.purchase_item_status_label);
			statusLbl.setText(BelsatroSettings.getResourceString(R.string.label_status) + ":");
			statusView = v.findViewById(R.id.purchase_item_status);

			voteStars = v.findViewById(R.id.purchase_item_vote_star);

			overlayView = v.findViewById(R.id.purchase_item_progress);

			actionButton = v.findViewById(R.id.purchase_item_action_button);
			actionButton.setOnClickListener(view -> onActionClicked(view));

			TextView orderIdLbl = v.findViewById(R.id.purchase_item_order_id_label);
			orderIdLbl.setText(BelsatroSettings.getResourceString(R.string.label_order_id) + ":");

			expandView = v.findViewById(R.id.purchase_item_order_details);
			orderIdView = v.findViewById(R.id.purchase_item_order_id);
		}

		// Access

		static BelsatroModifiableImageView getParticipantImage(PurchaseHistoryAdapter.PurchaseViewHolder holder) {
			return holder.participantImage;
		}

		static View getDetailsRow(PurchaseHistoryAdapter.PurchaseViewHolder holder) {
			return holder.detailsRow;
		}

		static TextView getLabelView(PurchaseHistoryAdapter.PurchaseViewHolder holder) {
			return holder.labelView;
		}

		static TextView getDateView(PurchaseHistoryAdapter.PurchaseViewHolder holder) {
			return holder.dateView;
		}

		static TextView getStatusView(PurchaseHistoryAdapter.PurchaseViewHolder holder) {
			return holder.statusView;
		}

		static TextView getOrderIdView(PurchaseHistoryAdapter.PurchaseViewHolder holder) {
			return holder.orderIdView;
		}

		static TextView getTitleView(PurchaseHistoryAdapter.PurchaseViewHolder holder) {
			return holder.titleView;
		}

		static TextView getValueView(PurchaseHistoryAdapter.PurchaseViewHolder holder) {
			return holder.valueView;
		}

		static Button getActionButton(PurchaseHistoryAdapter.PurchaseViewHolder holder) {
			return holder.actionButton;
		}

		static BelsatroVoteCountStar getVoteStars(PurchaseHistoryAdapter.PurchaseViewHolder holder) {
			return holder.voteStars;
		}

		/**
		 * Lets the adapter switch a row between the idle and in-progress button states.
		 */
		static void setActionState(PurchaseHistoryAdapter.PurchaseViewHolder holder, boolean pending) {
			holder.updateActionState(pending);
		}

		private void toggleExpanded(View v) {
			boolean expanded = expandView.getVisibility() == View.VISIBLE;
			expandView.setVisibility(expanded ? View.GONE : View.VISIBLE);
		}

		/**
		 * While pending, the button is disabled and blank and the progress overlay covers it;
		 * otherwise it shows the verify text.
		 */
		private void updateActionState(boolean pending) {
			actionButton.setEnabled(!pending);
			overlayView.setVisibility(pending ? View.VISIBLE : View.GONE);

			if (pending) {
				actionButton.setText("");
			} else {
				actionButton.setText(R.string.action_verify);
			}
		}

		// Listener callbacks

		public void onActionClicked(View v) {
			// Forwards the holder's item ID, which onItemPurchaseClicked resolves with
			// getDataById.
			listener.onItemId(getItemId());
		}
	}

	/**
	 * Adapts compareEntries to the raw-typed orderList used in addEntryToAdapter.
	 */
	private final Comparator orderComparator = (entry1, entry2) -> compareEntries((OrderItem) entry1, (OrderItem) entry2);

	/**
	 * Every data row is an OrderItem, so the casts hold for items appended in addEntryToAdapter.
	 */
	@Override
	protected void bindItemViewHolder(RecyclerView.ViewHolder holder, int position, Object data) {
		bindOrderItem((PurchaseViewHolder) holder, position, (OrderItem) data);
	}
}
