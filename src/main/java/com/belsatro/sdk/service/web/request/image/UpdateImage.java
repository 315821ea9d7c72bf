/*
 * Posts an edited title and text for one image as a multipart form, then rewrites the local image
 * record. Only non-empty values become form parts, and the URL is built from the image ID. On
 * success the image is read from Realm by ID and upserted in a synchronous transaction. The
 * response body is not parsed, and errors are ignored.
 */
package com.belsatro.sdk.service.web.request.image;

import android.text.TextUtils;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.BelsatroImageData;
import com.belsatro.sdk.service.BelsatroEventService;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkSimpleResponseHandler;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import io.realm.Realm;

import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.Response;

public class UpdateImage extends BaseBelsatroRequest<Response, Response> {

    private final BelsatroEventService eventService = BelsatroEventService.getInstance();
    private final String imageID;
    private final String imageText;
    private final String imageTitle;

    /**
     * @param imageID    Image id
     * @param imageTitle Title to update
     * @param imageText  Image text to update
     */
    public UpdateImage(String imageID, String imageTitle, String imageText) {
        super("UpdateImage[" + imageID + "]", new OkSimpleResponseHandler(), new OkSimpleResponseHandler());
        this.imageID = imageID;
        this.imageText = imageText;
        this.imageTitle = imageTitle;
    }

    @Override
    protected void setupRequest(Request.Builder builder) {
        MultipartBody.Builder multipartBuilder = new MultipartBody.Builder();
        multipartBuilder.setType(MultipartBody.FORM);

        // A null or empty title is left out of the form, so the server receives only the fields
        // that were given.
        if (!TextUtils.isEmpty(imageTitle)) {
            d("Title: %s", imageTitle);
            multipartBuilder.addFormDataPart("image_title", imageTitle);
        }

        if (!TextUtils.isEmpty(imageText)) {
            d("Text: %s", imageText);
            multipartBuilder.addFormDataPart("image_text", imageText);
        }

        // MultipartBody.Builder.build throws IllegalStateException when no part was added, so at
        // least one of title or text must be non-empty.
        builder.post(multipartBuilder.build());
        builder.url(BelsatroUtil.api().makeApiUrl(BelsatroSettings.getString(R.string.api_update_image, imageID)));
    }

    @Override
    public void handleSuccessResult(int code, Response result) {
        // Stores nothing from the server; it reads the local record by imageID and writes it back.
        BelsatroRealmHelper.transaction(realm -> {
            saveImage(realm);
        }).runTransactionSync();
    }

    @Override
    public void handleErrorResult(int code, Response result) {

    }

    private void saveImage(Realm realm) {
        final BelsatroImageData image = BelsatroImageData.getImage(realm, imageID);
        realm.copyToRealmOrUpdate(image);
    }
}
