/*
 * Runs a picker screen: onCreate registers four activity-result launchers and restores any pending
 * camera URI, and onCreateView reads the arguments, registers imagePickCallback under a random
 * requestKey, builds the grid adapter and starts the first fetch. Every captured or picked URI
 * goes to returnImage, which starts UploadImageActivity with requestKey, so results reported for
 * that key arrive in imagePickCallback and append the image to the grid. Final answers leave under
 * requestId instead: a single tap through selectionListener, the OK action through onOk, and
 * notifyFinished from goBack. Realm lookups run as async transactions and hand detached copies to
 * the UI callbacks.
 */
package app.imagepicker;

import com.belsatro.sdk.R;
import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import decoration.GridSpacingItemDecoration;
import support.LoadMoreListener;

import com.belsatro.sdk.activity.content.BaseContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.BelsatroImageData;
import com.belsatro.sdk.util.adapter.PagedGridAdapter;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import androidx.activity.result.contract.ActivityResultContracts;

import app.callbacks.ResultListener;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import app.core.BelsatroSettings;

import upload.UploadImageActivity;

import app.resources2.ResourceIds;
import app.resources2.StringRes;

import app.image.request.DeleteImageRequest;

import app.web.request.FetchMyImagesRequest;

/**
 * Picker screen that lists the user's images in a grid with camera and gallery tiles. A chosen URI
 * goes to UploadImageActivity, and the outcome is reported for requestId through BelsatroSettings
 * image listeners. With the camera-only or gallery-only flag it starts that chooser at once and
 * closes its host on cancel.
 */
public class SelectImageFragment extends BaseContentFragment {

    /**
     * All four launchers are registered in onCreate, because AndroidX requires
     * registerForActivityResult before the fragment is started.
     */
    private ActivityResultLauncher permissionLauncher;
    private ActivityResultLauncher galleryLauncher;
    private ActivityResultLauncher documentLauncher;
    private ActivityResultLauncher cameraLauncher;
    private String contestKey;
    private ImageSelectAdapter imageAdapter;
    private SwipeRefreshLayout swipeRefresh;

