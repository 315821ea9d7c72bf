/*
 * Turns server JSON for contest participants into Realm model objects, keeps them in Realm and
 * queries them back. readData builds detached objects without a Realm.
 * readSingleContestParticipant looks up the stored row by participant_key, updates it in place and
 * copies each nested object into the Realm. The JsonReader variants read whole objects and then
 * hand them to that method. Every JSON entry goes through the participant switch and then through
 * a second switch that fills MyVotes. The query helpers filter by contest key, sync flag and
 * sub-group, and getRater_count and getVote_count can add the caller's own votes to the stored
 * server counts.
 */
package com.belsatro.sdk.db.realm.model.contest;

import android.text.TextUtils;

import com.belsatro.sdk.db.realm.BelsatroRealm;
import com.belsatro.sdk.db.realm.model.BelsatroImageData;
import com.belsatro.sdk.db.realm.model.BelsatroVideoData;
import com.belsatro.sdk.db.realm.model.DataUpdateInterface;
import com.belsatro.sdk.db.realm.model.ImageIdentifierInterface;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.service.image.ImageRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import app.helper.ImageChooserUtil;
import app.log.Logger2;
import app.media2.ImageSize;
import app.resources2.RealmModelHelper;
import contest.request.FetchParticipantsRequest;
import app.core.BelsatroSettings;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonArray;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;
import io.realm.annotations.PrimaryKey;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

/**
 * A Contest Participant Realm model.
 * This model defines all the contests participating data.
 */
public class BelsatroContestParticipant extends RealmObject implements ImageIdentifierInterface, DataUpdateInterface {

    // Constants
    private static final String TAG = "ContestParticipant";
    public static final String DATA_TYPE_ACTIVE = "data_type_active";
    /**
     * Passed to BelsatroContestData.readSingleContest when a "contest" object arrives inside a
     * participants response.
     */
    public static final String DATA_TYPE_STATIC = "data_type_static";

    /**
     * Both getContestParticipant and delete match on this key, and readSingleContestParticipant
     * uses it to find an existing row. Realm's copyToRealmOrUpdate replaces a stored row that has
     * the same key.
     */
    @PrimaryKey
    private String participant_key;

    /**
     * Set to the current time each time a reader writes the fields. It is exposed through
     * DataUpdateInterface.
     */
    private Date internalUpdateTime;

    /**
     * Neither reader in this class sets it. getInternalActiveUpdateTime returns it.
     */
    private Date internalActiveDataUpdateTime;

    // Fields
    private String contest_key;
    private String title;
    private String story;
    private BelsatroImageData image;
    private BelsatroStyle style;
    private BelsatroVideoData video;
    /**
     * Filled from "sub_groups" only when the same JSON object also has contest_key.
     * getContestParticipantsInSubGroup queries through this list.
     */
    private RealmList<ParticipantResultGroup> resultGroups;
    private RealmList<BelsatroImageData> alt_images;
    private RealmList<ParticipantInfoField> info_fields;

    /**
     * getContestParticipants sorts on this value in descending order for RUNNING_NUMBER.
     */
    private long running_number;
    private String number_string;
    /**
     * Holds the caller's own vote tallies, read from the same JSON entries as the participant
     * fields. It also decides whether getRater_count and getVote_count adjust the stored counts.
     */
    private MyVotes my_votes;

    /**
     * Stored server totals. The public getters may add the caller's own votes to them;
     * getRawRaterCount returns rater_count unchanged.
     */
    private long vote_count;
    private int rater_count;

    /**
     * Both readers set this to true. Queries filter on it, and removeUnsyncedParticipants deletes
     * rows where it is false.
     */
    private boolean isSynced;

    /**
     * Parsed from the server time string. It is left untouched when that string is empty, and it
     * is the sort key for CONTEST_PARTICIPATION_TIME.
     */
    private Date participated;
    private String status;

    private double ratio;

    // Constructor
    public BelsatroContestParticipant() {
    }

    public static final Map<String, Long> LAST_UPDATE_TIMES = new HashMap<>();

    ///////////////////////////////////////////////////////////////////////////
    // Logic
    ///////////////////////////////////////////////////////////////////////////

