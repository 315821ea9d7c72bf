package app.vote;

import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestParticipant;
import com.belsatro.sdk.service.web.request.ApiRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import df.j_2;

import io.realm.Realm;

import app.contest2.VoteService;
import app.core.AppSettings;
import app.request.StreamResponseParser;
import app.resources2.StringRes;

import kf.a_2;

import org.json.JSONObject;

import sg.a0_2;
import sg.c0_2;
import sg.x_2;

/**
 * Sends free and star votes for one participant and stores the returned participant and contest in
 * Realm.
 */
public abstract class VoteRequest
  extends ApiRequest
{
  private final int freeVotes;
  private final int starVotes;
  private final String participantKey;
  private JSONObject errorObject;
  
  public VoteRequest(String paramString1, String paramString2, int paramInt1, int paramInt2)
  {
    // The name includes all four arguments, for example "vote[c1]participant[p1]free[1]star[0]".
    super(String.format("vote[%s]participant[%s]free[%s]star[%s]", new Object[] { paramString1, paramString2, Integer.valueOf(paramInt1), Integer.valueOf(paramInt2) }), new StreamResponseParser(), new StreamResponseParser());
    this.participantKey = paramString2;
    this.freeVotes = paramInt1;
    this.starVotes = paramInt2;
    setSkipIfOngoing(false);
  }
  
  private void parseResponse(final a_2 paramJsonSource)
  {
    // A null source returns without opening a transaction.
    if (paramJsonSource == null) {
      return;
    }
    paramJsonSource.P0(true);
    // Reading runs inside the transaction callback and finishes before this method returns.
    BelsatroRealmHelper.transaction(realm -> readResponse(paramJsonSource, realm)).runTransactionSync();
  }
  
  // Stores the returned participant and contest; keeps any error object for the result callback
  private Object readResponse(a_2 paramJsonSource, Realm paramRealm)
  {
    try
    {
      paramJsonSource.f();
      while (paramJsonSource.F())
      {
        String str = paramJsonSource.n0();
        logDebug("reader.nextName[%s]", str);
        int i;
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
          j_2 localError = BelsatroUtil.api().readJsonObject(paramJsonSource);
          if (localError != null) {
            this.errorObject = new JSONObject(localError.toString());
          }
        }
        else
        {
          // "my_star_count" takes this branch along with unknown keys, so it is not stored.
          logDebug("Skipping[%s]: ", str);
          paramJsonSource.U0();
        }
      }
    }
    catch (Exception localException)
    {
      // An exception ends the read. Anything handled before the failure has already been passed to
      // Realm.
      logInfoThrowable(localException, "Problem storing event details");
    }
    return null;
  }
  
  public void handleSuccess(int paramInt, a_2 paramJsonSource)
  {
    parseResponse(paramJsonSource);
  }
  
  public void handleSuccessUnlessVoted(int paramInt, a_2 paramJsonSource)
  {
    // The response is not stored while a vote for this participant is still pending.
    if (!VoteService.getInstance().hasPendingVote(this.participantKey, true)) {
      parseResponse(paramJsonSource);
    }
  }
  
  @Override
  public void onError(int paramInt, c0_2 paramResponse)
  {
    // errorObject stays null unless an "error" key was read earlier.
    VoteService.getInstance().sendResult(this.participantKey, this.errorObject);
  }
  
  @Override
  public void onErrorResult(int paramInt, Object paramObject)
  {
    handleSuccess(paramInt, (a_2)paramObject);
  }
  
  @Override
  public void onSuccessResponse(int paramInt, c0_2 paramResponse) {}
  
  @Override
  public void onSuccessResult(int paramInt, Object paramObject)
  {
    handleSuccessUnlessVoted(paramInt, (a_2)paramObject);
  }
  
  @Override
  protected void addHeaders(a0_2.a_2 paramRequestBuilder)
  {
    x_2.a_2 localFormBuilder = new x_2.a_2();
    localFormBuilder.e(x_2.l);
    // Counts are sent as decimal strings, for example free_vote "1" and star_vote "0".
    localFormBuilder.a("free_vote", String.valueOf(this.freeVotes));
    localFormBuilder.a("star_vote", String.valueOf(this.starVotes));
    paramRequestBuilder.l(localFormBuilder.d());
    // The participant key fills the vote URL template.
    String localPath = AppSettings.getResourceString(StringRes.voteUrl, this.participantKey);
    paramRequestBuilder.r(BelsatroUtil.api().makeApiUrl(localPath));
  }
}
