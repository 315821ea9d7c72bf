/*
 * Stand-in for the app's backend: the server's data. It starts from the data files the server
 * ships (stubs/backend/data/*.json: apps and screens, articles, feeds, web content, contests and
 * participants, shops, surveys, conventions, cities, videos, campaigns) and keeps in memory, for as long as
 * the server runs, what clients change: users and their sessions, uploaded images, votes and
 * ratings, purchases, survey answers, posts and consents.
 * In the data files "{days:+N}" stands for the time N days from the server's start.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Store {

    static final String[] DATA_FILES = {
            "apps.json", "articles.json", "feeds.json", "web.json", "contests.json", "shops.json",
            "surveys.json", "conventions.json", "cities.json", "videos.json", "campaigns.json"
    };

    /** The article that is the form of a user's post (SUP). */
    static final String SUP_TEMPLATE = "sup_template";
    private static final Pattern DAYS = Pattern.compile("\\{days:([+-]?\\d+)}");

    /** A user account and its session. */
    static final class User {
        final String id;
        String loginToken;
        String userToken;
        boolean anonymous;
        String firebaseUid;
        String provider;
        final Date joined = new Date();
        /** Profile fields as the profile JSON carries them (full_name, gender, birthday, ...). */
        final JsonObject profile = new JsonObject();
        String pushToken;
        int starBalance;
        JsonElement consents;

        User(String id) {
            this.id = id;
        }
    }

    /** An image: its data JSON and, for uploaded ones, the file. */
    static final class Image {
        final JsonObject data;
        byte[] bytes;
        String contentType;
        String ownerId;

        Image(JsonObject data) {
            this.data = data;
        }
    }

    /** One user's rating of one participant. */
    static final class Rating {
        int value;
        final Map<String, Integer> subratings = new LinkedHashMap<>();
    }

    final Map<String, JsonObject> apps = new LinkedHashMap<>();
    final Map<String, JsonObject> screens = new LinkedHashMap<>();
    final Map<String, JsonObject> articles = new LinkedHashMap<>();
    final Map<String, JsonObject> feeds = new LinkedHashMap<>();
    final Map<String, JsonObject> pages = new LinkedHashMap<>();
    final Map<String, JsonObject> webContents = new LinkedHashMap<>();
    final Map<String, String> htmlPages = new LinkedHashMap<>();
    final Map<String, JsonObject> contests = new LinkedHashMap<>();
    final Map<String, JsonObject> participants = new LinkedHashMap<>();
    final Map<String, JsonObject> shops = new LinkedHashMap<>();
    final Map<String, JsonObject> surveys = new LinkedHashMap<>();
    final Map<String, JsonObject> conventions = new LinkedHashMap<>();
    final List<JsonObject> timeslots = new ArrayList<>();
    final Map<String, JsonObject> cities = new LinkedHashMap<>();
    final Map<String, JsonObject> videos = new LinkedHashMap<>();
    final Map<String, JsonObject> campaigns = new LinkedHashMap<>();
    /** campaign key -> user id -> the code handed to that user. */
    final Map<String, Map<String, String>> campaignCodes = new HashMap<>();

    final Map<String, Image> images = new LinkedHashMap<>();
    final Map<String, User> users = new LinkedHashMap<>();
    /** contest key -> user id -> participant key -> {free, star}. */
    final Map<String, Map<String, Map<String, int[]>>> votes = new HashMap<>();
    /** participant key -> user id -> rating. */
    final Map<String, Map<String, Rating>> ratings = new HashMap<>();
    /** survey key -> user id -> {"answered", "answers"}. */
    final Map<String, Map<String, JsonObject>> surveyAnswers = new HashMap<>();
    /** user id -> purchases, as the purchase JSON. */
    final Map<String, List<JsonObject>> purchases = new HashMap<>();
    /** Purchase tokens that the store (a test's call) has confirmed as paid. */
    final Set<String> paidTokens = new HashSet<>();
    boolean testPurchasesAllowed;

    private final long startTime = System.currentTimeMillis();

    /**
     * Reads the data files from dir, or, when dir is null, from the system property backend.data,
     * from stubs/backend/data found from the working directory upwards, or from the class path
     * (backend/data/).
     */
    static Store load(File dir) throws IOException {
        Store store = new Store();
        if (dir == null) {
            dir = findDataDir();
        }
        for (String name : DATA_FILES) {
            String text = readData(dir, name);
            if (text == null) {
                throw new IOException("backend data file missing: " + name);
            }
            store.add(Json.parse(store.resolveDays(text)).getAsJsonObject());
        }
        return store;
    }

    static File findDataDir() {
        String configured = System.getProperty("backend.data");
        if (configured != null && !configured.isEmpty()) {
            return new File(configured);
        }
        File dir = new File(System.getProperty("user.dir")).getAbsoluteFile();
        while (dir != null) {
            File data = new File(dir, "stubs/backend/data");
            if (data.isDirectory()) {
                return data;
            }
            dir = dir.getParentFile();
        }
        return null;
    }

    private static String readData(File dir, String name) throws IOException {
        if (dir != null) {
            File file = new File(dir, name);
            if (file.isFile()) {
                return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            }
        }
        try (InputStream in = Store.class.getResourceAsStream("/backend/data/" + name)) {
            return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private String resolveDays(String text) {
        Matcher m = DAYS.matcher(text);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            long days = Long.parseLong(m.group(1));
            m.appendReplacement(out, Json.time(new Date(startTime + days * 24L * 3600L * 1000L)));
        }
        m.appendTail(out);
        return out.toString();
    }

    private void add(JsonObject file) {
        putAll(file, "apps", "app_key", apps);
        putAll(file, "screens", "screen_key", screens);
        putAll(file, "articles", "article_key", articles);
        putAll(file, "feeds", "feed_key", feeds);
        putAll(file, "pages", "page_key", pages);
        putAll(file, "web", "web_data_key", webContents);
        putAll(file, "contests", "contest_key", contests);
        putAll(file, "participants", "participant_key", participants);
        putAll(file, "shops", "shop_key", shops);
        putAll(file, "surveys", "survey_key", surveys);
        putAll(file, "conventions", "convention_key", conventions);
        putAll(file, "cities", "id", cities);
        putAll(file, "videos", "video_id", videos);
        putAll(file, "campaigns", "campaignKey", campaigns);
        JsonArray slots = Json.arr(file, "timeslots");
        if (slots != null) {
            for (JsonElement e : slots) {
                timeslots.add(e.getAsJsonObject());
            }
        }
        JsonObject html = Json.obj(file, "html");
        if (html != null) {
            for (Map.Entry<String, JsonElement> e : html.entrySet()) {
                htmlPages.put(e.getKey(), e.getValue().getAsString());
            }
        }
        registerImages(file);
    }

    /**
     * The user's own sup (a page of posts with its feed), made the first time it is asked for; its
     * article is the post form (the template article SUP_TEMPLATE of the data, when there is one).
     */
    JsonObject ownSup(User user) {
        JsonArray sups = Json.arr(user.profile, "sups");
        if (sups != null && sups.size() > 0) {
            return sups.get(0).getAsJsonObject();
        }
        String feedKey = "sup-" + user.id;
        String name = Json.str(user.profile, "full_name");
        if (name == null) {
            name = Json.str(user.profile, "user_name");
        }
        feeds.put(feedKey, Json.of("feed_key", feedKey, "title", name, "updated", Json.now(),
                "is_followable", true, "first_page", feedKey + "-1"));
        pages.put(feedKey + "-1", Json.of("page_key", feedKey + "-1", "feed_key", feedKey, "page_number", 1,
                "articles", new JsonArray()));
        JsonObject sup = Json.of("key", "sup-" + user.id, "user_id", user.id, "feed_key", feedKey, "title", name,
                "topic", "sup-" + user.id);
        if (articles.containsKey(SUP_TEMPLATE)) {
            sup.addProperty("article_key", SUP_TEMPLATE);
        }
        sups = new JsonArray();
        sups.add(sup);
        user.profile.add("sups", sups);
        return sup;
    }

    private static void putAll(JsonObject file, String listName, String keyName, Map<String, JsonObject> into) {
        JsonArray list = Json.arr(file, listName);
        if (list == null) {
            return;
        }
        for (JsonElement e : list) {
            JsonObject o = e.getAsJsonObject();
            into.put(Json.str(o, keyName), o);
        }
    }

    /** Every image object in the data (an object with image_id) is known to the image routes. */
    private void registerImages(JsonElement element) {
        if (element.isJsonArray()) {
            for (JsonElement e : element.getAsJsonArray()) {
                registerImages(e);
            }
        } else if (element.isJsonObject()) {
            JsonObject o = element.getAsJsonObject();
            String id = Json.str(o, "image_id");
            if (id != null && !images.containsKey(id)) {
                images.put(id, new Image(o.deepCopy()));
            }
            for (Map.Entry<String, JsonElement> e : o.entrySet()) {
                registerImages(e.getValue());
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // Users
    // ---------------------------------------------------------------------------------------

    User newUser(boolean anonymous) {
        User user = new User(UUID.randomUUID().toString());
        user.loginToken = UUID.randomUUID().toString();
        user.userToken = UUID.randomUUID().toString();
        user.anonymous = anonymous;
        user.profile.addProperty("user_name", anonymous ? "guest-" + user.id.substring(0, 8) : "user-" + user.id.substring(0, 8));
        users.put(user.id, user);
        return user;
    }

    User findByFirebaseUid(String uid) {
        for (User user : users.values()) {
            if (uid.equals(user.firebaseUid)) {
                return user;
            }
        }
        return null;
    }

    /** The user whose id, login token or user token is key. */
    User findBySession(String key) {
        if (key == null || key.isEmpty()) {
            return null;
        }
        User user = users.get(key);
        if (user != null) {
            return user;
        }
        for (User u : users.values()) {
            if (key.equals(u.loginToken) || key.equals(u.userToken)) {
                return u;
            }
        }
        return null;
    }

    void deleteUser(User user) {
        users.remove(user.id);
        purchases.remove(user.id);
        for (Map<String, Map<String, int[]>> byUser : votes.values()) {
            byUser.remove(user.id);
        }
        for (Map<String, Rating> byUser : ratings.values()) {
            byUser.remove(user.id);
        }
        for (Map<String, JsonObject> byUser : surveyAnswers.values()) {
            byUser.remove(user.id);
        }
        images.values().removeIf(image -> user.id.equals(image.ownerId));
        participants.values().removeIf(p -> user.id.equals(Json.str(Json.obj(p, "user"), "user_id")));
    }

    /** Moves everything of from (an anonymous account) to to. */
    void mergeUser(User from, User to) {
        for (Map<String, Map<String, int[]>> byUser : votes.values()) {
            Map<String, int[]> moved = byUser.remove(from.id);
            if (moved != null && !byUser.containsKey(to.id)) {
                byUser.put(to.id, moved);
            }
        }
        for (Map<String, Rating> byUser : ratings.values()) {
            Rating moved = byUser.remove(from.id);
            if (moved != null && !byUser.containsKey(to.id)) {
                byUser.put(to.id, moved);
            }
        }
        for (Image image : images.values()) {
            if (from.id.equals(image.ownerId)) {
                image.ownerId = to.id;
            }
        }
        to.starBalance += from.starBalance;
        users.remove(from.id);
    }

    /** The user JSON that participants and contests carry. */
    JsonObject userJson(User user) {
        JsonObject o = new JsonObject();
        o.addProperty("user_id", user.id);
        o.addProperty("user_name", Json.str(user.profile, "user_name"));
        String imageId = Json.str(user.profile, "image_id");
        if (imageId != null && images.containsKey(imageId)) {
            o.add("image", images.get(imageId).data.deepCopy());
        }
        return o;
    }

    // ---------------------------------------------------------------------------------------
    // Images
    // ---------------------------------------------------------------------------------------

    JsonObject image(String id) {
        Image image = images.get(id);
        return image == null ? null : image.data.deepCopy();
    }
}
