/*
 * Abstract fragment base that connects a fragment to its BaseActivity host's back handling, to the
 * shared event bus and logging, and provides helpers for swapping fragments. onAttach and onDetach
 * register and unregister subclasses that implement BackHandler with the host, onCreate joins the
 * event bus and measures the window, and onDestroy leaves the bus. addFragment and replaceFragment
 * work on the parent fragment manager, hiding this fragment and removing its siblings in the same
 * container, while showFragment replaces into a child container through the child manager.
 * Host-specific calls go through getBelsatroActivity or an instanceof check on
 * BelsatroScreenActivity, so any other host turns them into no-ops.
 */
package app.ui2;

import com.belsatro.sdk.R;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager2.widget.ViewPager2;

import events.EventBus;
import events.WorkService;
import app.core.BelsatroSettings;
import app.font.FontManager;
import app.log.Logger2;
import app.request.ApiService;
import util.BackHandler;
import util.StringUtils;

import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.service.image.ImageLoader;
import com.belsatro.sdk.util.engine.BelsatroUtil;

public abstract class BaseFragment extends Fragment implements Handler.Callback {

    /**
     * Defaults to the runtime subclass's simple name; setLogTag replaces it.
     */
    private String logTag = getClass().getSimpleName();
    private boolean animateTransition = true;

    /**
     * Cleared in onDetach and read by findViewById2, applyFragmentFont and notifyViewCreated, so
     * those calls depend on it being set.
     */
    protected View rootView;
    protected final WorkService taskRunner = WorkService.get();
    protected final EventBus eventBus = EventBus.getInstance();
    protected final ImageLoader imageLoader = ImageLoader.getInstance();
    protected final ApiService dataManager = ApiService.getInstance();

    /**
     * Measured once in onCreate and not updated afterwards.
     */
    protected int windowWidth;
    protected int windowHeight;
    protected boolean resumed = false;

    /**
     * Subclass hook that only notifyViewCreated invokes. It receives the host, rootView and
     * getArguments() as the saved state.
     */
    protected abstract void onBaseViewCreated(BaseActivity activity, View view, Bundle savedInstance);

    /**
     * Each log helper passes a fixed level to Logger2.log: 0 here, 1 for debug, 2 for info and 3
     * for warn.
     */
    protected void logVerbose(String message, Object... params) {
        Logger2.log(null, logTag, message, 0, Logger2.isEnabled(), params);
    }

    protected void logDebug(String message, Object... params) {
        Logger2.log(null, logTag, message, 1, Logger2.isEnabled(), params);
    }

    protected void logDebugThrowable(Throwable throwable, String message, Object... params) {
        Logger2.log(throwable, logTag, message, 1, Logger2.isEnabled(), params);
    }

    protected void logInfoThrowable(Throwable throwable, String message, Object... params) {
        Logger2.log(throwable, logTag, message, 2, Logger2.isEnabled(), params);
    }

