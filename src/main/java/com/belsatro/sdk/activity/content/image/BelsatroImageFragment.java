/*
 * Shows one image, chosen by the intent_image_id argument, in a zoomable view with a bottom sheet
 * holding its title and text. updateContent(activity, bundle) reads the stored record from Realm,
 * moves the change listener onto it and requests the large image. It then re-reads the metadata in
 * a transaction; if no record exists yet, it starts one web fetch, and a successful fetch runs
 * both steps again. Realm changes also re-run updateContent. The observed record and fetch flag
 * are shared state, and onDestroyView releases the listener. Tapping the image slides the text bar
 * in or out when there is text to show.
 */
package com.belsatro.sdk.activity.content.image;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.transition.Transition;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.BelsatroBaseActivity;
import com.belsatro.sdk.activity.content.BelsatroContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.BelsatroImageData;
import com.belsatro.sdk.service.analytics.BelsatroAnalytic;
import com.belsatro.sdk.service.image.ImageRequest;
import com.belsatro.sdk.service.web.request.image.FetchImageData;
import com.belsatro.sdk.util.AnimationEndListener;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.image.BelsatroImageSize;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.ortiz.touchview.TouchImageView;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmModel;

/* Simple Image Fragment */
public class BelsatroImageFragment extends BelsatroContentFragment {

    /**
     * Set from the arguments in onCreateView and null before that; analytics and Realm lookups all
     * use this value.
     */
    private String imageID = null;

    private TouchImageView image;
    private View bottomBar;
    private TextView imageMessageText;
    private TextView imageTitleText;
    private ProgressBar largeImageSpinner;

    /**
     * Cached so showImageTexts can decide whether the bar has content; both stay null until a
     * stored record is found.
     */
    private String imageMessage;
    private String imageTitle;

    // image data currently observed by realmChangeListener
    private BelsatroImageData observedImageData;

    // set once the web fetch for this image has been started
    private boolean imageFetchStarted = false;

    /**
     * Taps toggle the text bar; dispatchOkClick ignores them when both title and text are empty.
     */
    private View.OnClickListener onImageClick = this::dispatchOkClick;

    // listen to image data changes
    private RealmChangeListener<RealmModel> realmChangeListener = data -> {
        // One field instance is kept so removeChangeListener detaches exactly the listener that
        // addChangeListener registered.
        onRealmChange(data);
    };

    /**
     * Logs an open/close event tied to this fragment's lifecycle, and logs nothing when no id was
     * passed.
     */
    private void analyticsLogOpen() {
        if (!TextUtils.isEmpty(imageID)) {
            BelsatroAnalytic.event("image")
                    .setAction("open", "close")
                    .addData("id", imageID)
                    .startObservingLifecycle(this);
        }
    }

    /**
     * The outcome arrives in onImageFetched as a success flag only; fetched data reaches the
     * screen by reading Realm again.
     */
    private void fetchSingleImage(String imageID) {
        new FetchImageData(imageID).setOnAfterRequestListener(this::onImageFetched).runRequest();
    }

    /**
     * Detaches only from a record that is still valid, since Realm objects become invalid once
     * deleted or closed, and then clears the reference so the next load can subscribe again.
     */
    private void removeImageListener() {
        if (observedImageData != null && observedImageData.isValid()) {
            observedImageData.removeChangeListener(realmChangeListener);
        }
        observedImageData = null;
    }

    /**
     * A bar that is GONE is shown, and any other state hides it.
     */
    private void dispatchOkClick(View v) {
        if (!showImageTexts()) {
            return;
        }

        toggleImageInfo(bottomBar.getVisibility() == View.GONE);
    }

