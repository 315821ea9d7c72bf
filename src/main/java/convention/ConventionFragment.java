/*
 * Loads a convention and shows it in a BelsatroConventionView, with the key taken from the
 * "intent_convention_key" argument. onCreateView inflates the layout and enters the loading phase.
 * updateContent then chooses a source. An empty or "test" key builds test data and reads the
 * "test" record from Realm asynchronously. Any other key goes through the cached convention
 * loader. Both paths hand the data to the view and start the content phase after 300 ms. Back
 * presses go to the view's top controls, and pausing schedules convention notifications.
 */
package convention;

import com.belsatro.sdk.R;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import util.BackHandler;
import util.BackHandlers;
import util.StringUtils;

import com.belsatro.sdk.activity.content.BaseContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.convention.BelsatroConventionView;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.convention.BelsatroConventionData;
import com.belsatro.sdk.db.realm.model.convention.TestConventionDataCreator;
import com.belsatro.sdk.service.notifications.NotificationHelper;

import io.realm.Realm;

import app.resources2.CacheHelpers;
import app.resources2.ResourceIds;

public class ConventionFragment extends BaseContentFragment implements BackHandler {

	private BelsatroConventionView conventionView;

	/**
	 * Returns null when the fragment has no arguments, so callers treat a missing bundle the same
	 * as a missing key.
	 */
	private String getConventionKey() {
		Bundle arguments = getArguments();
		return arguments != null ? arguments.getString("intent_convention_key") : null;
	}

	/**
	 * The view still receives the data when it is null, and the content phase still starts, so a
	 * failed load shows an empty convention rather than staying in loading.
	 */
	private void onConventionLoaded(BelsatroConventionData data) {
		logVerbose( "loadConventionData): %s", data != null ? data.getKey() : "null");

		conventionView.setConvention(data);
		startContentPhaseWithDelay2(300L);
	}

	/**
	 * Always looks up the record keyed "test", whatever the argument key is, and takes the first
	 * match.
	 */
	private static BelsatroConventionData queryConventionData(Realm realm) {
		BelsatroConventionData conventionData = realm
				.where(BelsatroConventionData.class)
				.equalTo("key", "test")
				.findFirst();
		// copyFromRealm detaches the record so the view can keep using it after the read
		// transaction closes; no match yields null.
		return conventionData != null ? realm.copyFromRealm(conventionData) : null;
	}


	private void applyConventionData(BelsatroConventionData conventionData) {
		conventionView.setConvention(conventionData);
		startContentPhaseWithDelay2(300L);
	}

	/**
	 * Reads only when the creator reports true; otherwise nothing in this class leaves the loading
	 * phase.
	 */
	private void loadTestConvention(boolean created) {
		if (created) {
			BelsatroRealmHelper.read(realm -> queryConventionData(realm))
					.onResult(conventionData -> applyConventionData(conventionData))
					.runTransactionAsync();
		}
	}

	private void loadConventionFromServer() {
		String conventionKey = getConventionKey();
		// The "test" fallback is not reached from updateContent, which only calls this with a
		// non-empty key other than "test".
		CacheHelpers.conventionLoader(!StringUtils.isNullOrEmpty(conventionKey) ? conventionKey : "test")
				.setDataListener(result -> onConventionLoaded((BelsatroConventionData) result)).refresh();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                   Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_convention, container, false);

		conventionView = (BelsatroConventionView) findViewById2(R.id.convention_view);

		startLoadingPhase2();
		notifyViewCreated();

		return rootView;
	}

	@Override
	protected void updateContent(BelsatroScreenActivity activity, Bundle arguments) {
		String conventionKey = getConventionKey();
		// Null, "" and "test" all take the local test-data path instead of the server loader.
		if (StringUtils.isNullOrEmpty(conventionKey) || "test".equals(conventionKey)) {
			TestConventionDataCreator.createTestData("test", created -> loadTestConvention(created));
			return;
		}
		loadConventionFromServer();
	}


	@Override
	public void onPause() {
		super.onPause();
		// Runs on every pause, after the base class has handled it.
		NotificationHelper.scheduleConventionNotifications();
	}

	@Override
	public boolean canHandleBack() {
		return BackHandlers.defaultHandle(this);
	}

	@Override
	public boolean handleBack() {
		// Returns whatever the view reports about dismissing its top controls, so the back press
		// is consumed only when something was closed.
		return conventionView.dismissTopControls();
	}
}