    private static MyVotes readMyVotes(Gson gson, MyVotes votes, String key, Map.Entry<String, JsonElement> entry) {
        // readData calls this for every top-level key, not just vote keys. Keys it does not handle
        // fall through and leave votes unchanged. It returns the same MyVotes instance it was
        // given, so callers can reassign the result without losing anything.
        switch (key) {
            case "total_count":
                votes.setTotal_count(entry.getValue().getAsInt());
                break;
            case "free_count":
                votes.setFree_count(entry.getValue().getAsInt());
                break;
            case "star_count":
                votes.setStar_count(entry.getValue().getAsInt());
                break;
            case "rating_value":
                votes.setRating_value(entry.getValue().getAsInt());
                break;
            case "my_votes":
                // The nested object's keys go through this same switch. So
                // {"my_votes":{"free_count":2,"star_count":1}} sets free_count to 2 and star_count
                // to 1. If a key appears both at the top level and nested, the one read later in
                // iteration order wins.
                for (Map.Entry<String, JsonElement> vote : entry.getValue().getAsJsonObject().entrySet()) {
                    votes = readMyVotes(gson, votes, vote.getKey(), vote);
                }
                break;
            case "subratings":
                // Each element is deserialized by Gson into a detached MySubRatingVote. The new
                // list replaces any earlier one, and an empty array gives an empty list.
                final JsonArray subratingsJson = entry.getValue().getAsJsonArray();
                final RealmList<MySubRatingVote> subRatings = new RealmList<>();
                for (JsonElement subratingJson : subratingsJson) {
                    MySubRatingVote subrate = gson.fromJson(subratingJson, MySubRatingVote.class);
                    subRatings.add(subrate);
                }
                votes.setSubratings(subRatings);
                break;
        }
        return votes;
    }

