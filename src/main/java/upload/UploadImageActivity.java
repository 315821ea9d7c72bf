/*
 * Lets the user crop, rotate and caption a picked image and upload it, or edit the title and text
 * of a stored contest participant or image record. onCreateView reads the arguments, wires the
 * views and picks a panel for the orientation. updateContent then chooses one mode by which of
 * imageUri, participantKey and imageId is set, in that order, and loads the image through
 * imageLoader. progressListener decodes the loaded file and shows it. On save, the text and the
 * cropped bitmap are read on the main thread and the bitmap is written to a file on
 * backgroundExecutor. uploadAndSave then runs back on the main thread, starts the upload or a
 * Realm transaction, and closes the host.
 */
package upload;

import com.belsatro.sdk.R;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import app.callbacks.ProgressListener;
import app.core.BelsatroSettings;
import app.image.request.UpdateImageRequest;
import app.image.request.UploadImageRequest;
import app.media2.ImageSize;
import app.resources2.ResourceIds;

import com.canhub.cropper.CropImageView;
import com.belsatro.sdk.activity.content.BaseContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.BelsatroImageData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestParticipant;
import com.belsatro.sdk.service.image.ImageLoader;
import com.belsatro.sdk.service.image.ImageRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import contest.UpdateContestParticipantRequest;

import events.WorkService;
import app.concurrent.NamedThreadFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import io.realm.Realm;

import java.io.File;
import java.util.UUID;

import util.StringUtils;

public class UploadImageActivity extends BaseContentFragment {
    /**
     * Sent as the content-type extra by Builder.createIntent, next to the argument bundle.
     */
    public static final String CONTENT_TYPE = "upload_image";

    /**
     * Argument keys: Builder writes some of them and onCreateView reads them back.
     */
    private static final String BUNDLE_CONTEST_KEY = "intent_contest_key";
    private static final String BUNDLE_SELECT_IMAGE_REQUEST_ID = "intent_select_image_request_id";
    private static final String BUNDLE_TITLE = "intent_title";
    private static final String BUNDLE_IMAGE_ID = "intent_image_id";
    private static final String BUNDLE_IMAGE_URI_DATA = "intent_image_uri_data";
    private static final String BUNDLE_PARTICIPANT_KEY = "intent_participant_key";
    private static final String BUNDLE_ALLOW_TITLE = "intent_allow_title";
    private static final String BUNDLE_ALLOW_TEXT = "intent_allow_text";

    /**
     * Runs the image preparation and the save one after the other, off the main thread. Its one
     * thread ends after it has been idle for 30 seconds.
     */
    private final ExecutorService backgroundExecutor = new ThreadPoolExecutor(0, 1, 30, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(), new NamedThreadFactory("UploadImage"));

    private ProgressBar progressBar;
    private CropImageView cropImageView;
    private EditText titleEditText;
    private EditText textEditText;

    private String imageId;
    private Uri imageUri;
    private String participantKey;

    private View portraitPanel;
    private View landscapePanel;

    /**
     * Fallback request id, also used when the bundle has no value; it goes to the upload request
     * and to notifyFinished in goBack.
     */
    private int selectImageRequestId = 404;
    /**
     * Holds only when there is no argument bundle; with a bundle, a missing key reads as true.
     */
    private boolean allowTitle = false;
    private boolean allowText = true;

    /**
     * Collects the screen's arguments in one Bundle, which createIntent attaches under the popup
     * bundle extra.
     */
    public static class Builder {

        final Bundle bundle = new Bundle();

        public Intent createIntent(Context context) {
            Intent intent = new Intent(context, BelsatroScreenActivity.class);
            intent.putExtra("intent_popup_bundle", bundle);
            intent.putExtra("intent_belsatro_content_type", CONTENT_TYPE);
            // FLAG_ACTIVITY_NEW_TASK lets the intent be started from a context that is not an
            // activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            return intent;
        }


        public Builder allowText(boolean value) {
            bundle.putBoolean(BUNDLE_ALLOW_TEXT, value);
            return this;
        }

        public Builder allowTitle(boolean value) {
            bundle.putBoolean(BUNDLE_ALLOW_TITLE, value);
            return this;
        }

        public Builder contestKey(String participantKey) {
            bundle.putString(BUNDLE_CONTEST_KEY, participantKey);
            return this;
        }

