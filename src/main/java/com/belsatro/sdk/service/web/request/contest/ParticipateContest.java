/*
 * Submits a contest entry as a multipart form POST and records the result locally. setupRequest
 * builds the form from the constructor's fields. On success a synchronous Realm transaction stores
 * the participant parsed from the response, then creates or refreshes the user's participation
 * record for the contest ID. Errors are ignored.
 */
package com.belsatro.sdk.service.web.request.contest;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestParticipant;
import com.belsatro.sdk.db.realm.model.contest.MyContestParticipation;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkJsonReaderHandler;
import com.belsatro.sdk.service.web.ok.OkSimpleResponseHandler;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import com.google.gson.stream.JsonReader;

import io.realm.Realm;

import java.util.Date;

import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;

public class ParticipateContest extends BaseBelsatroRequest<JsonReader, Response> {

    /**
     * tags and imageText are set to null by the constructor and never reassigned in this class, so
     * image_text is left out and tags goes out as an empty array.
     */
    private String[] tags;
    private final String contestID;
    private String imageID;
    private String imageText;
    private final boolean hasFrame;

    public ParticipateContest(String id, String imageId, boolean hasFrame) {
        super(new OkJsonReaderHandler(), new OkSimpleResponseHandler());
        this.contestID = id;
        this.imageID = imageId;
        this.imageText = null;
        this.tags = null;
        this.hasFrame = hasFrame;
    }

    @Override
    protected void setupRequest(Request.Builder builder) {
        // write the participation data into a multipart/form data request:
        MultipartBody.Builder formBuilder = new MultipartBody.Builder();
        formBuilder.setType(MultipartBody.FORM);

        if (this.imageText != null)
            formBuilder.addFormDataPart("image_text", this.imageText);

        // contest_id is chained onto the image_id part, so a null imageId drops both fields.
        if (this.imageID != null)
            formBuilder.addFormDataPart("image_id", this.imageID)
                .addFormDataPart("contest_id", this.contestID);
        // if exists tags:
        JSONArray arr = new JSONArray();
        if (this.tags != null)
            for (String tag : this.tags) arr.put(tag);

        // Sent as the text "true" or "false".
        formBuilder.addFormDataPart("frame_included", String.valueOf(hasFrame));
        // Always sent: "[]" when tags is null, ["a","b"] for tags {"a","b"}.
        formBuilder.addFormDataPart("tags", arr.toString());

        builder.post(formBuilder.build());
        builder.url(BelsatroUtil.api().makeApiUrl(BelsatroSettings.getString(R.string.api_gig_participate)));
    }

    @Override
    public void handleSuccessResult(int resultCode, JsonReader body) {
        BelsatroRealmHelper.transaction(realm -> { recordParticipation(body, realm); })
                .runTransactionSync();
    }

    private void recordParticipation(JsonReader body, Realm realm) {
        // May be null when the contest is not stored locally; the participation is then saved
        // without contest key, name or image.
        BelsatroContestData contest = BelsatroContestData.getContest(realm, contestID);

        String participantKey = null;
        BelsatroContestParticipant participant = BelsatroContestParticipant.readSingleContestParticipant(realm, body);
        // If no participant can be read, the key stays null, but the participation is still
        // recorded.
        if (participant != null) {
            participantKey = participant.getParticipant_key();
            realm.copyToRealmOrUpdate(participant);
        }
        updateMyParticipation(realm, contest, participantKey);
    }

    private void updateMyParticipation(Realm realm, BelsatroContestData contest, String participantKey) {
        MyContestParticipation participation = MyContestParticipation.getParticipation(realm, contestID);
        // An existing record keeps its key, contest details and image flag, even if the new
        // participant key differs. Only its time is refreshed below.
        if (participation == null) {
            participation = new MyContestParticipation();
            participation.setImageParticipated(true);
            participation.setContestID(contestID);
            participation.setParticipantKey(participantKey);
            if (contest != null) {
                participation.setContestKey(contest.getContest_key());
                participation.setContestID(contest.getId());
                participation.setContestName(contest.getTitle());
                participation.setContestImageID(contest.getImage_id());
            }
        }
        // Runs for both new and existing records, so the time marks the latest successful
        // participation.
        participation.setTime(new Date());
        realm.copyToRealmOrUpdate(participation);
    }

    /**
     * Failures leave local data unchanged.
     */
    @Override
    public void handleErrorResult(int resultCode, Response body) {

    }
}
