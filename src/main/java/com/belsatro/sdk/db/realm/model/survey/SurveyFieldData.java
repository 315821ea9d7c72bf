/*
 * Holds one survey question as a Realm object and converts it between server JSON and local
 * storage. There are two parsers for a Gson array of field objects. readData builds unmanaged
 * objects and uses the no-Realm parsers for the nested icon, values and answer. readFields reuses
 * the stored object with the same field_id or creates a managed one, so it has to run inside a
 * Realm write transaction. Both route each JSON key through a switch to a setter and log and
 * ignore unknown keys, and toJson turns the stored state back into an org.json object, nesting
 * each option through SurveyFieldValueData.toJson.
 */
package com.belsatro.sdk.db.realm.model.survey;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belsatro.sdk.db.realm.model.BelsatroImageData;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import app.log.Logger2;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SurveyFieldData extends RealmObject {

    private static final String TAG = "SurveyFieldData";

    /**
     * Strings that input_type may hold; neither parser checks the received value against this
     * list, so any string from the server is stored as is.
     */
    public static class FieldInputType {
        public static final String TEXT = "text";
        public static final String NUMBER = "number";
        public static final String EMAIL = "email";
        public static final String TOGGLE = "toggle";
        public static final String SLIDER = "slider";
        public static final String DATE = "date";
        public static final String NAME = "name";
        public static final String PHONE_NUMBER = "phone_number";
        public static final String BIRTHDAY = "birthday";
        public static final String CHECKBOX = "checkbox";
        public static final String SELECT_MULTIPLE = "select_multiple";
        public static final String IMAGES = "images";

    }

    /**
     * Strings that autoFillProfileField may hold, stored unchecked in the same way.
     */
    public static class AutoFillProfileField {
        public static final String FULL_NAME = "full_name";
        public static final String GENDER = "gender";
        public static final String EMAIL = "email";
        public static final String PHONE = "phone";
        public static final String COUNTRY = "country";
        public static final String STATE = "state";
        public static final String CITY = "city";
    }

    /**
     * The key that getSurveyFieldData and readFields use to find an already stored field; it
     * carries no primary-key annotation here, so lookups take the first match.
     */
    private String field_id;
    private String top_text;
    private String bottom_text;
    private String hint;
    private String input_type;
    private boolean is_required;
    /**
     * Bounds read with getAsInt; both stay 0 when the JSON has no such key.
     */
    private int min_value;
    private int max_value;
    private String regex;
    private String regex_error_text;
    private String color;
    /**
     * Read from and written to the JSON key "auto_fill_profile_field" despite the camel-case field
     * name.
     */
    private String autoFillProfileField;


    /**
     * Parsed from the JSON key "icon" as a full image object, but toJson writes back only its
     * image id under "image".
     */
    @SuppressWarnings("unused")
    @Nullable
    private BelsatroImageData icon;

    /**
     * The selectable options of the field; each parse that contains "values" replaces the whole
     * list.
     */
    private RealmList<SurveyFieldValueData> values;
    /**
     * Filled from the JSON key "my_answer"; toJson does not write it back.
     */
    private SurveyFieldAnswer answer;
    private boolean allow_anonymous;
    private long answer_count;

    private int field_size;

    /**
     * Null when no "my_answer" was ever parsed; with readFields, an older stored answer survives a
     * payload that lacks the key.
     */
    public SurveyFieldAnswer getAnswer() {
        return answer;
    }

    /**
     * Realm's findFirst returns null when no stored field has this id, which readFields takes as
     * the signal to create one.
     */
    public static SurveyFieldData getSurveyFieldData(@NonNull Realm realm, String fieldId) {
        return realm.where(SurveyFieldData.class).equalTo("field_id", fieldId).findFirst();
    }

    /**
     * Builds objects not attached to any Realm; a null array gives an empty list. Each element
     * must be a JSON object that has a string field_id, and a JSON null under any handled key
     * makes the matching getAs call throw, which aborts the whole parse.
     */
    @NonNull
    public static RealmList<SurveyFieldData> readData(@Nullable JsonArray arr) {
        RealmList<SurveyFieldData> dataList = new RealmList<>();
        if (arr == null) {
            return dataList;
        }

        for (int i = 0, s = arr.size(); i < s; i++) {
            JsonObject obj = arr.get(i).getAsJsonObject();
            // The id is read before the key loop because a missing field_id should fail right
            // here; the loop sets it again from the same entry.
            String field_id = obj.get("field_id").getAsString();
            SurveyFieldData data = new SurveyFieldData();
            data.setField_id(field_id);

            // Keys are applied in the JSON's own order, and keys that are absent leave the Java
            // defaults (null, false, 0).
            for (Map.Entry<String, JsonElement> e : obj.entrySet()) {
                String key = e.getKey();

                switch (key) {
                    case "field_id": {
                        data.setField_id(e.getValue().getAsString());
                        break;
                    }
                    case "top_text": {
                        data.setTop_text(e.getValue().getAsString());
                        break;
                    }
                    case "bottom_text": {
                        data.setBottom_text(e.getValue().getAsString());
                        break;
                    }
                    case "hint": {
                        data.setHint(e.getValue().getAsString());
                        break;
                    }
                    case "input_type": {
                        data.setInput_type(e.getValue().getAsString());
                        break;
                    }
                    case "is_required": {
                        data.setIs_required(e.getValue().getAsBoolean());
                        break;
                    }
                    case "min_value": {
                        data.setMin_value(e.getValue().getAsInt());
                        break;
                    }
                    case "max_value": {
                        data.setMax_value(e.getValue().getAsInt());
                        break;
                    }
                    case "regex": {
                        data.setRegex(e.getValue().getAsString());
                        break;
                    }
                    case "regex_error_text": {
                        data.setRegex_error_text(e.getValue().getAsString());
                        break;
                    }
                    case "icon": {
                        // The no-Realm image parser keeps the icon unmanaged, like the rest of the
                        // object.
                        data.setIcon(BelsatroImageData.readData(e.getValue().getAsJsonObject()));
                        break;
                    }
                    case "color": {
                        data.setColor(e.getValue().getAsString());
                        break;
                    }
                    case "values": {
                        data.setValues(SurveyFieldValueData.readData(e.getValue().getAsJsonArray()));
                        break;
                    }
                    // The server sends the current user's own answer under "my_answer".
                    case "my_answer": {
                        data.setAnswer(SurveyFieldAnswer.readData(e.getValue().getAsJsonObject()));
                        break;
                    }
                    case "allow_anonymous": {
                        data.setAllow_anonymous(e.getValue().getAsBoolean());
                        break;
                    }
                    case "answer_count": {
                        data.setAnswer_count(e.getValue().getAsLong());
                        break;
                    }
                    case "field_size": {
                        data.setField_size(e.getValue().getAsInt());
                        break;
                    }
                    case "auto_fill_profile_field": {
                        data.setAutoFillProfileField(e.getValue().getAsString());
                        break;
                    }
                    // Unknown keys are only logged, so extra server keys do not break parsing.
                    default: {
                        // skipping
                        Logger2.logDebug(TAG, "skipping[%s]" , key);
                        break;
                    }
                }
            }

            dataList.add(data);
        }
        return dataList;
    }

    /**
     * Upserts each field into the given Realm and returns the managed objects. Only keys present
     * in the JSON are overwritten. For example, a stored field with hint "Age" parsed from
     * {"field_id":"f1","top_text":"X"} keeps hint "Age" and gets top_text "X". It must be called
     * inside a write transaction, because it may create objects and it sets managed properties.
     */
    @NonNull
    public static RealmList<SurveyFieldData> readFields(Realm realm, @Nullable JsonArray arr) {
        RealmList<SurveyFieldData> dataList = new RealmList<>();
        if (arr == null) {
            return dataList;
        }

        for (int i = 0, s = arr.size(); i < s; i++) {
            JsonObject obj = arr.get(i).getAsJsonObject();
            String field_id = obj.get("field_id").getAsString();
            // Reusing the stored object keeps local state that the payload does not mention, such
            // as an earlier answer.
            SurveyFieldData data = getSurveyFieldData(realm, field_id);
            if (data == null) {
                // A newly created object holds only field_id until the key loop fills in the rest.
                data = realm.createObject(SurveyFieldData.class);
                data.setField_id(field_id);
            }

            for (Map.Entry<String, JsonElement> e : obj.entrySet()) {
                String key = e.getKey();

                switch (key) {
                    case "field_id": {
                        data.setField_id(e.getValue().getAsString());
                        break;
                    }
                    case "top_text": {
                        data.setTop_text(e.getValue().getAsString());
                        break;
                    }
                    case "bottom_text": {
                        data.setBottom_text(e.getValue().getAsString());
                        break;
                    }
                    case "hint": {
                        data.setHint(e.getValue().getAsString());
                        break;
                    }
                    case "input_type": {
                        data.setInput_type(e.getValue().getAsString());
                        break;
                    }
                    case "is_required": {
                        data.setIs_required(e.getValue().getAsBoolean());
                        break;
                    }
                    case "min_value": {
                        data.setMin_value(e.getValue().getAsInt());
                        break;
                    }
                    case "max_value": {
                        data.setMax_value(e.getValue().getAsInt());
                        break;
                    }
                    case "regex": {
                        data.setRegex(e.getValue().getAsString());
                        break;
                    }
                    case "regex_error_text": {
                        data.setRegex_error_text(e.getValue().getAsString());
                        break;
                    }
                    case "icon": {
                        // Unlike readData, the icon is read through the Realm-aware image reader
                        // so it can be linked from this managed object.
                        data.setIcon(BelsatroImageData.readSingleImage(realm, e.getValue().getAsJsonObject()));
                        break;
                    }
                    case "color": {
                        data.setColor(e.getValue().getAsString());
                        break;
                    }
                    case "values": {
                        // readValues creates new managed option objects on every call rather than
                        // matching existing ones by value_id.
                        data.setValues(SurveyFieldValueData.readValues(realm, e.getValue().getAsJsonArray()));
                        break;
                    }
                    case "my_answer": {
                        // The parsed answer is passed through copyToRealm so that the link on this
                        // managed field points to a Realm object.
                        data.setAnswer(realm.copyToRealm(SurveyFieldAnswer.readAnswer(realm, e.getValue().getAsJsonObject())));
                        break;
                    }
                    case "allow_anonymous": {
                        data.setAllow_anonymous(e.getValue().getAsBoolean());
                        break;
                    }
                    case "answer_count": {
                        data.setAnswer_count(e.getValue().getAsLong());
                        break;
                    }
                    case "field_size": {
                        data.setField_size(e.getValue().getAsInt());
                        break;
                    }
                    case "auto_fill_profile_field": {
                        data.setAutoFillProfileField(e.getValue().getAsString());
                        break;
                    }
                    default: {
                        // skipping
                        Logger2.logDebug(TAG, "skipping[%s]" , key);
                        break;
                    }
                }
            }

            dataList.add(data);
        }
        return dataList;
    }

    public String getField_id() {
        return field_id;
    }

    public String getTop_text() {
        return top_text;
    }

    public String getBottom_text() {
        return bottom_text;
    }

    public String getHint() {
        return hint;
    }

    public String getInput_type() {
        return input_type;
    }

    public boolean isIs_required() {
        return is_required;
    }

    public int getMin_value() {
        return min_value;
    }

    public int getMax_value() {
        return max_value;
    }

    public String getRegex() {
        return regex;
    }

    public String getRegex_error_text() {
        return regex_error_text;
    }

    public RealmList<SurveyFieldValueData> getValues() {
        return values;
    }

    public void setValues(RealmList<SurveyFieldValueData> values) {
        this.values = values;
    }

    public void setAnswer(SurveyFieldAnswer answer) {
        this.answer = answer;
    }

    public @Nullable
    BelsatroImageData getIcon() {
        return icon;
    }

    public String getColor() {
        return color;
    }

    public boolean isAllow_anonymous() {
        return allow_anonymous;
    }

    public long getAnswer_count() {
        return answer_count;
    }

    public int getField_size() {
        return field_size;
    }

    public String getAutoFillProfileField() {
        return autoFillProfileField;
    }

    public void setField_id(String field_id) {
        this.field_id = field_id;
    }

    public void setTop_text(String top_text) {
        this.top_text = top_text;
    }

    public void setBottom_text(String bottom_text) {
        this.bottom_text = bottom_text;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public void setInput_type(String input_type) {
        this.input_type = input_type;
    }

    public void setIs_required(boolean is_required) {
        this.is_required = is_required;
    }

    public void setMin_value(int min_value) {
        this.min_value = min_value;
    }

    public void setMax_value(int max_value) {
        this.max_value = max_value;
    }

    public void setRegex(String regex) {
        this.regex = regex;
    }

    public void setRegex_error_text(String regex_error_text) {
        this.regex_error_text = regex_error_text;
    }

    public void setIcon(BelsatroImageData icon) {
        this.icon = icon;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setAllow_anonymous(boolean allow_anonymous) {
        this.allow_anonymous = allow_anonymous;
    }

    public void setAnswer_count(long answer_count) {
        this.answer_count = answer_count;
    }

    public void setField_size(int field_size) {
        this.field_size = field_size;
    }

    public void setAutoFillProfileField(String autoFillProfileField) {
        this.autoFillProfileField = autoFillProfileField;
    }

    /**
     * putOpt skips null values, so unset strings such as hint or regex are left out, while the
     * booleans and numbers are always written, as false or 0 when never set. The answer is not
     * serialized.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject();
        o.putOpt("field_id", field_id);
        o.putOpt("top_text", top_text);
        o.putOpt("bottom_text", bottom_text);
        o.putOpt("hint", hint);
        o.putOpt("input_type", input_type);
        o.putOpt("is_required", is_required);
        o.putOpt("min_value", min_value);
        o.putOpt("max_value", max_value);
        o.putOpt("regex", regex);
        o.putOpt("regex_error_text", regex_error_text);
        // Written as a bare image id under "image", not as the object shape that the "icon" key is
        // parsed from.
        BelsatroImageData iconImage = getIcon();
        if (iconImage != null) {
            o.put("image", iconImage.getImage_id());
        }
        o.putOpt("color", color);
        o.putOpt("field_size", field_size);

        // The key is left out entirely when the list is null; an empty list gives an empty array.
        // Each option's own JSON omits its value_id.
        if (values != null) {
            JSONArray a = new JSONArray();
            for (SurveyFieldValueData v : values) {
                a.put(v.toJson());
            }
            o.putOpt("values", a);
        }

        o.putOpt("allow_anonymous", allow_anonymous);
        o.putOpt("answer_count", answer_count);
        o.putOpt("auto_fill_profile_field", autoFillProfileField);
        return o;
    }
}
