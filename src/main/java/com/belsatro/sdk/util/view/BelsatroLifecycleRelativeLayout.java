package com.belsatro.sdk.util.view;

import com.belsatro.sdk.R;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.belsatro.sdk.util.engine.BelsatroUtil;

import app.log.Logger2;


/**
 * The Belsatro lifecycle relative layout.
 *
 * This relative layout implements the lifecycle observing, and optionally logs all messages included in
 * lifecycle updates.
 */
public class BelsatroLifecycleRelativeLayout extends RelativeLayout implements DefaultLifecycleObserver {

    /** The optional log tag. */
    protected String logTag = null;

    /** The optional on destroy callback. */
    private Runnable destroyCallback;

    /** The optional on start callback. */
    private Runnable startCallback;

    /** The lifecycle observing state. */
    private boolean observing = false;

    /**
     * The BelsatroLifecycleRelativeLayout constructor.
     *
     * @param context The context.
     * @param attrs The set of attributes.
     */
    public BelsatroLifecycleRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Registration is attempted during construction. onAttachedToWindow retries only if that
        // attempt failed.
        initAttributes(context, attrs, 0);
    }

    // Initialize the attributes.
    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        if (attrs != null) {
            // Reads the optional log tag from the layout, then recycles the array.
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
        // Nothing is logged here without a non-empty tag. Failures elsewhere still log under
        // getLogTag.
        if (!TextUtils.isEmpty(logTag)) {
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
        // Runs each time the owner starts, so it may run many times per view.
        if (startCallback != null){
            startCallback.run();
        }
    }

    /**
     * @see DefaultLifecycleObserver
     */
    @Override
    public void onResume(LifecycleOwner source) {
        logMessage("Observer: onResume()");
    }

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
        // Observing is stopped first, then the destroy callback runs. Making the method final
        // keeps that order for subclasses.
        stopLifecycleObserving();
        if (destroyCallback != null){
            destroyCallback.run();
        }
    }

    /**
     * Get the lifecycle observing state.
     * @return True if is observing.
     */
    public boolean isLifecycleObserving() {
        return observing;
    }

    /**
     * Override the on attached to window act.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Prevents a duplicate registration when construction already registered.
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
        // Detaching always unregisters. Attaching again re-registers.
        stopLifecycleObserving();
    }

    /**
     * Start the lifecycle observing.
     */
    protected void startLifecycleObserving() {
        if (BelsatroUtil.Lifecycle().startContextLifecycleObserving(getContext(), this)) {
            logMessage("Started observing lifecycle");
            // The flag turns true only when registration succeeds.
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
            // When stopping fails, the flag stays true and blocks re-registration on the next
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
        // Only the direct context is tested, so a wrapped owner is not found and null is returned.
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
        // For example, "feed" gives "CLF-feed", null gives "CLF" and an empty tag gives "CLF-".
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
}
