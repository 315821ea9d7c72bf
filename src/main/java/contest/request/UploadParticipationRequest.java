package contest.request;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestParticipant;
import com.belsatro.sdk.db.realm.model.contest.MyContestParticipation;
import com.belsatro.sdk.service.web.request.BelsatroApiRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import io.realm.Realm;

import java.util.Date;

import app.core.BelsatroSettings;

import app.request.RawResponseParser;
import app.request.StreamResponseParser;

import com.google.gson.stream.JsonReader;

import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Enters an uploaded image into a contest, then stores the participant the server returns and this
 * user's participation record in Realm.
 */
public class UploadParticipationRequest extends BelsatroApiRequest {

    private final String contestKey;
    private final String imageId;

    public UploadParticipationRequest(String contestKey, String imageId) {
        super(String.format("Participate[%s]image[%s]", contestKey, imageId), new StreamResponseParser(), new RawResponseParser());
        this.contestKey = contestKey;
        this.imageId = imageId;
        setSkipIfOngoing(true);
    }

    @Override
    protected void addHeaders(Request.Builder builder) {
        MultipartBody.Builder form = new MultipartBody.Builder();
        form.setType(MultipartBody.FORM);
        // contest_id is sent only together with image_id, as a participation without an image
        // names no entry. The picked image has no frame and no tags, so tags goes out as "[]".
        if (imageId != null) {
            form.addFormDataPart("image_id", imageId)
                    .addFormDataPart("contest_id", contestKey);
        }
        form.addFormDataPart("frame_included", String.valueOf(false));
        form.addFormDataPart("tags", "[]");

        builder.post(form.build());
        builder.url(BelsatroUtil.api().makeApiUrl(BelsatroSettings.getResourceString(R.string.api_gig_participate)));
    }

    @Override
    protected void onSuccessResult(int code, Object result) {
        JsonReader body = (JsonReader) result;
        BelsatroRealmHelper.transaction((Realm realm) -> {
            recordParticipation(body, realm);
        }).runTransactionSync();
    }

    /**
     * A participation parked behind the same one (another screen of the contest sent it at the same
     * pick) ends with that one's result and no response: it tells its screen as the sent one does.
     */
    @Override
    public void onSuccess2(int code, Response response) {
        if (response == null && successListener != null) {
            successListener.onSuccess();
        }
    }

    @Override
    protected void onErrorResult(int code, Object result) {
        onRequestDone(code, (Response) result);
    }

    protected void onRequestDone(int code, Response response) {
        // Extend this to handle request completion
    }

    /**
     * The participant may be missing from the body; the participation is still recorded, with a
     * null participant key.
     */
    private void recordParticipation(JsonReader body, Realm realm) {
        String participantKey = null;
        if (body != null) {
            BelsatroContestParticipant participant = BelsatroContestParticipant.readSingleContestParticipant(realm, body);
            if (participant != null) {
                participantKey = participant.getParticipant_key();
                realm.copyToRealmOrUpdate(participant);
            }
        }

        MyContestParticipation participation = MyContestParticipation.getParticipation(realm, contestKey);
        // An existing record keeps its fields and only gets a new time.
        if (participation == null) {
            participation = new MyContestParticipation();
            participation.setImageParticipated(true);
            participation.setContestID(contestKey);
            participation.setParticipantKey(participantKey);
            BelsatroContestData contest = BelsatroContestData.getContest(realm, contestKey);
            if (contest != null) {
                participation.setContestKey(contest.getContest_key());
                participation.setContestID(contest.getId());
                participation.setContestName(contest.getTitle());
                participation.setContestImageID(contest.getImage_id());
            }
        }
        participation.setTime(new Date());
        realm.copyToRealmOrUpdate(participation);
    }
}
