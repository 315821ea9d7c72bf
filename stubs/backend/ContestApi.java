/*
 * Stand-in for the app's backend: contest endpoints: a contest and its results, participant lists
 * (sorted and paged) and single participants, free and star votes (API host and free-vote host),
 * ratings, taking part with an image, and editing and removing a participation.
 * Votes and ratings are kept per user; the totals, voter counts and result groups (voters by
 * gender) of the next fetch are counted from them, on top of the counts the data files start with.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class ContestApi extends Api {

    private static final int PAGE_SIZE = 20;
    private static final String[] GENDERS = {"female", "male", "other", "unknown"};
    /** The colour of each of GENDERS in a result group that the data file does not give. */
    private static final String[] GENDER_COLORS = {"#E91E63", "#3F51B5", "#009688", "#9E9E9E"};

    private final UserApi users;

    ContestApi(Store store, Map<String, String> res, UserApi users) {
        super(store, res);
        this.users = users;
    }

    // ---------------------------------------------------------------------------------------
    // Reading
    // ---------------------------------------------------------------------------------------

    Reply contest(Call call) {
        JsonObject contest = found(store.contests.get(call.arg(0)), "Contest " + call.arg(0));
        return Reply.ok(contestJson(contest, softUser(call)));
    }

    Reply participants(Call call) {
        String key = call.arg(0);
        JsonObject contest = found(store.contests.get(key), "Contest " + key);
        Store.User user = softUser(call);
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject p : participantsOf(key)) {
            if (isVisible(p)) {
                list.add(participantJson(p, user));
            }
        }
        String order = call.query.get("order");
        Comparator<JsonObject> comparator;
        if ("vote_count".equals(order)) {
            comparator = Comparator.comparingLong((JsonObject p) -> -p.get("vote_count").getAsLong());
        } else if ("running_number".equals(order)) {
            comparator = Comparator.comparingLong((JsonObject p) -> Json.integer(p, "running_number", 0));
        } else if (order == null || "participated".equals(order)) {
            comparator = Comparator.comparing((JsonObject p) -> String.valueOf(Json.str(p, "participated"))).reversed();
        } else {
            throw fail(Reply.badRequest("Unknown order " + order));
        }
        list.sort(comparator.thenComparing(p -> Json.str(p, "participant_key")));
        int offset = offset(call.query.get("next"));
        JsonObject out = new JsonObject();
        out.add("participants", page(list, offset, PAGE_SIZE));
        // "next" is written before "contest": the app stores the token it has read when it
        // reads the contest.
        addNext(out, list.size(), offset, PAGE_SIZE);
        out.add("contest", contestJson(contest, user));
        return Reply.ok(out);
    }

    Reply participant(Call call) {
        JsonObject p = found(store.participants.get(call.arg(0)), "Participant " + call.arg(0));
        return Reply.ok(participantJson(p, softUser(call)));
    }

    List<JsonObject> participantsOf(String contestKey) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject p : store.participants.values()) {
            if (contestKey.equals(Json.str(p, "contest_key"))) {
                list.add(p);
            }
        }
        return list;
    }

    private static boolean isVisible(JsonObject p) {
        String status = Json.str(p, "status");
        return status == null || !(status.equals("hidden") || status.equals("removed") || status.equals("rejected"));
    }

    private static boolean isRating(JsonObject contest) {
        return Json.obj(contest, "rating_config") != null;
    }

    JsonObject participantJson(JsonObject base, Store.User user) {
        JsonObject p = base.deepCopy();
        String key = Json.str(base, "participant_key");
        String contestKey = Json.str(base, "contest_key");
        JsonObject contest = store.contests.get(contestKey);
        Map<String, Integer> votersByGender = new LinkedHashMap<>();
        long count = Json.integer(base, "vote_count", 0);
        int raters = Json.integer(base, "rater_count", 0);
        if (contest != null && isRating(contest)) {
            for (Map.Entry<String, Store.Rating> e : store.ratings.getOrDefault(key, new HashMap<>()).entrySet()) {
                count += ratingTotal(e.getValue());
                raters++;
                votersByGender.merge(gender(e.getKey()), 1, Integer::sum);
            }
        } else {
            for (Map.Entry<String, Map<String, int[]>> e : store.votes.getOrDefault(contestKey, new HashMap<>()).entrySet()) {
                int[] v = e.getValue().get(key);
                if (v != null && v[0] + v[1] > 0) {
                    count += v[0] + v[1];
                    raters++;
                    votersByGender.merge(gender(e.getKey()), 1, Integer::sum);
                }
            }
        }
        // rater_count: the participant's voters (or raters), as its sub-groups count them
        p.addProperty("rater_count", raters);
        p.addProperty("vote_count", count);
        JsonArray subGroups = new JsonArray();
        for (String g : GENDERS) {
            subGroups.add(Json.of("sub_group_id", g, "unique_voters", votersByGender.getOrDefault(g, 0)));
        }
        p.add("sub_groups", subGroups);
        p.addProperty("updated", Json.now());
        if (user != null) {
            p.add("my_votes", myParticipantVotes(contest, key, user));
        }
        return p;
    }

    private JsonObject myParticipantVotes(JsonObject contest, String participantKey, Store.User user) {
        JsonObject mine = new JsonObject();
        if (contest != null && isRating(contest)) {
            Store.Rating rating = store.ratings.getOrDefault(participantKey, new HashMap<>()).get(user.id);
            mine.addProperty("total_count", rating == null ? 0 : 1);
            mine.addProperty("rating_value", rating == null ? 0 : rating.value);
            JsonArray subs = new JsonArray();
            if (rating != null) {
                for (Map.Entry<String, Integer> e : rating.subratings.entrySet()) {
                    subs.add(Json.of("subrating_id", e.getKey(), "value", e.getValue()));
                }
            }
            mine.add("subratings", subs);
        } else {
            int[] v = votesOf(Json.str(contest, "contest_key"), user.id).get(participantKey);
            int free = v == null ? 0 : v[0];
            int star = v == null ? 0 : v[1];
            mine.addProperty("total_count", free + star);
            mine.addProperty("free_count", free);
            mine.addProperty("star_count", star);
        }
        return mine;
    }

    JsonObject contestJson(JsonObject base, Store.User user) {
        JsonObject c = base.deepCopy();
        String key = Json.str(base, "contest_key");
        if (!c.has("id") && !c.has("contest_id")) {
            c.addProperty("id", key);
        }
        // The total is the sum of the participants' counts (their data file counts plus the
        // live votes); the voters are the data file's count plus the live voters.
        long total = 0;
        int participantCount = 0;
        for (JsonObject p : participantsOf(key)) {
            if (isVisible(p)) {
                total += participantJson(p, null).get("vote_count").getAsLong();
                participantCount++;
            }
        }
        long voters = Json.integer(base, "unique_voter_count", 0);
        Map<String, Integer> byGender = new LinkedHashMap<>();
        if (isRating(base)) {
            Map<String, Boolean> raters = new HashMap<>();
            for (JsonObject p : participantsOf(key)) {
                raters.putAll(store.ratings.getOrDefault(Json.str(p, "participant_key"), new HashMap<>())
                        .keySet().stream().collect(java.util.stream.Collectors.toMap(k -> k, k -> true)));
            }
            for (String userId : raters.keySet()) {
                byGender.merge(gender(userId), 1, Integer::sum);
            }
            voters += raters.size();
        } else {
            for (Map.Entry<String, Map<String, int[]>> e : store.votes.getOrDefault(key, new HashMap<>()).entrySet()) {
                int sum = 0;
                for (int[] v : e.getValue().values()) {
                    sum += v[0] + v[1];
                }
                if (sum > 0) {
                    voters++;
                    byGender.merge(gender(e.getKey()), 1, Integer::sum);
                }
            }
        }
        c.addProperty("total_vote_count", total);
        c.addProperty("unique_voter_count", voters);
        c.addProperty("participant_count", participantCount);
        c.addProperty("unique_participant_count", participantCount);
        c.add("result_groups", resultGroups(base, byGender));
        c.addProperty("updated", Json.now());
        if (user != null) {
            c.add("my_votes", myContestVotes(base, user));
        }
        return c;
    }

    /** The gender result group: the data file's counts plus the live voters. */
    private JsonArray resultGroups(JsonObject contest, Map<String, Integer> byGender) {
        JsonArray groups = Json.arr(contest, "result_groups");
        JsonArray out = new JsonArray();
        JsonObject gender = null;
        if (groups != null) {
            for (JsonElement e : groups) {
                JsonObject g = e.getAsJsonObject().deepCopy();
                if ("gender".equals(Json.str(g, "group_id"))) {
                    gender = g;
                }
                if (!g.has("sub_groups")) {
                    g.add("sub_groups", new JsonArray());
                }
                out.add(g);
            }
        }
        if (gender == null) {
            gender = Json.of("group_id", "gender", "title", "Gender", "unique_voters", 0, "sub_groups", new JsonArray());
            out.add(gender);
        }
        JsonArray subs = Json.arr(gender, "sub_groups");
        int all = Json.integer(gender, "unique_voters", 0);
        for (int i = 0; i < GENDERS.length; i++) {
            String g = GENDERS[i];
            JsonObject sub = null;
            for (JsonElement e : subs) {
                if (g.equals(Json.str(e.getAsJsonObject(), "sub_group_id"))) {
                    sub = e.getAsJsonObject();
                }
            }
            if (sub == null) {
                sub = Json.of("sub_group_id", g, "title", g, "color", GENDER_COLORS[i], "unique_voters", 0);
                subs.add(sub);
            }
            int live = byGender.getOrDefault(g, 0);
            sub.addProperty("unique_voters", Json.integer(sub, "unique_voters", 0) + live);
            all += live;
        }
        gender.addProperty("unique_voters", all);
        return out;
    }

    private JsonObject myContestVotes(JsonObject contest, Store.User user) {
        String key = Json.str(contest, "contest_key");
        int free = 0;
        int star = 0;
        int rated = 0;
        if (isRating(contest)) {
            for (JsonObject p : participantsOf(key)) {
                if (store.ratings.getOrDefault(Json.str(p, "participant_key"), new HashMap<>()).containsKey(user.id)) {
                    rated++;
                }
            }
        } else {
            for (int[] v : votesOf(key, user.id).values()) {
                free += v[0];
                star += v[1];
            }
        }
        int total = free + star + rated;
        // The counts already include the user's votes; -1 keeps the app from adding them again.
        return Json.of("free_count", free, "star_count", star, "total_count", total, "isVoted", total > 0,
                "previousUniqueVoterCount", -1);
    }

    private Map<String, int[]> votesOf(String contestKey, String userId) {
        return store.votes.computeIfAbsent(contestKey, k -> new HashMap<>()).computeIfAbsent(userId, k -> new HashMap<>());
    }

    private static int ratingTotal(Store.Rating rating) {
        if (!rating.subratings.isEmpty()) {
            int sum = 0;
            for (int v : rating.subratings.values()) {
                sum += v;
            }
            return sum;
        }
        return rating.value;
    }

    private String gender(String userId) {
        Store.User user = store.users.get(userId);
        String g = user == null ? null : Json.str(user.profile, "gender");
        if ("female".equals(g) || "male".equals(g) || "other".equals(g)) {
            return g;
        }
        return "unknown";
    }

    // ---------------------------------------------------------------------------------------
    // Votes
    // ---------------------------------------------------------------------------------------

    /** VoteRequest: form fields free_vote and star_vote (changes; a negative free_vote takes back). */
    Reply vote(Call call) {
        String participantKey = call.arg(0);
        Store.User user = user(call);
        int free = number(call.field("free_vote"), "free_vote");
        int star = number(call.field("star_vote"), "star_vote");
        return castVotes(user, participantKey, free, star);
    }

    /** PsfVoteRequest: a JSON body with contest_key, participant_key, user_id and free_votes. */
    Reply psfVote(Call call) {
        JsonObject body = call.jsonBody();
        if (body == null) {
            throw fail(Reply.badRequest("JSON body missing"));
        }
        Store.User user = optionalUser(call);
        if (user == null) {
            String userId = Json.str(body, "user_id");
            user = userId == null ? null : store.users.get(userId);
            if (user == null) {
                throw fail(Reply.unauthorized());
            }
        }
        String participantKey = call.arg(0);
        String bodyParticipant = Json.str(body, "participant_key");
        if (bodyParticipant != null && !bodyParticipant.equals(participantKey)) {
            throw fail(Reply.badRequest("participant_key does not match the path"));
        }
        JsonObject p = found(store.participants.get(participantKey), "Participant " + participantKey);
        String contestKey = Json.str(body, "contest_key");
        if (contestKey != null && !contestKey.equals(Json.str(p, "contest_key"))) {
            throw fail(Reply.badRequest("Participant is not in contest " + contestKey));
        }
        return castVotes(user, participantKey, Json.integer(body, "free_votes", 0), 0);
    }

    private static int number(String text, String name) {
        if (text == null || text.isEmpty()) {
            return 0;
        }
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            throw fail(Reply.badRequest("Bad " + name));
        }
    }

    private JsonObject checkedContest(JsonObject participant, Store.User user) {
        JsonObject contest = found(store.contests.get(Json.str(participant, "contest_key")), "Contest");
        if (!isRunning(contest)) {
            throw fail(Reply.error(403, 452, "CONTEST_NOT_RUNNING", "Contest not running", "Voting is closed"));
        }
        JsonObject config = Json.obj(contest, "contest_config");
        if (user.anonymous && config != null && !Json.bool(config, "anonymous_voting", true)) {
            throw fail(Reply.error(403, 453, "ACCOUNT_REQUIRED", "Sign in to vote", "This contest needs an account to vote"));
        }
        return contest;
    }

    static boolean isRunning(JsonObject contest) {
        if (!"running".equals(Json.str(contest, "phase"))) {
            return false;
        }
        Date now = new Date();
        Date start = Json.parseTime(Json.str(contest, "start"));
        Date end = Json.parseTime(Json.str(contest, "end"));
        return (start == null || !now.before(start)) && (end == null || now.before(end));
    }

    Reply castVotes(Store.User user, String participantKey, int free, int star) {
        JsonObject participant = found(store.participants.get(participantKey), "Participant " + participantKey);
        if (!isVisible(participant)) {
            throw fail(Reply.notFound("Participant " + participantKey));
        }
        JsonObject contest = checkedContest(participant, user);
        if (isRating(contest)) {
            throw fail(Reply.badRequest("Rating contest: send a rating"));
        }
        if (star < 0) {
            throw fail(Reply.badRequest("star_vote cannot be negative"));
        }
        if (free == 0 && star == 0) {
            throw fail(Reply.badRequest("No votes"));
        }
        String contestKey = Json.str(contest, "contest_key");
        Map<String, int[]> mine = votesOf(contestKey, user.id);
        int[] current = mine.getOrDefault(participantKey, new int[2]);
        int freeInContest = 0;
        int starInContest = 0;
        for (int[] v : mine.values()) {
            freeInContest += v[0];
            starInContest += v[1];
        }
        if (free > 0) {
            JsonObject limits = Json.obj(contest, "free_vote_config");
            if (limits == null
                    || exceeds(Json.integer(limits, "max_free_votes_per_participant", -1), current[0] + free)
                    || exceeds(Json.integer(limits, "max_free_votes_in_contest", -1), freeInContest + free)) {
                throw fail(Reply.error(403, 449, "NO_FREE_VOTES", "No free votes left", "You have used your free votes"));
            }
        } else if (free < 0) {
            JsonObject config = Json.obj(contest, "contest_config");
            if (!Json.bool(config, "is_vote_removal_allowed", false) || current[0] < -free) {
                throw fail(Reply.error(403, 451, "VOTE_REMOVAL_NOT_ALLOWED", "Vote cannot be removed", "There is no vote to take back"));
            }
        }
        if (star > 0) {
            JsonObject limits = Json.obj(contest, "star_vote_config");
            if (limits == null || Json.str(contest, "shop_key") == null
                    || exceeds(Json.integer(limits, "max_star_votes_per_participant", -1), current[1] + star)
                    || exceeds(Json.integer(limits, "max_star_votes_in_contest", -1), starInContest + star)) {
                throw fail(Reply.error(403, 454, "STAR_VOTE_LIMIT", "Star vote limit reached", "No more star votes in this contest"));
            }
            if (user.starBalance < star) {
                throw fail(Reply.error(402, 450, "NO_STAR_VOTES", "No star votes", "Buy star votes in the shop first"));
            }
            user.starBalance -= star;
        }
        current[0] += free;
        current[1] += star;
        if (current[0] == 0 && current[1] == 0) {
            mine.remove(participantKey);
        } else {
            mine.put(participantKey, current);
        }
        return voteResult(participant, contest, user);
    }

    /** A limit of -1 is none; 0 allows nothing. */
    private static boolean exceeds(int limit, int wanted) {
        return limit >= 0 && wanted > limit;
    }

    private Reply voteResult(JsonObject participant, JsonObject contest, Store.User user) {
        JsonObject out = new JsonObject();
        out.add("participant", participantJson(participant, user));
        out.add("contest", contestJson(contest, user));
        out.addProperty("my_star_count", user.starBalance);
        return Reply.ok(out);
    }

    /** Test purchase of star votes used at once on a participant (no balance needed). */
    Reply giveStarVotes(Store.User user, String participantKey, int count) {
        JsonObject participant = found(store.participants.get(participantKey), "Participant " + participantKey);
        checkedContest(participant, user);
        user.starBalance += count;
        return castVotes(user, participantKey, 0, count);
    }

    // ---------------------------------------------------------------------------------------
    // Ratings
    // ---------------------------------------------------------------------------------------

    /** RatingRequest: form field rating_value, or subratings (JSON list of subrating_id, value). */
    Reply rate(Call call) {
        String participantKey = call.arg(0);
        Store.User user = user(call);
        JsonObject participant = found(store.participants.get(participantKey), "Participant " + participantKey);
        JsonObject contest = checkedContest(participant, user);
        JsonObject config = Json.obj(contest, "rating_config");
        if (config == null) {
            throw fail(Reply.badRequest("Contest has no ratings"));
        }
        int maxRating = Json.integer(config, "max_votes_per_participant", 0) > 0
                ? Json.integer(config, "max_votes_per_participant", 0) : Json.integer(config, "max_rating", 5);
        Store.Rating rating = new Store.Rating();
        String subText = call.field("subratings");
        if (subText != null && !subText.isEmpty()) {
            Map<String, Integer> maxBySub = new HashMap<>();
            JsonArray configs = Json.arr(config, "subrating_configs");
            if (configs != null) {
                for (JsonElement e : configs) {
                    JsonObject sub = e.getAsJsonObject();
                    maxBySub.put(Json.str(sub, "subrating_id"), Json.integer(sub, "max_votes", maxRating));
                }
            }
            JsonArray subs;
            try {
                subs = Json.parse(subText).getAsJsonArray();
            } catch (RuntimeException e) {
                throw fail(Reply.badRequest("Bad subratings"));
            }
            for (JsonElement e : subs) {
                JsonObject sub = e.getAsJsonObject();
                String id = Json.str(sub, "subrating_id");
                int value = Json.integer(sub, "value", -1);
                if (!maxBySub.containsKey(id)) {
                    throw fail(Reply.badRequest("Unknown subrating " + id));
                }
                if (value < 0 || value > maxBySub.get(id)) {
                    throw fail(Reply.badRequest("Subrating value out of range"));
                }
                if (value > 0) {
                    rating.subratings.put(id, value);
                }
            }
            if (Json.bool(config, "is_all_ratings_required", false) && !rating.subratings.isEmpty()
                    && rating.subratings.size() < maxBySub.size()) {
                throw fail(Reply.badRequest("All subratings are required"));
            }
        } else {
            rating.value = number(call.field("rating_value"), "rating_value");
            if (rating.value < 0 || rating.value > maxRating) {
                throw fail(Reply.badRequest("rating_value out of range"));
            }
        }
        Map<String, Store.Rating> byUser = store.ratings.computeIfAbsent(participantKey, k -> new HashMap<>());
        if (rating.value == 0 && rating.subratings.isEmpty()) {
            byUser.remove(user.id);
        } else {
            byUser.put(user.id, rating);
        }
        return voteResult(participant, contest, user);
    }

    // ---------------------------------------------------------------------------------------
    // Taking part
    // ---------------------------------------------------------------------------------------

    /**
     * Takes part in a contest with an image: the contest comes from the path or the field
     * contest_key / contest_id, the image from image_id (an image the user uploaded) or from a file
     * part. Title and story come from title / image_title and story / image_text.
     */
    Reply participate(Call call) {
        Store.User user = accountUser(call);
        String contestKey = call.arg(0);
        if (contestKey == null || contestKey.isEmpty()) {
            contestKey = call.field("contest_key");
        }
        if (contestKey == null || contestKey.isEmpty()) {
            contestKey = call.field("contest_id");
        }
        JsonObject contest = found(store.contests.get(required(contestKey, "contest_key")), "Contest " + contestKey);
        if (!isRunning(contest)) {
            throw fail(Reply.error(403, 452, "CONTEST_NOT_RUNNING", "Contest not running", "The contest does not take part now"));
        }
        JsonObject image;
        String imageId = call.field("image_id");
        if (imageId != null && !imageId.isEmpty()) {
            Store.Image stored = found(store.images.get(imageId), "Image " + imageId);
            if (stored.ownerId != null && !stored.ownerId.equals(user.id)) {
                throw fail(Reply.forbidden("NOT_OWNER", "Not your image"));
            }
            image = stored.data.deepCopy();
        } else {
            Call.FilePart file = call.anyFile();
            if (file == null) {
                throw fail(Reply.badRequest("image_id or an image file is required"));
            }
            image = users.storeImage(user, null, file, call.field("image_title"), call.field("image_text"));
        }
        String title = call.field("title") != null ? call.field("title") : call.field("image_title");
        if (title == null) {
            title = Json.str(image, "title");
        }
        if (title == null) {
            title = Json.str(user.profile, "full_name") != null ? Json.str(user.profile, "full_name") : Json.str(user.profile, "user_name");
        }
        String story = call.field("story") != null ? call.field("story") : call.field("image_text");
        long number = 0;
        for (JsonObject p : participantsOf(contestKey)) {
            number = Math.max(number, Json.integer(p, "running_number", 0));
        }
        number++;
        String status = Json.str(Json.obj(contest, "contest_config"), "participant_default_status");
        String key = UUID.randomUUID().toString();
        String now = Json.now();
        JsonObject participant = Json.of("participant_key", key, "contest_key", contestKey, "title", title,
                "story", story, "image", image, "status", status != null ? status : "published",
                "participated", now, "updated", now, "running_number", number, "number_string", "#" + number,
                "vote_count", 0, "user", store.userJson(user));
        store.participants.put(key, participant);
        return Reply.created(participantJson(participant, user));
    }

    Reply updateParticipant(Call call) {
        Store.User user = user(call);
        JsonObject participant = ownParticipant(call.arg(0), user);
        String title = call.field("title") != null ? call.field("title") : call.field("image_title");
        String story = call.field("story") != null ? call.field("story") : call.field("image_text");
        if (story == null) {
            story = call.field("text");
        }
        if (title != null) {
            participant.addProperty("title", title);
        }
        if (story != null) {
            participant.addProperty("story", story);
        }
        String imageId = call.field("image_id");
        if (imageId != null && !imageId.isEmpty()) {
            Store.Image image = found(store.images.get(imageId), "Image " + imageId);
            if (image.ownerId != null && !image.ownerId.equals(user.id)) {
                throw fail(Reply.forbidden("NOT_OWNER", "Not your image"));
            }
            participant.add("image", image.data.deepCopy());
        }
        participant.addProperty("updated", Json.now());
        return Reply.ok(participantJson(participant, user));
    }

    Reply removeParticipant(Call call) {
        Store.User user = user(call);
        JsonObject participant = ownParticipant(call.arg(0), user);
        String key = Json.str(participant, "participant_key");
        store.participants.remove(key);
        store.ratings.remove(key);
        Map<String, Map<String, int[]>> byUser = store.votes.get(Json.str(participant, "contest_key"));
        if (byUser != null) {
            for (Map<String, int[]> v : byUser.values()) {
                v.remove(key);
            }
        }
        return Reply.ok(Json.of("participant_key", key, "deleted", true));
    }

    private JsonObject ownParticipant(String key, Store.User user) {
        JsonObject participant = found(store.participants.get(key), "Participant " + key);
        String owner = Json.str(Json.obj(participant, "user"), "user_id");
        if (!user.id.equals(owner)) {
            throw fail(Reply.forbidden("NOT_OWNER", "Not your participation"));
        }
        return participant;
    }
}
