package com.belsatro.sdk.util.view;

import com.belsatro.sdk.R;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.belsatro.sdk.util.engine.BelsatroUtil;

import app.log.Logger2;


/**
 * The Belsatro lifecycle frame layout.
 *
 * This frame layout implements the lifecycle observing, and optionally logs all messages included in
 * lifecycle updates.
 */
public class BelsatroLifecycleFrameLayout extends FrameLayout implements DefaultLifecycleObserver {

    /** The optional log tag. */
    protected String logTag = null;

    /** The lifecycle observing state. */
    private boolean observing = false;

    /** The optional on destroy callback. */
    private Runnable destroyCallback;

    /** The optional on start callback. */
    private Runnable startCallback;

    /**
     * The lifecycle frame layout constructor.
     *
     * @param context The context.
     */
    public BelsatroLifecycleFrameLayout(Context context) {
        super(context);
        // Views built in code have no attributes, so there is no log tag and debug logging stays
        // off until setLogTag is called.
        initAttributes(context, null, 0);
    }

    /**
     * The lifecycle frame layout constructor.
     *
     * @param context The context.
     * @param attrs The set of attributes.
     */
    public BelsatroLifecycleFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    // Initialize the attributes.
    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        if (attrs != null) {
            // The tag comes from the layout attributes. The array is recycled once the tag is
            // read.
            final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.lifecycleAttrs, defStyle, 0);
            // Set the log tag.
            logTag = a.getString(R.styleable.lifecycleAttrs_logTag);
            a.recycle();
        }
        // Start observing.
        startLifecycleObserving();
    }

    // Log with the log tag.
    private void logMessage(String message, Object ... values) {
        if (!TextUtils.isEmpty(logTag)) {
            // Debug output requires a non-empty tag. The info messages below log under getLogTag
            // even without one.
            Logger2.logDebugThrowable(null, getLogTag(), message, values);
        }
    }

    /**
     * @see DefaultLifecycleObserver
     */
    @Override
    public void onCreate(LifecycleOwner source) {
        logMessage("Observer: onCreate()");
    }

    /**
     * @see DefaultLifecycleObserver
     */
    @Override
    public void onStart(LifecycleOwner source) {
        logMessage("Observer: onStart()");
        if (startCallback != null){
            // The start callback runs on every start of the owner, not only the first.
            startCallback.run();
        }
    }

    /**
     * @see DefaultLifecycleObserver
     */
    @Override
    public void onResume(LifecycleOwner source) { logMessage("Observer: onResume()"); }

    /**
     * @see DefaultLifecycleObserver
     */
    @Override
    public void onPause(LifecycleOwner source) {
        logMessage("Observer: onPause()");
    }

    /**
     * @see DefaultLifecycleObserver
     */
    @Override
    public void onStop(LifecycleOwner source) {
        logMessage("Observer: onStop()");
    }

    /**
     * @see DefaultLifecycleObserver
     */
    @Override
    public final void onDestroy(LifecycleOwner source) {
        logMessage("Observer: onDestroy()");
        // Stops observing before the destroy callback runs. The method is final, so this ordering
        // cannot be bypassed by a subclass.
        stopLifecycleObserving();
        if (destroyCallback != null){
            destroyCallback.run();
        }
    }

    /**
     * Override the on attached to window act.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Skips registering again when the constructor already registered successfully, avoiding a
        // duplicate observer.
        if (!isLifecycleObserving()) {
            startLifecycleObserving();
        }
    }

    /**
     * Override the on detached to window act.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Always unregisters on detach. The next attach registers afresh.
        stopLifecycleObserving();
    }

    /**
     * Start the lifecycle observing.
     */
    protected void startLifecycleObserving() {
        if (BelsatroUtil.Lifecycle().startContextLifecycleObserving(getContext(), this)) {
            logMessage("Started observing lifecycle");
            // Set only on a successful registration, so a failed attempt is retried when the view
            // attaches.
            observing = true;
        } else {
            Logger2.logInfo(getLogTag(), "Unable to observe to Lifecycle");
        }
    }

    /**
     * Stop the lifecycle observing.
     */
    protected void stopLifecycleObserving() {
        if (!BelsatroUtil.Lifecycle().stopContextLifecycleObserving(getContext(), this)) {
            Logger2.logInfo(getLogTag(), "Was unable to stop lifecycle observing");
        } else {
            // A failed stop leaves the flag true, which suppresses re-registration on the next
            // attach.
            observing = false;
        }
    }

    /**
     * Get the Lifecycle owner.
     * @return The owner, if the lifecycle parent context is an instance of the Lifecycle owner.
     */
    public LifecycleOwner getLifecycleOwner() {
        Context context = getContext();
        // Checks only the direct context. A wrapping context returns null even if it wraps an
        // owner.
        if (context instanceof LifecycleOwner) {
            return (LifecycleOwner) context;
        }
        return null;
    }

    /**
     * Get the log tag.
     * @return The tag.
     */
    protected String getLogTag() {
        // For example, "feed" yields "CLF-feed", null yields "CLF" and an empty string yields
        // "CLF-".
        String base = "CLF";
        if (logTag != null) {
            base = base + "-" + logTag;
        }
        return base;
    }

    /**
     * Set the log tag
     * @param logTag The tag to set.
     */
    protected void setLogTag(String logTag) {
        this.logTag = logTag;
    }

    /**
     * Check if the view is currently using lifecycle observing.
     * @return The observer state.
     */
    public boolean isLifecycleObserving() {
        return observing;
    }

    /**
     * Set the callback run when the lifecycle is destroyed.
     * @param destroyCallback The callback.
     */
    public void setDestroyCallback(Runnable destroyCallback) {
        // The callback runs after observing has been stopped in onDestroy.
        this.destroyCallback = destroyCallback;
    }
}
