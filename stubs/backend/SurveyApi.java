/*
 * Stand-in for the app's backend: survey endpoints: a survey with its fields and answer counts
 * (and, for a user the request names, that user's answers), and answering it (SubmitSurveyRequest:
 * form field "answers", a JSON list of {field_id, value_string | value_number | value_boolean |
 * value_ids | image_ids}). An answer is checked against the fields (known field, required fields
 * answered, values in range, e-mail and regex rules) and kept; a user's new answer replaces the
 * old one.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

final class SurveyApi extends Api {

    SurveyApi(Store store, Map<String, String> res) {
        super(store, res);
    }

    Reply survey(Call call) {
        JsonObject survey = found(store.surveys.get(call.arg(0)), "Survey " + call.arg(0));
        return Reply.ok(surveyJson(survey, softUser(call)));
    }

    private JsonObject surveyJson(JsonObject base, Store.User user) {
        JsonObject out = base.deepCopy();
        String key = Json.str(base, "survey_key");
        Map<String, JsonObject> answers = store.surveyAnswers.getOrDefault(key, new HashMap<>());
        out.addProperty("answer_count", Json.integer(base, "answer_count", 0) + answers.size());
        JsonObject mine = user == null ? null : answers.get(user.id);
        JsonArray fields = Json.arr(out, "survey_fields");
        if (fields != null) {
            for (JsonElement e : fields) {
                JsonObject field = e.getAsJsonObject();
                String fieldId = Json.str(field, "field_id");
                int count = Json.integer(field, "answer_count", 0);
                for (JsonObject answer : answers.values()) {
                    if (answerFor(answer, fieldId) != null) {
                        count++;
                    }
                }
                field.addProperty("answer_count", count);
                JsonObject myField = mine == null ? null : answerFor(mine, fieldId);
                if (myField != null) {
                    field.add("my_answer", myAnswerJson(myField));
                }
            }
        }
        if (mine != null) {
            out.add("my_answer", Json.of("answered", Json.str(mine, "answered")));
        }
        out.addProperty("updated", Json.now());
        return out;
    }

    private static JsonObject answerFor(JsonObject answer, String fieldId) {
        for (JsonElement e : Json.arr(answer, "answers")) {
            if (fieldId.equals(Json.str(e.getAsJsonObject(), "field_id"))) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** The field answer in the form the app reads it back (values, images). */
    private JsonObject myAnswerJson(JsonObject answer) {
        JsonObject out = answer.deepCopy();
        JsonArray valueIds = Json.arr(out, "value_ids");
        if (valueIds != null) {
            out.remove("value_ids");
            out.add("values", valueIds);
        }
        JsonArray imageIds = Json.arr(out, "image_ids");
        if (imageIds != null) {
            out.remove("image_ids");
            JsonArray images = new JsonArray();
            for (JsonElement id : imageIds) {
                JsonObject image = store.image(id.getAsString());
                if (image != null) {
                    images.add(image);
                }
            }
            out.add("images", images);
        }
        return out;
    }

    Reply answer(Call call) {
        String key = call.arg(0);
        JsonObject survey = found(store.surveys.get(key), "Survey " + key);
        Store.User user = user(call);
        if (user.anonymous && !Json.bool(survey, "allow_anonymous", true)) {
            throw fail(Reply.forbidden("ACCOUNT_REQUIRED", "Sign in with an account to answer"));
        }
        Date now = new Date();
        Date start = Json.parseTime(Json.str(survey, "start"));
        Date end = Json.parseTime(Json.str(survey, "end"));
        if ((start != null && now.before(start)) || (end != null && now.after(end))) {
            throw fail(Reply.forbidden("SURVEY_CLOSED", "The survey is not open"));
        }
        String text = call.field("answers");
        if (text == null) {
            throw fail(Reply.badRequest("answers missing"));
        }
        JsonArray answers;
        try {
            answers = Json.parse(text).getAsJsonArray();
        } catch (RuntimeException e) {
            throw fail(Reply.badRequest("Bad answers"));
        }
        Map<String, JsonObject> fields = new HashMap<>();
        JsonArray surveyFields = Json.arr(survey, "survey_fields");
        if (surveyFields != null) {
            for (JsonElement e : surveyFields) {
                fields.put(Json.str(e.getAsJsonObject(), "field_id"), e.getAsJsonObject());
            }
        }
        Set<String> answered = new HashSet<>();
        for (JsonElement e : answers) {
            JsonObject answer = e.getAsJsonObject();
            String fieldId = Json.str(answer, "field_id");
            JsonObject field = fields.get(fieldId);
            if (field == null) {
                throw fail(Reply.badRequest("Unknown field " + fieldId));
            }
            if (check(field, answer, user)) {
                answered.add(fieldId);
            }
        }
        for (JsonObject field : fields.values()) {
            if (Json.bool(field, "is_required", false) && !answered.contains(Json.str(field, "field_id"))) {
                throw fail(Reply.badRequest("Field " + Json.str(field, "field_id") + " is required"));
            }
        }
        JsonObject record = Json.of("answered", Json.time(now), "answers", answers.deepCopy());
        store.surveyAnswers.computeIfAbsent(key, k -> new HashMap<>()).put(user.id, record);
        JsonObject out = surveyJson(survey, user);
        return Reply.created(out);
    }

    /** Whether the answer gives a value; a value that breaks the field's rules gives 400. */
    private boolean check(JsonObject field, JsonObject answer, Store.User user) {
        String type = String.valueOf(Json.str(field, "input_type"));
        String id = Json.str(field, "field_id");
        switch (type) {
            case "toggle":
            case "checkbox":
                return answer.has("value_boolean") && (answer.get("value_boolean").getAsBoolean() || !Json.bool(field, "is_required", false));
            case "number":
            case "slider": {
                if (!answer.has("value_number")) {
                    return false;
                }
                double value = answer.get("value_number").getAsDouble();
                if ((field.has("min_value") && value < Json.integer(field, "min_value", 0))
                        || (field.has("max_value") && value > Json.integer(field, "max_value", 0))) {
                    throw fail(Reply.badRequest("Field " + id + ": value out of range"));
                }
                return true;
            }
            case "select_multiple": {
                JsonArray ids = Json.arr(answer, "value_ids");
                if (ids == null || ids.size() == 0) {
                    return false;
                }
                Set<String> allowed = new HashSet<>();
                JsonArray values = Json.arr(field, "values");
                if (values != null) {
                    for (JsonElement v : values) {
                        allowed.add(Json.str(v.getAsJsonObject(), "value_id"));
                    }
                }
                for (JsonElement v : ids) {
                    if (!allowed.contains(v.getAsString())) {
                        throw fail(Reply.badRequest("Field " + id + ": unknown value " + v.getAsString()));
                    }
                }
                if (field.has("max_value") && ids.size() > Json.integer(field, "max_value", ids.size())) {
                    throw fail(Reply.badRequest("Field " + id + ": too many values"));
                }
                return true;
            }
            case "images": {
                JsonArray ids = Json.arr(answer, "image_ids");
                if (ids == null || ids.size() == 0) {
                    return false;
                }
                for (JsonElement v : ids) {
                    Store.Image image = store.images.get(v.getAsString());
                    if (image == null || !user.id.equals(image.ownerId)) {
                        throw fail(Reply.badRequest("Field " + id + ": not an image of yours: " + v.getAsString()));
                    }
                }
                return true;
            }
            default: {
                String value = Json.str(answer, "value_string");
                if (value == null || value.trim().isEmpty()) {
                    return false;
                }
                if ("email".equals(type) && !value.matches("^[\\w+.-]+@[\\w.-]+\\.[A-Za-z]{2,}$")) {
                    throw fail(Reply.badRequest("Field " + id + ": bad e-mail"));
                }
                String regex = Json.str(field, "regex");
                if (regex != null && !regex.isEmpty() && !value.matches(regex)) {
                    String message = Json.str(field, "regex_error_text");
                    throw fail(Reply.badRequest(message != null ? message : "Field " + id + ": bad value"));
                }
                return true;
            }
        }
    }
}
