/*
 * Uploads a local image as a multipart form. addHeaders copies the image into a temporary JPEG,
 * scales it to the configured maximum, and attaches it along with title, text, tags and a
 * client-generated image id. A successful response is read as one image and stored in Realm, which
 * updates imageId. Registered image listeners are told when the upload starts and when its final
 * callback runs. The temporary file is kept in tempFile until that final callback deletes it on a
 * worker thread.
 */
package app.image.request;

import com.belsatro.sdk.R;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.text.TextUtils;

import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.BelsatroImageData;
import com.belsatro.sdk.service.image.ImageLoader;
import com.belsatro.sdk.service.web.request.BelsatroApiRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import app.core.BelsatroSettings;

import events.WorkService;

import okhttp3.Response;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.MediaType;
import okhttp3.RequestBody;

import io.realm.Realm;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

import com.google.gson.stream.JsonReader;

import app.log.Logger2;

import org.json.JSONArray;

import app.request.RawResponseParser;
import app.request.StreamResponseParser;

import app.resources2.StringRes;

public class UploadImageRequest extends BelsatroApiRequest {

    private final MediaType jpegType = MediaType.parse("image/jpeg");
    /**
     * Set only when a file part was added, and read by the cleanup that deletes it.
     */
    private File tempFile;
    /**
     * Null until addHeaders builds the form. It then holds a random UUID, which the server's id
     * replaces once the response is stored.
     */
    private String imageId = null;

    private final String[] tags;
    private final Uri imageUri;
    private final String title;
    private final String text;
    /**
     * Caller's id for this upload, passed to each image listener call and sent with the completion
     * message.
     */
    private final int uploadId;

    public UploadImageRequest(int uploadId, Uri imageUri, String title, String text) {
        // Public uploads have no brand and no tags. tags is then an empty array, so the form's
        // tags part is "[]".
        this(null, uploadId, imageUri, title, text);
    }

    public String getImageId() {
        return imageId;
    }

    private UploadImageRequest(String brand, int uploadId, Uri imageUri, String title, String text, String... tags) {
        super(new StreamResponseParser(), new RawResponseParser());
        this.uploadId = uploadId;
        this.imageUri = imageUri;
        this.title = title;
        this.text = text;
        this.tags = tags;
        setBrand(brand);

    }

    private void cleanupTempFile() {
        if (tempFile == null) return;
        // Deletion runs on the work service, not the calling thread. Without a file part there is
        // nothing to delete.
        WorkService.get().submit(this::deleteTempFile);
    }

    private static File prepareUploadFile(Uri fileLocation) {
        // The cache's max image size sets the scaling limit, and 0 or less skips scaling.
        return scaleImageFile(fileLocation, BelsatroSettings.getCache().getMaxImageSize());
    }

    private static File scaleImageFile(Uri imageUri, int maxSize) {
        // A null Uri or path yields null, so the form is sent without a file.
        if (imageUri == null || imageUri.getPath() == null) {
            return null;
        }
        ImageLoader il = ImageLoader.getInstance();
        File f = new File(imageUri.getPath());
        // Content Uris often have a path that is not a readable file. The content is copied
        // through the ContentResolver into a uniquely named temp .jpg instead. A readable file is
        // copied into a temp .jpg as well, so the original is never scaled, renamed or deleted.
        {
            // Copy the content into a temporary file that can be read directly
            InputStream in = null;
            OutputStream out = null;
            File source = f;
            try {
                f = new File(il.getTempDir(), "temp_" + UUID.randomUUID().toString() + ".jpg");
                in = source.canRead() ? new FileInputStream(source) : BelsatroSettings.getContext().getContentResolver().openInputStream(imageUri);
                out = new FileOutputStream(f);
                byte[] buf = new byte[1024];
                int len;
                // If no stream is opened, the loop is skipped and the temp file stays empty.
                if(in != null) {
                    while ((len = in.read(buf)) != -1) {
                        out.write(buf, 0, len);
                    }
                }
                Logger2.logDebug("UploadImage", "[%s]File handled", in);
                out.flush();
            } catch (IOException io) {
                // A failed copy is dropped, and the form is sent without a file part.
                Logger2.logInfoThrowable(io, "UploadImage", "Problem getting image");
                f.delete();
                return null;
            } finally {
               BelsatroUtil.file().close(in, out);
            }
        }
        // The size before scaling is kept only for the debug log below.
        long size = f.length();
        if (maxSize > 0) {
            // The temp copy is both the source and the target of scaling, written as JPEG at the
            // cache's quality. A null result skips the log and rename below and returns null.
            f = il.scaleImage(f, f, maxSize, true, Bitmap.CompressFormat.JPEG, BelsatroSettings.getCache().getJpegQuality());
        }
        if (f != null) {
            long size2 = f.length();
            Logger2.logDebug("UploadImage", "image[%s] scaled file from[%s kb] to[%s kb]", f.getAbsolutePath(), Long.toString(size / 1024), Long.toString(size2 / 1024));
        }
        // A returned file whose name lacks .jpg gets the suffix added. If the rename fails, the
        // old name is kept.
        if (f != null && !f.getName().endsWith(".jpg")) {
            String filename = f.getAbsolutePath() + ".jpg";
            Logger2.logDebug("UploadImage", "Rename to: %s", filename);
            File temp = new File(filename);
            if (f.renameTo(temp)) {
                f = temp;
            }
        }
        return f;
    }