    /**
     * Sets the bottom bar fully transparent while a shared-element enter transition with a
     * non-zero duration runs, and fades it back to full opacity when that transition ends, is
     * cancelled or pauses. Without such a transition the bar's alpha is left unchanged.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void handleTransition() {
        // The hosting activity must be a BelsatroBaseActivity, or this cast throws.
        Activity activity = (BelsatroBaseActivity) getActivity();
        if (activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            Transition enterTransition = window.getSharedElementEnterTransition();
            if (enterTransition != null && enterTransition.getDuration() > 0) {
                bottomBar.setAlpha(0);

                enterTransition.addListener(new Transition.TransitionListener() {
                    @Override
                    public void onTransitionStart(Transition transition) {

                    }

                    @Override
                    public void onTransitionEnd(Transition transition) {
                        bottomBar.animate().alpha(1).start();
                    }

                    @Override
                    public void onTransitionCancel(Transition transition) {
                        bottomBar.animate().alpha(1).start();
                    }

                    @Override
                    public void onTransitionPause(Transition transition) {
                        bottomBar.animate().alpha(1).start();
                    }

                    @Override
                    public void onTransitionResume(Transition transition) {

                    }

                });
            }
        }
    }

    /**
     * On success the image and metadata are reloaded from Realm; on failure, clearing
     * imageFetchStarted lets a later update start the fetch again.
     */
    private void onImageFetched(boolean success) {
        if (success) {
            updateContent();
            updateImageInfo();
        } else {
            w("image fetch error");
            imageFetchStarted = false;
        }
    }

    /**
     * The full reload removes and re-adds the listener, so only one subscription remains.
     */
    private void onRealmChange(RealmModel data) {
        d("onRealmChange");

        // content has been changed, lets update
        updateContent();
    }

    /**
     * The spinner is hidden whatever the outcome; the bitmap and error code are not checked.
     */
    private void onLargeImageReady(String id, Bitmap bitmap, int error) {
        d("[%s]large image ready", id);
        largeImageSpinner.setVisibility(View.GONE);
    }

    /**
     * Title and text are rendered as HTML.
     */
    private void setImageTexts(String image_title, String image_texts) {
        BelsatroUtil.text(imageTitleText).html(image_title);
        BelsatroUtil.text(imageMessageText).html(image_texts);
    }

    /**
     * True when either the title or the message is non-empty; every path that shows or toggles the
     * bar checks this, so an image without text never shows the bar.
     */
    private boolean showImageTexts() {
        boolean show = !TextUtils.isEmpty(imageTitle) || !TextUtils.isEmpty(imageMessage);
        d("showImageTexts: %s", show);
        return show;
    }

    /**
     * Showing sets VISIBLE before the slide-in so the animation is drawn; hiding attaches an
     * AnimationEndListener on the bar to the slide-out.
     */
    private void toggleImageInfo(boolean show) {
        if (!showImageTexts()) {
            return;
        }

        if (show) {
            bottomBar.setVisibility(View.VISIBLE);

            Animation slideInAnimation = AnimationUtils.loadAnimation(bottomBar.getContext(), R.anim.slide_in_bottom);
            bottomBar.startAnimation(slideInAnimation);
        } else {
            Animation anim = AnimationUtils.loadAnimation(bottomBar.getContext(), R.anim.slide_out_bottom);
            anim.setAnimationListener(new AnimationEndListener(bottomBar));
            bottomBar.startAnimation(anim);
        }
    }

    /**
     * Runs on every updateContent, including after a Realm change or a successful fetch. Without a
     * stored image nothing loads here, but updateImageInfo still runs and may start a web fetch.
     */
    private void loadLargeImage(@NonNull Realm realm) {
        BelsatroImageData imageData = BelsatroImageData.getImage(realm, imageID);

        // Removing the previous listener first keeps repeated passes from stacking listeners on
        // the same or a new record.
        if (imageData != null) {
            // listen to image data changes
            removeImageListener();
            observedImageData = imageData;
            imageData.addChangeListener(realmChangeListener);
        }

        // try to load LARGE image
        if (imageData != null) {
            ImageRequest imageChooser = imageData.getImageChooser(BelsatroImageSize.LARGE)
                    .setCacheable(false)
                    .setLoadCallback(this::onLargeImageReady);

            // The spinner is shown only while the large image is not yet available, and
            // onLargeImageReady hides it.
            if (!is.hasImage(imageChooser)) {
                largeImageSpinner.setVisibility(View.VISIBLE);
            }

            is.setImage(imageChooser, image);
        }

        updateImageInfo();
    }

