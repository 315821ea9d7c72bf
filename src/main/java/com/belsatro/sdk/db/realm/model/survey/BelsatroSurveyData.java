/*
 * Realm-stored survey model built from server JSON in two ways. readData builds a standalone
 * object whose image, video and fields come from their own readData methods. readSurvey instead
 * looks up the stored row with the same survey_key and merges into it, unless RealmModelHelper
 * reports the incoming "updated" data as outdated; nested image and video are saved through
 * copyToRealmOrUpdate. toJson writes a subset back out, with image and video reduced to their ids
 * and each field nesting its own JSON. The ImageIdentifierInterface methods pass this object to
 * ImageChooserUtil, and getImage_id derives the id from the attached image.
 */
package com.belsatro.sdk.db.realm.model.survey;

import com.belsatro.sdk.db.realm.model.BelsatroImageData;
import com.belsatro.sdk.db.realm.model.BelsatroVideoData;
import com.belsatro.sdk.db.realm.model.ImageIdentifierInterface;
import com.belsatro.sdk.service.image.ImageRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import app.helper.ImageChooserUtil;
import app.log.Logger2;
import app.media2.ImageSize;
import app.resources2.RealmModelHelper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;
import java.util.Map;

import com.google.gson.stream.JsonReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BelsatroSurveyData extends RealmObject implements ImageIdentifierInterface {

    /**
     * Tag for the debug lines that log each JSON key neither reader handles.
     */
    private static final String TAG = "SurveyData";

    /**
     * Both readers set this before any other field, and readSurvey uses it to find the stored row
     * to merge into.
     */
    @PrimaryKey
    private String survey_key;
    private String title;
    private String text;
    /**
     * Conditions lists "before" and "after", but the readers store whatever string the JSON holds
     * without checking it.
     */
    private String condition;
    private String primary_color;
    private String secondary_color;
    private String background_color;
    private Date start;
    private Date end;
    private Date created;
    private Date updated;
    private boolean allow_anonymous;
    /**
     * Filled either from "my_answer_date" or from the "answered" member of "my_answer"; if both
     * keys appear, the one later in the object's entry order wins.
     */
    private Date my_answer_date;
    /**
     * Zero both when the server sends 0 and when the key is absent; the readers do not tell the
     * two apart.
     */
    private long answer_count;

    private BelsatroImageData image;
    private BelsatroVideoData video;

    /**
     * Replaced as a whole when "survey_fields" is present; readSurvey leaves the stored list
     * untouched when the key is absent.
     */
    private RealmList<SurveyFieldData> survey_fields;

    /**
     * Known string values for the condition field.
     */
    public static class Conditions {
        public static final String BEFORE = "before";
        public static final String AFTER = "after";
    }

    /**
     * Returns the first match or null; survey_key is the primary key, so at most one row can
     * match.
     */
    public static BelsatroSurveyData getSurvey(Realm realm, String surveyKey) {
        return realm.where(BelsatroSurveyData.class).equalTo("survey_key", surveyKey).findFirst();
    }

    /**
     * Builds a new standalone object with no Realm lookup, so nothing here is saved. Returns null
     * when the object is null or has no survey_key. Each value is read with the getter matching
     * the expected type, so a wrong type or a JSON null value makes Gson throw and aborts the
     * whole read.
     */
    public static BelsatroSurveyData readData(JsonObject responseObject) {
        if (responseObject == null) return null;
        JsonElement survey_keyEl = responseObject.get("survey_key");
        // Without a key there is nothing to identify the survey. Since "survey_key" has no case in
        // the loop below, it reaches the default branch and is logged as skipped even though it
        // was already used.
        if (survey_keyEl == null) return null;
        String survey_key = survey_keyEl.getAsString();
        BelsatroSurveyData result = new BelsatroSurveyData();
        result.setSurvey_key(survey_key);
        for (Map.Entry<String, JsonElement> dataEntry : responseObject.entrySet()) {
            String dataKey = dataEntry.getKey();
            switch (dataKey) {
                case "title":
                    result.setTitle(dataEntry.getValue().getAsString());
                    break;
                case "text":
                    result.setText(dataEntry.getValue().getAsString());
                    break;
                case "condition":
                    result.setCondition(dataEntry.getValue().getAsString());
                    break;
                case "primary_color":
                    result.setPrimary_color(dataEntry.getValue().getAsString());
                    break;
                case "secondary_color":
                    result.setSecondary_color(dataEntry.getValue().getAsString());
                    break;
                case "background_color":
                    result.setBackground_color(dataEntry.getValue().getAsString());
                    break;
                case "start":
                    // All four dates and my_answer_date go through the same server-time parser.
                    result.setStart(BelsatroUtil.time().parseServerTime(dataEntry.getValue().getAsString()));
                    break;
                case "end":
                    result.setEnd(BelsatroUtil.time().parseServerTime(dataEntry.getValue().getAsString()));
                    break;
                case "created":
                    result.setCreated(BelsatroUtil.time().parseServerTime(dataEntry.getValue().getAsString()));
                    break;
                case "updated":
                    result.setUpdated(BelsatroUtil.time().parseServerTime(dataEntry.getValue().getAsString()));
                    break;
                case "allow_anonymous":
                    result.setAllow_anonymous(dataEntry.getValue().getAsBoolean());
                    break;
                case "my_answer_date":
                    result.setMy_answer_date(BelsatroUtil.time().parseServerTime(dataEntry.getValue().getAsString()));
                    break;
                case "answer_count":
                    result.setAnswer_count(dataEntry.getValue().getAsLong());
                    break;
                case "my_answer":
                    // Only the "answered" member is used. If it is missing, get returns null and
                    // the getAsString call throws.
                    JsonObject myAnswerData = dataEntry.getValue().getAsJsonObject();
                    result.setMy_answer_date(BelsatroUtil.time().parseServerTime(myAnswerData.get("answered").getAsString()));
                    break;
                case "image":
                    result.setImage(BelsatroImageData.readData(dataEntry.getValue().getAsJsonObject()));
                    break;
                case "video":
                    result.setVideo(BelsatroVideoData.readData(dataEntry.getValue().getAsJsonObject()));
                    break;
                case "survey_fields":
                    // Uses the standalone SurveyFieldData reader, which matches the standalone
                    // nature of this method.
                    result.setSurvey_fields(SurveyFieldData.readData(dataEntry.getValue().getAsJsonArray()));
                    break;
                default:
                    // Unknown keys are ignored after logging, so new server fields do not break
                    // parsing.
                    Logger2.logDebug(TAG, "skipping[%s]", dataKey);
            }
        }
        return result;
    }

    /**
     * Turns the stream into a JsonObject through the API helper and hands it to the merging
     * overload, so the same Realm and write rules apply.
     */
    public static BelsatroSurveyData readSurvey(Realm realm, JsonReader source) {
        return readSurvey(realm, BelsatroUtil.api().readJsonObject(source));
    }

    /**
     * putOpt drops null values, so unset strings are omitted rather than written as null. Dates,
     * allow_anonymous, my_answer_date and answer_count are never written. Image and video become
     * their id strings, not nested objects.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject result = new JSONObject();
        result.putOpt("survey_key", getSurvey_key());
        result.putOpt("title", getTitle());
        result.putOpt("text", getText());
        result.putOpt("condition", getCondition());
        result.putOpt("primary_color", getPrimary_color());
        result.putOpt("secondary_color", getSecondary_color());
        result.putOpt("background_color", getBackground_color());
        if (getImage() != null) {
            result.putOpt("image", getImage().getImage_id());
        }
        if (getVideo() != null) {
            result.putOpt("video", getVideo().getVideo_id());
        }
        if (getSurvey_fields() != null) {
            JSONArray fieldsArray = new JSONArray();
            // Fields keep their list order, each serialised by its own toJson.
            for (SurveyFieldData field : getSurvey_fields()) {
                fieldsArray.put(field.toJson());
            }
            result.putOpt("survey_fields", fieldsArray);
        }
        return result;
    }

    /**
     * Merges the response into the stored survey when one exists, otherwise into a new standalone
     * instance that the caller must save. Setters on a stored object and the copyToRealmOrUpdate
     * calls below are Realm writes, so this must run inside a write transaction. Image and video
     * are saved as soon as they are read, even if the survey itself is never saved.
     */
    public static BelsatroSurveyData readSurvey(Realm realm, JsonObject responseObject) {
        if (responseObject == null) return null;
        JsonElement survey_keyEl = responseObject.get("survey_key");
        if (survey_keyEl == null) return null;
        String survey_key = survey_keyEl.getAsString();
        BelsatroSurveyData existingData = RealmModelHelper.findByPrimaryKey(realm, BelsatroSurveyData.class, survey_key);
        // The check is given the field name "updated" and the raw response. When it reports the
        // data as outdated, the stored object is returned as is and no field from the response is
        // applied.
        if (existingData != null && RealmModelHelper.isOutdated(existingData, "updated", responseObject)) {
            // If we are given an outdated object, let's just ignore it.
            return existingData;
        }
        // Reusing the stored object makes this a partial update: any key missing from the response
        // keeps its saved value.
        BelsatroSurveyData result = existingData;
        if (result == null) {
            result = new BelsatroSurveyData();
            result.setSurvey_key(survey_key);
        }
        for (Map.Entry<String, JsonElement> dataEntry : responseObject.entrySet()) {
            String dataKey = dataEntry.getKey();
            switch (dataKey) {
                case "title":
                    result.setTitle(dataEntry.getValue().getAsString());
                    break;
                case "text":
                    result.setText(dataEntry.getValue().getAsString());
                    break;
                case "condition":
                    result.setCondition(dataEntry.getValue().getAsString());
                    break;
                case "primary_color":
                    result.setPrimary_color(dataEntry.getValue().getAsString());
                    break;
                case "secondary_color":
                    result.setSecondary_color(dataEntry.getValue().getAsString());
                    break;
                case "background_color":
                    result.setBackground_color(dataEntry.getValue().getAsString());
                    break;
                case "start":
                    result.setStart(BelsatroUtil.time().parseServerTime(dataEntry.getValue().getAsString()));
                    break;
                case "end":
                    result.setEnd(BelsatroUtil.time().parseServerTime(dataEntry.getValue().getAsString()));
                    break;
                case "created":
                    result.setCreated(BelsatroUtil.time().parseServerTime(dataEntry.getValue().getAsString()));
                    break;
                case "updated":
                    result.setUpdated(BelsatroUtil.time().parseServerTime(dataEntry.getValue().getAsString()));
                    break;
                case "allow_anonymous":
                    result.setAllow_anonymous(dataEntry.getValue().getAsBoolean());
                    break;
                case "my_answer_date":
                    result.setMy_answer_date(BelsatroUtil.time().parseServerTime(dataEntry.getValue().getAsString()));
                    break;
                case "answer_count":
                    result.setAnswer_count(dataEntry.getValue().getAsLong());
                    break;
                case "my_answer":
                    JsonObject myAnswerData = dataEntry.getValue().getAsJsonObject();
                    result.setMy_answer_date(BelsatroUtil.time().parseServerTime(myAnswerData.get("answered").getAsString()));
                    break;
                case "image":
                    // A null result from readSingleImage leaves image null, so the setImage call
                    // below clears any image the survey already had.
                    BelsatroImageData image = BelsatroImageData.readSingleImage(realm, dataEntry.getValue().getAsJsonObject());
                    if (image != null) {
                        // Keep the managed instance that copyToRealmOrUpdate returns, so the
                        // survey links to the saved row and not to the standalone copy.
                        image = realm.copyToRealmOrUpdate(image);
                    }
                    result.setImage(image);
                    break;
                case "video":
                    BelsatroVideoData video = BelsatroVideoData.readSingleVideo(realm, dataEntry.getValue().getAsJsonObject());
                    if (video != null) {
                        video = realm.copyToRealmOrUpdate(video);
                    }
                    result.setVideo(video);
                    break;
                case "survey_fields":
                    // Uses the Realm-aware field reader, unlike readData, which uses the
                    // standalone one.
                    result.setSurvey_fields(SurveyFieldData.readFields(realm, dataEntry.getValue().getAsJsonArray()));
                    break;
                default:
                    Logger2.logDebug(TAG, "skipping[%s]", dataKey);
            }
        }
        return result;
    }

    /**
     * Passes this survey to the shared chooser helper as an image source.
     */
    @Override
    public ImageRequest getImageChooser() {
        return ImageChooserUtil.getImageChooser2(this);
    }

    @Override
    public ImageRequest getImageChooser(ImageSize callback) {
        return ImageChooserUtil.getImageChooserWithCallback(this, callback);
    }

    public String getSurvey_key() {
        return survey_key;
    }

    public void setSurvey_key(String survey_key) {
        this.survey_key = survey_key;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public String getPrimary_color() {
        return primary_color;
    }

    public void setPrimary_color(String primary_color) {
        this.primary_color = primary_color;
    }

    public String getSecondary_color() {
        return secondary_color;
    }

    public void setSecondary_color(String secondary_color) {
        this.secondary_color = secondary_color;
    }

    public String getBackground_color() {
        return background_color;
    }

    public void setBackground_color(String background_color) {
        this.background_color = background_color;
    }

    public Date getStart() {
        return start;
    }

    public void setStart(Date start) {
        this.start = start;
    }

    public Date getEnd() {
        return end;
    }

    public void setEnd(Date end) {
        this.end = end;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public Date getUpdated() {
        return updated;
    }

    public void setUpdated(Date updated) {
        this.updated = updated;
    }

    public boolean isAllow_anonymous() {
        return allow_anonymous;
    }

    public void setAllow_anonymous(boolean allow_anonymous) {
        this.allow_anonymous = allow_anonymous;
    }

    public Date getMy_answer_date() {
        return my_answer_date;
    }

    public void setMy_answer_date(Date my_answer_date) {
        this.my_answer_date = my_answer_date;
    }

    public long getAnswer_count() {
        return answer_count;
    }

    public void setAnswer_count(long answer_count) {
        this.answer_count = answer_count;
    }

    @Override
    public BelsatroImageData getImage() {
        return image;
    }

    public void setImage(BelsatroImageData image) {
        this.image = image;
    }

    public BelsatroVideoData getVideo() {
        return video;
    }

    public void setVideo(BelsatroVideoData video) {
        this.video = video;
    }

    public RealmList<SurveyFieldData> getSurvey_fields() {
        return survey_fields;
    }

    public void setSurvey_fields(RealmList<SurveyFieldData> survey_fields) {
        this.survey_fields = survey_fields;
    }

    /**
     * Returns null when no image is attached, otherwise the id of the attached image.
     */
    @Override
    public String getImage_id() {
        return getImage() == null ? null : getImage().getImage_id();
    }
}
