/*
 * Lets the user crop a picked image, or edit the title and text of an existing image record or
 * contest participant, and then saves the result. UploadIntentBuilder packs the options into a
 * Bundle, and onCreateView reads them back from the fragment arguments. Loading (updateContent)
 * and saving (saveContent) both pick their source in the same order: a URI first, then a
 * participant key, then an image ID. Saving runs saveImage, then saveBitmapAndUpload, then
 * saveContent. That chain writes the cropped bitmap to a JPEG, points imageUri at it, uploads it
 * or updates Realm, and finishes the screen without waiting for the result.
 */
package com.belsatro.sdk.activity.image.upload;

import android.app.Activity;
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
import android.widget.ProgressBar;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.BelsatroImageData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestParticipant;
import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.service.image.ImageRequest;
import com.belsatro.sdk.service.image.ImageLoadListener;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.request.contest.UpdateParticipant;
import com.belsatro.sdk.service.web.request.image.UpdateImage;
import com.belsatro.sdk.service.web.request.image.UploadImageRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.image.BelsatroImageSize;
import com.theartofdev.edmodo.cropper.CropImageView;

import io.realm.Realm;

import java.io.File;
import java.util.UUID;

/**
 * The fields below are shared between the load path and the save path, and imageUri is rewritten
 * along the way.
 */
public class BelsatroUploadImageFragment extends BelsatroContentFragment {
    private CropImageView cropImageView;
    private EditText imageTitleEdit;
    private EditText imageTextEdit;
    private ProgressBar spinner;
    /**
     * A non-null value means a picked image. loadLocalImage replaces it with the resolved local
     * path, and saveBitmapAndUpload replaces it with the saved JPEG path, so saveContent uploads
     * the saved file.
     */
    private Uri imageUri;
    private String imageID;
    private String participantKey;
    /**
     * Passed to UploadImageRequest and to onImageSaveCanceled. It falls back to 404 when the
     * argument is absent.
     */
    private int imageRequestCode = 404;
    /**
     * These defaults apply only when getArguments returns null; otherwise onCreateView sets both
     * flags, defaulting each to true.
     */
    private boolean isImageTitleAllowed = false;
    private boolean isImageTextAllowed = true;

    /**
     * Each setter writes one key and returns this for chaining. The keys read in onCreateView must
     * match these strings exactly.
     */
    public static class UploadIntentBuilder {
        Bundle data;
        public UploadIntentBuilder(){
            data = new Bundle();
        }
        public UploadIntentBuilder setAllowEmpty(boolean allowEmpty){
            data.putBoolean("intent_allow_empty", allowEmpty);
            return this;
        }

        public UploadIntentBuilder setAllowTitle(boolean allowTitle){
            data.putBoolean("intent_allow_title", allowTitle);
            return this;
        }

        public UploadIntentBuilder setAllowText(boolean allowText){
            data.putBoolean("intent_allow_text", allowText);
            return this;
        }

        public UploadIntentBuilder setSubTitle(String subTitle){
            data.putString("intent_sub_title", subTitle);
            return this;
        }

        public UploadIntentBuilder setTitle(String title){
            data.putString("intent_title", title);
            return this;
        }

        public UploadIntentBuilder setImageID(String imageID){
            data.putString("intent_image_id", imageID);
            return this;
        }

        /**
         * Stored as a string and turned back into a URI with Uri.parse in onCreateView; a null uri
         * throws a NullPointerException here.
         */
        public UploadIntentBuilder setUri(Uri uri){
            data.putString("intent_image_uri_data", uri.toString());
            return this;
        }

        public UploadIntentBuilder setContestKey(String contestKey){
            data.putString("intent_contest_key", contestKey);
            return this;
        }

        public UploadIntentBuilder setParticipantKey(String participantKey){
            data.putString("intent_participant_key", participantKey);
            return this;
        }

        public UploadIntentBuilder setBrandID(String brandID){
            data.putString("intent_brand_id", brandID);
            return this;
        }

        public UploadIntentBuilder setRequestID(int requestID){
            data.putInt("intent_select_image_request_id", requestID);
            return this;
        }

        /**
         * The options travel nested under "intent_popup_bundle". FLAG_ACTIVITY_NEW_TASK lets the
         * intent start from a non-Activity context.
         */
        public Intent build(Context context){
            Intent intent = new Intent(context, BelsatroScreenActivity.class);
            intent.putExtra("intent_popup_bundle", data);
            intent.putExtra("intent_belsatro_content_type", "updload_image");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            return intent;
        }
    }

