/*
 * Builds a multipart POST carrying the stored answers of one survey. The answers are read from
 * Realm while headers are added. Each answered field becomes a JSON object holding its field id
 * and one value key chosen by input type, and the whole array goes into a single "answers" form
 * part. Success hands a JsonReader and errors hand a Response to empty hooks that subclasses can
 * override.
 */
package app.survey.request;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.BelsatroRealmString;
import com.belsatro.sdk.db.realm.model.survey.BelsatroSurveyData;
import com.belsatro.sdk.db.realm.model.survey.SurveyFieldAnswer;
import com.belsatro.sdk.db.realm.model.survey.SurveyFieldData;
import com.belsatro.sdk.service.web.request.BelsatroApiRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import app.core.BelsatroSettings;
import app.request.ResponseBodyParser;
import app.request.StreamResponseParser;
import app.resources2.StringRes;

import io.realm.Realm;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.MultipartBody;

public class SubmitSurveyRequest extends BelsatroApiRequest {

    private final String surveyId;

    public SubmitSurveyRequest(String surveyId) {
        super(new StreamResponseParser(), new ResponseBodyParser());
        this.surveyId = surveyId;
    }

    @Override
    public void onErrorResult(int httpCode, Object parsedData) {
        onResponseStatus(httpCode, (Response) parsedData);
    }

    @Override
    public void onSuccessResult(int httpCode, Object parsedData) {
        onSurveyResult(httpCode, (com.google.gson.stream.JsonReader) parsedData);
    }

    @Override
    protected void addHeaders(Request.Builder builder) {
        // The whole body is built inside a synchronous Realm transaction, so URL and body are set
        // before addHeaders returns.
        BelsatroRealmHelper.transaction(realm -> { sendSurveyAnswers(builder, realm); })
            .runTransactionSync();
    }

    private void sendSurveyAnswers(Request.Builder builder, Realm realm) {
        MultipartBody.Builder formBuilder = new MultipartBody.Builder();
        formBuilder.setType(MultipartBody.FORM);

        // If no stored survey matches the id, no answers part is added, but the URL and POST are
        // still set.
        BelsatroSurveyData survey = BelsatroSurveyData.getSurvey(realm, surveyId);
        if (survey != null) {
            try {
                JSONArray array = new JSONArray();
                List<SurveyFieldData> fields = survey.getSurvey_fields();
                // Fields are sent in the order the survey stores them.
                for (SurveyFieldData field : fields) {
                    SurveyFieldAnswer answer = field.getAnswer();
                    JSONObject fieldJson = new JSONObject();
                    fieldJson.put("field_id", field.getField_id());
                    // Fields without an answer are left out of the array entirely, not sent with
                    // an empty value.
                    if (answer != null) {
                        switch (field.getInput_type()) {
                            case "toggle":
                            case "checkbox":
                                // toggle and checkbox send value_boolean.
                                fieldJson.putOpt("value_boolean", answer.isValueBoolean());
                                break;
                            case "name":
                                // The text-like types all send value_string. putOpt skips a null
                                // value, so a null string leaves the object holding only field_id.
                                fieldJson.putOpt("value_string", answer.getValueString());
                                break;
                            case "email":
                                fieldJson.putOpt("value_string", answer.getValueString());
                                break;
                            case "phone_number":
                                fieldJson.putOpt("value_string", answer.getValueString());
                                break;
                            case "birthday":
                                fieldJson.putOpt("value_string", answer.getValueString());
                                break;
                            case "text":
                                fieldJson.putOpt("value_string", answer.getValueString());
                                break;
                            case "date":
                                fieldJson.putOpt("value_string", answer.getValueString());
                                break;
                            case "images":
                                // Each stored string value is taken as an image id. For example,
                                // values "a" and "b" give image_ids ["a","b"].
                                JSONArray ids_images = new JSONArray();
                                for (BelsatroRealmString id: answer.getValues()) {
                                    ids_images.put(id.getValue());
                                }
                                fieldJson.putOpt("image_ids", ids_images);
                                break;
                            case "select_multiple":
                                // Selected option ids are sent the same way, under value_ids.
                                JSONArray ids_multiple = new JSONArray();
                                for (BelsatroRealmString id: answer.getValues()) {
                                    ids_multiple.put(id.getValue());
                                }
                                fieldJson.putOpt("value_ids", ids_multiple);
                                break;
                            case "slider":
                                // slider and number both send value_number.
                                fieldJson.putOpt("value_number", answer.getValueNumber());
                                break;
                            case "number":
                                fieldJson.putOpt("value_number", answer.getValueNumber());
                                break;
                            // Unknown input types still add an object that holds only field_id.
                            default: break;
                        }
                        array.put(fieldJson);
                    }
                }

                // The log is pretty-printed with an indent of 2, while the form part gets the
                // compact string.
                logDebug( "Survey Answer JSON: %s", array.toString(2));
                formBuilder.addFormDataPart("answers", array.toString());
            } catch (JSONException e) {
                logInfoThrowable(e, "Error making Survey Answer JSON");
            }
        }

        // Uses the API URL helper with the answer path formatted with the survey id, with no query
        // parameters.
        builder.url(BelsatroUtil.api().makeApiUrl(BelsatroSettings.getResourceString(R.string.survey_answer_path, surveyId)))
            .post(formBuilder.build());
    }


    /**
     * Empty by default; receives the raw response on error.
     */
    public void onResponseStatus(int httpCode, Response response) {}

    /**
     * Empty by default; receives the JSON stream on success.
     */
    public void onSurveyResult(int httpCode, com.google.gson.stream.JsonReader jsonResponse) {
    }


}