    /**
     * Builds a detached participant with no Realm lookups or copies, and nested objects are read
     * by their own readData. A null object gives null. participant_key is required, because
     * JsonObject.get returns null for a missing member and getAsString would then fail.
     */
    public static BelsatroContestParticipant readData(JsonObject json) {
        if (json == null) return null;
        final String participantKey = json.get("participant_key").getAsString();

        // Create participant
        final BelsatroContestParticipant participant = new BelsatroContestParticipant();
        participant.setParticipant_key(participantKey);
        // A newly constructed participant has no votes, so this path always starts from a fresh
        // MyVotes.
        MyVotes myVotes = participant.getMy_votes();
        if (myVotes == null) {
            myVotes = new MyVotes();
        }
        participant.setInternalUpdateTime(new Date());

        // The parser is used only to deserialize subratings inside readMyVotes.
        Gson gson = BelsatroRealm.getGsonParser();


        // Read fields
        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
            String key = entry.getKey();
            switch (key) {
                case "status":
                    participant.setStatus(
                            entry.getValue().getAsString()
                    );
                    break;
                case "participated":
                    // An empty string keeps the previous value, which is still null on this path.
                    String date = entry.getValue().getAsString();
                    if (!TextUtils.isEmpty(date)) {
                        participant.setParticipated(
                                BelsatroUtil.time()
                                        .parseServerTime(date)
                        );
                    }
                    break;
                case "contest_key":
                    participant.setContest_key(
                            entry.getValue().getAsString()
                    );
                    break;
                case "title":
                    participant.setTitle(
                            entry.getValue().getAsString()
                    );
                    break;
                case "story":
                    participant.setStory(
                            entry.getValue().getAsString()
                    );
                    break;
                case "image":
                    participant.setImage(
                            BelsatroImageData.readData(
                                    entry.getValue().getAsJsonObject()
                            )
                    );
                    break;
                case "video":
                    participant.setVideo(
                            BelsatroVideoData.readData(
                                    entry.getValue().getAsJsonObject()
                            )
                    );
                    break;
                case "style":
                    participant.setStyle(
                            BelsatroStyle.readData(
                                    entry.getValue().getAsJsonObject()
                            )
                    );
                    break;
                case "running_number":
                    // Safeguard: a negative running number is kept as it is
                    if (participant.getRunning_number() >= 0) {
                        participant.setRunning_number(
                                entry.getValue().getAsLong()
                        );
                    }
                    break;
                case "number_string":
                    participant.setNumber_string(
                            entry.getValue().getAsString()
                    );
                    break;
                case "vote_count":
                    participant.setVote_count(
                            entry.getValue().getAsInt()
                    );
                    break;
                case "rater_count":
                    participant.setRater_count(
                            entry.getValue().getAsInt()
                    );
                    break;
                case "alt_images":
                    // Every element must be a JSON object. The list keeps the server's order and
                    // replaces any earlier list.
                    JsonArray supJsonArray = entry.getValue().getAsJsonArray();
                    RealmList<BelsatroImageData> images = new RealmList<>();
                    for (int i = 0; i < supJsonArray.size(); i++) {
                        images.add(
                                BelsatroImageData.readData(supJsonArray.get(i).getAsJsonObject())
                        );
                    }
                    participant.setAlt_images(images);
                    break;
                case "info_fields":
                    JsonArray _info_fields = entry.getValue().getAsJsonArray();
                    RealmList<ParticipantInfoField> fields = new RealmList<>();
                    for (int i = 0; i < _info_fields.size(); i++) {
                        fields.add(
                                ParticipantInfoField.readData(_info_fields.get(i).getAsJsonObject())
                        );
                    }
                    participant.setInfo_fields(fields);
                    break;
                case "ratio":
                    Logger2.logDebug(TAG, "ratio set to: " + entry.getValue().getAsDouble());
                    participant.setRatio(
                            entry.getValue().getAsDouble()
                    );
                    break;
                case "sub_groups":
                    // json.get searches the whole object, so contest_key may come before or after
                    // "sub_groups" in the input.
                    if (json.get("contest_key") != null) {
                        participant.setResultGroups(
                                ParticipantResultGroup.readDataArray(entry.getValue().getAsJsonArray())
                        );
                    }
                    break;

            }
            // Runs after the switch for every key, so the vote fields and participant fields are
            // filled in one pass.
            myVotes = readMyVotes(gson, myVotes, key, entry);
        }
        participant.setMy_votes(myVotes);
        // Marked synced so that the default queries, which filter on isSynced == true, return it.
        participant.setSynced(true);
        return participant;
    }


    /**
     * A null array gives an empty list, never null. Each element must be an object, and its key
     * order does not matter.
     */
    public static List<BelsatroContestParticipant> readDataArray(JsonArray contestParticipantsData) {
        List<BelsatroContestParticipant> participants = new ArrayList<>();
        if (contestParticipantsData != null) {
            for (int i = 0; i < contestParticipantsData.size(); i++) {
                participants.add(
                        readData(
                                contestParticipantsData.get(i).getAsJsonObject()
                        )
                );
            }
        }
        return participants;
    }


    /**
     * Same shape as readDataArray, but each element goes through readSingleContestParticipant, so
     * rows are looked up and nested objects are copied into the given Realm. That needs an open
     * write transaction.
     */
    public static List<BelsatroContestParticipant> readContestParticipants(final Realm realm,
                                                                           JsonArray contestParticipantsJsonArray) {
        List<BelsatroContestParticipant> participants = new ArrayList<>();
        if (contestParticipantsJsonArray != null) {
            for (int i = 0; i < contestParticipantsJsonArray.size(); i++) {
                participants.add(
                        readSingleContestParticipant(
                                realm,
                                contestParticipantsJsonArray.get(i).getAsJsonObject()
                        )
                );
            }
        }
        return participants;
    }

    /**
     * Returns the stored managed row when one exists, and otherwise a new detached object that the
     * caller must copy into the Realm. Editing a managed row and the copyToRealm calls both need a
     * write transaction on realm.
     */
    public static BelsatroContestParticipant readSingleContestParticipant(final Realm realm, final JsonObject contestParticipantJsonObject) {
        if (contestParticipantJsonObject == null) return null;
        final String participantKey = contestParticipantJsonObject.get("participant_key").getAsString();

        // Get participant
        BelsatroContestParticipant participant = RealmModelHelper.findByPrimaryKey(realm,
                BelsatroContestParticipant.class, participantKey);

        // Fields are written when no row is stored, or when RealmModelHelper.isOutdated returns
        // false for the stored row, the "updated" key and the incoming JSON. Otherwise the stored
        // row is returned as it is.
        if (participant == null || !RealmModelHelper.isOutdated(participant, "updated", contestParticipantJsonObject)) {
            // Create participant
            if (participant == null) {
                participant = new BelsatroContestParticipant();
                participant.setParticipant_key(participantKey);
            }
            // An existing row keeps its stored MyVotes, so vote counts that are absent from this
            // JSON keep their earlier values.
            MyVotes myVotes = participant.getMy_votes();
            if (myVotes == null) {
                myVotes = new MyVotes();
            }
            participant.setInternalUpdateTime(new Date());

            Gson gson = BelsatroRealm.getGsonParser();

            // Read fields
            try {
                for (Map.Entry<String, JsonElement> entry : contestParticipantJsonObject.entrySet()) {
                    String key = entry.getKey();
                    switch (key) {
                        case "status":
                            participant.setStatus(
                                    entry.getValue().getAsString()
                            );
                            break;
                        case "participated":
                            String date = entry.getValue().getAsString();
                            if (!TextUtils.isEmpty(date)) {
                                participant.setParticipated(
                                        BelsatroUtil.time()
                                                .parseServerTime(date)
                                );
                            }
                            break;
                        case "contest_key":
                            participant.setContest_key(
                                    entry.getValue().getAsString()
                            );
                            break;
                        case "title":
                            participant.setTitle(
                                    entry.getValue().getAsString()
                            );
                            break;
                        case "story":
                            participant.setStory(
                                    entry.getValue().getAsString()
                            );
                            break;
                        case "image":
                            // If the image reader returns null, the participant's image is cleared
                            // rather than kept.
                            BelsatroImageData image = BelsatroImageData.readSingleImage(realm,
                                    entry.getValue().getAsJsonObject());
                            if (image != null) {
                                // Note: Realm copies need to be created explicitly
                                image = realm.copyToRealmOrUpdate(image);
                            }
                            participant.setImage(image);
                            break;
                        case "video":
                            BelsatroVideoData video = BelsatroVideoData.readSingleVideo(realm,
                                    entry.getValue().getAsJsonObject());
                            if (video != null) {
                                // Note: Realm copies need to be created explicitly
                                video = realm.copyToRealmOrUpdate(video);
                            }
                            participant.setVideo(video);
                            break;
                        case "style":
                            // Unlike the image and video branches, this uses copyToRealm, which
                            // inserts a new style object on every read instead of updating one.
                            BelsatroStyle style = BelsatroStyle.readData(entry.getValue().getAsJsonObject());
                            if (style != null) {
                                // Note: Realm copies need to be created explicitly
                                style = realm.copyToRealm(style);
                            }
                            participant.setStyle(style);
                            break;
                        case "running_number":
                            // Safeguard: a negative running number is kept as it is
                            if (participant.getRunning_number() >= 0) {
                                participant.setRunning_number(
                                        entry.getValue().getAsLong()
                                );
                            }
                            break;
                        case "number_string":
                            participant.setNumber_string(
                                    entry.getValue().getAsString()
                            );
                            break;
                        case "vote_count":
                            participant.setVote_count(
                                    entry.getValue().getAsInt()
                            );
                            break;
                        case "rater_count":
                            participant.setRater_count(
                                    entry.getValue().getAsInt()
                            );
                            break;
                        case "alt_images":
                            // The list is rebuilt from scratch, so images that the JSON no longer
                            // lists are dropped from the participant.
                            JsonArray altImagesJSON = entry.getValue().getAsJsonArray();
                            RealmList<BelsatroImageData> altImages = new RealmList<>();
                            for (int i = 0; i < altImagesJSON.size(); i++) {
                                BelsatroImageData altImage = BelsatroImageData.readSingleImage(realm,
                                        altImagesJSON.get(i).getAsJsonObject());
                                if (altImage != null) {
                                    // Note: Realm copies need to be created explicitly
                                    altImage = realm.copyToRealmOrUpdate(altImage);
                                }
                                altImages.add(altImage);
                            }
                            participant.setAlt_images(altImages);
                            break;
                        case "info_fields":
                            JsonArray infoFieldsJSON = entry.getValue().getAsJsonArray();
                            RealmList<ParticipantInfoField> infoFields = new RealmList<>();
                            for (int i = 0; i < infoFieldsJSON.size(); i++) {
                                ParticipantInfoField infoField = ParticipantInfoField.readInfo(realm,
                                        infoFieldsJSON.get(i).getAsJsonObject()
                                );
                                if (infoField != null) {
                                    // Note: Realm copies need to be created explicitly
                                    infoField = realm.copyToRealmOrUpdate(infoField);
                                }
                                infoFields.add(infoField);
                            }
                            // Note: Realm copies need to be created explicitly
                            realm.copyToRealmOrUpdate(infoFields);
                            participant.setInfo_fields(infoFields);
                            break;
                        case "ratio":
                            Logger2.logDebug(TAG, "ratio set to: " + entry.getValue().getAsDouble());
                            participant.setRatio(
                                    entry.getValue().getAsDouble()
                            );
                            break;
                        case "sub_groups":
                            // The contest key is passed as a string so that each result group can
                            // be read with it.
                            JsonElement contestKey = contestParticipantJsonObject.get("contest_key");
                            if (contestKey != null) {
                                participant.setResultGroups(
                                        ParticipantResultGroup.readParticipantResultGroups(realm, contestKey.getAsString(),
                                                entry.getValue().getAsJsonArray())
                                );
                            }
                            break;

                    }
                    // Same pairing as in readData, but parseMyVotes copies subratings into the
                    // Realm.
                    myVotes = parseMyVotes(realm, gson, myVotes, key, entry);
                }
                // Note: Realm copies need to be created explicitly
                participant.setMy_votes(realm.copyToRealm(myVotes));
            } catch (IOException e) {
                // Fields set before the failure stay on the participant. The exception is rethrown
                // unchecked, so the caller's transaction sees it.
                Logger2.logInfoThrowable(e, TAG, "Error parsing contest!");
                throw new IllegalStateException(e);
            }

            // Reached only on the update path. A row skipped because isOutdated returned true
            // keeps its current sync flag.
            participant.setSynced(true);
        }
        return participant;
    }

    /**
     * Mirrors readMyVotes, including the recursion into "my_votes", but every subrating is turned
     * into a managed Realm object before it goes into the list.
     */
    private static MyVotes parseMyVotes(final Realm realm, Gson gson, MyVotes votes,
                                        final String key, final Map.Entry<String, JsonElement> entry) {
        switch (key) {
            case "total_count":
                votes.setTotal_count(entry.getValue().getAsInt());
                break;
            case "free_count":
                votes.setFree_count(entry.getValue().getAsInt());
                break;
            case "star_count":
                votes.setStar_count(entry.getValue().getAsInt());
                break;
            case "rating_value":
                votes.setRating_value(entry.getValue().getAsInt());
                break;
            case "my_votes":
                for (Map.Entry<String, JsonElement> vote : entry.getValue().getAsJsonObject().entrySet()) {
                    votes = parseMyVotes(realm, gson, votes, vote.getKey(), vote);
                }
                break;
            case "subratings":
                final JsonArray subratingsJson = entry.getValue().getAsJsonArray();
                final RealmList<MySubRatingVote> subRatings = new RealmList<>();
                for (JsonElement subratingJson : subratingsJson) {
                    // Note: Realm copies need to be created explicitly
                    MySubRatingVote subrating = realm.copyToRealm(
                            gson.fromJson(subratingJson, MySubRatingVote.class)
                    );
                    subRatings.add(subrating);
                }
                votes.setSubratings(subRatings);
                break;
        }
        return votes;
    }

    /**
     * Always true for participants.
     */
    @Override
    public boolean hasActiveData() {
        return true;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Getters & Setters
    ///////////////////////////////////////////////////////////////////////////


    public String getContest_key() {
        return contest_key;
    }

    public void setContest_key(String contest_key) {
        this.contest_key = contest_key;
    }

    @Override
    public BelsatroImageData getImage() {
        return image;
    }

    @Override
    public ImageRequest getImageChooser() {
        // Picks the image request through ImageChooserUtil, based on this object's image data.
        return ImageChooserUtil.getImageChooser2(this);
    }

    @Override
    public ImageRequest getImageChooser(final ImageSize imageSize) {
        // Like the overload above, with the requested ImageSize handed to ImageChooserUtil.
        return ImageChooserUtil.getImageChooserWithCallback(this, imageSize);
    }

    @Override
    public String getImage_id() {
        // Returns null when no image is set, so callers never dereference a missing image.
        return getImage() != null ? getImage().getImage_id() : null;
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

    public BelsatroStyle getStyle() {
        return this.style;
    }

    public void setStyle(BelsatroStyle style) {
        this.style = style;
    }

    public long getRunning_number() {
        return running_number;
    }

    public void setRunning_number(long running_number) {
        this.running_number = running_number;
    }

    public String getNumber_string() {
        return number_string;
    }

    public void setNumber_string(String number_string) {
        this.number_string = number_string;
    }

    public MyVotes getMy_votes() {
        return my_votes;
    }

    public void setMy_votes(MyVotes my_votes) {
        this.my_votes = my_votes;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getRawRaterCount() {
        return rater_count;
    }

    /**
     * Adds one when MyVotes' previous unique voter count equals the stored rater_count. For
     * example, rater_count 10 with a previous count of 10 returns 11, and with a previous count of
     * 9 returns 10.
     */
    public int getRater_count() {
        final int rc = rater_count;
        if (getMy_votes() != null && getMy_votes().getPreviousUniqueVoterCount() == (long) rater_count) {
            return rc + 1;
        }
        return rc;
    }

    public void setRater_count(int rater_count) {
        this.rater_count = rater_count;
    }

    public long getVote_count() {
        final long vc = vote_count;
        // Uses the same test against the stored rater_count. With vote_count 50, a previous count
        // of 10, rater_count 10 and total_count 3, it returns 53; otherwise it returns 50.
        if (getMy_votes() != null && getMy_votes().getPreviousUniqueVoterCount() == (long) rater_count) {
            return vc + getMy_votes().getTotal_count();
        }
        return vc;
    }

    public void setVote_count(long vote_count) {
        this.vote_count = vote_count;
    }

    public String getStory() {
        return story;
    }

    public void setStory(String story) {
        this.story = story;
    }

    public String getParticipant_key() {
        return participant_key;
    }

    public void setParticipant_key(String participant_key) {
        this.participant_key = participant_key;
    }


    public boolean isSynced() {
        return isSynced;
    }

    public void setSynced(boolean synced) {
        isSynced = synced;
    }

    /**
     * Removes every row with this key, or nothing when no row matches. It runs inside the caller's
     * write transaction.
     */
    public static void delete(Realm realm, String participantKey) {
        realm.where(BelsatroContestParticipant.class)
                .equalTo("participant_key", participantKey)
                .findAll().deleteAllFromRealm();
    }

    public Date getParticipated() {
        return participated;
    }

    public void setParticipated(Date participated) {
        this.participated = participated;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Deletes the participants whose linked image has this id. It does not delete the image
     * objects themselves.
     */
    public static void deleteImage(Realm realm, String imageId) {
        realm.where(BelsatroContestParticipant.class)
                .equalTo("image.image_id", imageId)
                .findAll().deleteAllFromRealm();
    }

    public RealmList<BelsatroImageData> getAlt_images() {
        return alt_images;
    }

    public void setAlt_images(RealmList<BelsatroImageData> alt_images) {
        this.alt_images = alt_images;
    }

    public RealmList<ParticipantInfoField> getInfo_fields() {
        return info_fields;
    }

    public void setInfo_fields(RealmList<ParticipantInfoField> info_fields) {
        this.info_fields = info_fields;
    }

    /**
     * False when no MyVotes is attached; otherwise it takes MyVotes' own voted flag.
     */
    public boolean hasVoted() {
        return getMy_votes() != null && getMy_votes().isVoted();
    }

    /**
     * Returns 0 when no votes are attached. The star and total getters below follow the same rule.
     */
    public int getMy_free_vote_count() {
        MyVotes votes = getMy_votes();
        if (votes == null) return 0;
        return votes.getFree_count();
    }

    public int getMy_star_vote_count() {
        MyVotes votes = getMy_votes();
        if (votes == null) return 0;
        return votes.getStar_count();
    }

    public long getMyTotalVotes() {
        MyVotes votes = getMy_votes();
        if (votes == null) return 0;
        return votes.getTotal_count();
    }

    /**
     * Falls back to the story when the title is null or empty, and then to "". A title of "" with
     * story "Hi" gives "Hi", and both null gives "".
     */
    public String getText() {
        String text = getTitle();
        if (TextUtils.isEmpty(text)) {
            text = getStory();
        }
        return (text != null) ? text : "";
    }

    @Override
    public void setInternalUpdateTime(Date internalUpdateTime) {
        this.internalUpdateTime = internalUpdateTime;
    }

    /**
     * The reader must be positioned at the start of an array. Each element is read as a whole JSON
     * object and processed by readSingleContestParticipant. IOException from the reader is passed
     * to the caller.
     */
    public static List<BelsatroContestParticipant> readContestParticipants(final Realm realm, JsonReader reader) throws IOException {
        List<BelsatroContestParticipant> participants = new ArrayList<>();
        // Parse participants
        reader.beginArray();
        while (reader.hasNext()) {
            BelsatroContestParticipant participant = BelsatroContestParticipant.readSingleContestParticipant(
                    realm, reader
            );
            participants.add(participant);
        }
        reader.endArray();
        return participants;
    }

    /**
     * Expects an object with "participants", "contest" and "next" keys, in any order. Any
     * exception is logged and the participants read so far are returned. Realm writes made before
     * the failure are not undone here.
     */
    public static List<BelsatroContestParticipant> readContestParticipantsAndContest(final Realm realm, JsonReader reader) {
        List<BelsatroContestParticipant> participants = new ArrayList<>();
        String nextToken = null;
        String contestKey = null;
        // Parse participants
        try {
            reader.beginObject();
            while (reader.hasNext()) {
                final String name = reader.nextName();
                Logger2.logDebug(TAG, "contest reader.nextName[%s]", name);
                switch (name) {
                    case "participants":
                        participants.addAll(readContestParticipants(realm, reader));
                        break;
                    case "contest":
                        final BelsatroContestData contest = BelsatroContestData.readSingleContest(realm, reader, DATA_TYPE_STATIC);
                        if (contest != null) {
                            // The token is stored with the contest once the whole object has been
                            // read, so "next" may come before or after "contest".
                            contestKey = contest.getContest_key();
                            realm.copyToRealmOrUpdate(contest);
                        }
                        break;
                    case "next":
                        // A JSON null, or a missing "next" key, leaves nextToken null, and that
                        // null is what gets cached.
                        if (reader.peek() == JsonToken.NULL) {
                            reader.nextNull();
                        } else {
                            nextToken = reader.nextString();
                        }
                        Logger2.logDebug(TAG, "NextToken: %s", nextToken);
                        break;
                    default:
                        Logger2.logDebug(TAG, "Skipping[%s]: ", name);
                        // Unknown keys are skipped whole, nested content included, so the reader
                        // stays aligned on the next name.
                        reader.skipValue();
                        break;
                }
            }
            // The token is cached only when a contest with a key was read. Without one, the token
            // is dropped.
            if (contestKey != null) {
                BelsatroSettings.getCache().putNextTokenForList(contestKey, nextToken);
            }
        } catch (Exception e) {
            Logger2.logInfoThrowable(e, TAG, "Problem storing participant data");
        }
        return participants;
    }

    public static BelsatroContestParticipant readSingleContestParticipant(final Realm realm, JsonReader reader) {
        // Reads one whole object from the stream before parsing it, so the reader ends up past
        // that object.
        return readSingleContestParticipant(realm, BelsatroUtil.api().readJsonObject(reader));
    }

    public static RealmResults<BelsatroContestParticipant> getContestParticipants(final Realm realm, String contestKey, FetchParticipantsRequest.SortOrder sortOrder) {
        // Defaults to synced participants only.
        return getContestParticipants(realm, contestKey, sortOrder, true);
    }

    /**
     * A link-list query matches a participant when any of its result groups has this subGroupID.
     * Only synced rows are returned.
     */
    public static RealmResults<BelsatroContestParticipant> getContestParticipantsInSubGroup(Realm realm, String contestKey, String subGroupID) {
        RealmQuery<BelsatroContestParticipant> query = realm.where(BelsatroContestParticipant.class)
                .equalTo("contest_key", contestKey);
        query.equalTo("isSynced", true);
        query.equalTo("resultGroups.subGroupID", subGroupID);
        RealmResults<BelsatroContestParticipant> participants = query.findAll();
        Logger2.logDebug(TAG, "getContestParticipantsInSubGroup[%s]: %d", subGroupID, participants.size());
        return participants;
    }

    public static RealmResults<BelsatroContestParticipant> getContestParticipants(final Realm realm, String contestKey, FetchParticipantsRequest.SortOrder sortOrder, Boolean isSynced) {
        RealmQuery<BelsatroContestParticipant> participantQuery = realm.where(BelsatroContestParticipant.class)
                .equalTo("contest_key", contestKey);
        // Null skips the sync filter and returns synced and unsynced rows together.
        if (isSynced != null) {
            participantQuery = participantQuery.equalTo("isSynced", isSynced);
        }
        RealmResults<BelsatroContestParticipant> participants;
        // The default branch sorts by the stored vote_count field, not by the adjusted value from
        // getVote_count.
        if (sortOrder != null) {
            // Sort results
            switch (sortOrder) {
                case RUNNING_NUMBER:
                    participants = participantQuery.sort("running_number", Sort.DESCENDING).findAll();
                    break;
                case CONTEST_PARTICIPATION_TIME:
                    participants = participantQuery.sort("participated", Sort.DESCENDING).findAll();
                    break;
                case HIGHEST_RATED:
                    participants = participantQuery.sort("calculatedAverageVoteCount", Sort.DESCENDING).findAll();
                    break;
                case MY_HIGHEST_RATED:
                    participants = participantQuery.sort("my_votes.total_count", Sort.DESCENDING).findAll();
                    break;
                default:
                    participants = participantQuery.sort("vote_count", Sort.DESCENDING).findAll();
                    break;
            }
        } else {
            // Leave the order as it was
            participants = participantQuery.findAll();
        }

        Logger2.logDebug(TAG, "contest with key: " + contestKey + " has " + participants.size() + " participants!");

        return participants;
    }

    /**
     * Works across every contest, deleting all rows that no reader has marked as synced.
     */
    public static void removeUnsyncedParticipants(final Realm realm) {
        realm.where(BelsatroContestParticipant.class)
                .equalTo("isSynced", false)
                .findAll().deleteAllFromRealm();
    }

    /**
     * A null key returns null without running a query. When no row matches, findFirst also returns
     * null.
     */
    public static BelsatroContestParticipant getContestParticipant(final Realm realm, final String participantKey) {
        if (participantKey == null) {
            return null;
        }
        return realm.where(BelsatroContestParticipant.class)
                .equalTo("participant_key", participantKey)
                .findFirst();
    }

    @Override
    public Date getInternalUpdateTime() {
        return internalUpdateTime;
    }

    @Override
    public Date getInternalActiveUpdateTime() {
        // Returns the active-data timestamp field.
        return getInternalActiveDataUpdateTime();
    }

    public Date getInternalActiveDataUpdateTime() {
        return internalActiveDataUpdateTime;
    }

    public void setInternalActiveDataUpdateTime(Date internalActiveDataUpdateTime) {
        this.internalActiveDataUpdateTime = internalActiveDataUpdateTime;
    }

    public RealmList<ParticipantResultGroup> getResultGroups() {
        return resultGroups;
    }

    public void setResultGroups(RealmList<ParticipantResultGroup> resultGroups) {
        this.resultGroups = resultGroups;
    }

    public double getRatio() {
        return ratio;
    }

    public void setRatio(double ratio) {
        this.ratio = ratio;
    }
}