    /**
     * Every load started by setImage reports here. onFail and onProgress do nothing, so a failed
     * load neither hides the spinner nor finishes the screen.
     */
    private ImageLoadListener onImageLoadedListener = new ImageLoadListener() {
        private void setLoadedBitmap(final Bitmap bitmap){
            spinner.setVisibility(View.GONE);
            cropImageView.setImageBitmap(bitmap);
        }

        @Override
        public void onSuccess(File file) {
            // The decoded file is scaled so it fits within getMaximumTextureSize. ARGB_8888 costs
            // 4 bytes per pixel, for example about 64 MB for a 4096x4096 bitmap.
            final Bitmap bitmap = is.createHighQualityScaledBitmapFromOriginal(file, is.getMaximumTextureSize(), Bitmap.Config.ARGB_8888);
            BelsatroWorkService.runOnUiThread(()-> setLoadedBitmap(bitmap));

        }

        @Override
        public void onFail(int responseCode) {}

        @Override
        public void onProgress(float percent) {}
    };

    /**
     * Runs inside the transaction started by saveContent. It returns true only when a record with
     * imageID exists, and only then does onImageUpdated send UpdateImage.
     */
    private Boolean updateImageData(String title, String text, Realm realm){
        BelsatroImageData image = BelsatroImageData.getImage(realm, imageID);
        if(image != null){
            image.setTitle(title);
            image.setImage_text(text);
            realm.copyToRealmOrUpdate(image);
            return true;
        }

        return false;
    }

    /**
     * The bitmap is null whenever saveImage had no imageUri. In that case no file is written, and
     * saveContent falls through to the participant or image-ID branch.
     */
    private void saveBitmapAndUpload(final Bitmap bitmap, final String imageTitle, final String imageText){
        if(bitmap != null){
            File imageFile;
            if(imageUri != null){
                // The cropped bitmap is written to a new file, so the picked image stays untouched.
                imageFile = new File(is.getImageDirectory(), UUID.randomUUID().toString() + ".jpg");
            }
            else{
                // Naming the file after imageID makes repeated saves of the same image reuse one
                // file name; without an ID, a random UUID is used.
                String fileUID = imageID != null ? imageID : UUID.randomUUID().toString();
                imageFile = new File(is.getImageDirectory(), fileUID + ".jpg");
            }

            d("saveImage[%d, %d] file: %s", bitmap.getWidth(), bitmap.getHeight(), imageFile.getAbsolutePath());
            is.saveImageToFile(bitmap, imageFile);
            // The path is parsed without a scheme, for example "/data/.../images/ab12.jpg".
            // Because imageUri is now non-null, saveContent takes the upload branch.
            imageUri = Uri.parse(imageFile.getAbsolutePath());
        }

        // saveContent is always posted, even when no bitmap was saved.
        BelsatroWorkService.runOnUiThread(()-> saveContent(imageTitle, imageText));
    }

    /**
     * copyFromRealm returns an unmanaged copy, so showImageData can read it in the onResult
     * callback after the transaction ends.
     */
    private BelsatroImageData getImageDataCopy(Realm realm){
        BelsatroImageData image = BelsatroImageData.getImage(realm, imageID);
        if(image == null){
            return null;
        }

        return realm.copyFromRealm(image);
    }

    /**
     * A missing record returns early, leaving the fields empty and the crop view transparent.
     */
    private void showImageData(BelsatroImageData image){
        if(image == null){
            return;
        }

        imageTitleEdit.setText(image.getTitle());
        imageTextEdit.setText(image.getImage_text());

        ImageRequest imageChooser = image.getImageChooser(BelsatroImageSize.LARGE);
        setImage(imageChooser);
    }

    /**
     * Turns the picked URI into a local file path, then hands an ImageRequest for that path to
     * setImage on the UI thread.
     */
    private void loadLocalImage(){
        String localImageUri = BelsatroUtil.api().getLocalImagePath(imageUri);

        // imageUri is replaced only when a local path was resolved. Otherwise the load fails.
        if(!TextUtils.isEmpty(localImageUri)){
            imageUri = Uri.parse(localImageUri);
        }
        if(TextUtils.isEmpty(localImageUri)){
            BelsatroWorkService.runOnUiThread(()-> imageLoadFailed());
            return;
        }

        d("ImageLocalPath: %s", localImageUri);
        d("Max texture size: %d", is.getMaximumTextureSize());
        ImageRequest imageChooser = new ImageRequest(localImageUri);
        imageChooser.setPlaceholder(100);
        BelsatroWorkService.runOnUiThread(()-> showChooser(imageChooser));
    }

