/*
 * Deletes the participant with the given key through a DELETE call to the API, then removes it
 * from Realm. Both parsers are raw, so success and error results are plain responses. Subclasses
 * may override the empty handleError hook to react to a failed call.
 */
package contest.request;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestParticipant;
import com.belsatro.sdk.service.web.request.BelsatroApiRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import io.realm.Realm;

import app.core.BelsatroSettings;

import app.request.RawResponseParser;

import app.resources2.StringRes;

import okhttp3.Request;
import okhttp3.Response;

public abstract class RemoveParticipationRequest extends BelsatroApiRequest {
    private final String participantKey;

    public void handleError(int code, Response response) {
    }

    @Override
    public void onErrorResult(int code, Object result) {
        handleError(code, (Response) result);
    }

    public RemoveParticipationRequest(String str) {
        // Both the success parser and the error parser are raw, so each callback receives a
        // Response.
        super(String.format("remove MyParticipation[%s]", str), new RawResponseParser(), new RawResponseParser());
        this.participantKey = str;
        // Each open screen of the contest asks to remove it; a second ask waits for the first's result.
        setSkipIfOngoing(true);
    }

    @Override
    public void onSuccessResult(int code, Object result) {
        deleteLocalParticipation(code, (Response) result);
    }

    @Override
    protected void addHeaders(Request.Builder builder) {
        // Built with makeApiUrl, unlike the fetch requests, which use the data-service URL.
        builder.url(
                BelsatroUtil.api().makeApiUrl(
                        BelsatroSettings.getResourceString(R.string.removeParticipationPath, participantKey)));
        builder.delete();
    }

    public void deleteLocalParticipation(int code, Response result) {
        // The local row is deleted in a synchronous transaction only after the server call
        // succeeds.
        BelsatroRealmHelper.transaction(realm -> { deleteParticipation(realm); }).runTransactionSync();
    }

    private void deleteParticipation(Realm realm) {
        BelsatroContestParticipant.delete(realm, participantKey);
    }
}
