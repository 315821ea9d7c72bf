/*
 * Sends a DELETE for one image to the API. When the server confirms, or answers 404, it removes
 * the matching local Realm row and posts an event carrying the image id. The row is deleted inside
 * a synchronous transaction, and the event is sent from the after-transaction callback, so it
 * follows the delete. Success results are read as a JsonReader and error results as a JSONObject,
 * which is logged when present.
 */
package app.image.request;

import com.belsatro.sdk.R;
import android.os.Message;

import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.BelsatroImageData;
import com.belsatro.sdk.service.web.request.BelsatroApiRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import app.core.BelsatroSettings;

import events.EventBus;

import okhttp3.Response;
import okhttp3.Request;

import io.realm.Realm;

import com.google.gson.stream.JsonReader;

import org.json.JSONObject;

import app.request.JsonResponseParser;
import app.request.StreamResponseParser;

import app.resources2.StringRes;

public class DeleteImageRequest extends BelsatroApiRequest {

    private final String imageId;

    public DeleteImageRequest(String imageId) {
        super(new StreamResponseParser(), new JsonResponseParser());
        this.imageId = imageId;
    }

    private void runDeleteImage() {
        // runTransactionSync blocks until the transaction finishes, so the caller returns only
        // after the delete and its event.
        BelsatroRealmHelper.transaction(realm -> {
            deleteLocalImage(realm);
        }).onAfterTransaction(this::notifyImageDeleted).runTransactionSync();
    }

    private void deleteLocalImage(Realm realm) {
        BelsatroImageData image = realm.where(BelsatroImageData.class)
                .equalTo("image_id", imageId)
                .findFirst();
        // A missing row is skipped, so an image that was never stored locally still produces the
        // event.
        if (image != null) {
            image.deleteFromRealm();
        }
    }

    private void notifyImageDeleted(boolean deleted) {
        Message m = Message.obtain();
        m.what = 54;
        m.obj = imageId;
        EventBus.getInstance().sendMessage(m);
    }

    @Override
    public void onErrorResult(int taskId, Object giveResult) {
        JSONObject response = (JSONObject) giveResult;
        logErrorResult(taskId, response);
    }

    public void logErrorResult(int taskId, JSONObject response) {
        if (response != null) {
            logDebug("errorResult: %s", response.toString());
        }
    }

    @Override
    public void onSuccessResult(int taskId, Object giveResult) {
        JsonReader response = (JsonReader) giveResult;
        handleResult(taskId, response);
    }

    public void handleResult(int taskId, JsonReader source) {
    }

    @Override
    public void onError(int code, Response response) {
        // A 404 means the server has no such image, so the local copy is removed just as on
        // success. Other error codes keep it.
        if (code == 404) {
            runDeleteImage();
        }
    }

    @Override
    public void onSuccess2(int code, Response response) {
       runDeleteImage();
    }

    @Override
    protected void addHeaders(Request.Builder builder) {
        // The path comes from the DELETE_IMAGE resource string filled in with the image id.
        builder.url(BelsatroUtil.api().makeApiUrl(
                BelsatroSettings.getResourceString(R.string.DELETE_IMAGE, imageId)
        )).delete();
    }
}