    /**
     * Registers as back handler only when the host is a BaseActivity; onDetach removes it under the same
     * check.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        BaseActivity activity = getBelsatroActivity();
        // A subclass takes part in back handling just by implementing BackHandler;
        // getBelsatroActivity logs and returns null for any other host.
        if (activity != null && (this instanceof BackHandler)) {
            activity.addBackPressListener((BackHandler) this);
        }
    }

    /**
     * Event bus registration here is paired with removal in onDestroy. Window size is read through the
     * app context from BelsatroSettings, not the host.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        eventBus.addCallback(this);
        windowWidth = BelsatroUtil.view().getWindowWidth(BelsatroSettings.getContext());
        windowHeight = BelsatroUtil.view().getWindowHeight(BelsatroSettings.getContext());
    }

    @Override
    public void onDestroy() {
        eventBus.removeCallback(this);
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        // rootView is dropped before unregistering, so findViewById2 throws from this point on.
        rootView = null;
        BaseActivity activity = getBelsatroActivity();
        if (activity != null && (this instanceof BackHandler)) {
            activity.removeBackPressListener((BackHandler) this);
        }
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
    }

    protected final void addFragment(Fragment fragment, boolean addToBackstack) {
        // Always animated; use addFragmentInternal directly to add without animations.
        addFragmentInternal(fragment, addToBackstack, true);
    }

    /**
     * Does nothing without a host or when isAdded() is false. If getParentFragmentManager() throws, the error is logged and
     * nothing is changed.
     */
    protected final void addFragmentInternal(Fragment fragment, boolean addToBackstack, boolean animationEnabled) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // If the fragment is not added, the call returns without building a transaction or logging
        // anything.
        if (isAdded()) {
            FragmentManager parentFragmentManager = null;
            try {
                parentFragmentManager = getParentFragmentManager();
            } catch (IllegalStateException e) {
                logInfoThrowable(e, "Unable to addOnTop parent fragment manager error");
                return;
            }
            FragmentTransaction t = parentFragmentManager.beginTransaction();
            if (animationEnabled) {
                t.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.popEnter, R.anim.popExit);
            }
            // This fragment gets hide(); every other fragment with the same container id getId() gets
            // remove(), leaving the new fragment on top.
            t.hide(this);

            for (Fragment frag : parentFragmentManager.getFragments()) {
                // Compares container ids: getId() of a fragment added to a container is that
                // container's view id, so this selects the siblings sharing this fragment's
                // container.
                if (frag != null && (frag.getId() == getId()) && frag != this) {
                    t.remove(frag);
                }
            }

            if (fragment != null) {
                // Looks up the container view in the activity by this fragment's id, which is how
                // the pager listener below is attached.
                View views = activity.findViewById(getId());
                t.add(getId(), fragment, fragment.getClass().getSimpleName());

                if (views instanceof ViewGroup) {
                    attachHierarchyListener(fragment, (ViewGroup) views);
                }
            }

