/*
 * Sends a contest vote as a JSON POST and writes the participant and contest the server returns
 * into Realm. addHeaders builds the whole request, both body and URL. A success body is parsed
 * only when VoteService has no pending vote for the participant, while an error body is always
 * parsed. Parsing runs readResponse inside a transaction from BelsatroRealmHelper and keeps any
 * "error" object in errorJson. onError converts that object and reports it through
 * VoteService.sendResult, so it sends null unless an error body with that key was parsed first.
 */
package app.vote;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestParticipant;
import com.belsatro.sdk.service.web.request.BelsatroApiRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import com.google.gson.JsonObject;

import io.realm.Realm;

import java.util.Date;

import app.contest2.VoteService;
import app.core.BelsatroSettings;
import app.request.AbstractCallbackCommand;
import app.request.StreamResponseParser;
import app.resources2.StringRes;

import com.google.gson.stream.JsonReader;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public abstract class PsfVoteRequest
  extends BelsatroApiRequest
{
  private final int freeVotes;
  private final String clientUuid;
  private final String contestKey;
  private final String participantKey;
  /**
   * Gson form of the last "error" value parsed; onError reads it.
   */
  private JsonObject errorJson;
  
  /**
   * Arguments are client UUID, contest key, participant key and free vote count; the client UUID
   * is left out of the label.
   */
  public PsfVoteRequest(String paramString1, String paramString2, String paramString3, int paramInt)
  {
    super(String.format("PSF vote c[%s] p[%s] free[%d]", new Object[] { paramString2, paramString3, Integer.valueOf(paramInt) }), new StreamResponseParser(), new StreamResponseParser());
    this.clientUuid = paramString1;
    this.contestKey = paramString2;
    this.participantKey = paramString3;
    this.freeVotes = paramInt;
    setSkipIfOngoing(false);
  }
  
  private void parseResponse(final JsonReader paramJsonSource)
  {
    // A null reader is ignored. Lenient mode lets the Gson reader accept JSON that strict parsing
    // would reject.
    if (paramJsonSource == null) {
      return;
    }
    paramJsonSource.setLenient(true);
    BelsatroRealmHelper.transaction(realm -> readResponse(paramJsonSource, realm)).runTransactionSync();
  }
  
  // Stores the returned participant and contest; keeps any error object for the result callback
  private Object readResponse(JsonReader paramJsonSource, Realm paramRealm)
  {
    try
    {
      paramJsonSource.beginObject();
      while (paramJsonSource.hasNext())
      {
        String str = paramJsonSource.nextName();
        logDebug("reader.nextName[%s]", str);
        int i;
        // "my_star_count" gets its own code but falls to the skipping branch with unknown keys, so
        // its value is discarded.
        switch (str)
        {
        case "my_star_count": 
          i = 3;
          break;
        case "error": 
          i = 2;
          break;
        case "participant": 
          i = 0;
          break;
        case "contest": 
          i = 1;
          break;
        default: 
          i = -1;
          break;
        }
        if (i == 0)
        {
          logDebug("read participant");
          BelsatroContestParticipant localParticipant = BelsatroContestParticipant.readSingleContestParticipant(paramRealm, paramJsonSource);
          if (localParticipant != null) {
            // copyToRealmOrUpdate inserts the object or overwrites the stored one with the same
            // primary key; a null result writes nothing.
            paramRealm.copyToRealmOrUpdate(localParticipant);
          }
        }
        else if (i == 1)
        {
          logDebug("read contest");
          BelsatroContestData localContest = BelsatroContestData.readSingleContest(paramRealm, paramJsonSource, "data_type_static");
          if (localContest != null) {
            paramRealm.copyToRealmOrUpdate(localContest);
          }
        }
        else if (i == 2)
        {
          this.errorJson = BelsatroUtil.api().readJsonObject(paramJsonSource);
        }
        else
        {
          logDebug("Skipping[%s]: ", str);
          // Skipping the value keeps the reader on the next name; without it nextName would fail
          // on the unread value.
          paramJsonSource.skipValue();
        }
      }
    }
    catch (Exception localException)
    {
      // Any read failure ends the loop here and is only logged; the method returns null in every
      // case.
      logInfoThrowable(localException, "Problem storing event details");
    }
    return null;
  }
  
  public void handleSuccess(int paramInt, JsonReader paramJsonSource)
  {
    parseResponse(paramJsonSource);
  }
  
  public void handleSuccessUnlessVoted(int paramInt, JsonReader paramJsonSource)
  {
    // When a vote for this participant is still pending, the body is dropped unread.
    if (!VoteService.getInstance().hasPendingVote(this.participantKey, true)) {
      parseResponse(paramJsonSource);
    }
  }
  
  @Override
  public void onError(int paramInt, Response paramResponse)
  {
    JSONObject localObject;
    // errorJson is converted through its JSON text; no error object or a parse failure sends null.
    if (this.errorJson != null)
    {
      try
      {
        localObject = new JSONObject(this.errorJson.toString());
      }
      catch (JSONException localJSONException)
      {
        localObject = null;
      }
    }
    else
    {
      localObject = null;
    }
    VoteService.getInstance().sendResult(this.participantKey, localObject);
  }
  
  @Override
  public void onErrorResult(int paramInt, Object paramObject)
  {
    // Error bodies go through the same parse with no pending-vote check, which is what fills
    // errorJson.
    handleSuccess(paramInt, (JsonReader)paramObject);
  }
  
  @Override
  public void onSuccess2(int paramInt, Response paramResponse) {}
  
  @Override
  public void onSuccessResult(int paramInt, Object paramObject)
  {
    handleSuccessUnlessVoted(paramInt, (JsonReader)paramObject);
  }
  
  @Override
  protected void addHeaders(Request.Builder paramRequestBuilder)
  {
    // Example body: {"client_uuid": ..., "platform": "android", "contest_key": "c1",
    // "participant_key": "p9", "free_votes": 3}. A JSONException stops filling and is logged, and
    // the fields added before it are still posted.
    JSONObject localObject = new JSONObject();
    try
    {
      localObject.put("client_uuid", this.clientUuid);
      localObject.put("user_id", BelsatroSettings.getDataStore().getUserId());
      localObject.put("is_anonymous", BelsatroSettings.getDataStore().isAnonymous());
      localObject.put("client_timestamp", BelsatroUtil.time().formatServerTime(new Date()));
      localObject.put("platform", "android");
      localObject.put("contest_key", this.contestKey);
      localObject.put("participant_key", this.participantKey);
      localObject.put("free_votes", this.freeVotes);
      logDebug("PSF Vote JSON: %s", localObject.toString(2));
    }
    catch (JSONException localJSONException)
    {
      logInfoThrowable(localJSONException, "Error writing PSF Vote JSON");
    }
    // Removing any Accept-Encoding header set earlier lets OkHttp add its own gzip header and
    // unzip the response itself.
    paramRequestBuilder.removeHeader("Accept-Encoding");
    paramRequestBuilder.post(RequestBody.create(localObject.toString(), AbstractCallbackCommand.JSON_MEDIA_TYPE));
    // The psfVoteUrl string resource is formatted with the participant key and then passed to
    // makePSFUrl.
    String localPath = BelsatroSettings.getResourceString(R.string.psfVoteUrl, this.participantKey);
    paramRequestBuilder.url(BelsatroUtil.api().makePSFUrl(localPath));
  }
}