        public Builder selectImageRequestId(int requestId) {
            bundle.putInt(BUNDLE_SELECT_IMAGE_REQUEST_ID, requestId);
            return this;
        }

        public Builder title(String title) {
            bundle.putString(BUNDLE_TITLE, title);
            return this;
        }

        /**
         * imageUri must not be null, since toString is called on it; it is stored as a string and
         * parsed back in onCreateView.
         */
        public Builder imageUri(Uri imageUri)
        {
            bundle.putString(BUNDLE_IMAGE_URI_DATA, imageUri.toString());
            return this;
        }
    }

    /**
     * Runs inside a Realm transaction and returns an unmanaged copy, so onResult can use it
     * outside that Realm; null means no record for imageId.
     */
    private BelsatroImageData loadImageData(Realm realm) {
        BelsatroImageData imageData = BelsatroImageData.getImage(realm, imageId);
        if (imageData == null) {
            return null;
        }
        return realm.copyFromRealm(imageData);
    }

    /**
     * A null record leaves the screen as it is; otherwise the fields are filled and the large
     * image starts loading.
     */
    private void showImageData(BelsatroImageData imageData) {
        if (imageData == null) {
            return;
        }

        // Initialize image
        titleEditText.setText(imageData.getTitle());
        textEditText.setText(imageData.getImage_text());

        ImageRequest imageRequest = imageData.getImageChooser(ImageSize.LARGE);
        startImageTask(imageRequest);
    }

    private void processImage(ImageRequest imageRequest) {
        // Process the loadImage on main
        startImageTask(imageRequest);
    }

    /**
     * Runs on backgroundExecutor. When a local path is found, imageUri is replaced by a URI parsed
     * from that path; with an empty path the original URI is kept.
     */
    private void prepareImageTask() {
        String fullPath = BelsatroUtil.api().getLocalImagePath(imageUri);
        if (!TextUtils.isEmpty(fullPath)) {
            imageUri = Uri.parse(fullPath);
        }
        logVerbose("ImageLocalPath: %s", fullPath);
        logVerbose("Max texture size: %d", imageLoader.getMaxTextureSize());
        ImageRequest imageRequest = new ImageRequest(imageUri.toString());
        imageRequest.setPlaceholder(100);
        // The load is started from the main thread; the lookup above stays in the background.
        WorkService.runOnMain(() -> {
            processImage(imageRequest);
        });
    }

    private BelsatroContestParticipant loadContestParticipant(Realm realm) {
        final BelsatroContestParticipant participant = BelsatroContestParticipant.getContestParticipant(realm, participantKey);
        if (participant == null) {
            return null;
        }
        return realm.copyFromRealm(participant);
    }

    private void showParticipant(BelsatroContestParticipant participant) {
        if (participant == null) {
            return;
        }
        // Initialize image
        titleEditText.setText(participant.getTitle());
        textEditText.setText(participant.getStory());

        ImageRequest imageRequest = participant.getImageChooser(ImageSize.LARGE);
        startImageTask(imageRequest);
    }

    /**
     * Resetting alone is not enough here: the crop rectangle is then widened to the whole image,
     * so reset always selects the full picture.
     */
    private void resetCropRect(View view) {
        cropImageView.resetCropRect();
        cropImageView.setCropRect(cropImageView.getWholeImageRect());
    }

    /**
     * Turns the image 90 degrees the opposite way to rotateRight.
     */
    private void rotateLeft(View view) {
        cropImageView.rotateImage(-90);
    }

    private void rotateRight(View view) {
        cropImageView.rotateImage(90);
    }


    public void onSave() {
        submitChanges();
    }

    /**
     * View values are read here on the calling thread and only plain values go to the executor.
     * The cropped bitmap is taken only when a new image was picked; otherwise it is null and
     * saveBitmap writes no file.
     */
    private void submitChanges()
    {
        final String title = BelsatroUtil.text().getText(titleEditText);
        final String text = BelsatroUtil.text().getText(textEditText);
        final Bitmap bitmap = imageUri != null ? cropImageView.getCroppedImage() : null;

        backgroundExecutor.submit(() -> {
            saveBitmap(bitmap, title, text);
        });
    }

    private void finishTask()
    {
        finishHost();
    }

