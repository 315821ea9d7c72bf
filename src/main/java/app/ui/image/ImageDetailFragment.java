/*
 * Shows one image full screen with its title and text in a bottom sheet that the user toggles by
 * tapping the image. The image id comes from the arguments or the saved state in onCreateView.
 * updateContent then asks a loader for the image data, and loadLargeImage displays the large image
 * with a progress bar. After that the image record is read from Realm asynchronously: a found
 * record fills the texts, while a missing one triggers a single network fetch whose success
 * repeats the Realm read.
 */
package app.ui.image;

import com.belsatro.sdk.R;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.transition.Transition;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belsatro.sdk.activity.content.BaseContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.BelsatroImageData;
import com.belsatro.sdk.service.analytics.BelsatroAnalytic;
import com.belsatro.sdk.service.image.ImageRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.ortiz.touchview.TouchImageView;

import io.realm.Realm;

import app.core.BelsatroSettings;

import app.resources2.CacheHelpers;
import app.resources2.ResourceIds;

import app.image.request.FetchImageDataRequest;

import app.media2.ImageSize;

import util.VisibilityListener;

public class ImageDetailFragment extends BaseContentFragment {

    private View container;
    private TextView titleText;
    private TextView descriptionText;
    private TouchImageView imageView;
    private ProgressBar progressBar;
    private String title;
    private String imageText;
    private String imageId = null;
    /**
     * Set while a fetch is running; cleared only when a fetch fails, so after a success no further
     * fetch starts.
     */
    private boolean fetchStarted;

    private final View.OnClickListener clickListener = this::handleLeftClick;

    /**
     * Taps do nothing when there is no text; otherwise a GONE container is shown and any other
     * state is hidden.
     */
    private void handleLeftClick(View v) {
        if (!hasImageTexts()) {
            return;
        }
        boolean show = container.getVisibility() == View.GONE;
        toggleContainer(show);
    }

    private void trackOpen() {
        // An empty or null id, as when neither arguments nor saved state carry one, records no
        // analytics.
        if (!TextUtils.isEmpty(imageId)) {
            BelsatroAnalytic.create("image").addTags("open", "close").addString("id", imageId).observeLifecycle(this);
        }
    }

    private void fetchImage(String imageId) {
        // One fetch at a time: a success reads Realm twice, and each read of a missing image
        // would start another fetch.
        if (fetchStarted) return;
        // The flag is set before the request is built, so a second Realm miss while the request
        // runs returns at the check above.
        fetchStarted = true;
        new FetchImageDataRequest(imageId)
                .setStatusListener(this::onFetchResult)
                .onFinish();
    }

