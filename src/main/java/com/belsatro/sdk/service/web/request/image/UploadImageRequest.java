/*
 * Uploads an image file with its title, text and tags as a multipart POST, and reports each stage
 * under the caller's request code. setupRequest generates a client UUID as the image ID, prepares
 * a JPEG file and records it for deletion. A content URI is copied into a temp file first, and the
 * file may be scaled to the configured size. A successful JSON response replaces imageID with the
 * server's image_id and stores the image in Realm. The success and error callbacks notify the
 * image settings and then delete the recorded file on the work service.
 */
package com.belsatro.sdk.service.web.request.image;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.text.TextUtils;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.BelsatroImageData;
import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.service.image.ImageLoader;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkJsonReaderHandler;
import com.belsatro.sdk.service.web.ok.OkSimpleResponseHandler;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import com.google.gson.stream.JsonReader;

import io.realm.Realm;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;

public class UploadImageRequest extends BaseBelsatroRequest<JsonReader, Response> {

    private static final String TAG = "UploadImage";
    /**
     * Used both as the copy buffer size and as the divisor for logging sizes in kilobytes.
     */
    private static final int KB = 1024;

    private final MediaType MEDIA_TYPE_JPG = MediaType.parse("image/jpeg");
    /**
     * Passed back in every upload notification so the caller can match it to its request.
     */
    private final int requestCode;

    /**
     * Set only when a file was attached to the form, and read by deleteFileAfterRequest.
     */
    private File deleteOnCompletion;
    private final String imageTitle;
    private final String imageText;
    /**
     * Null until setupRequest assigns a UUID, and replaced by the server's image_id when a success
     * response is stored.
     */
    private String imageID = null;
    private Uri imageUri;
    private String[] tags;

    public UploadImageRequest(int requestCode, Uri image, String title, String text) {
        // With no tags given, the varargs array is empty rather than null, so "[]" is sent.
        this(null, requestCode, image, title, text);
    }

    /**
     * @param brandID Brand ID
     * @param image   Image URI
     * @param title   Image title to use
     * @param text    Image text to use
     * @param tags    Optional image tags
     */
    private UploadImageRequest(String brandID, int requestCode, Uri image, String title, String text, String... tags) {
        super(new OkJsonReaderHandler(), new OkSimpleResponseHandler());
        this.requestCode = requestCode;
        this.imageUri = image;
        this.imageTitle = title;
        this.imageText = text;
        this.tags = tags;
        setBrandId(brandID);
    }

    public String getImageID() {
        return imageID;
    }


    @Override
    public void onBeforeRequest() {
        super.onBeforeRequest();
        // Reports the start under the caller's request code.
        BelsatroSettings.image().onImageUploadStarted(requestCode);
    }

    @Override
    public void onError(int httpCode, Response result) {
        // Reports the failure, then schedules removal of the prepared file.
        BelsatroSettings.image().onImageUploadFailed(requestCode);
        deleteFileAfterRequest();
    }

    @Override
    public void onSuccess(final int httpCode, final Response result) {
        // Passes whichever imageID is current: the server's ID if the response was stored,
        // otherwise the generated UUID.
        BelsatroSettings.image().onImagePicked(requestCode, imageID);
        Message message = Message.obtain();
        // The message carries the image ID in obj and the request code in arg1.
        message.what = 5;
        message.obj = imageID;
        message.arg1 = requestCode;
        es.dispatchEvent(message);
        deleteFileAfterRequest();
    }

    @Override
    protected void setupRequest(Request.Builder builder) {

        final MultipartBody.Builder multipartBuilder = new MultipartBody.Builder();
        multipartBuilder.setType(MultipartBody.FORM);

        // Tags are sent as JSON array text, for example ["a","b"], or "[]" when there are none.
        final JSONArray tagArray = new JSONArray();
        if (tags != null) {
            for (final String tag : tags) {
                tagArray.put(tag);
            }
        }

        // A new UUID is generated each time the request is set up, and it also names the uploaded
        // file.
        imageID = UUID.randomUUID().toString();
        // This may return null, in which case the form is still posted without an image part.
        final File file = getUploadImageFile(imageUri);
        if (!TextUtils.isEmpty(imageTitle)) {
            multipartBuilder.addFormDataPart("title", imageTitle);
        }
        if (!TextUtils.isEmpty(imageText)) {
            multipartBuilder.addFormDataPart("image_text", imageText);
        }
        multipartBuilder.addFormDataPart("tags", tagArray.toString());
        multipartBuilder.addFormDataPart("image_id", imageID);

        if (file != null) {
            d("Adding multi part image file[%s]", file.getAbsolutePath());
            // deleteOnCompletion is recorded only here, so nothing is deleted when no file was
            // attached.
            multipartBuilder.addFormDataPart("src", imageID + ".jpg", RequestBody.create(file, MEDIA_TYPE_JPG));
            deleteOnCompletion = file;
        } else {
            w("Unable to upload image file[null]");
        }

        builder.post(multipartBuilder.build());
        builder.url(BelsatroUtil.api().makeApiUrl(BelsatroSettings.getString(R.string.api_upload_image)));
    }

