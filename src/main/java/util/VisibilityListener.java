/*
 * Works with both view Animations and Animators: when an animation ends it sets a target view to a
 * chosen visibility, GONE by default, then calls the onAnimationFinished hook. Starts call
 * onAnimationStarted. The view is held weakly, so if it has been collected the visibility step is
 * skipped but the hook still runs. Repeat and cancel do nothing themselves. For an Animator,
 * cancelling is followed by onAnimationEnd, so the visibility is still applied.
 */
package util;

import android.animation.Animator;
import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

public class VisibilityListener implements Animation.AnimationListener, Animator.AnimatorListener {
    private final WeakReference view;
    private int visibility = View.GONE;

    public VisibilityListener(View view) {
        this.view = new WeakReference(view);
    }

    /**
     * visibility is expected to be View.VISIBLE, View.INVISIBLE or View.GONE.
     */
    public VisibilityListener(View view, int visibility) {
        this.view = new WeakReference(view);
        this.visibility = visibility;
    }

    protected void onAnimationFinished() {
    }

    protected void onAnimationStarted() {
    }

    public void onAnimationCancel(Animator animation) {
    }

    public void onAnimationEnd(Animator animation) {
        View viewRef = (View)view.get();
        if(viewRef != null) {
            viewRef.setVisibility(visibility);
        }

        onAnimationFinished();
    }

    public void onAnimationEnd(Animation animation) {
        View viewRef = (View)view.get();
        if(viewRef != null) {
            viewRef.setVisibility(visibility);
        }

        onAnimationFinished();
    }

    public void onAnimationRepeat(Animator animation) {
    }

    public void onAnimationRepeat(Animation animation) {
    }

    public void onAnimationStart(Animation animation) {
        onAnimationStarted();
    }

    public void onAnimationStart(Animator animation) {
        onAnimationStarted();
    }
}