    /**
     * Set by openCamera before the camera launches and read back in onCameraResult. It is saved in
     * the instance state so the target survives a recreation while the camera app is open.
     */
    private Uri cameraImageUri;
    /**
     * The requestId argument falls back to this same 404 when it is missing.
     */
    private int requestId = 404;
    /**
     * Random for each fragment instance. It keys the listener registration, the
     * UploadImageActivity request and the adapter's default tile listeners.
     */
    private final int requestKey = UUID.randomUUID().toString().hashCode();
    private boolean allowEmpty = false;
    private boolean allowTitle = true;
    private boolean allowText = true;
    private boolean cameraOnly = false;
    private boolean galleryOnly = false;
    /**
     * Stays null unless the max-count argument is present, and is passed to setMaxSelection as it
     * is.
     */
    private Integer maxSelectCount;
    private boolean allowDelete = true;
    private boolean allowMultiSelect = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), this::onPermissionResult);
        documentLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onGalleryResult);
        galleryLauncher = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), this::onGalleryUri);
        cameraLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onCameraResult);
        if (savedInstanceState != null) {
            cameraImageUri = savedInstanceState.getParcelable("state_camera_image_uri");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("state_camera_image_uri", cameraImageUri);
    }

    private void onCameraResult(ActivityResult result) {
        int resultCode = result.getResultCode();
        Context context = getActivity();
        if (context == null) return;
        logVerbose("onCameraResultCallback");
        Uri imageUri = null;

        // A RESULT_OK means the camera wrote to the MediaStore URI created in openCamera. The scan
        // broadcast asks the media scanner to index that file.
        if (resultCode == Activity.RESULT_OK) {
            imageUri = cameraImageUri;
            Intent sendMediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            sendMediaScanIntent.setData(imageUri);
            context.sendBroadcast(sendMediaScanIntent);
        } else {
            // Cancelling only closes the host in camera-only or gallery-only mode. Otherwise the
            // grid stays open.
            cancelSelection();
        }
        // The URI can still be null here, for example if the MediaStore insert returned null, and
        // then nothing is uploaded.
        if (imageUri != null) {
            returnImage(imageUri);
        }

    }

    private void onGalleryResult(ActivityResult result) {
        int resultCode = result.getResultCode();
        Intent data = result.getData();
        if (getActivity() == null) return;
        logVerbose("onGalleryResultCallback");

        // Even with RESULT_OK, data.getData() can be null. onImageUri then treats it as a cancel.
        if (resultCode == Activity.RESULT_OK && data != null) {
            Uri selectedImage = data.getData();
            onImageUri(selectedImage);
        } else {
            onImageUri(null);
        }
    }

    /**
     * The photo picker passes null when the user backs out, and that ends in cancelSelection.
     */
    private void onGalleryUri(Uri image) {
        if (image != null) {
            logVerbose("onGalleryResultCallback: %s", image);
        } else {
            logInfo("onGalleryResultCallback: null");
        }
        onImageUri(image);
    }

    private void onPermissionResult(Map<String, Boolean> permissions) {
        logVerbose("request [CAMERA] permission result: %s", permissions);
        // A single denied permission is enough to stop. In camera-only or gallery-only mode the
        // host is closed because there is nothing else to show.
        if (permissions.containsValue(false)) {
            logInfo("Camera request permission not granted");
            if (isCameraOrGalleryOnly()) {
                finishHost();
            }
            return;
        }
        // When all permissions are granted, openCamera runs its permission checks again and then
        // launches the camera.
        openCamera();
    }

    private void onRefresh() {
        // A null cursor asks for the first page.
        uploadImage(null);
    }

    /**
     * Load-more passes the adapter's cursor straight to uploadImage, so later pages use the same
     * request path as a refresh.
     */
    private final LoadMoreListener searchListener = this::uploadImage;
    private final SwipeRefreshLayout.OnRefreshListener refreshListener = this::onRefresh;

    private void onUploadDone(boolean locallyAvailableImages) {
        setRefreshing(false);
        // The spinner always stops. notifyViewCreated runs again only when the status flag is
        // true.
        if (locallyAvailableImages) {
            notifyViewCreated();
        }
    }

    private void uploadImage(String cursor) {
        setRefreshing(true);
        // Builds a FetchMyImagesRequest for the cursor with onUploadDone as its status callback,
        // then calls onFinish on it.
        new FetchMyImagesRequest(cursor).setStatusListener(this::onUploadDone).onFinish();
    }

    private void setRefreshing(boolean refreshing) {
        // swipeRefresh is assigned in onCreateView, so this must not run before that.
        swipeRefresh.setRefreshing(refreshing);
    }

    /**
     * Receives the adapter's direct results: an image tap outside selection mode, or the no-image
     * button with a null id. The remaining callbacks do nothing here.
     */
    private final ResultListener selectionListener = new ResultListener() {
        @Override
        public void onFailed(String imageId) {
            if (getActivity() == null) return;
            // Reports under requestId, the caller's id, not requestKey. goBack then also sends
            // notifyFinished for the same id.
            BelsatroSettings.getImageListeners().notifyFailed(requestId, imageId);
            goBack();
        }

        @Override
        public void onRetry() {

        }

        @Override
        public void onItemsSelected(String[] imageIds) {

        }

        @Override
        public void onOpen() {

        }

        @Override
        public void onClose() {

        }
    };

    /**
     * The View parameter is ignored, so this works both as a click listener and when called with
     * null.
     */
    public void onCameraClick(View btn) {
        if (getActivity() == null) return;
        openCamera();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.selectImageLayout, container, false);

        String[] selectedImages = null;

        Bundle bundle = getArguments();
        if (bundle != null) {
            contestKey = bundle.getString("intent_contest_key");
            // Each setting falls back to its field's initial value when the key is absent.
            requestId = bundle.getInt("intent_select_image_request_id", 404);
            allowEmpty = bundle.getBoolean("intent_allow_empty", allowEmpty);
            allowMultiSelect = bundle.getBoolean("intent_allow_multi_select", allowMultiSelect);
            allowTitle = bundle.getBoolean("intent_allow_title", allowTitle);
            allowText = bundle.getBoolean("intent_allow_text", allowText);
            allowDelete = bundle.getBoolean("intent_allow_delete", allowDelete);
            cameraOnly = bundle.getBoolean("intent_camera_only", cameraOnly);
            galleryOnly = bundle.getBoolean("intent_gallery_only", galleryOnly);
            // Checking containsKey keeps maxSelectCount null when the argument is absent, instead
            // of turning it into 0.
            if (bundle.containsKey("intent_max_select_count")) {
                maxSelectCount = bundle.getInt("intent_max_select_count", 0);
            }
            // Launching only when savedInstanceState is null keeps the chooser from opening a
            // second time after recreation. If both flags are set, the camera wins.
            if (cameraOnly && savedInstanceState == null) {
                onCameraClick(null);
            } else if (galleryOnly && savedInstanceState == null) {
                onGalleryClick(null);
            }
            selectedImages = bundle.getStringArray("intent_selected");
        }

        setLogTag("SI-" + requestKey);
        logVerbose("SelectImage for requestID: %s", requestId);
        // Uses the same key that returnImage passes to UploadImageActivity. onDestroy unregisters it.
        BelsatroSettings.getImageListeners().addListener(requestKey, imagePickCallback);

        swipeRefresh = rootView.findViewById(R.id.swipeRefresh);
        swipeRefresh.setOnRefreshListener(refreshListener);
        BelsatroUtil.color().setupSwipeColors(swipeRefresh);

        RecyclerView imageContent = rootView.findViewById(R.id.imageList);

        // allowEmpty decides whether the adapter adds its no-image button. The tile listeners
        // built from requestKey are replaced a few lines below.
        imageAdapter = new ImageSelectAdapter(getActivity(), allowEmpty, requestKey);
        imageAdapter.setLoadMoreListener(searchListener);
        // The checkable flag follows allowDelete, and a tap on an item opens the delete dialog.
        imageAdapter.setCheckable(allowDelete);
        // These replace the BelsatroContentClickListener tiles set in the adapter constructor, so
        // taps stay in this fragment.
        imageAdapter.setHeaderClickListener(this::onCameraClick);
        imageAdapter.setFooterClickListener(this::onGalleryClick);
        imageAdapter.setListener(selectionListener);
        imageAdapter.setSelectionEnabled(allowMultiSelect);
        imageAdapter.setMaxSelection(maxSelectCount);
        imageAdapter.setItemClickListener(this::showDeleteDialog);
        // Preselection uses imageId.hashCode(), the same key applyImage and applyImages use. Null
        // ids are skipped because hashCode would throw on them.
        if (selectedImages != null) {
            for (String imageId : selectedImages) {
                if (imageId == null) {
                    continue;
                }
                imageAdapter.onSelectionChange(true, imageId.hashCode());
            }
        }

        imageContent.setLayoutManager(imageAdapter.createDefaultGridLayout(inflater.getContext()));
        imageContent.setAdapter(imageAdapter);
        int padding = BelsatroSettings.getResourceDimension(R.dimen.gridSpacing);
        imageContent.addItemDecoration(
                new GridSpacingItemDecoration(
                        padding,
                        imageAdapter.getColumnCount(),
                        allowEmpty ? 1 : 2
                )
        );
        notifyViewCreated();
        imageAdapter.updateLoadingView(imageAdapter.getEntryCount(), true, true);
        imageAdapter.notifyDataSetChanged();

        // The server fetch starts after the grid is built. updateContent fills the grid from Realm
        // separately.
        uploadImage(null);
        // In camera-only or gallery-only mode updateContent returns early, and startLoadingPhase2
        // is called here instead.
        if (isCameraOrGalleryOnly()) {
            startLoadingPhase2();
        }

        return rootView;
    }

    public void onGalleryClick(View btn) {
        logVerbose("onGalleryClick");
        if (ActivityResultContracts.PickVisualMedia.isPhotoPickerAvailable()) {
            galleryLauncher.launch(new PickVisualMediaRequest.Builder().setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE).build());
        } else {
            Intent galleryIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            galleryIntent.addCategory(Intent.CATEGORY_OPENABLE);
            galleryIntent.setType("image/*");
            documentLauncher.launch(galleryIntent);
        }
    }

    private void onImageUri(Uri imageUri) {
        if (imageUri != null) {
            returnImage(imageUri);
        } else {
            cancelSelection();
        }
    }

    private boolean isCameraOrGalleryOnly() {
        return cameraOnly || galleryOnly;
    }

    /**
     * Registered under requestKey in onCreateView and removed in onDestroy. It receives what
     * UploadImageActivity reports for that key.
     */
    private final ResultListener imagePickCallback = new ResultListener() {

        @Override
        public void onRetry() {
            logVerbose("onImageUploadStarted");
            // A loading entry goes in after the last current view while the upload runs.
            int adapterPosition = imageAdapter.getViewCount();
            imageAdapter.updateLoadingView(adapterPosition, true, true);
            imageAdapter.notifyDataSetChanged();
        }

        @Override
        public void onFailed(String imageId) {
            logVerbose("onImagePicked: %s", imageId);
            imageAdapter.setLoading(false);
            // Loads a detached copy inside a transaction. applyImage then appends it and, in
            // multi-select mode, marks it selected.
            BelsatroRealmHelper.transaction(realm -> loadImage(imageId, realm))
                    .onResult(image -> applyImage(imageId, image))
                    .runTransactionAsync();
        }

        @Override
        public void onItemsSelected(String[] imageIds) {
            logVerbose("onMultipleImagesPicked: %s", Arrays.toString(imageIds));
            imageAdapter.setLoading(false);
            // Ids not found in Realm are dropped. Every image that is found is appended and
            // selected, whether or not multi-select is on.
            BelsatroRealmHelper.read(realm -> loadImages(imageIds, realm))
                    .onResult(this::applyImages)
                    .runTransactionAsync();
        }

        @Override
        public void onClose() {
            // Only stops the loading state. No redraw is requested here, unlike onOpen.
            imageAdapter.setLoading(false);
        }

        private void applyImages(List<BelsatroImageData> images) {
            if (images == null) return;
            for (BelsatroImageData image : images) {
                int adapterPosition = imageAdapter.getViewCount();
                imageAdapter.addImageAt(adapterPosition, image);
                // Selection is keyed by the id's hashCode, which matches the preselection in
                // onCreateView.
                imageAdapter.onSelectionChange(true, image.getImage_id().hashCode());
            }
            imageAdapter.notifyDataSetChanged();
        }

        @Override
        public void onOpen() {
            logVerbose("onImagePickCanceled");
            imageAdapter.setLoading(false);
            imageAdapter.notifyDataSetChanged();
        }

        private static List<BelsatroImageData> loadImages(String[] imageIds, Realm transaction) {
            List<BelsatroImageData> images = new ArrayList<>();
            for (String imageId : imageIds) {
                BelsatroImageData image = BelsatroImageData.getImage(transaction, imageId);
                if (image != null) {
                    // copyFromRealm returns an unmanaged copy, so the list can be used on the UI
                    // thread after the transaction closes.
                    images.add(transaction.copyFromRealm(image));
                }
            }
            return images;
        }

        private static BelsatroImageData loadImage(String imageId, Realm transaction) {
            BelsatroImageData image = BelsatroImageData.getImage(transaction, imageId);
            if (image != null) {
                image = transaction.copyFromRealm(image);
            }
            return image;
        }

        private void applyImage(String imageId, BelsatroImageData image) {
            // If the image is missing, nothing is added, but the grid is still refreshed so the
            // loading entry is redrawn.
            if (image != null) {
                int adapterPosition = imageAdapter.getViewCount();
                imageAdapter.addImageAt(adapterPosition, image);
                if (allowMultiSelect) {
                    imageAdapter.onSelectionChange(true, imageId.hashCode());
                }
            }
            imageAdapter.notifyDataSetChanged();
        }
    };

    @Override
    public void onDestroy() {
        // Uses the same key and the same callback instance that were passed to addListener.
        BelsatroSettings.getImageListeners().removeListener(requestKey, imagePickCallback);
        super.onDestroy();
    }

    protected void cancelSelection() {
        if (isCameraOrGalleryOnly()) {
            finishHost();
        }
    }

    public void returnImage(Uri selectedImage) {
        Activity context = getActivity();
        if (context == null) return;
        // selectedImage must be non-null. Every caller checks this before calling.
        logVerbose("onImageSelected[%s]", selectedImage.toString());

        // The request carries requestKey, not requestId, so the upload result comes back to this
        // fragment's imagePickCallback rather than to the caller.
        context.startActivity(new UploadImageActivity.Builder()
                .selectImageRequestId(requestKey)
                .imageUri(selectedImage)
                .contestKey(contestKey)
                .title(BelsatroSettings.getResourceString(R.string.uploadImageTitle))
                .allowTitle(allowTitle)
                .allowText(allowText)
                .createIntent(context));
    }

    protected void openCamera() {
        Context context = getActivity();
        if (context == null) return;
        logVerbose("openCamera");

        boolean cameraPermissionDenied = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED;
        // Before Android Q, writing the capture through MediaStore also needs storage permission.
        // Both permissions are asked for together, and the result comes back to
        // onPermissionResult.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            //ask for storage permissions
            boolean storagePermissionDenied = ContextCompat.checkSelfPermission(context,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
            if (cameraPermissionDenied || storagePermissionDenied) {
                permissionLauncher.launch(new String[]{Manifest.permission.CAMERA,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE});
                return;
            }
        } else if (cameraPermissionDenied) {
            permissionLauncher.launch(new String[]{Manifest.permission.CAMERA});
            return;
        }

        // If no app handles ACTION_IMAGE_CAPTURE, the method just returns. Nothing is launched and
        // the host is not closed.
        if (hasCameraApp(context.getApplicationContext())) {
            // Intent to take a photo
            String imageTitle = "image_" + UUID.randomUUID().toString() + BelsatroSettings.getResourceString(R.string.imageFileExtension);
            ContentValues cv = new ContentValues();
            cv.put(MediaStore.Images.Media.TITLE, imageTitle);
            // The row is created first so the camera writes into a known content URI, which is
            // kept in cameraImageUri for onCameraResult.
            cameraImageUri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
            cameraLauncher.launch(takePictureIntent);
        }
    }

    private static boolean hasCameraApp(Context context) {
        PackageManager packageManager = context.getPackageManager();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // MATCH_DEFAULT_ONLY counts only activities that can take the implicit intent.
        return list.size() > 0;
    }

    @Override
    public void goBack() {
        // Tells the caller under requestId that the screen is finishing, before the base fragment
        // navigates back.
        BelsatroSettings.getImageListeners().notifyFinished(requestId);
        super.goBack();
    }

    @Override
    protected void updateContent(BelsatroScreenActivity context, Bundle savedInstanceState) {
        // Camera-only and gallery-only modes show no grid, so the Realm query is skipped.
        if (isCameraOrGalleryOnly()) return;
        String myUserId = BelsatroSettings.getDataStore().getUserId();
        BelsatroRealmHelper.transaction(realm -> queryUserImages(myUserId, realm))
                .onResult(images -> showUserImages(myUserId, images))
                .runTransactionAsync();
    }

    private static List<BelsatroImageData> queryUserImages(String userId, Realm transaction) {
        RealmResults<BelsatroImageData> images = BelsatroImageData.getUserImages(transaction, userId);
        List<BelsatroImageData> imageList = new ArrayList<>();
        if (images != null) {
            imageList.addAll(transaction.copyFromRealm(images));
        }
        return imageList;
    }

    private void showUserImages(String userId, List<BelsatroImageData> images) {
        // The grid is rebuilt from scratch on each call. setFilter receives the cached next token
        // for the user.
        imageAdapter.clearData();
        imageAdapter.setFilter(BelsatroSettings.getCache().getNextToken(userId));

        if (images != null) {
            logVerbose("images: %d", images.size());
            for (BelsatroImageData image : images) {
                imageAdapter.addImage(image);
            }
        }
        imageAdapter.setLoading(false);
        imageAdapter.notifyDataSetChanged();
        // Both spinners stop: the adapter's loading state and the swipe indicator.
        swipeRefresh.setRefreshing(false);
    }

    private void showDeleteDialog(String selectedImageId) {
        Context c = getContext();
        if (c == null) return;
        new AlertDialog.Builder(c)
                .setTitle(BelsatroSettings.getResourceString(R.string.deleteImageTitle))
                .setMessage(BelsatroSettings.getResourceString(R.string.deleteImageMessage))
                .setPositiveButton(R.string.dialogConfirm, (dialog, which) -> onDeleteConfirmed(selectedImageId, dialog, which))
                .setNegativeButton(R.string.dialogCancel, SelectImageFragment::onDialogCancelled)
                .setCancelable(true)
                .create().show();
    }

    private void onDeleteConfirmed(String selectedImageId, DialogInterface dialog, int which) {
        deleteImages(dialog, selectedImageId);
    }

    private static void onDialogCancelled(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    private void deleteImages(DialogInterface dialog, String imageId) {
        new DeleteImageRequest(imageId)
                .setErrorListener(this::onDeleteRequestResult)
                .setStatusListener(this::onDeleteDone)
                .onFinish();
        // The dialog is dismissed as soon as the request is started, without waiting for its
        // result.
        dialog.dismiss();
        startLoadingPhase2();
    }

    private void onDeleteRequestResult(int errorCode) {
        // the image no longer exists on the server, so the list is refreshed
        if (errorCode == 404) {
            notifyViewCreated();
        }
    }

    /**
     * On success the list is refreshed. On failure a toast is shown, unless the context is gone,
     * in which case the method returns before startContentPhase2.
     */
    private void onDeleteDone(boolean success) {
        if (success) {
            notifyViewCreated();
        } else {
            Context c = getContext();
            if (c == null) return;
            Toast
                    .makeText(c, R.string.deleteImageFailed, Toast.LENGTH_SHORT)
                    .show();
        }
        startContentPhase2();
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Message code 4 stops the spinner and refreshes. Every message, this one included, is
        // still passed on to the base class.
        if (msg.what == 4) {
            setRefreshing(false);
            notifyViewCreated();
        }
        return super.handleMessage(msg);
    }

    @Override
    public void onOk() {
        PagedGridAdapter adapter = imageAdapter;
        // With no adapter, the view was never built, so the host just closes with nothing
        // reported.
        if (adapter == null) {
            finishHost();
            return;
        }
        Set<BelsatroImageData> selectedImages = adapter.getSelectedData();
        // In single-select mode, zero picks report notifyFinished and exactly one pick reports
        // notifyFailed with its id. Every other case, including any multi-select result, goes to
        // notifySaved.
        if (!allowMultiSelect && selectedImages.size() == 0) {
            logWarn("No images selected");
            BelsatroSettings.getImageListeners().notifyFinished(requestId);
        } else if (!allowMultiSelect && selectedImages.size() == 1) {
            BelsatroImageData imageData = selectedImages.iterator().next();
            logWarn("One image selected");
            if (imageData != null) {
                BelsatroSettings.getImageListeners().notifyFailed(requestId, imageData.getImage_id());
            } else {
                BelsatroSettings.getImageListeners().notifyFinished(requestId);
            }
        } else {
            logWarn("%d images selected", selectedImages.size());
            // The array is sized before null entries are skipped, so those slots stay null at the
            // end. For example, three selections with one null give [id1, id2, null].
            String[] selections = new String[selectedImages.size()];
            int index = 0;
            for (BelsatroImageData image : selectedImages) {
                if (image != null) {
                    selections[index++] = image.getImage_id();
                }
            }
            BelsatroSettings.getImageListeners().notifySaved(requestId, selections);
        }
        // Runs after every branch, so OK always closes the host.
        finishHost();
    }
}
