/*
 * Builds the POST body from the profile read out of Realm while the request's headers are added.
 * On success the reply is parsed into one profile, and a single synchronous transaction writes it
 * to Realm and to the data store. An error goes to handleErrorResponse, an empty hook a subclass
 * can override.
 */
package app.web.request;

import com.belsatro.sdk.R;

import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.BelsatroImageData;
import com.belsatro.sdk.db.realm.model.location.BelsatroCityData;
import com.belsatro.sdk.db.realm.model.user.BelsatroMyProfile;
import com.belsatro.sdk.service.web.request.BelsatroApiRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import io.realm.Realm;

import app.core.BelsatroSettings;

import app.request.AbstractCallbackCommand;
import app.request.RawResponseParser;
import app.request.StreamResponseParser;

import com.google.gson.JsonObject;
import com.google.gson.stream.JsonReader;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sends the stored profile of the logged-in user (and the device's push token, when given) to the
 * server, then stores the profile the server returns.
 */
public class ProfileUpdateRequest extends BelsatroApiRequest {

    private final String fcmToken;

    public ProfileUpdateRequest() {
        // Without a push token the body holds only profile keys.
        this(null);
    }

    public ProfileUpdateRequest(String fcmToken) {
        super("ProfileUpdate", new StreamResponseParser(), new RawResponseParser());
        this.fcmToken = fcmToken;
    }

    /**
     * The body uses the keys the profile is read back with. Fields the profile doesn't hold are left
     * out.
     */
    private JsonObject buildProfileJson() {
        // Runs its own Realm read; getData is null when no profile is stored.
        BelsatroMyProfile profile = BelsatroRealmHelper.<BelsatroMyProfile>read(
                realm -> BelsatroSettings.getDataStore().loadMyProfile(realm)
        ).getData();

        JsonObject json = new JsonObject();
        // With no stored profile the body is {} or {"fcm_token": ...}.
        if (profile != null) {
            // These four keys are always added, so a null value goes out as JSON null, while
            // birthday, image and city are left out when missing.
            json.addProperty("user_id", profile.getUserID());
            json.addProperty("full_name", profile.getFullName());
            json.addProperty("email", profile.getEmail());
            json.addProperty("gender", profile.getGender());
            if (profile.getBirthDay() != null) {
                // The date goes out as text in the service's birthday format.
                json.addProperty("birthday", BelsatroUtil.time().formatServiceBirthday(profile.getBirthDay()));
            }
            BelsatroImageData image = profile.getImage();
            if (image != null) {
                // Only the image id is sent, not the image data.
                json.addProperty("image", image.getImage_id());
            }
            BelsatroCityData city = profile.getCityData();
            if (city != null) {
                // The city goes out nested, as {"city_location": {"location_uuid": <city id>}}.
                JsonObject location = new JsonObject();
                location.addProperty("location_uuid", city.getId());
                json.add("city_location", location);
            }
        }
        // Added whether or not a profile was found.
        if (fcmToken != null) {
            json.addProperty("fcm_token", fcmToken);
        }
        return json;
    }

    @Override
    protected void addHeaders(Request.Builder builder) {
        String url = BelsatroUtil.api().makeApiUrl(BelsatroSettings.getResourceString(R.string.api_my_profile));
        RequestBody body = RequestBody.create(buildProfileJson().toString(), AbstractCallbackCommand.JSON_MEDIA_TYPE);
        builder.url(url).post(body);
    }

    @Override
    public void onSuccessResult(int statusCode, Object o) {
        JsonReader jsonSource = (JsonReader) o;
        // A null reader saves nothing and leaves the stored profile as it was.
        if (jsonSource == null) {
            return;
        }
        // Runs synchronously, so Realm and the data store hold the profile when this returns.
        BelsatroRealmHelper.transaction((Realm realm) -> {
            saveProfile(jsonSource, realm);
        }).runTransactionSync();
    }

    @Override
    public void onErrorResult(int statusCode, Object o) {
        // The error result is taken as the raw Response.
        handleErrorResponse(statusCode, (Response) o);
    }

    public void handleErrorResponse(int statusCode, Response response) {
    }

    private static void saveProfile(JsonReader jsonSource, Realm realm) {
        // The reply stream is read into one JSON object first and then turned into a profile; a
        // null profile writes nothing.
        BelsatroMyProfile profile = BelsatroMyProfile.readSingleProfile(realm, BelsatroUtil.api().readJsonObject(jsonSource));
        if (profile != null) {
            // copyToRealmOrUpdate replaces the stored object with the same primary key instead of
            // adding a second profile.
            realm.copyToRealmOrUpdate(profile);
            // Called inside the transaction, after the Realm write, so both stores take the same
            // profile.
            BelsatroSettings.getDataStore().applyMyProfile(profile);
        }
    }
}