    private void hideProgressAndFinish()
    {
        progressBar.setVisibility(View.GONE);
        finishHost();
    }

    private void hideProgressAndComplete()
    {
        progressBar.setVisibility(View.GONE);
        finishHost();
    }

    /**
     * The transaction result is a boxed Boolean; null counts as not saved, and only a true result
     * sends the UpdateImageRequest.
     */
    private void postImageUpdated(String title, String text, Boolean saved)
    {
        if (saved != null && saved) {
            dataManager.execute(new UpdateImageRequest(imageId, title, text));
        }
    }

    /**
     * Runs on the main thread after saveBitmap. Only one branch runs: a picked image is uploaded,
     * otherwise a participant key saves the participant, otherwise an image id saves the image
     * record. finishTask runs right after the request or transaction is started, without waiting
     * for its result.
     */
    private void uploadAndSave(String title, String text)
    {
        if (imageUri != null) {
            // onUploadFinished gets the upload outcome through the status listener.
            dataManager.execute(new UploadImageRequest(selectImageRequestId, imageUri, title, text)
                    .setStatusListener(this::onUploadFinished));
        } else if (!StringUtils.isNullOrEmpty(participantKey)) {

            BelsatroRealmHelper.transaction((realm) -> {
                return saveParticipant(title, text, realm);

            }).onResult((saved) -> {

                postParticipantUpdated(title, text, saved);

            }).runTransactionAsync(); // Execute in background

        } else if (imageId != null && !TextUtils.isEmpty(imageId)) { // NON IMAGE UPDATING CODE

            BelsatroRealmHelper.transaction((realm) -> {
                return saveImageData(title, text, realm);

            }).onResult((saved) -> {

                postImageUpdated(title, text, saved);

            }).runTransactionAsync(); // Execute in background

        } else {
            logDebug("Unknown cropImageView / participant save");
        }
        finishTask();
    }

    /**
     * Runs on backgroundExecutor. With a bitmap and a picked image, the crop is saved as a random
     * UUID name plus .jpg in the loader's image directory; with no bitmap no file is written and
     * imageUri is unchanged.
     */
    private void saveBitmap(Bitmap cropBitmap, String title, String text) {
        if (cropBitmap != null) {
            File file;
            if (imageUri != null) {
                // The cropped bitmap goes to a new file, so the picked image stays untouched.
                file = new File(imageLoader.getImageDirectory(), UUID.randomUUID().toString() + ".jpg");
            } else {
                String imageId = this.imageId != null ? this.imageId : UUID.randomUUID().toString();
                file = new File(imageLoader.getImageDirectory(), imageId + ".jpg");
            }
            logVerbose("saveImage[%d, %d] file: %s", cropBitmap.getWidth(), cropBitmap.getHeight(), file.getAbsolutePath());

            imageLoader.saveBitmap(cropBitmap, file);
            // imageUri now points at the saved crop, so uploadAndSave uploads the cropped version
            // rather than the picked file.
            imageUri = Uri.parse(file.getAbsolutePath());
        }

        // Control goes back to the main thread only after the file write has finished, so
        // uploadAndSave sees the updated imageUri.
        WorkService.runOnMain(() -> {
            uploadAndSave(title, text);
        });
    }

    /**
     * Acts only on failure while the screen is resumed; success, or failure after pausing, changes
     * nothing here.
     */
    private void onUploadFinished(boolean success) {
        if (!success && resumed) {
            hideProgressAndComplete();
        }
    }

    /**
     * Runs inside a transaction. It clears the synced flag on the changed participant and returns
     * false when no participant matches the key, which stops postParticipantUpdated from sending a
     * request.
     */
    private Boolean saveParticipant(String title, String text, Realm realm) {
        final BelsatroContestParticipant participant = BelsatroContestParticipant.getContestParticipant(realm, participantKey);
        if (participant != null) {
            participant.setTitle(title);
            participant.setStory(text);
            participant.setSynced(false);
            realm.copyToRealmOrUpdate(participant);
            return true;
        }
        return false;
    }

    private void postParticipantUpdated(String title, String text, Boolean saved)
    {
        if (saved != null && saved) {
            dataManager.execute(new UpdateContestParticipantRequest(participantKey, title, text));
        }
    }

