/*
 * Stand-in for the app's backend: content endpoints: app data with its screens, screens,
 * articles, feeds and feed pages, web content and the web pages it points at, conventions and
 * their time slots, user posts (SUP) that go into a feed, campaigns and the codes they hand to users, the video URL check and city search
 * (the geo host). A participant that an article holds is served live, as the contest routes serve it.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

final class ContentApi extends Api {

    private static final int PAGE_SIZE = 20;

    private final ContestApi contests;

    ContentApi(Store store, Map<String, String> res, ContestApi contests) {
        super(store, res);
        this.contests = contests;
    }

    // ---------------------------------------------------------------------------------------
    // App, screens
    // ---------------------------------------------------------------------------------------

    Reply app(Call call) {
        JsonObject app = found(store.apps.get(call.arg(0)), "App " + call.arg(0)).deepCopy();
        JsonArray keys = Json.arr(app, "app_screens");
        if (keys != null) {
            JsonArray screens = new JsonArray();
            for (JsonElement key : keys) {
                JsonObject screen = key.isJsonPrimitive() ? store.screens.get(key.getAsString()) : key.getAsJsonObject();
                if (screen != null) {
                    screens.add(screen.deepCopy());
                }
            }
            app.add("app_screens", screens);
        }
        return Reply.ok(app);
    }

    Reply screen(Call call) {
        return Reply.ok(found(store.screens.get(call.arg(0)), "Screen " + call.arg(0)).deepCopy());
    }

    // ---------------------------------------------------------------------------------------
    // Articles, feeds
    // ---------------------------------------------------------------------------------------

    Reply article(Call call) {
        return Reply.ok(found(articleJson(call.arg(0), softUser(call)), "Article " + call.arg(0)));
    }

    JsonObject articleJson(String key, Store.User user) {
        JsonObject article = store.articles.get(key);
        if (article == null) {
            return null;
        }
        article = article.deepCopy();
        withLiveParticipants(article, user);
        return article;
    }

    /** Puts the stored participant, with its counts and the user's votes, in place of each participant the JSON holds. */
    private void withLiveParticipants(JsonElement json, Store.User user) {
        if (json.isJsonArray()) {
            for (JsonElement e : json.getAsJsonArray()) {
                withLiveParticipants(e, user);
            }
        } else if (json.isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : json.getAsJsonObject().entrySet()) {
                if (e.getKey().equals("participant")) {
                    e.setValue(liveParticipant(e.getValue(), user));
                } else if (e.getKey().equals("participants") && e.getValue().isJsonArray()) {
                    JsonArray list = e.getValue().getAsJsonArray();
                    for (int i = 0; i < list.size(); i++) {
                        list.set(i, liveParticipant(list.get(i), user));
                    }
                } else {
                    withLiveParticipants(e.getValue(), user);
                }
            }
        }
    }

    private JsonElement liveParticipant(JsonElement participant, Store.User user) {
        JsonObject stored = participant.isJsonObject() ? store.participants.get(Json.str(participant.getAsJsonObject(), "participant_key")) : null;
        return stored == null ? participant : contests.participantJson(stored, user);
    }

    Reply feed(Call call) {
        JsonObject feed = found(store.feeds.get(call.arg(0)), "Feed " + call.arg(0));
        return Reply.ok(feedJson(feed, softUser(call)));
    }

    private JsonObject feedJson(JsonObject feed, Store.User user) {
        JsonObject out = feed.deepCopy();
        String firstKey = Json.str(feed, "first_page");
        int totalPages = 0;
        int totalCount = 0;
        String key = firstKey;
        List<String> seen = new ArrayList<>();
        while (key != null && store.pages.containsKey(key) && !seen.contains(key)) {
            seen.add(key);
            JsonObject page = store.pages.get(key);
            totalPages++;
            JsonArray articles = Json.arr(page, "articles");
            totalCount += articles == null ? 0 : articles.size();
            key = Json.str(page, "next_page_key");
        }
        out.addProperty("total_pages", totalPages);
        out.addProperty("total_count", totalCount);
        if (firstKey != null && store.pages.containsKey(firstKey)) {
            out.add("first_page", pageJson(store.pages.get(firstKey), user));
        } else {
            out.remove("first_page");
        }
        return out;
    }

    Reply feedPage(Call call) {
        JsonObject page = found(store.pages.get(call.arg(0)), "Feed page " + call.arg(0));
        return Reply.ok(pageJson(page, softUser(call)));
    }

    private JsonObject pageJson(JsonObject page, Store.User user) {
        JsonObject out = page.deepCopy();
        JsonArray articles = new JsonArray();
        JsonArray keys = Json.arr(page, "articles");
        if (keys != null) {
            for (JsonElement key : keys) {
                JsonObject article = articleJson(key.getAsString(), user);
                if (article != null) {
                    articles.add(article);
                }
            }
        }
        out.add("articles", articles);
        return out;
    }

    // ---------------------------------------------------------------------------------------
    // Web content
    // ---------------------------------------------------------------------------------------

    Reply webContent(Call call) {
        return Reply.ok(found(store.webContents.get(call.arg(0)), "Web content " + call.arg(0)).deepCopy());
    }

    Reply webPage(Call call) {
        String html = found(store.htmlPages.get(call.arg(0)), "Page " + call.arg(0));
        return Reply.html(html);
    }

    // ---------------------------------------------------------------------------------------
    // Conventions
    // ---------------------------------------------------------------------------------------

    Reply convention(Call call) {
        return Reply.ok(found(store.conventions.get(call.arg(0)), "Convention " + call.arg(0)).deepCopy());
    }

    Reply timeslots(Call call) {
        String key = call.arg(0);
        found(store.conventions.get(key), "Convention " + key);
        List<JsonObject> slots = new ArrayList<>();
        for (JsonObject slot : store.timeslots) {
            if (key.equals(Json.str(slot, "convention_key"))) {
                slots.add(slot.deepCopy());
            }
        }
        int offset = offset(call.query.get("next"));
        JsonObject out = new JsonObject();
        out.add("timeslots", page(slots, offset, PAGE_SIZE));
        addNext(out, slots.size(), offset, PAGE_SIZE);
        return Reply.ok(out);
    }

    // ---------------------------------------------------------------------------------------
    // User posts (SUP)
    // ---------------------------------------------------------------------------------------

    /**
     * A post becomes an article (text, images, video link) at the top of a feed: the feed named
     * by feed_key (or the feed of the sup named in the path or by sup_key), else the user's own sup feed, which is
     * made on the first post.
     */
    Reply postSup(Call call) {
        Store.User user = accountUser(call);
        String title = call.field("title");
        String text = firstOf(call.field("text"), call.field("description"), call.field("story"));
        String videoUrl = firstOf(call.field("video_url"), call.field("video"));
        // The app posts the filled-in article form as "article", with is_enabled and subtitle.
        JsonObject posted = Json.obj(call.jsonBody(), "article");
        if (posted == null && isEmpty(title) && isEmpty(text) && isEmpty(videoUrl) && isEmpty(call.field("image_id"))) {
            throw fail(Reply.badRequest("Empty post"));
        }
        String feedKey = call.field("feed_key");
        String supKey = firstOf(call.arg(0), call.field("sup_key"));
        if (isEmpty(feedKey) && !isEmpty(supKey)) {
            JsonObject sup = findSup(supKey);
            feedKey = Json.str(found(sup, "Sup " + supKey), "feed_key");
        }
        if (isEmpty(feedKey)) {
            feedKey = Json.str(store.ownSup(user), "feed_key");
        }
        JsonObject feed = found(store.feeds.get(feedKey), "Feed " + feedKey);

        String articleKey = "post-" + UUID.randomUUID();
        String now = Json.now();
        JsonArray fields = new JsonArray();
        if (!isEmpty(text)) {
            fields.add(Json.of("field_id", articleKey + "-text", "type", "text", "text", text));
        }
        String imageIds = call.field("image_id");
        if (!isEmpty(imageIds)) {
            for (String id : imageIds.split(",")) {
                JsonObject image = store.image(id.trim());
                if (image != null) {
                    fields.add(Json.of("field_id", articleKey + "-" + id.trim(), "type", "image", "image", image));
                }
            }
        }
        if (!isEmpty(videoUrl)) {
            String link = "belsatro://browser?url=" + URLEncoder.encode(videoUrl, StandardCharsets.UTF_8);
            fields.add(Json.of("field_id", articleKey + "-video", "type", "button", "text", videoUrl,
                    "navigation", Json.of("title", videoUrl, "internal_url", link)));
        }
        JsonObject article = Json.of("article_key", articleKey, "title", title, "description", text,
                "created", now, "updated", now, "fields", fields, "thumbnail_fields", fields.deepCopy(),
                "navigation", Json.of("internal_url", "belsatro://article/" + articleKey),
                "custom_data", Json.of("user_id", user.id));
        if (posted != null) {
            // The posted article keeps its own fields; the server gives it its key, times and owner.
            JsonObject own = article;
            article = posted.deepCopy();
            for (String key : new String[]{"article_key", "created", "updated", "navigation", "custom_data"}) {
                article.add(key, own.get(key));
            }
            if (!isEmpty(title)) {
                article.addProperty("title", title);
            }
            String subtitle = call.field("subtitle");
            if (!isEmpty(subtitle)) {
                article.addProperty("subtitle", subtitle);
            }
        }
        store.articles.put(articleKey, article);
        if (!Json.bool(call.jsonBody(), "is_enabled", true)) {
            // A post that is not enabled is kept but not shown in the feed.
            return Reply.created(Json.of("article_key", articleKey, "feed_key", feedKey, "article", article.deepCopy()));
        }

        String firstKey = Json.str(feed, "first_page");
        JsonObject first = store.pages.get(firstKey);
        if (first == null) {
            firstKey = feedKey + "-1";
            first = Json.of("page_key", firstKey, "feed_key", feedKey, "page_number", 1, "articles", new JsonArray());
            store.pages.put(firstKey, first);
            feed.addProperty("first_page", firstKey);
        }
        JsonArray keys = Json.arr(first, "articles");
        JsonArray reordered = new JsonArray();
        reordered.add(articleKey);
        reordered.addAll(keys);
        first.add("articles", reordered);
        first.addProperty("updated", now);
        feed.addProperty("updated", now);
        return Reply.created(Json.of("article_key", articleKey, "feed_key", feedKey, "article", article.deepCopy()));
    }

    private JsonObject findSup(String key) {
        for (Store.User u : store.users.values()) {
            JsonArray sups = Json.arr(u.profile, "sups");
            if (sups != null) {
                for (JsonElement e : sups) {
                    if (key.equals(Json.str(e.getAsJsonObject(), "key"))) {
                        return e.getAsJsonObject();
                    }
                }
            }
        }
        return null;
    }

    // ---------------------------------------------------------------------------------------
    // Campaigns
    // ---------------------------------------------------------------------------------------

    /** A campaign; my_code is the code of the user the request names, once that user has one. */
    Reply campaign(Call call) {
        JsonObject campaign = found(store.campaigns.get(call.arg(0)), "Campaign " + call.arg(0)).deepCopy();
        Store.User user = softUser(call);
        Map<String, String> codes = store.campaignCodes.get(call.arg(0));
        if (user != null && codes != null && codes.containsKey(user.id)) {
            campaign.addProperty("my_code", codes.get(user.id));
        }
        return Reply.ok(campaign);
    }

    /**
     * Hands the user one code of a running campaign (a second claim gives the same code) and
     * answers the campaign with it. A campaign with is_auth_required needs an account.
     */
    Reply claimCampaignCode(Call call) {
        String key = call.arg(0);
        JsonObject campaign = found(store.campaigns.get(key), "Campaign " + key);
        Store.User user = Json.bool(campaign, "is_auth_required", false) ? accountUser(call) : user(call);
        Date now = new Date();
        if (now.before(Json.parseTime(Json.str(campaign, "start"))) || now.after(Json.parseTime(Json.str(campaign, "end")))) {
            throw fail(Reply.forbidden("CAMPAIGN_ENDED", "Campaign " + key + " is not running"));
        }
        store.campaignCodes.computeIfAbsent(key, k -> new HashMap<>())
                .computeIfAbsent(user.id, id -> UUID.randomUUID().toString().substring(0, 8).toUpperCase(Locale.ROOT));
        return campaign(call);
    }

    // ---------------------------------------------------------------------------------------
    // Video check, cities
    // ---------------------------------------------------------------------------------------

    Reply video(Call call) {
        JsonObject video = found(store.videos.get(call.arg(0)), "Video " + call.arg(0));
        String type = Json.str(video, "content_type");
        return Reply.bytes(200, type != null ? type : "video/mp4", new byte[0]);
    }

    Reply citySearch(Call call) {
        String q = call.arg(0) == null ? "" : call.arg(0).replace("%20", " ").trim().toLowerCase(Locale.ROOT);
        int limit = 10;
        String limitText = call.query.get("limit");
        if (limitText != null) {
            try {
                limit = Math.max(0, Integer.parseInt(limitText));
            } catch (NumberFormatException e) {
                throw fail(Reply.badRequest("Bad limit"));
            }
        }
        List<JsonObject> starts = new ArrayList<>();
        List<JsonObject> contains = new ArrayList<>();
        for (JsonObject city : store.cities.values()) {
            String name = Json.str(city, "name").toLowerCase(Locale.ROOT);
            if (name.startsWith(q)) {
                starts.add(city);
            } else if (name.contains(q)) {
                contains.add(city);
            }
        }
        starts.addAll(contains);
        JsonArray data = new JsonArray();
        for (int i = 0; i < starts.size() && i < limit; i++) {
            data.add(starts.get(i).deepCopy());
        }
        JsonObject out = new JsonObject();
        out.add("data", data);
        return Reply.ok(out);
    }

    Reply city(Call call) {
        JsonObject city = found(store.cities.get(call.arg(0)), "City " + call.arg(0));
        JsonObject out = new JsonObject();
        out.add("data", city.deepCopy());
        return Reply.ok(out);
    }

    private static String firstOf(String... values) {
        for (String value : values) {
            if (!isEmpty(value)) {
                return value;
            }
        }
        return null;
    }

    static boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }
}