    private BelsatroContestParticipant getParticipantCopy(Realm realm){
        BelsatroContestParticipant copy = BelsatroContestParticipant.getContestParticipant(realm, participantKey);
        if(copy == null){
            return null;
        }

        return realm.copyFromRealm(copy);
    }

    /**
     * The participant's story fills the text field; on save, that field is written back as the
     * story.
     */
    private void showParticipant(BelsatroContestParticipant participant){
        if(participant == null){
            return;
        }

        imageTitleEdit.setText(participant.getTitle());
        imageTextEdit.setText(participant.getStory());

        ImageRequest imageChooser = participant.getImageChooser(BelsatroImageSize.LARGE);
        setImage(imageChooser);
    }

    /**
     * Runs right after a save starts, so uploads and transactions finish after the screen is
     * closed.
     */
    private void afterUploadAction(){
        finish();
    }

    private void imageLoadFailed(){
        spinner.setVisibility(View.GONE);
        finish();
    }

    private void imageUploadFailed(){
        spinner.setVisibility(View.GONE);
        finish();
    }

    /**
     * A Boolean result that is null or false sends no command.
     */
    private void onImageUpdated(final String title, final String text, Boolean result){
        if(result != null && result){
            api.runCommand(new UpdateImage(imageID, title, text));
        }
    }

    /**
     * The branch order matches updateContent, so whatever was loaded is what gets saved. The
     * upload result arrives later in onUploadResult.
     */
    private void saveContent(final String imageTitle, final String imageText){
        if(imageUri != null){
            UploadImageRequest request = new UploadImageRequest(imageRequestCode, imageUri, imageTitle, imageText);
            request.setOnAfterRequestListener(this::onUploadResult);
            request.runRequest();
        }
        else if(!TextUtils.isEmpty(participantKey)){
            // The transaction runs asynchronously. onParticipantUpdated sends UpdateParticipant
            // only if the participant was found.
            BelsatroRealmHelper.transaction((realm)-> updateParticipant(imageTitle, imageText, realm))
            .onResult((result)-> onParticipantUpdated(imageTitle, imageText, result))
            .runTransactionAsync();
        }
        else if(!TextUtils.isEmpty(imageID)){
            BelsatroRealmHelper.transaction((realm)-> updateImageData(imageTitle, imageText, realm))
            .onResult((result)-> onImageUpdated(imageTitle, imageText, result))
            .runTransactionAsync();
        }
        else{
            // With no URI, participant key or image ID, nothing is saved, but the screen still
            // finishes below.
            e("Unknown cropImageView / participant save");
        }

        afterUploadAction();
    }

    private void showChooser(ImageRequest imageChooser){
        setImage(imageChooser);
    }

    /**
     * Title and text are read here, before the work is posted, because they come from views.
     * Cropping happens only for a picked image, so editing a participant or image record never
     * rewrites the image.
     */
    private void saveImage(){
        final String imageTitle = BelsatroUtil.text().getText(imageTitleEdit);
        final String imageText = BelsatroUtil.text().getText(imageTextEdit);
        final Bitmap bitmap = imageUri != null ? cropImageView.getCroppedImage() : null;

        ws.postWork(()-> saveBitmapAndUpload(bitmap, imageTitle, imageText));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // postInvalidate asks the crop view to redraw after the configuration change.
        super.onConfigurationChanged(newConfig);
        d("onConfigurationChanged");
        cropImageView.postInvalidate();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layout = inflater.inflate(R.layout.belsatro_upload_image_fragment, container, false);

        spinner = (ProgressBar) layout.findViewById(R.id.upload_image_fragment_spinner);
        cropImageView = (CropImageView) layout.findViewById(R.id.upload_image_crop_image);
        cropImageView.setImageResource(R.color.belsatro_transparent);
        imageTitleEdit = (EditText)layout.findViewById(R.id.belsatro_upload_image_title);
        imageTextEdit = (EditText)layout.findViewById(R.id.belsatro_upload_image_text);

        Bundle data = getArguments();
        if(data != null) {
            imageID = data.getString("intent_image_id", null);
            String uriData = data.getString("intent_image_uri_data");
            imageUri = uriData != null ? Uri.parse(uriData) : null;
            imageID = data.getString("intent_image_id", null);
            participantKey = data.getString("intent_participant_key", null);
            // Keys left out of the arguments fall back to null, or to 404 for the request code.
            imageRequestCode = data.getInt("intent_select_image_request_id", 404);

            // Here both flags default to true, unlike the field defaults.
            isImageTitleAllowed = data.getBoolean("intent_allow_title", true);
            isImageTextAllowed = data.getBoolean("intent_allow_text", true);
        }

        d("UploadImageActivity: uri[%s]", imageUri);

        // The crop overlay appears only for a newly picked image; existing participant or image
        // records are shown without it.
        cropImageView.setShowCropOverlay(imageUri != null);
        cropImageView.setVisibility(View.VISIBLE);

        imageTitleEdit.setVisibility(isImageTitleAllowed ? View.VISIBLE : View.GONE);
        layout.findViewById(R.id.belsatro_upload_image_title).setVisibility(isImageTitleAllowed ? View.VISIBLE : View.GONE);
        imageTextEdit.setVisibility(isImageTextAllowed ? View.VISIBLE : View.GONE);
        layout.findViewById(R.id.belsatro_upload_image_text).setVisibility(isImageTextAllowed ? View.VISIBLE : View.GONE);

        updateContent();
        return layout;
    }

