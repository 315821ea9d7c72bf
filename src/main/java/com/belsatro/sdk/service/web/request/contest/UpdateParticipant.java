/*
 * Sends an edited title and story for a participant as a multipart POST to a URL built from the
 * participant key. It then stores the participant returned in the response. Both constructors only
 * capture the key, title and text; the second reads them from an existing participant and uses its
 * story as the text.
 */
package com.belsatro.sdk.service.web.request.contest;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestParticipant;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkJsonReaderHandler;
import com.belsatro.sdk.service.web.ok.OkSimpleResponseHandler;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import com.google.gson.stream.JsonReader;

import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.Response;

public class UpdateParticipant extends BaseBelsatroRequest<JsonReader, Response> {

    private final String participantKey;
    private final String imageTitle;
    private final String imageText;

    public UpdateParticipant(String key, String title, String text) {
        // The request name embeds the key, e.g. UpdateParticipant[abc].
        super("UpdateParticipant[" + key + "]", new OkJsonReaderHandler(), new OkSimpleResponseHandler());

        participantKey = key;
        imageTitle = title;
        imageText = text;
    }

    public UpdateParticipant(BelsatroContestParticipant participant) {
        // The participant is dereferenced in the super call, so it must not be null.
        super("UpdateParticipant[" + participant.getParticipant_key() + "]", new OkJsonReaderHandler(), new OkSimpleResponseHandler());

        participantKey = participant.getParticipant_key();
        imageTitle = participant.getTitle();
        imageText = participant.getStory();
    }

    @Override
    protected void setupRequest(Request.Builder builder) {
        MultipartBody.Builder formBuilder = new MultipartBody.Builder();
        formBuilder.setType(MultipartBody.FORM);
        d("Title: %s", BelsatroUtil.text().optString(imageTitle));
        // Both parts are always added, even when the value is null; each goes through optString
        // for the log and for the form alike.
        formBuilder.addFormDataPart("title", BelsatroUtil.text().optString(imageTitle));
        d("Text: %s", BelsatroUtil.text().optString(imageText));
        formBuilder.addFormDataPart("story", BelsatroUtil.text().optString(imageText));

        builder.post(formBuilder.build());
        // The key fills the settings-string URL template.
        builder.url(BelsatroUtil.api().makeApiUrl(BelsatroSettings.getString(R.string.api_update_participant, participantKey)));
    }

    @Override
    public void handleSuccessResult(int resultCode, JsonReader body) {
        // The whole response is parsed and upserted in one synchronous transaction before the
        // handler returns.
        BelsatroRealmHelper.transaction(realm -> {
            realm.copyToRealmOrUpdate(BelsatroContestParticipant.readSingleContestParticipant(realm, body));
        }).runTransactionSync();
    }

    /**
     * Failures are ignored, so the local copy keeps its old title and story.
     */
    @Override
    public void handleErrorResult(int resultCode, Response body) {

    }
}
