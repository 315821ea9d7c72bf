/*
 * Deletes a contest participant on the server with an HTTP DELETE, and removes the local copy only
 * after the server confirms. On an error the local participant is kept.
 */
package com.belsatro.sdk.service.web.request.contest;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestParticipant;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkSimpleResponseHandler;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import io.realm.Realm;

import okhttp3.Request;
import okhttp3.Response;

public class DeleteContestParticipant extends BaseBelsatroRequest<Response, Response> {

    private String participantKey;

    public DeleteContestParticipant(String participantKey) {
        // The key is part of the request name, so deletions of different participants get
        // different names.
        super(String.format("remove MyParticipation[%s]", participantKey), new OkSimpleResponseHandler(), new OkSimpleResponseHandler());

        this.participantKey = participantKey;
    }

    @Override
    protected void setupRequest(Request.Builder requestBuilder) {
        // Only the API host is used; this request has no data service variant.
        String url = BelsatroUtil.api().makeApiUrl(BelsatroSettings.getString(R.string.api_delete_contest_participant, participantKey));
        requestBuilder.url(url);
        requestBuilder.delete();
    }

    @Override
    public void handleSuccessResult(int code, Response data) {
        // The local row is removed synchronously, so it is gone by the time the success callback
        // returns.
        BelsatroRealmHelper.transaction(realm -> { deleteParticipant(realm); }).runTransactionSync();
    }

    @Override
    public void handleErrorResult(int code, Response data) {

    }

    private void deleteParticipant(Realm realm) {
        BelsatroContestParticipant.delete(realm, participantKey);
    }
}
