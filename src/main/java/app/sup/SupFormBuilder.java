/*
 * Fills a JSON form template with the user's entered text, images and video link and with the
 * signed-in user's profile, then turns the result into an article or a titled copy. setRoot must
 * come first: it stores the template, whose "thumbnail_fields" array must exist, and logs each
 * field's input type. loadArticle and loadTitle both refresh the shared profile loader. When the
 * profile arrives, fillProfileFields deep-copies the template, drops top-level fields whose input
 * is empty, fills the rest recursively and hands the copy on. The user name read during filling is
 * kept and later reused for the title.
 */
package app.sup;

import android.text.TextUtils;

import app.log.Logger2;
import app.resources2.CacheHelpers;

import com.belsatro.sdk.db.realm.model.BelsatroImageData;
import com.belsatro.sdk.db.realm.model.article.BelsatroArticleData;
import com.belsatro.sdk.db.realm.model.user.BelsatroMyProfile;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import util.ResultCallback;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

class SupFormBuilder {

    /**
     * A raw list; every element must be a BelsatroImageData, because fillInputField casts each
     * one.
     */
    private final List images = new ArrayList();
    private JsonObject rootField;
    private String text;
    private String videoLink;
    /**
     * Set only while filling a "user_name" auto field, so applyTitle sees a name only if the
     * template has such a field and a fill has already run.
     */
    private String userName = null;
    private boolean enabled = false;
    private String title;
    private String subtitle;

    public void loadArticle(ResultCallback callback) {
        // The lambda receives the filled template copy (or null), not the profile, and converts it
        // with BelsatroArticleData.readData.
        requestProfile(profile -> readArticle((ResultCallback) callback, (JsonObject) profile));
    }

    public void loadTitle(ResultCallback callback) {
        requestProfile(profile -> applyTitle((ResultCallback) callback, (JsonObject) profile));
    }

    public void setRoot(JsonObject root) {
        this.rootField = root;
        collectThumbnailFields();
    }

    private void fillProfileFields(ResultCallback callback, BelsatroMyProfile profile) {
        JsonObject root = rootField;
        if (root == null) {
            callback.onResult(null);
            return;
        }
        // Works on a copy, so removals and fills leave the stored template reusable for the next
        // load.
        root = root.deepCopy();
        JsonArray thumbnailFields = root.get("thumbnail_fields").getAsJsonArray();
        Iterator iterator = thumbnailFields.iterator();
        while (iterator.hasNext()) {
            JsonElement element = (JsonElement) iterator.next();
            JsonObject fieldJson = element.getAsJsonObject();
            // Only top-level thumbnail fields are removed; empty input fields nested in subfields
            // stay and get whatever value is current.
            if (isFieldEmpty(fieldJson)) {
                iterator.remove();
            } else {
                fillProfileField(profile, fieldJson);
            }
        }
        callback.onResult(root);
    }

    private void fillProfileField(BelsatroMyProfile profile, JsonObject field) {
        // Only auto fields read the profile, yet a null profile skips the whole field, including
        // input markers and subfields.
        if (profile == null) {
            return;
        }
        JsonElement fieldId = field.get("field_id");
        // A field without field_id is left untouched, subfields included.
        if (fieldId != null) {
            Logger2.logDebug("SUPHelper", "Update field: %s", fieldId.getAsString());

            if (field.has("custom_data")) {
                JsonObject customData = field.get("custom_data").getAsJsonObject();
                if (customData != null) {
                    JsonElement inputData = customData.get("belsatro_sup_input");
                    JsonElement autoData = customData.get("belsatro_sup_auto");
                    JsonElement timeData = customData.get("belsatro_sup_auto_time");
                    // An auto marker wins over an input marker, which wins over a time marker, so
                    // at most one of them is applied per field.
                    if (autoData != null) {
                        fillProfileValue(profile, autoData.getAsString(), field);
                    } else if (inputData != null) {
                        fillInputField(inputData.getAsString(), field);
                    } else if (timeData != null) {
                        fillAutoTime(timeData.getAsString(), field);
                    }
                }
            }
            // Runs after the custom-data fill, so for an "images" field it walks the freshly built
            // image subfields. Those carry no custom_data and stay unchanged.
            JsonElement subfieldJson = field.get("subfields");
            if (subfieldJson != null) {
                JsonArray subfields = subfieldJson.getAsJsonArray();
                if (subfields.size() > 0) {
                    for (int i = 0; i < subfields.size(); i++) {
                        fillProfileField(profile, subfields.get(i).getAsJsonObject());
                    }
                }
            }
        }
    }

    private void fillInputField(String inputType, JsonObject field) {
        switch (inputType) {
            case "text":
                field.addProperty("text", text);
                break;
            case "images":
                // Existing subfields are replaced by one new image field per image; with no images
                // the key stays removed.
                field.remove("subfields");
                JsonArray imageArray = new JsonArray();
                for (Object image : images) {
                    JsonObject imageField = newImageField((BelsatroImageData) image);
                    imageArray.add(imageField);
                }
                if (imageArray.size() > 0) {
                    field.add("subfields", imageArray);
                }
                break;
            case "video":
                // The link is set even when the field has no "video" object.
                field.addProperty("link", videoLink);
                JsonElement videoJson = field.get("video");
                if (videoJson == null) {
                    return;
                }
                JsonObject video = videoJson.getAsJsonObject();
                // The old video's identity and metadata keys are stripped so the object describes
                // only the external link; the same object is then added back under "video".
                video.remove("video_id");
                video.remove("video_key");
                video.remove("brand");
                video.remove("updated");
                video.remove("created");
                video.remove("custom_data");
                video.remove("link");
                video.addProperty("source", "external");
                video.addProperty("external_link", videoLink);
                field.add("video", video);
                break;
        }
    }