            // With a back stack entry the commit is commit(); otherwise commitNow(). A null fragment still
            // commits the changes to existing fragments.
            if (fragment != null && addToBackstack) {
                t.addToBackStack(fragment.getClass().getSimpleName());
                t.commit();
            } else {
                t.commitNow();
            }
        }
    }

    /**
     * rootView is null before it is set and after onDetach, so call only while the view exists.
     */
    protected final <T extends View> T findViewById2(int id) {
        return rootView.findViewById(id);
    }

    // Once the fragment's view is added to a pager, updates its layout params and stops listening.
    protected final void attachHierarchyListener(Fragment fragment, ViewGroup container) {
        // Without braces, the if guards only the listener registration, so containers other than
        // ViewPager or ViewPager2 are left unchanged.
        if (container instanceof androidx.viewpager.widget.ViewPager || container instanceof ViewPager2)
            container.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
                @Override
                public void onChildViewAdded(View parent, View child) {
                    View fragmentHostView = fragment.getView();
                    // Reacts only to the new fragment's own view; any other added child is ignored
                    // and the listener stays installed.
                    if (fragmentHostView == child) {
                        ViewGroup.LayoutParams layoutParams = child.getLayoutParams();
                        if (layoutParams instanceof androidx.viewpager.widget.ViewPager.LayoutParams) {
                            androidx.viewpager.widget.ViewPager.LayoutParams lp = (androidx.viewpager.widget.ViewPager.LayoutParams) layoutParams;
                            // isDecor on ViewPager.LayoutParams is set before the params are
                            // applied again to the child.
                            lp.isDecor = true;
                            child.setLayoutParams(lp);
                        } else if (layoutParams != null) {
                            // Applying the existing params again requests a new layout for the
                            // child.
                            child.setLayoutParams(layoutParams);
                        }
                        // Removing the listener after the first match makes it one-shot. It also
                        // replaces any hierarchy listener that was set on the container.
                        container.setOnHierarchyChangeListener(null);
                    }
                }

                @Override
                public void onChildViewRemoved(View parent, View child) {
                }
            });
    }

    protected void finishHost() {
        Activity host = getActivity();
        if (host != null) {
            // Finishes through finishAfterTransition, so a running activity transition can play
            // out first; with no host this does nothing.
            host.finishAfterTransition();
        }
    }

    @Override
    public boolean handleMessage(Message msgs) {
        // Returns false for every message, so this fragment handles none.
        return false;
    }

    protected BaseActivity getBelsatroActivity() {
        androidx.fragment.app.FragmentActivity host = getActivity();
        // Logs at info level on every call where the host is not a BaseActivity, including the
        // calls from onAttach, onDetach and isActivityResumed.
        if (host instanceof BaseActivity) {
            return (BaseActivity) host;
        }

        if (host != null) {
            logInfo("BelsatroBaseFragment attached to other than BelsatroBaseActivity! [%s]", host.getClass().getSimpleName());
        } else {
            logInfo("BelsatroBaseFragment attached to null activity?");
        }
        return null;
    }

    protected void logInfo(String message, Object... params) {
        Logger2.log(null, logTag, message, 2, Logger2.isEnabled(), params);
    }

    protected void logWarn(String message, Object... params) {
        Logger2.log(null, logTag, message, 3, Logger2.isEnabled(), params);
    }

    protected boolean isActivityResumed() {
        BaseActivity activity = getBelsatroActivity();
        // With no BaseActivity host, the fragment is reported as not resumed.
        if (activity == null) {
            return false;
        }
        return activity.isActivityResumed();
    }

    protected boolean popBackStack() {
        BaseActivity activity = getBelsatroActivity();
        if (activity != null && isAdded()) {
            // Uses the host activity's support fragment manager, not the parent manager that
            // addFragment and replaceFragment use. getBelsatroActivity runs a second time here.
            FragmentManager manager = getBelsatroActivity().getSupportFragmentManager();
            int stackSize = manager.getBackStackEntryCount();
            // Example: with two back stack entries, one pop is scheduled and the method returns
            // true; with none, it returns false and nothing changes.
            if (stackSize > 0) {
                // popBackStack is asynchronous. An empty transaction is then committed with
                // commitAllowingStateLoss, which does not throw after state was saved.
                manager.popBackStack();

                FragmentTransaction trans = manager.beginTransaction();
                trans.commitAllowingStateLoss();

                return true;
            }

        }
        return false;
    }

    protected final void showFragment(int containerId, Fragment fragment, boolean addToBackstack) {
        showFragmentInternal(containerId, fragment, addToBackstack, false);
    }

    /**
     * Goes through getChildFragmentManager(), not getParentFragmentManager() as addFragment and replaceFragment do. showFragment never
     * animates.
     */
    protected final void showFragmentInternal(int containerId, Fragment fragment, boolean addToBackstack, boolean animationEnabled) {
        if (!isAdded()) {
            return;
        }
        FragmentManager childFragmentManager = getChildFragmentManager();
        FragmentTransaction fragmentTransaction = childFragmentManager.beginTransaction();

        if (animationEnabled) {
            fragmentTransaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.popEnter, R.anim.popExit);
        }

        // A null fragment adds no replace, and the empty transaction is still committed through
        // commitNow.
        if (fragment != null) {
            fragmentTransaction.replace(containerId, fragment, fragment.getClass().getSimpleName());
        }

        if (fragment != null && addToBackstack) {
            fragmentTransaction.addToBackStack(fragment.getClass().getSimpleName());
        }

        if (fragment != null && addToBackstack) {
            fragmentTransaction.addToBackStack(fragment.getClass().getSimpleName());
            fragmentTransaction.commit();
        } else {
            // commitNow runs synchronously and is only used when there is no back stack entry,
            // because it cannot be combined with addToBackStack.
            fragmentTransaction.commitNow();
        }
    }

    /**
     * Only BelsatroScreenActivity hosts are affected; any other host ignores this call.
     */
    public void setActivityCloseOnOk(boolean closeOnOk) {
        androidx.fragment.app.FragmentActivity host = getActivity();
        if (host instanceof BelsatroScreenActivity) {
            ((BelsatroScreenActivity) host).setCloseOnOk(closeOnOk);
        }
    }

    protected void setActivityDoneButton(String title) {
        androidx.fragment.app.FragmentActivity host = getActivity();
        if (host instanceof BelsatroScreenActivity) {
            ((BelsatroScreenActivity) host).setDoneButton(title);
        }
    }

    protected void setActivityDoneButtonEnabled(boolean enabled) {
        androidx.fragment.app.FragmentActivity host = getActivity();
        if (host instanceof BelsatroScreenActivity) {
            ((BelsatroScreenActivity) host).setDoneButtonEnabled(enabled);
        }
    }

    protected void setLogTag(String logTag) {
        this.logTag = logTag;
    }

    private void retryReplace(Fragment fragment, boolean animationEnabled) {
        // Calls replaceFragmentInternal again, which rechecks the host and isAdded and rebuilds
        // the whole transaction, including the hide and sibling removals.
        replaceFragmentInternal(fragment, animationEnabled);
    }

    protected void applyFragmentFont() {
        // Reads the "fragment_font" preference. When it is null or empty, nothing is applied;
        // otherwise the font is applied across the rootView hierarchy.
        String fontName = BelsatroSettings.getPreferences().getString("fragment_font", null);
        if (!StringUtils.isNullOrEmpty(fontName)) {
            FontManager.getInstance().applyFontRecursively(rootView, fontName);
        }
    }

    protected final void replaceFragment(Fragment fragment) {
        // Never animated; replaceFragmentInternal is the path that takes an animation flag.
        replaceFragmentInternal(fragment, false);
    }

    protected final void replaceFragmentInternal(Fragment fragment, boolean animationEnabled) {
        // Unlike addFragmentInternal, this needs a BaseActivity host, so any other host makes the
        // call a no-op.
        Activity activity = getBelsatroActivity();
        if (activity == null || !isAdded()) {
            return;
        }
        FragmentManager parentFragmentManager = getParentFragmentManager();
        FragmentTransaction t = parentFragmentManager.beginTransaction();

        if (animationEnabled) {
            t.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.popEnter, R.anim.popExit);
        }
        // This fragment is hidden and its same-container siblings are removed, exactly as in
        // addFragmentInternal.
        t.hide(this);

        for (Fragment frag : parentFragmentManager.getFragments()) {
            if (frag != null && (frag.getId() == getId()) && frag != this) {
                t.remove(frag);
            }
        }

        // A ViewGroup container gets replace() plus the pager listener; any other view, or none found,
        // falls back to add().
        if (fragment != null) {
            View view = activity.findViewById(getId());
            if (view instanceof ViewGroup) {
                t.replace(getId(), fragment, fragment.getClass().getSimpleName());
                attachHierarchyListener(fragment, (ViewGroup) view);
            } else {
                t.add(getId(), fragment, fragment.getClass().getSimpleName());
            }
        }

        try {
            // Exceptions from commitNow are logged instead of rethrown. A retry happens only when
            // fragment is non-null and BelsatroUtil.api().shouldTryAgain returns true for the
            // fragment's hashCode with 2. It is then posted to the main thread after 300 ms.
            t.commitNow();
        } catch (Exception e) {
            logInfoThrowable(e, "Error performing fragment replaceSelf");
            if (fragment != null && BelsatroUtil.api().shouldTryAgain(fragment.hashCode(), 2)) {
                WorkService.postMainDelayed(() -> retryReplace(fragment, animationEnabled), 300L);
            }
        }
    }

    /**
     * Runs onBaseViewCreated only with a BaseActivity host and a set rootView, passing getArguments() as the
     * saved state.
     */
    protected final void notifyViewCreated() {
        BaseActivity activity = getBelsatroActivity();
        if (activity != null && rootView != null) {
            // Both conditions must hold, so calling this before rootView is set, or after onDetach
            // clears it, does nothing.
            onBaseViewCreated(activity, rootView, getArguments());
        }
    }
}
