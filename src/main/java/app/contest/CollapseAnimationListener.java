/*
 * Animator listener that finishes a description collapse: only the end callback acts, putting the
 * fragment's description back to two lines.
 */
package app.contest;

import android.animation.Animator;

class CollapseAnimationListener implements Animator.AnimatorListener {

    final ContestFragment2 fragment;

    CollapseAnimationListener(ContestFragment2 fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onAnimationStart(Animator animation) {

    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // Runs once the shrinking animation ends or is cancelled, so the text stays unclipped
        // while its height falls.
        ContestFragment2.getDescriptionView(fragment).setMaxLines(2);
    }

    @Override
    public void onAnimationCancel(Animator animation) {

    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }

}
