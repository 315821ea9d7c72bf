/*
 * Fetches one image's data from the data service with a GET and stores the parsed image in Realm,
 * replacing any stored copy with the same key. The request key includes the image id,
 * setSkipIfOngoing is on, and the user is not included. Error responses go unparsed to
 * onResponseBody, which does nothing here and can be overridden by subclasses.
 */
package app.image.request;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.BelsatroImageData;
import com.belsatro.sdk.service.web.request.BelsatroApiRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import app.core.BelsatroSettings;

import okhttp3.Response;
import okhttp3.Request;

import io.realm.Realm;

import com.google.gson.stream.JsonReader;

import app.request.RawResponseParser;
import app.request.StreamResponseParser;

import app.resources2.StringRes;

public class FetchImageDataRequest extends BelsatroApiRequest {

    private final String imageId;

    public FetchImageDataRequest(String imageId) {
        super("fetchImageData["+imageId+"]data", new StreamResponseParser(), new RawResponseParser());
        this.imageId = imageId;
        setSkipIfOngoing(true);
        setIncludeUser(false);
    }

    private void storeImageData(JsonReader source, Realm realm) {
        BelsatroImageData image = BelsatroImageData.readSingleImage(realm, source);
        // readSingleImage may return null, in which case nothing is written.
        if(image != null) {
            logDebug("Image Data read[%s]", image.getImage_id());
            realm.copyToRealmOrUpdate(image);
        }
    }

    @Override
    protected void onErrorResult(int taskId, Object giveResult) {
        Response response = (Response) giveResult;
        onResponseBody(taskId, response);
    }

    @Override
    protected void onSuccessResult(int taskId, Object giveResult) {
        JsonReader source = (JsonReader) giveResult;
        saveImageData(taskId, source);
    }


    protected void onResponseBody(int taskId, Response response) {
    }

    protected void saveImageData(int taskId, JsonReader source) {
        // A null reader is skipped before any transaction is opened.
        if(source == null) return;
        BelsatroRealmHelper.transaction(realm -> {
            storeImageData(source, realm);
        }).runTransactionSync();
    }

    @Override
    protected void addHeaders(Request.Builder builder) {
        // The path comes from the IMAGE_DATA resource string filled in with the image id.
        builder.url(BelsatroUtil.api().makeDataServiceUrl(
                BelsatroSettings.getResourceString(R.string.IMAGE_DATA, imageId)))
                .get();
    }
}
