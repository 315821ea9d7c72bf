/*
 * Waits for the first layout of the fragment's image view. It removes itself so it fires only
 * once, then sets the view height from the width that is now known.
 */
package app.contest.ui;

import android.view.ViewTreeObserver;

import com.belsatro.sdk.util.engine.BelsatroUtil;

class ImageLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    final ContestParticipantEditFragment fragment;

    ImageLayoutListener(ContestParticipantEditFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onGlobalLayout() {
        fragment.getImageView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
        BelsatroUtil.image(fragment.getImageView()).setupViewHeight(1.0, fragment.getImageView().getWidth(), null);
    }
}