    /**
     * Same pattern as saveParticipant for the image record found by imageId; false means no
     * record, so no update request follows.
     */
    private Boolean saveImageData(String title, String text, Realm realm) {
        BelsatroImageData imageData = BelsatroImageData.getImage(realm, imageId);
        if (imageData != null) {
            imageData.setTitle(title);
            imageData.setImage_text(text);
            realm.copyToRealmOrUpdate(imageData);
            return true;
        }
        return false;
    }


    /**
     * Both the portrait and the landscape button sets call the same handlers;
     * updateLayoutForOrientation decides which set is visible.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragmentUploadImage, container, false);

        progressBar = (ProgressBar) findViewById2(R.id.progressBar);

        cropImageView = (CropImageView) findViewById2(R.id.cropImageView);
        // A plain color resource fills the crop view until the real bitmap is shown by
        // progressListener.
        cropImageView.setImageResource(R.color.fullColor);
        cropImageView.setAutoZoomEnabled(true);

        titleEditText = (EditText) findViewById2(R.id.editTextLabel);
        textEditText = (EditText) findViewById2(R.id.editTextText);

        portraitPanel = findViewById2(R.id.portraitActivityUploadImageControls);
        findViewById2(R.id.rotateLeftButton).setOnClickListener(this::rotateLeft);
        findViewById2(R.id.rotateRightButton).setOnClickListener(this::rotateRight);
        findViewById2(R.id.resetButton).setOnClickListener(this::resetCropRect);

        landscapePanel = findViewById2(R.id.landscapeActivityUploadImageControls);
        findViewById2(R.id.rotateLeftButton2).setOnClickListener(this::rotateLeft);
        findViewById2(R.id.rotateRightButton2).setOnClickListener(this::rotateRight);
        findViewById2(R.id.resetButton2).setOnClickListener(this::resetCropRect);
        // Must come after rootView and both panels are assigned, because
        // updateLayoutForOrientation uses all three.
        updateLayoutForOrientation(inflater.getContext().getResources().getConfiguration().orientation);


        Bundle bundle = getArguments();
        if (bundle != null) {
            imageId = bundle.getString(BUNDLE_IMAGE_ID);
            String uriData = bundle.getString(BUNDLE_IMAGE_URI_DATA);
            imageUri = uriData != null ? Uri.parse(uriData) : null;
            participantKey = bundle.getString(BUNDLE_PARTICIPANT_KEY);
            selectImageRequestId = bundle.getInt(BUNDLE_SELECT_IMAGE_REQUEST_ID, 404);
            allowTitle = bundle.getBoolean(BUNDLE_ALLOW_TITLE, true);
            allowText = bundle.getBoolean(BUNDLE_ALLOW_TEXT, true);
        }

        logVerbose("UploadImageActivity: uri[%s]", imageUri);

        // The crop overlay and the portrait controls appear only for a picked image; records
        // edited by key or id are shown without cropping.
        cropImageView.setShowCropOverlay(imageUri != null);

        // Runs after updateLayoutForOrientation, so with no imageUri it overrides that call for
        // the portrait panel only.
        findViewById2(R.id.portraitActivityUploadImageControls).setVisibility(imageUri != null ? View.VISIBLE : View.GONE);
        titleEditText.setVisibility(allowTitle ? View.VISIBLE : View.GONE);
        textEditText.setVisibility(allowText ? View.VISIBLE : View.GONE);

        notifyViewCreated();
        return rootView;
    }

    /**
     * Attaching progressListener is what gets the image onto the screen: when the loader saves the
     * file, onFileSaved decodes and shows it.
     */
    public void startImageTask(ImageRequest imageRequest) {
        imageRequest.setTransformation(progressListener);
        imageLoader.load(imageRequest);
    }

    /**
     * Of its callbacks, only onFileSaved does any work; progress and volume updates are ignored.
     */
    private final ProgressListener progressListener = new ProgressListener() {

        @Override
        public void onProgress(int progress) {

        }


        @Override
        public void onFileSaved(File file) {
            // The file is decoded here, using the loader's max texture size and default options;
            // only the view update is posted to the main thread.
            final Bitmap bitmap = imageLoader.loadBitmap(file, imageLoader.getMaxTextureSize(), ImageLoader.DEFAULT_LOAD_OPTIONS);
            WorkService.runOnMain(() -> {
                showBitmap(bitmap);
            });
        }

        private void showBitmap(Bitmap bitmap) {
            // The static accessors reach the outer fragment's views from this anonymous listener.
            getProgressBar(UploadImageActivity.this).setVisibility(View.GONE);
            getCropImageView(UploadImageActivity.this).setImageBitmap(bitmap);
        }

        @Override
        public void onVolumeChanged(float value) {

        }
    };

