/*
 * Base class for content screens shown inside a BelsatroScreenActivity. onBaseViewCreated calls
 * the subclass's updateContent with a non-null Bundle, and the helpers pass phase changes,
 * right-button settings and closing on to the host activity. Errors flow from
 * checkConnectionAndRetry to checkConnection. checkConnection asks BelsatroUtil about
 * connectivity, showErrorFor then picks the texts from that answer and the status code, and
 * showErrorCard adds a MessageCardFragment and starts the content phase. In onDestroy the fragment
 * removes itself as a content listener of its host.
 */
package com.belsatro.sdk.activity.content;

import com.belsatro.sdk.R;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import app.core.BelsatroSettings;
import app.resources2.StringRes;
import app.ui2.BaseActivity;
import app.ui2.BaseFragment;

import com.belsatro.sdk.db.realm.model.app.BelsatroNavigationData;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.view.navigation.NavigationButtonConfig;

import java.net.HttpURLConnection;

/**
 * Base for content screens. Most helpers act only when the host is a BelsatroScreenActivity; in
 * any other host they log or do nothing.
 */
public abstract class BaseContentFragment extends BaseFragment implements BelsatroScreenActivity.ContentListener {

	/**
	 * The left button runs onOk and the right button runs onCancel. Both are empty here, so a
	 * click does nothing unless a subclass overrides them.
	 */
	protected final View.OnClickListener leftClickListener = this::handleLeftClick;
	protected final View.OnClickListener rightClickListener = this::handleRightClick;

	/**
	 * Used as the secondary action of the error card built in checkConnectionAndRetry. commitNow
	 * applies the show synchronously, so notifyViewCreated runs only after the fragment is visible
	 * again.
	 */
	private static void retryContent(BaseContentFragment fragment) {
		// The error card hid this fragment (addFragment), which shows again for the reload.
		fragment.getParentFragmentManager().beginTransaction().show(fragment).commitNow();
		fragment.notifyViewCreated();
	}

	private void handleLeftClick(View view) {
		onOk();
	}

	private void handleRightClick(View view) {
		onCancel();
	}

	/**
	 * success is the connectivity answer. Null and false both select the no-connection texts, and
	 * only a true answer looks at the status code.
	 */
	private void showErrorFor(MessageCardFragment.MessageCardBuilder builder, int statusCode, Boolean success) {
		// check status code
		if (success != null && success) {
			switch (statusCode){
				// -4 takes the same branch as 401 and 408: only the title is set, so the builder
				// keeps whatever message it already had.
				case -4:
				case HttpURLConnection.HTTP_UNAUTHORIZED:
				case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
					builder.setTitle(BelsatroSettings.getResourceString(R.string.errorTitle));
					break;
				case HttpURLConnection.HTTP_NOT_FOUND:
					builder.setTitle(BelsatroSettings.getResourceString(R.string.errorText))
							.setMessage(BelsatroSettings.getResourceString(R.string.errorDetail));
					break;
				// 410 gets exactly the same texts as 404: errorText as the title and errorDetail
				// as the message.
				case HttpURLConnection.HTTP_GONE:
					builder.setTitle(BelsatroSettings.getResourceString(R.string.errorText))
							.setMessage(BelsatroSettings.getResourceString(R.string.errorDetail));
					break;
				case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
				case HttpURLConnection.HTTP_FORBIDDEN:
					builder.setTitle(BelsatroSettings.getResourceString(R.string.errorTitle));
					break;
				// Any other code, for example 500, gets errorTitle as the title and errorText as
				// the message.
				default:
					builder.setTitle(BelsatroSettings.getResourceString(R.string.errorTitle))
							.setMessage(BelsatroSettings.getResourceString(R.string.errorText));
			}
		} else {
			builder.setTitle(BelsatroSettings.getResourceString(R.string.noConnectionTitle))
				   .setMessage(BelsatroSettings.getResourceString(R.string.noConnectionMessage));
		}

		// Reached in every branch, so each connectivity check ends with a card being shown.
		showErrorCard(builder);
	}

	/**
	 * Only a BelsatroScreenActivity keeps content listeners, so for any other host, or when
	 * detached, there is nothing to remove.
	 */
	private void unregisterContentListener() {
		FragmentActivity act = getActivity();
		if(act instanceof BelsatroScreenActivity) {
			logVerbose("removing content listener");
			((BelsatroScreenActivity) act).removeContentListener(this);
		}
	}

	/* Content API methods */

	protected void addActivityItem(NavigationButtonConfig config) {
		// When the host is not a screen activity, getScreenActivity logs this and returns null,
		// and the button config is dropped.
		BelsatroScreenActivity activity = getScreenActivity();
		if (activity == null) {
			return;
		}

		activity.setRightButton(config);
	}

	protected void dismissContent() {
		BelsatroScreenActivity activity = getScreenActivity();
		if (activity != null) {
			activity.closeWithAnimation();
		} else {
			// Outside a BelsatroScreenActivity the host is finished without the close animation.
			finishHost();
		}
	}

