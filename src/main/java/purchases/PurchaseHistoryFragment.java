/*
 * Shows a contest's purchase history as a list backed by PurchaseHistoryAdapter, with an optional
 * contest header on top. onCreateView gives the adapter the shop manager inherited from
 * ShopStatusFragment. It finishes the host when that manager is null; otherwise it enters the
 * loading phase. updateContent reads the contest key, loads the header once and reloads that
 * contest's orders. Message 51 reloads the orders again. The content phase starts only from
 * showContestHeader.
 */
package purchases;

import com.belsatro.sdk.R;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.util.view.image.BelsatroParallaxImageView;

import app.core.BelsatroSettings;

import app.resources2.CacheHelpers;
import app.resources2.ResourceIds;

import app.shop2.ShopStatusFragment;

public class PurchaseHistoryFragment extends ShopStatusFragment {

	private final PurchaseHistoryAdapter adapter = new PurchaseHistoryAdapter();

	private View headerView;

	private BelsatroParallaxImageView parallaxImage;
	private TextView titleView;
	private RecyclerView recyclerView;

	public PurchaseHistoryFragment() {
		setLogTag("PurchaseHistoryFragment");
	}

	/**
	 * A null contest still ends the loading phase, so the screen shows the orders without a
	 * header.
	 */
	private void showContestHeader(BelsatroContestData contest) {
		if (contest == null) {
			logInfo("Contest data is null");
			startContentPhase2();
			return;
		}
		// Inflated against the recycler for layout parameters but not attached, because the
		// adapter adds it as a full-width row.
		headerView = LayoutInflater.from(getContext())
				.inflate(R.layout.contest_header, recyclerView, false);

		parallaxImage = headerView.findViewById(R.id.contest_header_image);
		Resources resources = BelsatroSettings.getContext().getResources();
		parallaxImage.setParallaxTopOffset(resources.getDimensionPixelSize(R.dimen.header_top_offset));
		// Uses half the dimension; for example, a 200 px dimension gives a parallax of 100.
		parallaxImage.setParallax(resources.getDimensionPixelSize(R.dimen.header_parallax) / 2);

		titleView = headerView.findViewById(R.id.contest_header_title);
		titleView.setText(contest.getTitle());

		contest.getImageChooser().loadInto(parallaxImage);

		// Position 0 puts the header above every order row.
		adapter.insertFullWidthViewAt(0, headerView);
		adapter.notifyDataSetChanged();

		startContentPhase2();

		logVerbose( "Contest header added");
	}

	private void loadContestHeader(String contestKey) {
		// The headerView check keeps repeated updateContent calls from inserting a second header.
		// With an empty key this returns early, and nothing in this class then starts the content
		// phase.
		if (TextUtils.isEmpty(contestKey) || headerView != null) {
			logInfo("Not loading contest header");
			return;
		}

		CacheHelpers.contestLoader(contestKey)
				.setDataListener(result -> showContestHeader((BelsatroContestData) result))
				.refresh();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.fragment_purchase_history, container, false);

		// The adapter receives the manager before the null check; when it is null, the host is
		// finished and loading never starts.
		adapter.setPurchaseManager(super.shopManager);
		recyclerView = (RecyclerView) findViewById2(R.id.purchase_history_recycler);
		recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
		recyclerView.setAdapter(adapter);

		if (super.shopManager == null) {
			logDebug( "Unable to open shop, ShopManager is null");
			finishHost();
			return rootView;
		}

		startLoadingPhase2();
		adapter.setLoading(true);
		notifyViewCreated();

		return rootView;
	}

	@Override
	protected void updateContent(BelsatroScreenActivity activity, Bundle arguments) {
		// Expects a non-null arguments bundle; the same key drives both the header and the order
		// query.
		String contestKey = arguments.getString("intent_contest_key");

		loadContestHeader(contestKey);

		adapter.setContestKey(contestKey);
		adapter.reloadOrders();
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
			// Reload the purchase history
			case 51:
				adapter.reloadOrders();
				break;
		}
		// Every message, including 51, is also passed to the base class, and its return value is
		// returned.
		return super.handleMessage(msg);
	}

}
