/*
 * Posts a new title and text for one image to the API as a multipart form. On success it runs a
 * synchronous Realm transaction on the stored copy of that image. Both results arrive as raw
 * responses, and the error one goes to onResponseBody, which does nothing here.
 */
package app.image.request;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.BelsatroImageData;
import com.belsatro.sdk.service.web.request.BelsatroApiRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import app.core.BelsatroSettings;

import okhttp3.Response;
import okhttp3.MultipartBody;
import okhttp3.Request;

import io.realm.Realm;

import app.request.RawResponseParser;

import app.resources2.StringRes;

import util.StringUtils;

public class UpdateImageRequest extends BelsatroApiRequest {
    private final String title;
    private final String text;
    private final String imageId;

    public UpdateImageRequest(String imageId, String title, String text) {
        super("UpdateImage["+imageId+"]", new RawResponseParser(), new RawResponseParser());
        this.imageId = imageId;
        this.text = text;
        this.title = title;
    }

    private void updateLocalImage(Realm realm) {
        BelsatroImageData local = BelsatroImageData.getImage(realm, imageId);
        // If no image with this id is stored, nothing is written.
        if (local != null) {
            realm.copyToRealmOrUpdate(local);
        }
    }

    @Override
    public void onErrorResult(int taskId, Object giveResult) {
        onResponseBody(taskId, (Response) giveResult);

    }

    public void onResponseBody(int taskId, Response response) {
    }

    @Override
    public void onSuccessResult(int taskId, Object giveResult) {
        saveImageUpdate(taskId, (Response) giveResult);
    }

    public void saveImageUpdate(int taskId, Response response) {
        BelsatroRealmHelper.transaction(realm -> {
            updateLocalImage(realm);
        }).runTransactionSync();
    }

    @Override
    protected void addHeaders(Request.Builder builder) {
        MultipartBody.Builder form = new MultipartBody.Builder();
        form.setType(MultipartBody.FORM);
        // Null or empty fields are left out of the form. For example, a null title with text "Hi"
        // sends only the image_text part.
        if (!StringUtils.isNullOrEmpty(title)) {
            logDebug("Title: %s", title);
            form.addFormDataPart("image_title", title);
        }
        if (!StringUtils.isNullOrEmpty(text)) {
            logDebug("Text: %s", text);
            form.addFormDataPart("image_text", text);
        }
        builder.post(form.build());
        // The URL comes from the UPDATE_IMAGE resource string filled in with the image id.
        builder.url(BelsatroUtil.api().makeApiUrl(
                BelsatroSettings.getResourceString(R.string.UPDATE_IMAGE, imageId))
        );
    }
}
