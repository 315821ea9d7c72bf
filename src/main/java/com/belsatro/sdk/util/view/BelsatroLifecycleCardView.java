package com.belsatro.sdk.util.view;

import com.belsatro.sdk.R;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.cardview.widget.CardView;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.belsatro.sdk.util.engine.BelsatroUtil;

import app.log.Logger2;


/**
 * The Belsatro lifecycle card view.
 *
 * This card view implements the lifecycle observing, and optionally logs all messages included in
 * lifecycle updates.
 */
public class BelsatroLifecycleCardView extends CardView implements DefaultLifecycleObserver {

    /** The optional log tag. */
    protected String logTag = null;

    /** The optional on destroy callback. */
    private Runnable destroyCallback;

    /** The optional on start callback. */
    private Runnable startCallback;

    /** The lifecycle observing state. */
    private boolean observing = false;

    /**
     * The BelsatroLifecycleCardView constructor.
     *
     * @param context The context.
     * @param attrs The set of attributes.
     */
    public BelsatroLifecycleCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Observing starts in the constructor. onAttachedToWindow registers again only if this
        // attempt did not succeed.
        initAttributes(context, attrs, 0);
    }

    // Initialize the attributes.
    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        if (attrs != null) {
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
        // Debug lines are written only when a non-empty tag is set. Info messages use getLogTag
        // and are always written.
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
        // Runs every time the owner reaches the started state, not just once.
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
        // Unregisters before running the destroy callback. The method is final so subclasses
        // cannot skip the unregister.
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
        // This guard prevents a second registration when the constructor's attempt already
        // succeeded.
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
        // Detaching always unregisters. Reattaching registers again through onAttachedToWindow.
        stopLifecycleObserving();
    }

    /**
     * Start the lifecycle observing.
     */
    protected void startLifecycleObserving() {
        if (BelsatroUtil.Lifecycle().startContextLifecycleObserving(getContext(), this)) {
            logMessage("Started observing lifecycle");
            // The flag is set only when registration reports success. A failed attempt is retried
            // on the next attach.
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
            // If stopping fails, the flag stays true, so a later attach does not register again.
            observing = false;
        }
    }

    /**
     * Get the Lifecycle owner.
     * @return The owner, if the lifecycle parent context is an instance of the Lifecycle owner.
     */
    public LifecycleOwner getLifecycleOwner() {
        Context context = getContext();
        // Only the view's own context is checked. A context that merely wraps an owner yields
        // null.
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
        // A tag of "feed" gives "CLF-feed", a null tag gives "CLF", and an empty tag gives "CLF-".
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