    private void deleteFileAfterRequest() {
        if (deleteOnCompletion == null) {
            return;
        }
        // Deletion runs later on the work service rather than in the calling callback.
        BelsatroWorkService.getInstance().postWork(this::deleteTempFile);
    }

    private void deleteTempFile() {
        // A failed delete is silent; only success is logged.
        if (deleteOnCompletion.delete()) {
            d("Deleted temp image file");
        }
    }

    /**
     * Scales the image if needed and returns a file if successful
     *
     * @param imageUri Image to get
     * @return Image file
     */
    private static File getUploadImageFile(final Uri imageUri) {
        // The maximum size comes from configuration; zero or less disables scaling.
        return getUploadImageFile(imageUri, BelsatroSettings.config().getImageSize());
    }

    /**
     * A maxSize of zero or less skips scaling. Returns null when the URI or its path is null, or
     * when the image cannot be copied.
     */
    private static File getUploadImageFile(final Uri imageUri, int maxSize) {
        if (imageUri == null || imageUri.getPath() == null) {
            return null;
        }

        final ImageLoader imageService = ImageLoader.getInstance();
        final BelsatroSettings ctx = BelsatroSettings.getInstance();

        File outputFile = new File(imageUri.getPath());

        // When the URI path is not a readable file, as with a content URI, the bytes are streamed
        // through the ContentResolver into a new temp file.
        final boolean copied = !outputFile.canRead();
        if (copied) {

            InputStream inputStream = null;
            OutputStream out = null;
            try {
                inputStream = ctx.getContext().getContentResolver().openInputStream(imageUri);

                outputFile = new File(imageService.getImageDirectory(), "temp_" + UUID.randomUUID().toString() + ".jpg");
                out = new FileOutputStream(outputFile);

                // Transfer bytes from in to out
                byte[] buf = new byte[KB];
                // If the resolver returns no stream, the loop is skipped and the temp file stays
                // empty.
                if (inputStream != null) {
                    int len;
                    while ((len = inputStream.read(buf)) != -1) {
                        out.write(buf, 0, len);
                    }
                }
                QLog.d(TAG, "[%s]File handled", inputStream);
                out.flush();
            } catch (IOException e) {
                // A copy failure is logged, the partial temp file is removed and no file is returned.
                QLog.w(e, TAG, "Problem getting image");
                // A non-null stream means the temp file was created, so it is removed before
                // returning null.
                if (out != null) {
                    outputFile.delete();
                }
                return null;
            } finally {
                BelsatroUtil.file().close(inputStream, out);
            }
        }

        // The size is measured before scaling so that the log line can compare it with the result.
        final long originalFileSize = outputFile.length();
        if (maxSize > 0) {
            // A copied temp file is scaled in place; a directly readable original is scaled into a
            // new temp file. The returned file is used from here on.
            final File scaleTarget = copied ? outputFile : new File(imageService.getImageDirectory(), "temp_" + UUID.randomUUID().toString() + ".jpg");
            // scaleImage returns the file to use from here on, replacing outputFile.
            outputFile = imageService.scaleImage(outputFile, scaleTarget, maxSize, true, Bitmap.CompressFormat.JPEG, BelsatroSettings.config().getImageCompression());
        }
        final long newFileSize = outputFile.length();
        // Sizes are logged in whole kilobytes by integer division; for example, 1,536,000 bytes
        // logs as 1500.
        QLog.d(TAG, "image[%s] scaled file from[%s kb] to[%s kb]", outputFile.getAbsolutePath(), Long.toString(originalFileSize / KB), Long.toString(newFileSize / KB));

        // Names not ending in .jpg get the suffix appended, so photo.png becomes photo.png.jpg. If
        // the rename fails, the old name is kept.
        if (!outputFile.getName().endsWith(".jpg")) {
            final String newName = outputFile.getAbsolutePath() + ".jpg";
            QLog.d(TAG, "Rename to: %s", newName);
            if (outputFile.renameTo(new File(newName))) {
                outputFile = new File(newName);
            }
        }

        return outputFile;
    }

    @Override
    public void handleSuccessResult(int code, final JsonReader result) {
        // A null reader skips the transaction, and imageID keeps its generated UUID.
        if (result != null) {
            BelsatroRealmHelper.transaction(realm -> {
                storeImageData(result, realm);
            }).runTransactionSync();
        }
    }

    @Override
    public void handleErrorResult(int code, Response result) {

    }

    private void storeImageData(JsonReader result, Realm realm) {
        final BelsatroImageData image = BelsatroImageData.readSingleImage(realm, result);
        // The server's ID replaces the client UUID, so getImageID and later notifications report
        // it.
        imageID = image.getImage_id();
        realm.copyToRealmOrUpdate(image);
    }
}
