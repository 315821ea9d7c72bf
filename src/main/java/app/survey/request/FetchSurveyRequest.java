package app.survey.request;

import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.survey.BelsatroSurveyData;
import com.belsatro.sdk.service.web.request.ApiRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import app.core.ResourceStrings;
import app.request.RawResponseParser;
import app.request.StreamResponseParser;
import app.resources2.StringRes;

import io.realm.Realm;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

import sg.a0_2;
import sg.c0_2;

/**
 * Fetches a single survey by its id from the backend and saves it to the database.
 */
public abstract class FetchSurveyRequest extends ApiRequest {

    private final String surveyId;

    private final Date surveyDate;

    public FetchSurveyRequest(String surveyId) {
        this(surveyId, null);
    }

    /**
     * The name embeds the survey id, for example FetchSurvey[abc]. A null surveyDate means no
     * timestamp parameter is sent. A repeat call is skipped while one is ongoing, and no user is
     * attached.
     */
    public FetchSurveyRequest(String surveyId, Date surveyDate) {
        super(String.format("FetchSurvey[%s]", surveyId), new StreamResponseParser(), new RawResponseParser());
        this.surveyId = surveyId;
        this.surveyDate = surveyDate;
        setSkipIfOngoing(true);
        setIncludeUser(false);
    }

    @Override
    protected void onSuccessResult(int httpCode, Object parsedData) {
        onSurveyReceived(httpCode, (kf.a_2) parsedData);
    }

    @Override
    protected void onErrorResult(int httpCode, Object parsedData) {
        onResponseStatus(httpCode, (c0_2) parsedData);
    }

    @Override
    protected void addHeaders(a0_2.a_2 builder) {
        // mini=true is always sent. timestamp is added only when a date was given, in server time
        // format.
        Map<String, String> parameters = new HashMap<>();
        parameters.put("mini", "true");
        if (surveyDate != null) {
            parameters.put("timestamp", BelsatroUtil.time().timeServerFormat(surveyDate));
        }
        String resourceString = ResourceStrings.getResourceString(StringRes.survey_fetch_path, surveyId);

        builder
            .r(BelsatroUtil.api().makeDataServiceUrl(resourceString, parameters))
            .f();
    }

    protected void onResponseStatus(int httpCode, c0_2 response) {

    }

    protected void onSurveyReceived(int httpCode, kf.a_2 jsonResponse) {
        // A null body saves nothing and opens no transaction.
        if (jsonResponse == null) {
            return;
        }
        // Runs synchronously, so the survey is stored before this method returns.
        BelsatroRealmHelper.transaction(realm -> saveSurveyResult(jsonResponse, realm))
            .runTransactionSync();
    }

    private void saveSurveyResult(kf.a_2 jsonResponse, Realm realm) {
        BelsatroSurveyData surveyData = BelsatroSurveyData.readSurvey(realm, jsonResponse);
        if (surveyData != null) {
            // A JSON error here only affects the debug log and does not stop the save below.
            try {
                String data = surveyData.toJson().toString(2);
                logDebug("%s", data);
            } catch (JSONException e) {
                logInfoThrowable(e, "error checking survey fetch result");
            }
        }

        // Only a survey that was read successfully is written. A stored record with the same key
        // is updated rather than duplicated.
        if (surveyData != null) {
            realm.copyToRealmOrUpdate(surveyData);
        }
    }
}