    static ProgressBar getProgressBar(UploadImageActivity activity) {
        return activity.progressBar;
    }

    static CropImageView getCropImageView(UploadImageActivity activity) {
        return activity.cropImageView;
    }

    /**
     * After the normal back handling, image listeners are told that the request with
     * selectImageRequestId has finished.
     */
    @Override
    public void goBack() {
        super.goBack();
        BelsatroSettings.getImageListeners().notifyFinished(selectImageRequestId);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            goBack();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Picks one mode in priority order: picked image, then participant key, then image id. If,
     * say, both imageUri and participantKey are set, only prepareSelectedMedia runs; if none is
     * set, nothing loads.
     */
    @Override
    protected void updateContent(BelsatroScreenActivity activity, Bundle bundle) {
        if (imageUri != null) {
            prepareSelectedMedia();
        } else if (!TextUtils.isEmpty(participantKey)) {
            updateContestParticipant();
        } else if (!TextUtils.isEmpty(imageId)) {
            updateImageData();
        }
    }

    private void updateImageData()
    {
        logVerbose("Update ImageData");
        BelsatroRealmHelper
                .transaction(this::loadImageData)

                .onResult(this::showImageData)

                .runTransactionAsync(); // Execute in background
    }

    /**
     * Returns early when the fragment has no context. An extension ending in mp4 closes the screen
     * at once; any other type, or an unknown one, goes on to background preparation.
     */
    private void prepareSelectedMedia()
    {
        Context ctx = getContext();
        if (ctx == null) {
            return;
        }

        final ContentResolver cR = ctx.getContentResolver();
        final MimeTypeMap mime = MimeTypeMap.getSingleton();
        // getExtensionFromMimeType maps a MIME type to an extension, e.g. video/mp4 to mp4, and
        // returns null for a type it does not know.
        String fileType = mime.getExtensionFromMimeType(cR.getType(imageUri));
        if (imageUri != null) {
            logVerbose("[%s]fileType[%s]", imageUri.getPath(), fileType);
        }

        if (fileType != null && fileType.endsWith("mp4")) {
            hideProgressAndFinish();
            return;
        }

        backgroundExecutor.submit(this::prepareImageTask);
    }

    private void updateContestParticipant()
    {
        logVerbose("Update ContestParticipant");
        BelsatroRealmHelper
                .transaction(this::loadContestParticipant)

                .onResult(this::showParticipant)

                .runTransactionAsync(); // Execute in background
    }

    /**
     * The OK action and onSave take the same path through submitChanges.
     */
    @Override
    public void onOk() {
        onSave();
    }

    /**
     * The panels and the root direction are switched for the new orientation, then the crop view
     * is set to fill its parent again and redrawn.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        logVerbose("onConfigurationChanged orientation[%s]", newConfig.orientation);
        updateLayoutForOrientation(newConfig.orientation);

        // Reload image
        ViewGroup.LayoutParams layoutParams = cropImageView.getLayoutParams();
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        cropImageView.setLayoutParams(layoutParams);
        cropImageView.postInvalidate();
    }

    /**
     * Portrait shows the portrait panel in a vertical layout; landscape shows the landscape panel
     * in a horizontal one; any other value hides both panels and uses horizontal. The cast
     * requires the inflated root to be a LinearLayout.
     */
    private void updateLayoutForOrientation(int orientation) {
        portraitPanel.setVisibility(orientation == Configuration.ORIENTATION_PORTRAIT    ? View.VISIBLE : View.GONE);
        landscapePanel.setVisibility(orientation == Configuration.ORIENTATION_LANDSCAPE  ? View.VISIBLE : View.GONE);
        if (rootView != null) {
            ((LinearLayout) rootView).setOrientation(orientation == Configuration.ORIENTATION_PORTRAIT ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        }
    }
}
