package com.belsatro.sdk.util.engine;

import android.content.Context;

import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

/**
 * Wrappers that attach or detach observers only when a real LifecycleOwner is available. The
 * return value reports this.
 */
public class LifecycleUtilEngine {


    /**
     * Start observing the lifecycle of the given LifecycleOwner.
     *
     * @param context   {@link Context} to start observing by using the given {@link LifecycleOwner}.
     * @param observable {@link LifecycleObserver} to add observables to.
     * @return Does the given {@link Context} found to be lifecycle owner and observing started or not.
     */
    public boolean startContextLifecycleObserving(Context context, LifecycleObserver observable) {
        boolean start = false;
        // Only a context that is itself a LifecycleOwner is observed. An application context gives
        // false.
        if (context instanceof LifecycleOwner) {
            LifecycleOwner owner = (LifecycleOwner) context;
            // androidx requires addObserver on the main thread. The observer also receives the
            // events up to the owner's current state.
            owner.getLifecycle().addObserver(observable);
            start = true;
        }
        return start;
    }

    /**
     * Start observing the lifecycle of the given LifecycleOwner.
     *
     * @param lifecycleOwner {@link LifecycleOwner} to listen to.
     * @param observable     {@link LifecycleObserver} to add observables to.
     * @return Does the given LifecycleOwner is valid and observing started or not.
     */
    public boolean startLifecycleObserving(LifecycleOwner lifecycleOwner, LifecycleObserver observable) {
        boolean start = false;
        if (lifecycleOwner != null) {
            // A null owner gives false and registers nothing.
            lifecycleOwner.getLifecycle().addObserver(observable);
            start = true;
        }
        return start;
    }

    /**
     * Stop observing the lifecycle of the given LifecycleOwner.
     *
     * @param context   {@link Context} to start observing by using the given {@link LifecycleOwner}.
     * @param observable {@link LifecycleObserver} to add observables to.
     * @return Does the given {@link Context} found to be lifecycle owner and observing started or not.
     */
    public boolean stopContextLifecycleObserving(Context context, LifecycleObserver observable) {
        boolean stop = false;
        if (context instanceof LifecycleOwner) {
            LifecycleOwner owner = (LifecycleOwner) context;
            // True means the context was a LifecycleOwner, not that the observer was registered.
            // Removing an unknown observer does nothing.
            owner.getLifecycle().removeObserver(observable);
            stop = true;
        }
        return stop;
    }

    /**
     * Stop observing the lifecycle of the given LifecycleOwner.
     *
     * @param lifecycleOwner {@link LifecycleOwner} to listen to.
     * @param observable     {@link LifecycleObserver} to remove.
     * @return Does the given LifecycleOwner is valid and observing started or not.
     */
    public boolean stopLifecycleObserving(LifecycleOwner lifecycleOwner, LifecycleObserver observable) {
        boolean stop = false;
        if (lifecycleOwner != null) {
            // True only means the owner was non-null. Removing an observer that was never added
            // does nothing.
            lifecycleOwner.getLifecycle().removeObserver(observable);
            stop = true;
        }
        return stop;
    }
}
