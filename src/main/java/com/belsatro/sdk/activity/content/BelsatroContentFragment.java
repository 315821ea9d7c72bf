/*
 * Base screen for content shown inside BelsatroScreenActivity. It funnels button clicks into
 * overridable hooks, lets subclasses switch the host between loading and content phases, and
 * builds error screens. Most helpers look up the host through getActivity and do nothing, or
 * return null, when the host is another kind of activity. The framework's updateContent is sealed
 * here and forwarded to the abstract BelsatroScreenActivity overload with a non-null Bundle.
 * Network errors become an ErrorFragment placed on top, whose texts depend on connectivity and the
 * response code.
 */
package com.belsatro.sdk.activity.content;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.BelsatroBaseActivity;
import com.belsatro.sdk.activity.BelsatroBaseFragment;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.view.toolbar.BelsatroToolbar;

/**
 * Base for the screens shown inside a BelsatroScreenActivity. It routes clicks to no-op hooks and
 * adds the shared error handling.
 */
public abstract class BelsatroContentFragment extends BelsatroBaseFragment implements BelsatroScreenActivity.BelsatroContentListener {
    /**
     * Ready-made click listeners for layouts. Each ignores the clicked view and calls onOkClick or
     * onCancelClick, which do nothing unless a subclass overrides them.
     */
    protected final View.OnClickListener onOkClick = (v) -> dispatchOkClick(v);
    protected final View.OnClickListener onCancelClick = (v) -> dispatchCancelClick(v);

    private void dispatchOkClick(View view) {
        onOkClick();
    }

    private void dispatchCancelClick(View view) {
        onCancelClick();
    }

    @Override
    public void onOkClick() { }

    @Override
    public void onCancelClick() { }

    @Override
    public void onCloseClick() { }

    @CallSuper
    @Override
    public void onDestroy() {
        d("onDestroy");
        // Unregistering before super.onDestroy keeps the host from calling back into a fragment
        // that is being torn down.
        removeContentListener();
        super.onDestroy();
    }

    private void removeContentListener() {
        FragmentActivity activity = getActivity();
        if (activity instanceof BelsatroScreenActivity) {
            d("removing content listener");
            ((BelsatroScreenActivity) activity).removePopupListener(this);
        }
    }

    /**
     * Returns null, and logs a warning, when the fragment is detached or hosted by any other
     * activity, so callers must check the result.
     */
    protected BelsatroScreenActivity getScreenActivity() {
        FragmentActivity activity = getActivity();
        if (activity instanceof BelsatroScreenActivity) {
            return (BelsatroScreenActivity) activity;
        }
        w("BelsatroContentFragment attached to other than BelsatroScreenActivity!");
        return null;
    }

    protected void pressBack() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.onBackPressed();
        }
    }

    public final void startContentPhase() {
        FragmentActivity activity = getActivity();
        if (activity instanceof BelsatroScreenActivity) {
            ((BelsatroScreenActivity) activity).startContentPhase();
        }
    }

    public final void startLoadingPhase() {
        FragmentActivity activity = getActivity();
        if (activity instanceof BelsatroScreenActivity) {
            ((BelsatroScreenActivity) activity).startLoadingPhase();
        }
    }

    public BelsatroToolbar getToolbar() {
        FragmentActivity activity = getActivity();
        if (activity instanceof BelsatroScreenActivity) {
            return ((BelsatroScreenActivity) activity).getToolbar();
        }
        return null;
    }

    public void invokeError(ErrorFragment.FragmentError error) {
        // Without a context the fragment is detached, and no error screen is added.
        if (getContext() == null) return;
        ErrorFragment ef = new ErrorFragment();
        ef.setError(error);
        addOnTop(ef, false);
    }

    /**
     * Passing -1 matches no listed code, so with a connection the error gets the generic title
     * plus the download-failed description.
     */
    public void invokeNetworkError() {
        invokeNetworkError(-1);
    }

    public void invokeNetworkError(int responseCode) {
        if (getContext() == null) return;
        // The refresh action reruns updateContent, and the close action returns the host to the
        // content phase.
        ErrorFragment.FragmentError error = new ErrorFragment.FragmentError()
                .setRefreshAction(BelsatroContentFragment.this::updateContent)
                .setCloseAction(BelsatroContentFragment.this::startContentPhase);

        setErrorTexts(error, responseCode);

        invokeError(error);
    }

    public void setErrorTexts(ErrorFragment.FragmentError error, int responseCode) {
        // Without a connection the response code is ignored and the no-internet texts are used.
        // With a connection, 401, 504, 408, 403 and -4 give only the generic title. 404 and 410
        // give the download-failed title with the does-not-exist description. Any other code gets
        // the generic title with the download-failed description.
        if (BelsatroUtil.api().hasInternetConnection()) {
            switch (responseCode) {
                case 401:
                case 504:
                case -4:
                case 408:
                    error.setTitle(BelsatroSettings.getString(R.string.belsatro_generic_error));
                    break;

                case 403:
                    error.setTitle(BelsatroSettings.getString(R.string.belsatro_generic_error));
                    break;

                case 410:
                    error.setTitle(BelsatroSettings.getString(R.string.belsatro_content_download_failed))
                            .setDescription(BelsatroSettings.getString(R.string.belsatro_content_does_not_exist));
                    break;

                case 404:
                    error.setTitle(BelsatroSettings.getString(R.string.belsatro_content_download_failed))
                            .setDescription(BelsatroSettings.getString(R.string.belsatro_content_does_not_exist));
                    break;

                default:
                    error.setTitle(BelsatroSettings.getString(R.string.belsatro_generic_error))
                            .setDescription(BelsatroSettings.getString(R.string.belsatro_content_download_failed));
                    break;
            }
        } else {
            error.setTitle(BelsatroSettings.getString(R.string.belsatro_no_internet_connection))
                    .setDescription(BelsatroSettings.getString(R.string.belsatro_check_your_connection));
        }
    }

    /**
     * Defaults to false; subclasses override it to return true.
     */
    protected boolean allowOrientationReset() {
        return false;
    }

    @Override
    protected final void updateContent(@NonNull BelsatroBaseActivity activity, View view, @Nullable Bundle data) {
        // Hosts other than BelsatroScreenActivity never reach the subclass's updateContent.
        if (activity instanceof BelsatroScreenActivity) {
            // A null Bundle is replaced by an empty one, so subclass implementations can rely on
            // the @NonNull data argument.
            if (data == null) {
                w("BelsatroContentFragment.updateContent(): data Bundle is null");
                data = new Bundle();
            }
            updateContent((BelsatroScreenActivity) activity, data);
        }
    }

    /**
     * Returns Boolean rather than boolean so that null is available besides true and false; this
     * base returns null.
     */
    protected Boolean isSwipeToClose() {
        return null;
    }

    protected abstract void updateContent(@NonNull BelsatroScreenActivity activity, @NonNull Bundle data);

    @Override
    public void onPopupActivityResult(int requestCode, int resultCode, Intent data) { }
}