    /**
     * With no record, at most one fetch runs until that fetch fails. With a record, the title and
     * text are cached and rendered, and the bar is made visible if either one is non-empty;
     * nothing here hides the bar, so an open bar stays open across updates.
     */
    private void update(String imageID, BelsatroImageData imageData) {
        // fetch data from web
        if (imageData == null) {
            if (!imageFetchStarted) {
                imageFetchStarted = true;
                fetchSingleImage(imageID);
            }
            return;
        }

        imageTitle = imageData.getTitle();
        imageMessage = imageData.getImage_text();
        setImageTexts(imageTitle, imageMessage);

        if (showImageTexts()) {
            bottomBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Metadata is read inside a Realm transaction run on the UI thread, separate from the read
     * that loads the image.
     */
    private void updateImageInfo() {
        BelsatroRealmHelper.transaction(this::loadImageInfo)
                .runOnUiThread();
    }

    private void loadImageInfo(Realm realm) {
        BelsatroImageData imageData = BelsatroImageData.getImage(realm, imageID);
        // pre-load image meta info
        update(imageID, imageData);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle bundle) {
        super.onCreateView(inflater, container, bundle);

        final View root = inflater.inflate(R.layout.simple_image_activity, container, false);
        bottomBar = root.findViewById(R.id.image_activity_bottom_control_layout);
        imageTitleText = root.findViewById(R.id.image_fragment_image_text_title);
        imageMessageText = root.findViewById(R.id.image_fragment_image_text);
        image = root.findViewById(R.id.image_fragment_image);
        largeImageSpinner = root.findViewById(R.id.image_fragment_large_image_loading_progressbar);

        BelsatroUtil.color().setupSpinnerColorResource(largeImageSpinner, R.color.belsatro_primary);
        image.setOnClickListener(onImageClick);

        // Starts GONE, so dispatchOkClick's visibility check treats the first tap as a show once
        // update has found text.
        bottomBar.setVisibility(View.GONE);

        // Fragment arguments take precedence over the saved-state bundle as the source of the
        // image id.
        Bundle args = getArguments();
        if (args != null) {
            bundle = args;
        }

        if (bundle != null) {
            imageID = bundle.getString("intent_image_id");
        }

        BottomSheetBehavior sheetBehavior = BottomSheetBehavior.from(bottomBar);
        sheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {

            }
        });
        // The peek height is 1.4 times the dimension, truncated to an int; for example, 40px
        // becomes 56px.
        sheetBehavior.setPeekHeight((int) (getResources().getDimensionPixelSize(R.dimen.image_activity_bottom_peek) * 1.4));
        sheetBehavior.setState(4);

        // The views and imageID must be set before updateContent reads Realm, and handleTransition
        // makes the bar transparent before any content can show it.
        handleTransition();
        updateContent();
        analyticsLogOpen();

        return root;
    }

    @Override
    public void onDestroyView() {
        // Detaching first stops Realm changes from running updateContent after the view is
        // destroyed.
        removeImageListener();
        super.onDestroyView();
    }

    @Override
    public void pressBack() {
        // The bar is made fully transparent before the superclass handles back.
        bottomBar.setAlpha(0);
        super.pressBack();
    }

    /**
     * The activity and bundle parameters are unused; the work happens in loadLargeImage inside a
     * Realm read run on the UI thread.
     */
    @Override
    protected void updateContent(BelsatroScreenActivity activity, Bundle bundle) {
        BelsatroRealmHelper.read(this::loadLargeImage)
                .runOnUiThread();
    }
}