    @Override
    public void onOkClick() {
        onUploadImageClick();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home button goes through pressBack, so the cancel notification is still
        // sent.
        if(item.getItemId() == android.R.id.home){
            pressBack();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onUploadImageClick() {
        saveImage();
    }

    @Override
    public void pressBack() {
        super.pressBack();
        BelsatroSettings.image().onImageSaveCanceled(imageRequestCode);
    }

    /**
     * Success is ignored. A failure is handled only while isFragmentOnTop is true, since
     * afterUploadAction usually finishes the screen before the result arrives.
     */
    private void onUploadResult(boolean success){
        if(!success && isFragmentOnTop){
            imageUploadFailed();
        }
    }

    /**
     * Attaching the shared listener before loading makes both local and remote images end up in
     * setLoadedBitmap.
     */
    public void setImage(ImageRequest imageChooser){
        imageChooser.setImageLoadListener(onImageLoadedListener);
        is.loadImageInThread(imageChooser);
    }

    private void updateImageDataContent(){
        d("Update ImageData");

        // The record is copied inside the transaction, then shown in the onResult callback.
        BelsatroRealmHelper.transaction(this::getImageDataCopy).onResult(this::showImageData).runTransactionAsync();
    }

    /**
     * Returns without loading when the fragment has no activity. The file type comes from the
     * ContentResolver MIME type, for example "image/jpeg" gives "jpg".
     */
    private void updateLocalImageContent(){
        Activity content = getActivity();
        if(content == null){
            return;
        }

        ContentResolver cR = content.getContentResolver();
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        String fileType = mime.getExtensionFromMimeType(cR.getType(imageUri));
        d("[%s]fileType[%s]", imageUri.getPath(), fileType);

        // Video files cannot be shown in the crop view
        if(fileType != null && fileType.endsWith("mp4")){
            imageLoadFailed();
            return;
        }

        // Resolving the local path is handed to ws.postWork rather than done inline.
        ws.postWork(()-> loadLocalImage());
    }

    private void updateParticipantContent(){
        d("Update ContestParticipant");
        BelsatroRealmHelper.transaction(this::getParticipantCopy).onResult(this::showParticipant).runTransactionAsync();
    }

    @Override
    protected void updateContent(BelsatroScreenActivity activity, Bundle data) {
        if(imageUri != null){
            updateLocalImageContent();
        }
        else if(!TextUtils.isEmpty(participantKey)){
            updateParticipantContent();
        }
        else if(!TextUtils.isEmpty(imageID)){
            updateImageDataContent();
        }
    }

    private void onParticipantUpdated(String title, String text, Boolean result){
        if(result != null && result){
            // The command is sent only after the local update succeeded, so it carries the same
            // title and text.
            api.runCommand(new UpdateParticipant(participantKey, title, text));
        }
    }

    private Boolean updateParticipant(String title, String text, Realm realm){
        BelsatroContestParticipant participant = BelsatroContestParticipant.getContestParticipant(realm, participantKey);
        if(participant != null){
            participant.setTitle(title);
            participant.setStory(text);
            // Marks the record as not synced before the UpdateParticipant command is sent from
            // onParticipantUpdated.
            participant.setSynced(false);
            realm.copyToRealmOrUpdate(participant);

            return true;
        }

        return false;
    }
}
