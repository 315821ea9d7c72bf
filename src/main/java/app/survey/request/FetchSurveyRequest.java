/*
 * Builds a GET request for one survey, reads a successful body as a JSON stream and stores the
 * parsed survey in Realm. Error responses go to an overridable hook together with the raw
 * response. onSuccessResult treats the parsed data as a JsonReader and onErrorResult treats it as
 * a Response, matching the stream and raw parsers given to the base constructor in that order.
 */
package app.survey.request;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.survey.BelsatroSurveyData;
import com.belsatro.sdk.service.web.request.BelsatroApiRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import app.core.BelsatroSettings;
import app.request.RawResponseParser;
import app.request.StreamResponseParser;
import app.resources2.StringRes;

import io.realm.Realm;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Fetches a single survey by its id from the backend and saves it to the database.
 */
public abstract class FetchSurveyRequest extends BelsatroApiRequest {

    private final String surveyId;

    private final Date surveyDate;

    public FetchSurveyRequest(String surveyId) {
        // With no date, the timestamp query parameter is left out.
        this(surveyId, null);
    }

    public FetchSurveyRequest(String surveyId, Date surveyDate) {
        // The request tag embeds the survey id, for example "FetchSurvey[42]" for id "42".
        super(String.format("FetchSurvey[%s]", surveyId), new StreamResponseParser(), new RawResponseParser());
        this.surveyId = surveyId;
        this.surveyDate = surveyDate;
        setSkipIfOngoing(true);
        setIncludeUser(false);
    }

    @Override
    protected void onSuccessResult(int httpCode, Object parsedData) {
        onSurveyReceived(httpCode, (com.google.gson.stream.JsonReader) parsedData);
    }

    @Override
    protected void onErrorResult(int httpCode, Object parsedData) {
        onResponseStatus(httpCode, (Response) parsedData);
    }

    @Override
    protected void addHeaders(Request.Builder builder) {
        Map<String, String> parameters = new HashMap<>();
        // mini=true is always sent. The timestamp is added only when a date was given, in the
        // server time format.
        parameters.put("mini", "true");
        if (surveyDate != null) {
            parameters.put("timestamp", BelsatroUtil.time().timeServerFormat(surveyDate));
        }
        // The path resource is formatted with the survey id and then turned into a data-service
        // URL with the query parameters.
        String resourceString = BelsatroSettings.getResourceString(R.string.survey_fetch_path, surveyId);

        builder
            .url(BelsatroUtil.api().makeDataServiceUrl(resourceString, parameters))
            .get();
    }

    /**
     * Empty by default; subclasses override it to react to error responses.
     */
    protected void onResponseStatus(int httpCode, Response response) {

    }

    /**
     * A null reader means nothing was parsed. Otherwise the save runs in a synchronous Realm
     * transaction, so the survey is stored before this method returns.
     */
    protected void onSurveyReceived(int httpCode, com.google.gson.stream.JsonReader jsonResponse) {
        if (jsonResponse == null) {
            return;
        }
        BelsatroRealmHelper.transaction(realm -> { saveSurveyResult(jsonResponse, realm); })
            .runTransactionSync();
    }

    /**
     * When the stream yields a survey, it is logged pretty-printed with an indent of 2 and then
     * inserted or replaced in Realm. A JSON error while logging is only logged and does not stop
     * the save.
     */
    private void saveSurveyResult(com.google.gson.stream.JsonReader jsonResponse, Realm realm) {
        BelsatroSurveyData surveyData = BelsatroSurveyData.readSurvey(realm, jsonResponse);
        if (surveyData != null) {
            try {
                String data = surveyData.toJson().toString(2);
                logDebug("%s", data);
            } catch (JSONException e) {
                logInfoThrowable(e, "error checking survey fetch result");
            }
        }

        if (surveyData != null) {
            realm.copyToRealmOrUpdate(surveyData);
        }
    }
}
