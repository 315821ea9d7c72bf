/*
 * Builds a multipart POST carrying a participant's title and story, aimed at the update url for
 * that participant key. On success the result is read as a JsonReader, and the parsed participant
 * is written to Realm inside a single transaction. On error the raw Response goes to
 * onRequestDone, which subclasses can override.
 */
package contest;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestParticipant;
import com.belsatro.sdk.service.web.request.BelsatroApiRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import io.realm.Realm;

import app.core.BelsatroSettings;

import app.request.RawResponseParser;
import app.request.StreamResponseParser;

import com.google.gson.stream.JsonReader;

import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Sends a participant's new title and story, then stores the participant the server returns.
 */
public class UpdateContestParticipantRequest extends BelsatroApiRequest {

    private final String participantKey;
    private final String title;
    private final String story;

    public UpdateContestParticipantRequest(String participantKey, String title, String story) {
        // The participant key is part of the request name, e.g. "UpdateParticipant[p42]".
        super(String.format("UpdateParticipant[%s]", participantKey), new StreamResponseParser(), new RawResponseParser());
        this.participantKey = participantKey;
        this.title = title;
        this.story = story;
    }

    @Override
    protected void addHeaders(Request.Builder builder) {
        // Besides the headers, this sets the POST body and the url. The participant key is passed
        // as the argument of the api_update_participant resource string.
        MultipartBody.Builder form = new MultipartBody.Builder();
        form.setType(MultipartBody.FORM);
        // Both parts are always sent; an unset field goes out empty.
        form.addFormDataPart("title", BelsatroUtil.text().optString(title));
        form.addFormDataPart("story", BelsatroUtil.text().optString(story));

        builder.post(form.build());
        builder.url(BelsatroUtil.api().makeApiUrl(BelsatroSettings.getResourceString(R.string.api_update_participant, participantKey)));
    }

    @Override
    protected void onSuccessResult(int code, Object result) {
        JsonReader body = (JsonReader) result;
        // A null body returns before any transaction, so nothing is stored.
        if (body == null) {
            return;
        }
        BelsatroRealmHelper.transaction((Realm realm) -> {
            saveParticipant(body, realm);
        }).runTransactionSync();
    }

    @Override
    protected void onErrorResult(int code, Object result) {
        // The result on this path is cast to a raw okhttp Response, not a JsonReader.
        onRequestDone(code, (Response) result);
    }

    /**
     * Only onErrorResult calls this, with the error code and the raw response. It does nothing
     * unless a subclass overrides it.
     */
    protected void onRequestDone(int code, Response response) {
        // Extend this to handle request completion
    }

    private static void saveParticipant(JsonReader body, Realm realm) {
        // Parsing uses the transaction's realm, so the parse and the write happen in the same
        // transaction.
        BelsatroContestParticipant participant = BelsatroContestParticipant.readSingleContestParticipant(realm, body);
        // The parsed participant replaces the stored one with the same key, which is then synced.
        if (participant != null) {
            realm.copyToRealmOrUpdate(participant);
        }
    }
}
