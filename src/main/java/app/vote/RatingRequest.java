/*
 * Posts a rating for a key as a multipart form to the API URL made from the ratingUrl resource.
 * When sub-ratings were given they are sent as a JSON array in a "subratings" part and the overall
 * value is left out; otherwise "rating_value" is sent if it is not null. Response bodies are not
 * processed, and onError reports the key to VoteService with a null result.
 */
package app.vote;

import com.belsatro.sdk.R;
import com.belsatro.sdk.service.web.request.BelsatroApiRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import app.contest2.VoteService;
import app.core.BelsatroSettings;
import app.request.StreamResponseParser;
import app.resources2.StringRes;

import com.google.gson.stream.JsonReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.MultipartBody;

public class RatingRequest
  extends BelsatroApiRequest
{
  /**
   * Holds its own copy of the caller's map, so later changes to that map don't reach the request.
   */
  private final Map subRatings = new HashMap();
  private final Integer ratingValue;
  private final String ratingKey;
  
  public RatingRequest(String paramString, Integer paramInteger, Map paramMap)
  {
    super("rating[" + paramString + "]", new StreamResponseParser(), new StreamResponseParser());
    this.ratingKey = paramString;
    // A null map leaves the sub-ratings empty, which selects the rating_value form.
    if (paramMap != null) {
      this.subRatings.putAll(paramMap);
    }
    this.ratingValue = paramInteger;
    setSkipIfOngoing(false);
  }
  
  public void handleFailure(int paramInt, JsonReader paramJsonSource) {}
  
  public void handleSuccess(int paramInt, JsonReader paramJsonSource) {}
  
  @Override
  public void onError(int paramInt, Response paramResponse)
  {
    // The rating key takes the participant-key slot of sendResult, with no error object.
    VoteService.getInstance().sendResult(this.ratingKey, null);
  }
  
  @Override
  public void onErrorResult(int paramInt, Object paramObject)
  {
    handleSuccess(paramInt, (JsonReader)paramObject);
  }
  
  @Override
  public void onSuccess2(int paramInt, Response paramResponse) {}
  
  @Override
  public void onSuccessResult(int paramInt, Object paramObject)
  {
    handleFailure(paramInt, (JsonReader)paramObject);
  }
  
  @Override
  protected void addHeaders(Request.Builder paramRequestBuilder)
  {
    MultipartBody.Builder localFormBuilder = new MultipartBody.Builder();
    localFormBuilder.setType(MultipartBody.FORM);
    // Example: {"taste": 4} becomes subratings=[{"subrating_id":"taste","value":4}]. Keys are cast
    // to String, and a HashMap gives no fixed order for the entries. On a JSONException the part
    // is omitted and the form is still posted.
    if (!this.subRatings.isEmpty())
    {
      JSONArray localJSONArray = new JSONArray();
      try
      {
        Iterator localIterator = this.subRatings.keySet().iterator();
        while (localIterator.hasNext())
        {
          String str = (String)localIterator.next();
          JSONObject localJSONObject = new JSONObject();
          localJSONObject.put("subrating_id", str);
          localJSONObject.put("value", this.subRatings.get(str));
          localJSONArray.put(localJSONObject);
        }
        logDebug("Sending SubRatings: %s", localJSONArray.toString(2));
        localFormBuilder.addFormDataPart("subratings", localJSONArray.toString());
      }
      catch (JSONException localJSONException)
      {
        logInfoThrowable(localJSONException, "Error making sub rating JSON");
      }
    }
    else
    {
      Integer localInteger = this.ratingValue;
      if (localInteger != null)
      {
        localFormBuilder.addFormDataPart("rating_value", String.valueOf(localInteger));
        logDebug("Sending p[%s] rating_value: %s", this.ratingKey, this.ratingValue);
      }
    }
    paramRequestBuilder.post(localFormBuilder.build());
    String localPath = BelsatroSettings.getResourceString(R.string.ratingUrl, this.ratingKey);
    paramRequestBuilder.url(BelsatroUtil.api().makeApiUrl(localPath));
  }
}
