/*
 * Fetches the metadata of one image by ID and upserts it into Realm. The constructor installs a
 * data-service request with an API request as its fallback. Both requests use the image-data path
 * with no query parameters and no timestamp. On success the JSON reader is read into a
 * BelsatroImageData inside a synchronous transaction, and errors are ignored.
 */
package com.belsatro.sdk.service.web.request.image;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.BelsatroImageData;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkJsonReaderHandler;
import com.belsatro.sdk.service.web.ok.OkSimpleResponseHandler;
import com.belsatro.sdk.service.web.request.dynamic.DataServiceHandler;
import com.belsatro.sdk.service.web.request.dynamic.DynamicRequest;
import com.belsatro.sdk.service.web.request.dynamic.SimpleBelsatroRequestHandler;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import com.google.gson.stream.JsonReader;

import io.realm.Realm;

import okhttp3.Response;

/**
 * Responsible for fetching image information and store it in database
 */
public class FetchImageData extends DynamicRequest<JsonReader, Response> {

    private final String imageID;

    public FetchImageData(String imageID) {
        // The name embeds the image ID, so requests for different images get distinct names.
        super("fetchImageData[" + imageID + "]data", new OkJsonReaderHandler(), new OkSimpleResponseHandler());
        this.imageID = imageID;

        setShouldSkipIfAlreadyOngoing(true);

        setRequestHandler(DataServiceHandler.request(builder -> {
            builder.url(BelsatroUtil.api().makeDataServiceUrl(BelsatroSettings.getString(R.string.api_single_image_data, imageID))).get();
        }).setFallbackRequestHandler(
                SimpleBelsatroRequestHandler.request(builder -> {
                    builder.url(BelsatroUtil.api().makeApiUrl(BelsatroSettings.getString(R.string.api_single_image_data, imageID))).get();
                })
        ));

        setSuccessHandler(this::handleSuccess);
        setErrorHandler(this::handleError);
    }

    private void handleSuccess(final int code, final JsonReader result) {
        // The read and the write share one synchronous transaction, so the parsed object is stored
        // before this method returns.
        BelsatroRealmHelper.transaction(realm -> {
            storeImageData(result, realm);
        }).runTransactionSync();
    }

    /**
     * Intentionally empty, so a failed fetch keeps whatever image data is already stored.
     */
    private void handleError(final int code, final Response result) {

    }

    private void storeImageData(JsonReader result, Realm realm) {
        final BelsatroImageData data = BelsatroImageData.readSingleImage(realm, result);
        // The logged ID comes from the parsed object, not from the imageID field.
        d("Image Data read[%s]", data.getImage_id());
        // Overwrites an existing image row with the same primary key, or inserts a new one.
        realm.copyToRealmOrUpdate(data);
    }

}