    private void setupSharedTransition() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        Transition transition = activity.getWindow().getSharedElementEnterTransition();
        // The container is hidden only while a shared element transition with a real duration
        // runs; otherwise its alpha is left unchanged.
        if (transition != null && transition.getDuration() > 0) {
            container.setAlpha(0);
            transition.addListener(new Transition.TransitionListener() {
                @Override
                public void onTransitionStart(Transition transition) {

                }

                @Override
                public void onTransitionEnd(Transition transition) {
                    // End, cancel and pause all fade the container back in, so an interrupted
                    // transition never leaves it invisible.
                    container.animate().alpha(1).start();
                }

                @Override
                public void onTransitionCancel(Transition transition) {
                    container.animate().alpha(1).start();
                }

                @Override
                public void onTransitionPause(Transition transition) {
                    container.animate().alpha(1).start();
                }

                @Override
                public void onTransitionResume(Transition transition) {

                }
            });
        }
    }

    private void onFetchResult(boolean result) {
        if (result) {
            notifyViewCreated();
            // A success re-reads the now stored record from Realm, and that read reaches showImage
            // with data.
            loadImageFromRealm();
        } else {
            logInfo("image fetch error");
            // Clearing the flag lets the next Realm miss try the fetch again.
            fetchStarted = false;
        }
    }

    private void onLargeImageReady(String uri, Bitmap bitmap, int size) {
        logVerbose("[%s]large image ready", uri);
        progressBar.setVisibility(View.GONE);
    }

    private void loadLargeImage(BelsatroImageData image) {
        ImageRequest request = null;
        if (image != null) {
            request = image.getImageChooser(ImageSize.LARGE).setCacheable(false).setLoadCallback(this::onLargeImageReady);
        }
        if (request != null) {
            // The spinner appears only for a request that is not already cached, and
            // onLargeImageReady hides it again.
            if (!imageLoader.isCached(request)) {
                progressBar.setVisibility(View.VISIBLE);
            }
            imageLoader.display(request, imageView);
        }
        // The Realm read runs even when the image is null and no request was made.
        loadImageFromRealm();
    }

    private BelsatroImageData readImage(Realm realm) {
        BelsatroImageData image = BelsatroImageData.getImage(realm, imageId);
        // copyFromRealm gives a detached object that stays usable after the transaction ends; a
        // missing record passes through as null.
        return image != null ? realm.copyFromRealm(image) : image;
    }

    private void onImageRead(BelsatroImageData image) {
        showImage(imageId, image);
    }

    private void showTexts(String title, String text) {
        BelsatroUtil.text(titleText).html(title);
        BelsatroUtil.text(descriptionText).html(text);
    }

    private boolean hasImageTexts() {
        // One non-empty string is enough, for example an empty title with text "abc" gives true.
        boolean hasText = !TextUtils.isEmpty(title) || !TextUtils.isEmpty(imageText);
        logVerbose("showImageTexts: %s", hasText);
        return hasText;
    }

    private void toggleContainer(boolean show) {
        if (!hasImageTexts()) {
            return;
        }
        if (show) {
            container.setVisibility(View.VISIBLE);
            Animation slideIn = AnimationUtils.loadAnimation(container.getContext(), R.anim.enter);
            container.startAnimation(slideIn);
        } else {
            Animation slideOut = AnimationUtils.loadAnimation(container.getContext(), R.anim.exit);
            // Hiding does not change visibility here; the exit animation passes the container to
            // VisibilityListener.
            slideOut.setAnimationListener(new VisibilityListener(container));
            container.startAnimation(slideOut);
        }
    }

    private void showImage(String imageId, BelsatroImageData image) {
        if (image == null) {
            fetchImage(imageId);
            return;
        }

        // These fields are kept because the tap toggle checks them later through hasImageTexts.
        title = image.getTitle();
        imageText = image.getImage_text();
        showTexts(title, imageText);
        if (hasImageTexts()) {
            // With both strings empty the container stays GONE, and taps cannot show it.
            container.setVisibility(View.VISIBLE);
        }
    }

    private void loadImageFromRealm() {
        // readImage runs in the Realm transaction, and onImageRead receives its copied result.
        BelsatroRealmHelper.read(this::readImage)
                .onResult(this::onImageRead)
                .runTransactionAsync();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.imageFragment, container, false);
        this.container = rootView.findViewById(R.id.imageTextContainer);
        titleText = rootView.findViewById(R.id.imageTitle);
        descriptionText = rootView.findViewById(R.id.imageText);
        imageView = rootView.findViewById(R.id.image);
        progressBar = rootView.findViewById(R.id.imageProgress);
        BelsatroUtil.color().setupSpinnerColorResource(progressBar, R.color.spinner);
        imageView.setOnClickListener(clickListener);

        // The container starts hidden; showImage reveals it once some text is known.
        this.container.setVisibility(View.GONE);

        // Fragment arguments take precedence over the saved state
        Bundle bundle = getArguments();
        if (bundle != null) {
            // When arguments exist they replace the saved state entirely, so the id is read from
            // the arguments.
            savedInstanceState = bundle;
        }

        if (savedInstanceState != null) {
            imageId = savedInstanceState.getString("intent_image_id");
        }

        BottomSheetBehavior behavior = BottomSheetBehavior.from(this.container);
        behavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onSlide(View view, float offset) {

            }

            @Override
            public void onStateChanged(View view, int state) {

            }
        });
        // The peek is the base dimension times 1.4, truncated: a base of 101 px gives 141.4,
        // stored as 141.
        int peek = (int) (BelsatroSettings.getResourceDimension(R.dimen.peekBase) * 1.4);
        behavior.setPeekHeight(peek);
        behavior.setState(4);

        // This must follow the container lookup above, because the transition listener fades that
        // view.
        setupSharedTransition();

        notifyViewCreated();

        trackOpen();

        return rootView;
    }

    @Override
    public void goBack() {
        // The text container becomes fully transparent at once, before the base class handles back
        // navigation.
        container.setAlpha(0);
        super.goBack();
    }

    @Override
    protected void updateContent(BelsatroScreenActivity screen, Bundle arguments) {
        // The loader is keyed by the id from onCreateView; its data is cast to BelsatroImageData
        // before it reaches loadLargeImage.
        CacheHelpers.imageLoader(imageId).setDataListener(image -> loadLargeImage((BelsatroImageData) image)).refresh();
    }
}
