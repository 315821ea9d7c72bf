/*
 * Stand-in for the app's backend: user endpoints: anonymous login, sign-in with the sign-in
 * service's ID token (an unsigned JWT from the sign-in stand-in: sub/user_id, email, iat, exp),
 * the check of a session's ID token,
 * the user's profile (fetch, edit, push token, delete), consent sync, and images:
 * upload, edit, delete, image data, the user's images and the image files themselves. Images from
 * the data files have no file; the server draws one (a plain picture in a colour of the image id,
 * in the image's ratio).
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

final class UserApi extends Api {

    private static final int PAGE_SIZE = 30;
    /** How old (seconds) a sign-in may be for deleting the account. */
    private static final long RECENT_LOGIN_SECONDS = 300;

    UserApi(Store store, Map<String, String> res) {
        super(store, res);
    }

    // ---------------------------------------------------------------------------------------
    // Login
    // ---------------------------------------------------------------------------------------

    /**
     * AuthenticationRequest: anonymous login for the app's alt provider. A request that already
     * carries a valid user gets that user's session back.
     */
    Reply providerLogin(Call call) {
        String provider = call.arg(0);
        if (provider != null && !provider.isEmpty() && !knownAltProvider(provider)) {
            throw fail(Reply.error(404, 404, "UNKNOWN_PROVIDER", "Unknown provider", "No app uses provider " + provider));
        }
        Store.User user = softUser(call);
        if (user == null) {
            user = store.newUser(true);
            user.provider = "anonymous";
        }
        return Reply.ok(Json.of("user_id", user.id, "login_token", user.loginToken, "user_token", user.userToken,
                "is_anonymous", user.anonymous));
    }

    private boolean knownAltProvider(String provider) {
        for (JsonObject app : store.apps.values()) {
            if (provider.equals(Json.str(Json.obj(app, "studio_app_profile"), "alt_provider_id"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * ProfileLoginRequest: {"token": ID token}. The account of the token's user is made on its
     * first sign-in; an anonymous user signed in on the same device becomes that account.
     * Answers the profile: 201 when the account was made, else 200.
     */
    Reply profileLogin(Call call) {
        String alt = call.arg(0);
        if (alt != null && !alt.isEmpty() && !knownAltProvider(alt)) {
            throw fail(Reply.error(404, 404, "UNKNOWN_PROVIDER", "Unknown provider", "No app uses provider " + alt));
        }
        JsonObject claims = claims(call.field("token"));
        String uid = Json.str(claims, "user_id") != null ? Json.str(claims, "user_id") : Json.str(claims, "sub");
        if (uid == null || uid.isEmpty()) {
            throw fail(Reply.error(401, 401, "INVALID_TOKEN", "Invalid token", "The token names no user"));
        }
        Store.User user = store.findByFirebaseUid(uid);
        Store.User current = softUser(call);
        boolean made = user == null;
        if (user == null) {
            if (current != null && current.anonymous) {
                user = current;
            } else {
                user = store.newUser(false);
            }
            user.anonymous = false;
            user.firebaseUid = uid;
        } else if (current != null && current.anonymous && current != user) {
            store.mergeUser(current, user);
        }
        JsonObject firebase = Json.obj(claims, "firebase");
        String provider = Json.str(firebase, "sign_in_provider");
        if (provider != null) {
            user.provider = provider;
        }
        String email = Json.str(claims, "email");
        if (email != null && !user.profile.has("email")) {
            user.profile.addProperty("email", email);
        }
        String name = Json.str(claims, "name");
        if (name != null && !user.profile.has("full_name")) {
            user.profile.addProperty("full_name", name);
        }
        user.loginToken = UUID.randomUUID().toString();
        return made ? Reply.created(profileJson(user)) : Reply.ok(profileJson(user));
    }

    /**
     * The claims of an ID token (an unsigned JWT). A token that is not one, or has expired,
     * gives 401.
     */
    static JsonObject claims(String token) {
        if (token == null || token.isEmpty()) {
            throw fail(Reply.error(401, 401, "INVALID_TOKEN", "Invalid token", "Token missing"));
        }
        String[] parts = token.split("\\.");
        JsonObject claims = null;
        if (parts.length >= 2) {
            try {
                claims = Json.parseObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
            } catch (IllegalArgumentException e) {
                claims = null;
            }
        }
        if (claims == null) {
            throw fail(Reply.error(401, 401, "INVALID_TOKEN", "Invalid token", "Not an ID token"));
        }
        long exp = Json.integer(claims, "exp", 0);
        if (exp > 0 && exp < System.currentTimeMillis() / 1000) {
            throw fail(Reply.error(401, 401, "TOKEN_EXPIRED", "Token expired", "Sign in again"));
        }
        return claims;
    }

    /**
     * A too old sign-in gives 403 with the given code: credential_too_old (what DeleteUserRequest
     * checks) or CREDENTIAL_TOO_OLD_LOGIN_AGAIN (what TokenCheckRequest checks).
     */
    private static void requireRecentLogin(JsonObject claims, String code) {
        long authTime = Json.integer(claims, "auth_time", Json.integer(claims, "iat", 0));
        if (authTime > 0 && System.currentTimeMillis() / 1000 - authTime > RECENT_LOGIN_SECONDS) {
            throw fail(Reply.error(403, 403, code, "Sign in again",
                    "The sign-in is too old for this"));
        }
    }

    private static void checkSameUser(Store.User user, JsonObject claims) {
        String uid = Json.str(claims, "user_id") != null ? Json.str(claims, "user_id") : Json.str(claims, "sub");
        if (user.firebaseUid != null && !user.firebaseUid.equals(uid)) {
            throw fail(Reply.forbidden("TOKEN_USER_MISMATCH", "The token is of another user"));
        }
    }

    /**
     * TokenCheckRequest: {"token": ID token} for the session (user id) in the path. 200 when the
     * token is a valid one of that user, signed in with an account; an unknown or anonymous user
     * gives 401, a missing, malformed or expired token 401, another user's token 403, and a
     * sign-in too old 403 with code CREDENTIAL_TOO_OLD_LOGIN_AGAIN.
     */
    Reply checkToken(Call call) {
        Store.User user = store.findBySession(call.arg(0));
        if (user == null || user.anonymous) {
            throw fail(Reply.error(401, "NOT_SIGNED_IN", "No user signed in with an account for this session"));
        }
        JsonObject claims = claims(call.field("token"));
        checkSameUser(user, claims);
        requireRecentLogin(claims, "CREDENTIAL_TOO_OLD_LOGIN_AGAIN");
        return Reply.ok(Json.of("user_id", user.id, "valid", true));
    }

    // ---------------------------------------------------------------------------------------
    // Profile
    // ---------------------------------------------------------------------------------------

    Reply myProfile(Call call) {
        return Reply.ok(profileJson(user(call)));
    }

    JsonObject profileJson(Store.User user) {
        if (!user.anonymous) {
            // A user with an account has a sup to post to from the start.
            store.ownSup(user);
        }
        JsonObject o = new JsonObject();
        o.addProperty("user_id", user.id);
        o.addProperty("login_token", user.loginToken);
        o.addProperty("user_token", user.userToken);
        o.addProperty("is_anonymous", user.anonymous);
        o.addProperty("is_password_set", "password".equals(user.provider));
        o.addProperty("joined", Json.time(user.joined));
        for (Map.Entry<String, JsonElement> e : user.profile.entrySet()) {
            if (!e.getKey().equals("image_id")) {
                o.add(e.getKey(), e.getValue().deepCopy());
            }
        }
        String imageId = Json.str(user.profile, "image_id");
        if (imageId != null && store.images.containsKey(imageId)) {
            o.add("image", store.image(imageId));
        }
        int imageCount = 0;
        for (Store.Image image : store.images.values()) {
            if (user.id.equals(image.ownerId)) {
                imageCount++;
            }
        }
        int contestCount = 0;
        for (JsonObject p : store.participants.values()) {
            if (user.id.equals(Json.str(Json.obj(p, "user"), "user_id"))) {
                contestCount++;
            }
        }
        o.addProperty("image_count", imageCount);
        o.addProperty("contest_count", contestCount);
        o.addProperty("follower_count", 0);
        o.addProperty("following_count", 0);
        if (!o.has("sups")) {
            o.add("sups", new JsonArray());
        }
        return o;
    }

    /**
     * Saves profile edits: full_name (or name), user_name, email, gender (male, female, other,
     * not_chosen), birthday (yyyy-MM-dd) or birth_year, saved_age_group, country, city (a city id,
     * also as location_uuid, city_id or city_location.location_uuid) and image_id (an image of the
     * user, also as "image"), and the device's push token (fcm_token). ProfileUpdateRequest sends
     * them as JSON; they may also come inside "profile" or as a form.
     */
    Reply syncProfile(Call call) {
        Store.User user = user(call);
        JsonObject body = call.jsonBody();
        if (body != null && Json.obj(body, "profile") != null) {
            body = Json.obj(body, "profile");
        }
        String name = value(call, body, "full_name", "name");
        if (name != null) {
            user.profile.addProperty("full_name", name);
        }
        String userName = value(call, body, "user_name");
        if (userName != null) {
            if (userName.trim().isEmpty()) {
                throw fail(Reply.badRequest("user_name cannot be empty"));
            }
            user.profile.addProperty("user_name", userName);
        }
        String email = value(call, body, "email");
        if (email != null) {
            if (!email.isEmpty() && !email.matches("^[\\w+.-]+@[\\w.-]+\\.[A-Za-z]{2,}$")) {
                throw fail(Reply.badRequest("Bad email"));
            }
            user.profile.addProperty("email", email);
        }
        String gender = value(call, body, "gender");
        if (gender != null) {
            if (!List.of("male", "female", "other", "not_chosen").contains(gender)) {
                throw fail(Reply.badRequest("Bad gender"));
            }
            user.profile.addProperty("gender", gender);
        }
        String birthday = value(call, body, "birthday", "birth_date");
        String birthYear = value(call, body, "birth_year", "birthyear");
        if (birthday == null && birthYear != null && birthYear.matches("\\d{4}")) {
            birthday = birthYear + "-01-01";
        } else if (birthday == null && birthYear != null) {
            throw fail(Reply.badRequest("Bad birth year"));
        }
        if (birthday != null) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            format.setLenient(false);
            try {
                format.parse(birthday);
            } catch (ParseException e) {
                throw fail(Reply.badRequest("Bad birthday"));
            }
            user.profile.addProperty("birthday", birthday);
        }
        String ageGroup = value(call, body, "saved_age_group", "age_group");
        if (ageGroup != null) {
            user.profile.addProperty("saved_age_group", ageGroup);
        }
        String country = value(call, body, "country");
        if (country != null) {
            user.profile.addProperty("country", country);
        }
        String cityId = value(call, body, "city", "location_uuid", "city_id");
        if (cityId == null && body != null && Json.obj(body, "city_location") != null) {
            cityId = Json.str(Json.obj(body, "city_location"), "location_uuid");
        }
        if (cityId != null) {
            JsonObject city = found(store.cities.get(cityId), "City " + cityId);
            user.profile.add("city_location", Json.of("location_uuid", cityId, "city_name", Json.str(city, "name"),
                    "state_name", Json.str(city, "state_full_name")));
            if (country == null && Json.str(city, "countryCode") != null) {
                user.profile.addProperty("country", Json.str(city, "countryCode"));
            }
        }
        String imageId = value(call, body, "image_id", "image");
        if (imageId != null) {
            Store.Image image = found(store.images.get(imageId), "Image " + imageId);
            if (!user.id.equals(image.ownerId)) {
                throw fail(Reply.forbidden("NOT_OWNER", "Not your image"));
            }
            user.profile.addProperty("image_id", imageId);
        }
        String pushToken = value(call, body, "fcm_token");
        if (pushToken != null) {
            user.pushToken = pushToken;
        }
        return Reply.ok(profileJson(user));
    }

    /**
     * DeleteUserRequest: deletes the account and all it made. The ID token in the JSON body
     * ("token") must be of a recent sign-in.
     */
    Reply deleteUser(Call call) {
        Store.User user = user(call);
        String token = call.field("token");
        if (!user.anonymous) {
            JsonObject claims = claims(token);
            checkSameUser(user, claims);
            requireRecentLogin(claims, "credential_too_old");
        }
        store.deleteUser(user);
        return Reply.ok(Json.of("user_id", user.id, "deleted", true));
    }

    /**
     * The user's consents: a JSON list (or {"consents": list}) of consent objects, kept as they
     * are; they come back in the answer.
     */
    Reply syncConsents(Call call) {
        Store.User user = user(call);
        JsonElement body = call.jsonElement();
        if (body == null) {
            String field = call.field("consents");
            if (field != null) {
                body = Json.parse(field);
            }
        }
        if (body != null && body.isJsonObject() && body.getAsJsonObject().has("consents")) {
            body = body.getAsJsonObject().get("consents");
        }
        if (body == null) {
            throw fail(Reply.badRequest("No consents"));
        }
        user.consents = body.deepCopy();
        JsonObject out = new JsonObject();
        out.addProperty("user_id", user.id);
        out.add("consents", user.consents.deepCopy());
        out.addProperty("updated", Json.now());
        return Reply.ok(out);
    }

    private static String value(Call call, JsonObject body, String... names) {
        for (String name : names) {
            if (body != null && body.has(name) && !body.get(name).isJsonNull() && body.get(name).isJsonPrimitive()) {
                return body.get(name).getAsString();
            }
            String field = call.field(name);
            if (field != null) {
                return field;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------------------------------
    // Images
    // ---------------------------------------------------------------------------------------

    /** UploadImageRequest: multipart title, image_text, tags, image_id and the file "src". */
    Reply uploadImage(Call call) {
        Store.User user = user(call);
        Call.FilePart file = call.file("src");
        if (file == null) {
            file = call.anyFile();
        }
        if (file == null) {
            throw fail(Reply.badRequest("Image file missing"));
        }
        String id = call.field("image_id");
        if (id != null && store.images.containsKey(id)) {
            throw fail(Reply.error(409, 409, "IMAGE_EXISTS", "Image exists", "Image id " + id + " is taken"));
        }
        String title = call.field("title") != null ? call.field("title") : call.field("image_title");
        JsonObject image = storeImage(user, id, file, title, call.field("image_text"));
        String tags = call.field("tags");
        if (tags != null && !tags.isEmpty()) {
            try {
                store.images.get(Json.str(image, "image_id")).data.add("tags", Json.parse(tags));
            } catch (RuntimeException e) {
                throw fail(Reply.badRequest("Bad tags"));
            }
        }
        return Reply.created(image);
    }

    /** Keeps an uploaded file as the user's image; the answer is its image data. */
    JsonObject storeImage(Store.User user, String id, Call.FilePart file, String title, String text) {
        BufferedImage picture;
        try {
            picture = ImageIO.read(new ByteArrayInputStream(file.data));
        } catch (IOException e) {
            picture = null;
        }
        if (picture == null) {
            throw fail(Reply.error(415, 415, "NOT_AN_IMAGE", "Not an image", "The file is not an image"));
        }
        if (id == null || id.isEmpty()) {
            id = UUID.randomUUID().toString();
        }
        String now = Json.now();
        JsonObject data = Json.of("image_id", id, "title", title, "image_text", text, "created", now, "updated", now,
                "ratio", (double) picture.getWidth() / picture.getHeight());
        Store.Image image = new Store.Image(data);
        image.bytes = file.data;
        image.contentType = file.contentType != null ? file.contentType : "image/jpeg";
        image.ownerId = user.id;
        store.images.put(id, image);
        return data.deepCopy();
    }

    /** UpdateImageRequest: multipart image_title and image_text. */
    Reply updateImage(Call call) {
        Store.User user = user(call);
        Store.Image image = ownImage(call.arg(0), user);
        String title = call.field("image_title") != null ? call.field("image_title") : call.field("title");
        String text = call.field("image_text");
        if (title != null) {
            image.data.addProperty("title", title);
        }
        if (text != null) {
            image.data.addProperty("image_text", text);
        }
        image.data.addProperty("updated", Json.now());
        for (JsonObject p : store.participants.values()) {
            if (call.arg(0).equals(Json.str(Json.obj(p, "image"), "image_id"))) {
                p.add("image", image.data.deepCopy());
            }
        }
        return Reply.ok(image.data.deepCopy());
    }

    Reply deleteImage(Call call) {
        Store.User user = user(call);
        Store.Image image = ownImage(call.arg(0), user);
        store.images.remove(Json.str(image.data, "image_id"));
        if (call.arg(0).equals(Json.str(user.profile, "image_id"))) {
            user.profile.remove("image_id");
        }
        return Reply.ok(Json.of("image_id", call.arg(0), "deleted", true));
    }

    private Store.Image ownImage(String id, Store.User user) {
        Store.Image image = found(store.images.get(id), "Image " + id);
        if (!user.id.equals(image.ownerId)) {
            throw fail(Reply.forbidden("NOT_OWNER", "Not your image"));
        }
        return image;
    }

    Reply imageData(Call call) {
        return Reply.ok(found(store.image(call.arg(0)), "Image " + call.arg(0)));
    }

    /** FetchMyImagesRequest: the session's user's images, newest first, paged with "next". */
    Reply myImages(Call call) {
        Store.User user = store.findBySession(call.arg(0));
        if (user == null) {
            user = user(call);
        }
        Store.User headerUser = optionalUser(call);
        if (headerUser != null && headerUser != user) {
            throw fail(Reply.forbidden("NOT_OWNER", "Not your session"));
        }
        List<JsonObject> mine = new ArrayList<>();
        for (Store.Image image : store.images.values()) {
            if (user.id.equals(image.ownerId)) {
                mine.add(0, image.data.deepCopy());
            }
        }
        int offset = offset(call.query.get("next"));
        JsonObject out = new JsonObject();
        out.add("images", page(mine, offset, PAGE_SIZE));
        addNext(out, mine.size(), offset, PAGE_SIZE);
        return Reply.ok(out);
    }

    Reply imageFile(Call call) {
        return file(call.arg(0), false);
    }

    Reply iconFile(Call call) {
        return file(call.arg(0), true);
    }

    private Reply file(String id, boolean icon) {
        Store.Image image = found(store.images.get(id), "Image " + id);
        if (image.bytes == null) {
            image.bytes = draw(id, icon ? 1.0 : image.data.has("ratio") ? image.data.get("ratio").getAsDouble() : 1.0, icon);
            image.contentType = "image/png";
        }
        return Reply.bytes(200, image.contentType, image.bytes);
    }

    private static byte[] draw(String id, double ratio, boolean icon) {
        int width = icon ? 96 : 480;
        int height = (int) Math.max(1, Math.round(width / (ratio > 0 ? ratio : 1.0)));
        BufferedImage picture = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = picture.createGraphics();
        float hue = (id.hashCode() & 0xffff) / (float) 0xffff;
        Color color = Color.getHSBColor(hue, 0.55f, 0.85f);
        if (icon) {
            g.setColor(color);
            g.fillOval(8, 8, width - 16, height - 16);
        } else {
            g.setColor(color);
            g.fillRect(0, 0, width, height);
            g.setColor(color.darker());
            g.fillOval(width / 4, height / 4, width / 2, height / 2);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(picture, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
