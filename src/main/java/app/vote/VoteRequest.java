/*
 * Sends free and star votes for a participant as a multipart form to the API URL made from the
 * voteUrl resource, and writes the participant and contest the server returns into Realm. A
 * success body is parsed only when VoteService has no pending vote for the participant; an error
 * body is always parsed. Parsing runs readResponse inside a transaction from BelsatroRealmHelper
 * and converts any "error" object to an org.json JSONObject right away. onError passes that
 * object, or null if none was parsed, to VoteService.sendResult.
 */
package app.vote;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestParticipant;
import com.belsatro.sdk.service.web.request.BelsatroApiRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import com.google.gson.JsonElement;

import io.realm.Realm;

import app.contest2.VoteService;
import app.core.BelsatroSettings;
import app.request.StreamResponseParser;
import app.resources2.StringRes;

import com.google.gson.stream.JsonReader;

import org.json.JSONObject;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.MultipartBody;

public abstract class VoteRequest
  extends BelsatroApiRequest
{
  private final int freeVotes;
  private final int starVotes;
  private final String participantKey;
  /**
   * Set while parsing and read by onError; it keeps its value until another error object is
   * parsed.
   */
  private JSONObject errorObject;
  
  /**
   * The first argument is used only in the label. Example: ("c1", "p9", 1, 0) gives the label
   * "vote[c1]participant[p9]free[1]star[0]".
   */
  public VoteRequest(String paramString1, String paramString2, int paramInt1, int paramInt2)
  {
    super(String.format("vote[%s]participant[%s]free[%s]star[%s]", new Object[] { paramString1, paramString2, Integer.valueOf(paramInt1), Integer.valueOf(paramInt2) }), new StreamResponseParser(), new StreamResponseParser());
    this.participantKey = paramString2;
    this.freeVotes = paramInt1;
    this.starVotes = paramInt2;
    setSkipIfOngoing(false);
  }
  
  private void parseResponse(final JsonReader paramJsonSource)
  {
    if (paramJsonSource == null) {
      return;
    }
    // A null reader is ignored; lenient mode lets the reader accept non-strict JSON.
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
        // "my_star_count" is coded 3 but is handled like an unknown key and skipped.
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
          JsonElement localError = BelsatroUtil.api().readJsonObject(paramJsonSource);
          // A JSONException from the conversion is caught below and ends the loop; a null result
          // leaves errorObject as it was.
          if (localError != null) {
            this.errorObject = new JSONObject(localError.toString());
          }
        }
        else
        {
          logDebug("Skipping[%s]: ", str);
          // skipValue keeps the reader positioned on the next name.
          paramJsonSource.skipValue();
        }
      }
    }
    catch (Exception localException)
    {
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
    // A pending vote for the participant means the body is dropped without being stored.
    if (!VoteService.getInstance().hasPendingVote(this.participantKey, true)) {
      parseResponse(paramJsonSource);
    }
  }
  
  @Override
  public void onError(int paramInt, Response paramResponse)
  {
    VoteService.getInstance().sendResult(this.participantKey, this.errorObject);
  }
  
  @Override
  public void onErrorResult(int paramInt, Object paramObject)
  {
    // Error bodies are parsed without the pending-vote check, which is how errorObject gets set.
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
    MultipartBody.Builder localFormBuilder = new MultipartBody.Builder();
    localFormBuilder.setType(MultipartBody.FORM);
    // Example: 1 free vote and 2 star votes post the parts free_vote=1 and star_vote=2.
    localFormBuilder.addFormDataPart("free_vote", String.valueOf(this.freeVotes));
    localFormBuilder.addFormDataPart("star_vote", String.valueOf(this.starVotes));
    paramRequestBuilder.post(localFormBuilder.build());
    // The voteUrl string resource is formatted with the participant key.
    String localPath = BelsatroSettings.getResourceString(R.string.voteUrl, this.participantKey);
    paramRequestBuilder.url(BelsatroUtil.api().makeApiUrl(localPath));
  }
}