    private void fillProfileValue(BelsatroMyProfile profile, String autoType, JsonObject field) {
        switch (autoType) {
            case "user_name":
                // profile is non-null here because fillProfileField returns early on null.
                userName = profile.getFullName();
                field.addProperty("text", userName);
                break;
            case "user_image":
                BelsatroImageData image = profile.getImage();
                JsonObject imageJson = imageToJson(image);
                // A profile without an image leaves the field's existing "image" in place.
                if (imageJson != null) {
                    field.add("image", imageJson);
                }
                break;
        }
    }

    private void fillAutoTime(String mode, JsonObject field) {

    }

    private JsonObject newImageField(BelsatroImageData image) {
        JsonObject field = new JsonObject();
        // A random UUID gives each generated image field a distinct id.
        field.addProperty("field_id", UUID.randomUUID().toString());
        field.addProperty("type", "image");
        // A null image makes imageToJson return null, which Gson stores as JSON null.
        field.add("image", imageToJson(image));
        return field;
    }

    private JsonObject imageToJson(BelsatroImageData image) {
        if (image == null) {
            return null;
        }
        JsonObject imageJson = new JsonObject();
        imageJson.addProperty("image_id", image.getImage_id());
        imageJson.addProperty("is_icon", image.is_icon());
        return imageJson;
    }

    private void collectThumbnailFields() {
        JsonObject root = rootField;
        if (root == null) {
            return;
        }
        JsonArray thumbnailFields = root.get("thumbnail_fields").getAsJsonArray();
        for (JsonElement element : thumbnailFields) {
            logFieldTypes(element);
        }

    }

    private void logFieldTypes(JsonElement element) {
        JsonObject field = element.getAsJsonObject();
        if (field == null) {
            return;
        }
        if (field.has("custom_data")) {
            JsonElement inputData = field.get("custom_data").getAsJsonObject().get("belsatro_sup_input");
            if (inputData != null) {
                String type = inputData.getAsString();
                switch (type) {
                    case "images":
                        Logger2.logDebug("SUPHelper", "field[%s] isImages=true", field.get("field_id"));
                        break;
                    case "text":
                        Logger2.logDebug("SUPHelper", "field[%s] isText=true", field.get("field_id"));
                        break;
                    case "video":
                        Logger2.logDebug("SUPHelper", "field[%s] isVideo=true", field.get("field_id"));
                        break;
                }
            }
        }

        JsonElement subfieldJson = field.get("subfields");
        if (subfieldJson != null) {
            JsonArray subfields = subfieldJson.getAsJsonArray();
            if (subfields.size() > 0) {
                for (int i = 0; i < subfields.size(); i++) {
                    logFieldTypes(subfields.get(i));
                }
            }
        }
    }

    private boolean isFieldEmpty(JsonObject field) {
        // A null field counts as non-empty and is therefore kept.
        if (field == null) {
            return false;
        }
        if (field.has("custom_data")) {
            // Only input-marked fields can count as empty; for example, an "images" field with an
            // empty list is dropped, while an auto name field always stays.
            JsonElement inputData = field.get("custom_data").getAsJsonObject().get("belsatro_sup_input");
            if (inputData != null) {
                String type = inputData.getAsString();
                switch (type) {
                    case "text":
                        return TextUtils.isEmpty(text);
                    case "images":
                        return images.isEmpty();

                    case "video":
                        return TextUtils.isEmpty(videoLink);
                }
            }
        }

        return false;
    }

    private void requestProfile(ResultCallback callback) {
        CacheHelpers.myProfileLoader().setDataListener(profile -> fillProfileFields(callback, (BelsatroMyProfile) profile)).refresh();
    }

    private void applyTitle(ResultCallback callback, JsonObject article) {
        JsonObject data = null;
        if (article != null) {
            data = article.deepCopy();
        }
        if (data != null) {
            JsonElement titleJson = data.get("title");
            // For example, title "Story", user name "Ann" and text "hi" give "Story Ann: hi"; a
            // missing title gives " Ann: hi", and a null name or text prints as "null".
            String title = String.format("%s %s: %s", (titleJson != null ? titleJson.getAsString() : ""), userName, text);
            data.addProperty("title", title);
        }
        // The result is null when no root was set, because fillProfileFields then passes null.
        callback.onResult(data);
    }


    private static void readArticle(ResultCallback callback, JsonObject article) {
        callback.onResult(BelsatroArticleData.readData(article));
    }

    public List getImages() {
        // Returns the live list, so a caller's changes affect the next fill.
        return images;
    }

    public void setImages(List images) {
        // Copies the given elements, so later changes to the caller's list do not reach the
        // builder.
        this.images.clear();
        this.images.addAll(images);
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setVideoLink(String videoLink) {
        this.videoLink = videoLink;
    }
}