    private void deleteTempFile() {
        if (tempFile.delete()) {
            logDebug("Deleted temp image file");
        }
    }

    private void storeUploadedImage(JsonReader response, Realm realm) {
        BelsatroImageData image = BelsatroImageData.readSingleImage(realm, response);
        // Only a parsed image updates imageId. Otherwise the client-made UUID stays.
        if (image != null) {
            imageId = image.getImage_id();
            realm.copyToRealmOrUpdate(image);
        }
    }

    @Override
    public void onErrorResult(int taskId, Object giveResult) {
        onResponseBody(taskId, (Response) giveResult);
    }

    @Override
    public void onSuccessResult(int taskId, Object giveResult) {
        JsonReader response = (JsonReader) giveResult;
        saveUploadResult(taskId, response);
    }

    @Override
    public void onError(int code, Response response) {
        // An error response reports the upload as cancelled to listeners and removes the temp
        // file.
        BelsatroSettings.getImageListeners().notifyCancelled(uploadId);
        cleanupTempFile();
    }

    @Override
    public void onSuccess2(int code, Response response) {
        BelsatroSettings.getImageListeners().notifyFailed(uploadId, imageId);
        // The message carries the current image id in obj and the upload id in arg1.
        Message m = Message.obtain();
        m.what = 5;
        m.obj = imageId;
        m.arg1 = uploadId;
        dataStore.sendMessage(m);
        cleanupTempFile();
    }

    public void onResponseBody(int taskId, Response response) {
    }

    public void saveUploadResult(int taskId, JsonReader response) {
        if (response != null) {
            BelsatroRealmHelper.transaction(realm -> {
                storeUploadedImage(response, realm);
            }).runTransactionSync();
        }
    }

    @Override
    protected void addHeaders(Request.Builder builder) {
        MultipartBody.Builder form = new MultipartBody.Builder();
        form.setType(MultipartBody.FORM);
        JSONArray tags = new JSONArray();
        if (this.tags != null) {
            for (String s : this.tags) tags.put(s);
        }
        // A new UUID is made on every call, before the file part, so the part is named after it,
        // for example "<uuid>.jpg".
        imageId = UUID.randomUUID().toString();
        File fileContent = prepareUploadFile(imageUri);

        if (!TextUtils.isEmpty(title)) form.addFormDataPart("title", title);
        if (!TextUtils.isEmpty(text)) form.addFormDataPart("image_text", text);
        // tags and image_id are always added, so the form has parts even without a title, text or
        // file.
        form.addFormDataPart("tags", tags.toString());
        form.addFormDataPart("image_id", imageId);
        if (fileContent != null) {
            logDebug("Adding multi part image file[%s]", fileContent.getAbsolutePath());
            form.addFormDataPart(
                    "src",
                    imageId + ".jpg", RequestBody.create(fileContent, jpegType));
            tempFile = fileContent;
        } else {
            logInfo("Unable to upload image file[null]");
        }
        builder.post(form.build());

        builder.url(BelsatroUtil.api().makeApiUrl(BelsatroSettings.getResourceString(R.string.UPLOAD_IMAGE)));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Listeners hear of the start only after the base class's onStart has run.
        BelsatroSettings.getImageListeners().notifyStarted(uploadId);
    }
}