	/**
	 * getActivity is null when the fragment is detached, and that also fails the instanceof test,
	 * so a detached fragment gets null and an info log.
	 */
	protected BelsatroScreenActivity getScreenActivity() {
		FragmentActivity activity = getActivity();
		if (activity instanceof BelsatroScreenActivity) {
			return (BelsatroScreenActivity) activity;
		}

		logInfo("BelsatroContentFragment attached to other than BelsatroScreenActivity!");
		return null;
	}

	/**
	 * Subclasses fill their screen here. The Bundle they get is the savedInstanceState that
	 * onBaseViewCreated received, not the fragment arguments.
	 */
	protected abstract void updateContent(BelsatroScreenActivity activity, Bundle data);

	/**
	 * Gives a fragment made for a navigation frame the screen's arguments before it is shown.
	 */
	public void applyArguments(Bundle arguments) {
		setArguments(arguments);
	}

	/**
	 * A fragment without a context shows nothing. Otherwise the card is added, and then
	 * startContentPhase2 asks the host to begin its content phase.
	 */
	public void showErrorCard(MessageCardFragment.MessageCardBuilder builder) {
		if (getContext() == null)
			return;

		MessageCardFragment fragment = new MessageCardFragment();
		fragment.setModel(builder);

		addFragment(fragment, false);
		startContentPhase2();
	}

	public void checkConnectionAndRetry(int statusCode) {
		if (getContext() == null)
			return;

		// On the card, the primary action goes back and the secondary action reloads this fragment
		// through retryContent.
		checkConnection(new MessageCardFragment.MessageCardBuilder().setSecondaryAction(() -> retryContent(this)).setPrimaryAction(this::goBack), statusCode);
	}

	@Override
	public void onClose() {
	}

	@Override
	public void onCancel() {
	}

	@Override
	public void onResult2(int requestId, int resultCode, Intent data) {
	}

	@Override
	public void onOk() {
	}

	/* Fragment life cycle overrides */

	@Override
	public void onDestroy() {
		logVerbose("onDestroy");
		// The fragment removes itself from the activity's listeners before super.onDestroy, so the
		// activity holds no reference to a destroyed fragment.
		unregisterContentListener();
		super.onDestroy();
	}


	/* Protected and private helpers */

	protected void goBack() {
		// When detached, getActivity is null and back navigation is skipped.
		Activity activity = getActivity();
		if (activity != null) {
			activity.onBackPressed();
		}
	}

	@Override
	protected final void onBaseViewCreated(BaseActivity activity, View v, Bundle savedInstanceState) {
		// updateContent runs only inside a BelsatroScreenActivity. It never receives null: a
		// missing Bundle is replaced by an empty one.
		if(activity instanceof BelsatroScreenActivity) {
			if(savedInstanceState == null) {
				logInfo("BelsatroContentFragment.updateContent(): data Bundle is null");
				savedInstanceState = new Bundle();
			}
			updateContent((BelsatroScreenActivity) activity, savedInstanceState);
		}
	}

	public void checkConnection(MessageCardFragment.MessageCardBuilder builder, int statusCode) {
		// The callback's value is cast to Boolean, and showErrorFor reads null the same as false.
		BelsatroUtil.api().hasInternetConnection(value -> showErrorFor(builder, statusCode, (Boolean) value));
	}

	protected void shareData(BaseActivity activity, BelsatroNavigationData navigationData) {
		// The share button is set only for a screen-activity host with non-null navigation data.
		// Any other case returns without changes.
		if (!(activity instanceof BelsatroScreenActivity) || navigationData == null)
			return;

		((BelsatroScreenActivity) activity).setRightButton(NavigationButtonConfig.create("share")
																  .setImageResource(R.drawable.shareIcon)
																  .setTitle(BelsatroSettings.getResourceString(R.string.shareTitle))
																  .setNavigationData(navigationData));
	}

	/**
	 * This and the two phase methods below differ only in the activity method they call. Each one
	 * logs "no activity available" when the host is not a screen activity, and that includes a
	 * detached fragment.
	 */
	public void startContentPhase2() {
		logVerbose("startContentPhase()");
		FragmentActivity activity = getActivity();

		if (activity instanceof BelsatroScreenActivity) {
			((BelsatroScreenActivity) activity).startContentPhase3();
			return;
		}

		logInfo("no activity available");
	}

	public void startContentPhaseWithDelay2(long delay) {
		logVerbose("startContentPhaseWithDelay(%d)", delay);
		FragmentActivity activity = getActivity();

		if (activity instanceof BelsatroScreenActivity) {
			((BelsatroScreenActivity) activity).startContentPhaseDelayed(delay);
			return;
		}

		logInfo("no activity available");
	}

	public void startLoadingPhase2() {
		logVerbose("startLoadingPhase()");
		FragmentActivity activity = getActivity();

		if (activity instanceof BelsatroScreenActivity) {
			((BelsatroScreenActivity) activity).startLoadingPhase3();
			return;
		}

		logInfo("no activity available");
	}
}
