package com.belsatro.sdk.util.view;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.belsatro.sdk.util.engine.BelsatroUtil;

import java.lang.ref.WeakReference;

/**
 * Utility class for handling View's attached state.
 * Can also dispatch the ViewLifecycle based on the lifecycle of the view's host context.
 */
public final class ViewLifecycle {
    /**
     * The state counts as attached only when no flag is set (stateFlags == 0).
     */
    private static final int FLAG_CONTEXT_DETACHED = 1 << 0;
    private static final int FLAG_VIEW_DETACHED = 1 << 1;

    private boolean attached;
    private boolean lifecycleEnabled = true;

    private Runnable onAttachCallback;
    private Runnable onDetachCallback;

    private final WeakReference<View> viewRef;
    private int stateFlags;

    /**
     * Starts with the context marked detached, so attached is false until the lifecycle observer
     * clears that flag. The context is observed only while the view is attached to a window.
     */
    private ViewLifecycle(@NonNull WeakReference<View> viewRef) {
        this.viewRef = viewRef;

        final View view = viewRef.get();
        if (view != null) {
            setFlag(FLAG_CONTEXT_DETACHED);
            if (view.isAttachedToWindow()) {
                clearFlag(FLAG_VIEW_DETACHED);
                //Make sure we are observing only when the view is attached to the window
                startObserving();
            } else {
                setFlag(FLAG_VIEW_DETACHED);
            }
            // Always false here, because FLAG_CONTEXT_DETACHED was just set.
            attached = stateFlags == 0;

            view.addOnAttachStateChangeListener(attachStateListener);
        }
    }

    private final View.OnAttachStateChangeListener attachStateListener = new View.OnAttachStateChangeListener() {
        @Override
        public void onViewAttachedToWindow(View view) {
            //Call attach only if the state was detached before
            if (hasFlags(FLAG_VIEW_DETACHED)) {
                runAttachCallback();
            }
            clearFlag(FLAG_VIEW_DETACHED);

            //Start listening to the view's host context's lifecycle
            startObserving();
        }

        @Override
        public void onViewDetachedFromWindow(View view) {
            //Stop listening to the view's host context's lifecycle
            stopObserving();
            setFlag(FLAG_VIEW_DETACHED);
            runDetachCallback();
        }
    };

    private final DefaultLifecycleObserver lifecycleObserver = new DefaultLifecycleObserver() {
        @Override public void onResume(@NonNull LifecycleOwner owner) {
            // Ignored while the lifecycle is disabled. Attach runs only if the context flag alone
            // was set.
            if (!lifecycleEnabled) return;
            //Call attach only if the state was detached before
            if (hasFlags(FLAG_CONTEXT_DETACHED)) {
                runAttachCallback();
            }
            clearFlag(FLAG_CONTEXT_DETACHED);
        }

        @Override public void onPause(@NonNull LifecycleOwner owner) {
            if (!lifecycleEnabled) return;
            setFlag(FLAG_CONTEXT_DETACHED);
            runDetachCallback();
        }

        // Runs even when the lifecycle is disabled, then drops callbacks and listeners for good.
        @Override public void onDestroy(@NonNull LifecycleOwner owner) {
            // Detach and just stop listening.
            setFlag(FLAG_CONTEXT_DETACHED);
            runDetachCallback();
            release();
        }
    };

    private void startObserving() {
        final View view = viewRef.get();
        if (view == null) return;
        BelsatroUtil.Lifecycle().startContextLifecycleObserving(view.getContext(), lifecycleObserver);
    }

    private void stopObserving() {
        final View view = viewRef.get();
        if (view == null) return;
        BelsatroUtil.Lifecycle().stopContextLifecycleObserving(view.getContext(), lifecycleObserver);
    }

    private boolean hasFlags(int flags) {
        // True only when stateFlags equals flags exactly. For example, stateFlags 3 and flags 2:
        // (3 & 2) == 2 but (3 | 2) == 3, so false. A view attaching while the context is detached
        // therefore does not run attach.
        return (stateFlags & flags) == flags && (stateFlags | flags) == flags;
    }

    private void runDetachCallback() {
        // attached guards against repeats: consecutive detaches run the callback once.
        if (onDetachCallback != null && attached) {
            onDetachCallback.run();
        }
        attached = false;
    }

    private void runAttachCallback() {
        // Likewise, consecutive attaches run the callback once.
        if (onAttachCallback != null && !attached) {
            onAttachCallback.run();
        }
        attached = true;
    }

    private void clearFlag(int flags) {
        stateFlags = stateFlags & ~flags;
    }

    private void setFlag(int flags) {
        stateFlags = stateFlags | flags;
    }

    @NonNull
    public static ViewLifecycle forView(@NonNull View view) {
        // Holds the view weakly so this object does not keep it alive. Once the view is collected,
        // view-dependent steps are skipped.
        return new ViewLifecycle(new WeakReference<>(view));
    }

    public void release() {
        // Callbacks are cleared first so nothing fires after release, even if the view is already
        // gone and its listeners cannot be removed.
        onAttachCallback = null;
        onDetachCallback = null;

        final View view = viewRef.get();
        if (view != null) {
            view.removeOnAttachStateChangeListener(attachStateListener);
            stopObserving();
        }
    }

    /**
     * Can be used to control if the view holder lifecycle should notify
     * when the associated view's lifecycle has changed
     * This is true by default so disabling is not necessary very frequently
     *
     * @param enabled  true if we should notify when the lifecycle has changed
     * @return Current instance for chaining
     */
    public ViewLifecycle setLifecycleEnabled(boolean enabled) {
        this.lifecycleEnabled = enabled;
        if (!enabled) {
            // If the lifecycle is disabled, we want to reset any values to disable any further effects.
            clearFlag(FLAG_CONTEXT_DETACHED);
        }
        return this;
    }

    /**
     * Sets the behaviour for when the view or its context is attached to the system
     *
     * @param runnable Callback when the view and/or its context is attached
     * @return The same ViewLifecycle-instance for code chaining
     */
    @NonNull
    public ViewLifecycle setOnAttach(@Nullable Runnable runnable) {
        onAttachCallback = runnable;
        return this;
    }

    /**
     * Sets the behaviour for when the view or its host context is detached from the system
     *
     * @param runnable Callback when the view and/or its context is detached
     * @return The same ViewLifecycle-instance for code chaining
     */
    @NonNull
    public ViewLifecycle setOnDetach(@Nullable Runnable runnable) {
        onDetachCallback = runnable;
        return this;
    }
}
