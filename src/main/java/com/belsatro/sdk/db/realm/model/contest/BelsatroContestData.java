/*
 * Holds one voting contest as a Realm model object and builds it from server JSON.
 * readSingleContest takes a JSON object, or a JsonReader through a delegating overload, together
 * with an open Realm. It looks up the stored contest by primary key and returns it untouched when
 * the incoming data is older. Otherwise it updates that contest field by field, or fills a fresh
 * instance, and copies nested objects into the Realm; readData builds the same shape as a detached
 * graph without any database access. Each parse that is not rejected stamps one of three update
 * times chosen by the relation type, plus the data-update time. The getters derive state from the
 * stored fields: phase and dates give running state, configs give vote limits and visibility, and
 * my_votes corrects server counts for the current user's own votes.
 */
package com.belsatro.sdk.db.realm.model.contest;

import android.text.TextUtils;

import com.google.gson.stream.JsonReader;

import com.belsatro.sdk.db.realm.BelsatroRealm;
import com.belsatro.sdk.db.realm.model.BelsatroImageData;
import com.belsatro.sdk.db.realm.model.BelsatroVideoData;
import com.belsatro.sdk.db.realm.model.DataUpdateInterface;
import com.belsatro.sdk.db.realm.model.ImageIdentifierInterface;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.brand.BelsatroBrandData;
import com.belsatro.sdk.db.realm.model.survey.BelsatroSurveyData;
import com.belsatro.sdk.db.realm.model.user.BelsatroUserData;
import com.belsatro.sdk.service.image.ImageRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import app.core.BelsatroSettings;

import app.helper.ImageChooserUtil;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.com_belsatro_sdk_db_realm_model_contest_BelsatroContestDataRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.List;
import java.util.Map;

import app.log.Logger2;

import app.media2.ImageSize;

import org.json.JSONException;
import org.json.JSONObject;

import app.resources2.RealmModelHelper;

import util.StringUtils;

/**
 * Every public getter and setter goes through a realmGet$/realmSet$ pair, so the same code works
 * on a plain unmanaged instance and on a Realm-managed one. id is the primary key, and getContest
 * also accepts contest_key, so either value identifies a contest.
 */
public class BelsatroContestData extends RealmObject implements ImageIdentifierInterface, DataUpdateInterface,
        com_belsatro_sdk_db_realm_model_contest_BelsatroContestDataRealmProxyInterface {

    /**
     * Tag used for every Logger2 call in this class, including the parse-failure log in
     * getCustom_data and the debug logs in both parsers.
     */
    private static final String TAG = "ContestData";

    /**
     * Relation types passed to the parsers; they choose which update timestamp a parse refreshes.
     * ACTIVE stamps internalActiveDataUpdateTime, MY_VOTES stamps the my-votes time together with
     * the current user id, and STATIC or any other value, null included, stamps
     * internalUpdateTime. Only STATIC also writes skin_type.
     */
    public static final String DATA_TYPE_ACTIVE = "data_type_active";
    public static final String DATA_TYPE_STATIC = "data_type_static";
    public static final String DATA_TYPE_MY_VOTES = "data_type_my_votes";

    public static final String PRIORITY = "priority";
    public static final String PRIORITY_BACKEND = "backend";
    public static final String PRIORITY_PSF = "psf";

    /**
     * Kind of contest as the voting code treats it; value is the server contest_type string.
     * VOTE_ONLY and RATING carry the same value, so the string alone never selects RATING.
     */
    public enum BelsatroContestType {
        VOTE_ONLY("voteonly"),
        IMAGE_PARTICIPATE("participation"),
        RATING("voteonly");

        public final String value;

        BelsatroContestType(String value) {
            this.value = value;
        }

        /**
         * Any non-null rating config forces RATING regardless of contest_type. Otherwise the first
         * constant, in declaration order, whose value equals contest_type wins. Example:
         * "participation" gives IMAGE_PARTICIPATE, "voteonly" matches VOTE_ONLY before RATING is
         * reached, and null or an unknown string keeps the VOTE_ONLY default.
         */
        public static BelsatroContestType getContestType(BelsatroContestData contest) {
            if (contest.getRatingConfig() != null) {
                return RATING;
            }
            String contestType = contest.getContest_type();
            BelsatroContestType result = VOTE_ONLY;
            //since we do not know what to do with unrecognized contest types, treat them as normal voting contests
            for (BelsatroContestType type : BelsatroContestType.values()) {
                // type.value is never null, so a null contest_type simply fails every comparison
                // and the default stands.
                if (type.value.equals(contestType)) {
                    result = type;
                    break;
                }
            }
            return result;
        }
    }

    /**
     * Skin identifiers stored in skin_type. setSkin_type maps the server spelling one_vs_one onto
     * BATTLE_1VS1, so stored data always uses the 1vs1 form for that skin.
     */
    public interface SkinType {
        String NORMAL = "normal";
        String INLINE = "inline";
        String COMMENTS = "comments";
        String POLL = "poll";
        String SWIPE = "swipe";
        String BATTLE_1VS1 = "1vs1";
    }

    /**
     * Primary key, looked up through RealmModelHelper.findByPrimaryKey in readSingleContest; both
     * parsers take it from contest_id first and fall back to id.
     */
    @PrimaryKey
    private String id;

    /**
     * Second identifier. Both parsers reject any JSON that lacks contest_key, so every parsed
     * contest has one.
     */
    private String contest_key;
    /**
     * Per-group vote tallies, replaced wholesale by each parse that contains result_groups, with
     * every sub-group tagged with its group id and contest id.
     */
    private RealmList<ContestResultGroup> result_groups;
    /**
     * Raw server totals. Read them through getTotal_vote_count and getUnique_voter_count, which
     * add the current user's votes while the server has not counted them yet.
     */
    private long total_vote_count;
    private long unique_voter_count;
    private long participant_count;
    private long unique_participant_count;
    private ContestConfig contest_config;
    /**
     * Current user's votes in this contest. When this is null, every my-votes getter returns zero
     * and hasVoted returns false.
     */
    private MyVotes my_votes;
    private String shop_key;
    /**
     * Written only when a parse runs with the static relation type; skin_config.kind takes
     * precedence over a top-level skin_type key.
     */
    private String skin_type;
    private String primary_color;
    private FreeVoteConfig free_vote_config;
    private String contest_type;
    /**
     * end, start and created are parsed with BelsatroUtil.time().parseServerTime. An empty string
     * in the JSON leaves the previous value untouched instead of clearing it.
     */
    private Date end;
    private String text;
    private BelsatroUserData user;
    private BelsatroBrandData brand;
    private BelsatroImageData image;
    private String phase;
    private Date start;
    private BelsatroStyle style;
    private String title;
    private BelsatroVideoData video;
    private Date created;
    private boolean published;
    private BelsatroVoteButtonConfigData vote_button;
    private StarVoteConfig star_vote_config;
    private BelsatroSurveyData survey;
    /**
     * A non-null value makes getContestType return RATING. A parse carrying rating_config
     * overwrites this field even when the reader yields null.
     */
    private RatingConfig ratingConfig;
    /**
     * Raw JSON object text; getCustom_data parses it again on every call.
     */
    private String custom_data;

    /**
     * Read by isRenewEnabled, which also requires free_vote_config to be present.
     */
    private RenewFreeVote renew_free_vote;

    //Date when active data last updated.
    private Date internalActiveDataUpdateTime;

    //Date when static data last updated.
    private Date internalUpdateTime;

    //Date when this contest is created/updated
    private Date firebaseDataUpdate;

    /**
     * Only read and written through its own accessors in this class; neither parser sets it.
     */
    private Date firebaseVoteUpdate;

    //Date when myVotes last updated.
    private Date internalMyVotesUpdateTime;

    //User id for updated myVotes, needed when user switches accounts
    private String internalMyVotesUpdateUserId;

    /**
     * When this instance is a Realm proxy, it receives its Realm object context at construction. A
     * plain unmanaged instance skips this step.
     */
    public BelsatroContestData() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    /**
     * Matches the argument against either the primary key or contest_key and returns the first hit
     * or null, so callers can pass whichever identifier they hold. As with any Realm query, it
     * must run on the thread that owns realm.
     */
    public static BelsatroContestData getContest(Realm realm, String id) {
        return realm.where(BelsatroContestData.class).equalTo("id", id)
                .or()
                .equalTo("contest_key", id)
                .findFirst();
    }

    /**
     * Reads one whole JSON object from the stream, which advances the reader past that object, and
     * then delegates to the JsonObject overload with the same preconditions and results.
     */
    public static BelsatroContestData readSingleContest(Realm realm, JsonReader source, String relationType) {
        return readSingleContest(realm, BelsatroUtil.api().readJsonObject(source), relationType);
    }

    public BelsatroBrandData getBrand() {
        return realmGet$brand();
    }

    public ContestConfig getContest_config() {
        return realmGet$contest_config();
    }

    public String getContest_key() {
        return realmGet$contest_key();
    }

    public String getContest_type() {
        return realmGet$contest_type();
    }

    public Date getCreated() {
        return realmGet$created();
    }

    /**
     * Builds a new JSONObject from the stored text on every call, so changes to the returned
     * object are not saved. Returns null when nothing is stored or when the text is not a valid
     * JSON object; only the second case is logged.
     */
    public JSONObject getCustom_data() {
        try {
            String customDataString = realmGet$custom_data();
            if (customDataString == null)
                return null;

            return new JSONObject(realmGet$custom_data());
        } catch (JSONException e) {
            Logger2.logInfo(TAG, "Unable to make custom data JSON");
            return null;
        }
    }

    public Date getEnd() {
        return realmGet$end();
    }

    public Date getFirebaseDataUpdate() {
        return realmGet$firebaseDataUpdate();
    }

    public Date getFirebaseVoteUpdate() {
        return realmGet$firebaseVoteUpdate();
    }

    public FreeVoteConfig getFree_vote_config() {
        return realmGet$free_vote_config();
    }

    public String getId() {
        return realmGet$id();
    }

    @Override
    public BelsatroImageData getImage() {
        return realmGet$image();
    }

    @Override
    public ImageRequest getImageChooser() {
        // Both chooser methods pass this contest to ImageChooserUtil as the image source; the
        // sized overload also passes imageType through.
        return ImageChooserUtil.getImageChooser2(this);
    }

    @Override
    public ImageRequest getImageChooser(ImageSize imageType) {
        return ImageChooserUtil.getImageChooserWithCallback(this, imageType);
    }

    @Override
    public String getImage_id() {
        // Null when no image is attached, so callers need no separate check of getImage.
        return getImage() != null ? getImage().getImage_id() : null;
    }

    public Date getInternalActiveDataUpdateTime() {
        return realmGet$internalActiveDataUpdateTime();
    }

    @Override
    public Date getInternalActiveUpdateTime() {
        // DataUpdateInterface form of the active-data timestamp; it returns the same value as
        // getInternalActiveDataUpdateTime.
        return getInternalActiveDataUpdateTime();
    }

    /**
     * Returns the my-votes timestamp only while the stored user id equals the current user id from
     * BelsatroSettings. Otherwise it returns null, so after an account switch the data counts as
     * never fetched. TextUtils.equals treats two nulls as equal, so data stored while logged out
     * still matches a logged-out state.
     */
    public Date getInternalMyVotesUpdateTime() {
        //Can be we are logged as different user. We then need to fetch new data, and match update time to antoher user, not null
        if (!TextUtils.equals(getInternalMyVotesUpdateUserId(), BelsatroSettings.getDataStore().getUserId()))
            return null;

        return realmGet$internalMyVotesUpdateTime();
    }

    public String getInternalMyVotesUpdateUserId() {
        return realmGet$internalMyVotesUpdateUserId();
    }

    @Override
    public Date getInternalUpdateTime() {
        return realmGet$internalUpdateTime();
    }

    /**
     * Each vote-limit getter returns 0 when its config is absent, so callers can use the number
     * without null checks. isStarVoteAllowed treats a zero star limit for the contest as star
     * voting turned off.
     */
    public int getMaxFreeVotesInContest() {
        FreeVoteConfig config = getFree_vote_config();
        if (config == null)
            return 0;

        return config.getMax_free_votes_in_contest();
    }

    public int getMaxFreeVotesPerParticipant() {
        FreeVoteConfig config = getFree_vote_config();
        if (config == null)
            return 0;

        return config.getMax_free_votes_per_participant();
    }

    public int getMaxStarVotesInContest() {
        StarVoteConfig config = getStar_vote_config();
        if (config == null)
            return 0;

        return config.getMax_star_votes_in_contest();
    }

    public int getMaxStarVotesPerParticipant() {
        StarVoteConfig config = getStar_vote_config();
        if (config == null)
            return 0;

        return config.getMax_star_votes_per_participant();
    }

    /**
     * The three my-votes counters return 0 when my_votes is null; otherwise they read the matching
     * MyVotes count.
     */
    public int getMyTotalVotes() {
        MyVotes myVotes = getMy_votes();
        if (myVotes == null)
            return 0;
        return myVotes.getTotal_count();
    }

    public int getMyUsedFreeVoteCount() {
        MyVotes myVotes = getMy_votes();
        if (myVotes == null)
            return 0;
        return myVotes.getFree_count();
    }

    public int getMyUsedStarVoteCount() {
        MyVotes myVotes = getMy_votes();
        if (myVotes == null)
            return 0;
        return myVotes.getStar_count();
    }

    public MyVotes getMy_votes() {
        return realmGet$my_votes();
    }

    public long getParticipant_count() {
        return realmGet$participant_count();
    }

    public String getPhase() {
        return realmGet$phase();
    }

    public String getPrimary_color() {
        return realmGet$primary_color();
    }

    public RatingConfig getRatingConfig() {
        return realmGet$ratingConfig();
    }

    /**
     * Server value without the current-user correction that getUnique_voter_count applies.
     */
    public long getRawUniqueVoterCount() {
        return realmGet$unique_voter_count();
    }

    public RenewFreeVote getRenew_free_vote() {
        return realmGet$renew_free_vote();
    }

    public RealmList<ContestResultGroup> getResult_groups() {
        return realmGet$result_groups();
    }

    public String getShop_key() {
        return realmGet$shop_key();
    }

    public String getSkin_type() {
        return realmGet$skin_type();
    }

    public StarVoteConfig getStar_vote_config() {
        return realmGet$star_vote_config();
    }

    public Date getStart() {
        return realmGet$start();
    }

    public BelsatroStyle getStyle() {
        return realmGet$style();
    }

    public BelsatroSurveyData getSurvey() {
        return realmGet$survey();
    }

    public String getText() {
        return realmGet$text();
    }

    public String getTitle() {
        return realmGet$title();
    }

    // returns the total vote count, including the user's own votes while the stored count does not contain them yet
    public long getTotal_vote_count() {
        // Example: a stored total of 100 and 40 unique voters, with my_votes holding
        // previousUniqueVoterCount 40 and a total count of 3, gives 103. When the two voter counts
        // differ, the stored total is returned unchanged.
        long result = realmGet$total_vote_count();
        // if my votes exists and previous voter count is the same as current,
        // my votes are not counted yet, so they are added to the total count
        if (realmGet$my_votes() != null &&
                realmGet$my_votes().getPreviousUniqueVoterCount() == realmGet$unique_voter_count()) {
            result += realmGet$my_votes().getTotal_count();
        }

        return result;
    }

    public long getUnique_participant_count() {
        return realmGet$unique_participant_count();
    }

    // returns the unique voter count, including the current user while the stored count does not contain them yet
    public long getUnique_voter_count() {
        // Uses the same check as getTotal_vote_count but adds exactly one voter. Example: a stored
        // 40 with previousUniqueVoterCount 40 gives 41; with previousUniqueVoterCount 39 the
        // stored 40 is returned.
        long result = realmGet$unique_voter_count();
        // if my votes exists and previous voter count is the same as current,
        // the current user is not counted yet, so one voter is added
        if (realmGet$my_votes() != null &&
                realmGet$my_votes().getPreviousUniqueVoterCount() == realmGet$unique_voter_count()) {
            result += 1;
        }

        return result;
    }

    public BelsatroUserData getUser() {
        return realmGet$user();
    }

    public BelsatroVideoData getVideo() {
        return realmGet$video();
    }

    public BelsatroVoteButtonConfigData getVote_button() {
        return realmGet$vote_button();
    }

    /**
     * False when my_votes is null; otherwise it relies on the voted flag that MyVotes reports.
     */
    public boolean hasVoted() {
        return realmGet$my_votes() != null && realmGet$my_votes().isVoted();
    }

    @Override
    public boolean hasActiveData() {
        //We assume that each BelsatroContestData may have active data
        return true;
    }

    public boolean isPublished() {
        return realmGet$published();
    }

    /**
     * Defaults to false when there is no contest config, so vote removal must be enabled
     * explicitly by the server.
     */
    public boolean isRemoveVoteAllowed() {
        ContestConfig config = getContest_config();
        if (config == null)
            return false;
        return config.isIs_vote_removal_allowed();
    }

    /**
     * Renewal needs both a free-vote config and a renew config, plus either a positive cooldown or
     * a set time with a positive days_between. Example: cooldown 0, time set and days_between 7
     * gives true; cooldown 0 with time null gives false.
     */
    public boolean isRenewEnabled() {
        return getFree_vote_config() != null && getRenew_free_vote() != null && (getRenew_free_vote().getCooldown() > 0 || (getRenew_free_vote().getTime() != null && getRenew_free_vote().getDays_between() > 0));
    }

    /**
     * Running means the phase equals ContestState.RUNNING's value and the end date, if any, lies
     * in the future. A running phase with no end date counts as running indefinitely. The test
     * uses the device clock, so the result can turn false without any new data arriving.
     */
    public boolean isRunning() {
        if(!ContestState.RUNNING.value.equals(getPhase()))
            return false;

        Date end = getEnd();

        return end != null ? end.after(new Date()) : true;
    }

    /**
     * Star voting needs a star config with a non-zero contest limit and a non-empty shop key; if
     * either is missing, star voting is off.
     */
    public boolean isStarVoteAllowed() {
        StarVoteConfig starVoteConfig = getStar_vote_config();
        if (starVoteConfig == null)
            return false;

        return starVoteConfig.getMax_star_votes_in_contest() != 0 && !StringUtils.isNullOrEmpty(getShop_key());
    }

    /**
     * Maps vote_visibility to a hidden flag. hidden_until_end hides while isRunning is true.
     * hidden_until_vote hides while the contest is running and the user has no votes, so results
     * show after one vote or after the end. hidden always hides. show, an unknown value, an empty
     * value or a missing config never hides.
     */
    public boolean isVotesHidden() {
        ContestConfig contestConfig = getContest_config();
        if (contestConfig != null) {
            String visibility = contestConfig.getVote_visibility();
            if (!StringUtils.isNullOrEmpty(visibility)) {
                switch (visibility) {
                    case ContestVisibility.HIDDEN_UNTIL_END:
                        return isRunning();

                    case ContestVisibility.HIDDEN_UNTIL_VOTE:
                        // getMyTotalVotes is 0 when my_votes is null, so a user without any vote
                        // data sees hidden results while the contest runs.
                        return (isRunning() && getMyTotalVotes() == 0);

                    case ContestVisibility.HIDDEN:
                        return true;

                    case ContestVisibility.SHOW:
                        return false;
                }
            }
        }

        return false;
    }

    public void setBrand(BelsatroBrandData brand) {
        realmSet$brand(brand);
    }

    public void setContest_config(ContestConfig contest_config) {
        realmSet$contest_config(contest_config);
    }

    public void setContest_key(String contest_key) {
        realmSet$contest_key(contest_key);
    }

    public void setContest_type(String contest_type) {
        realmSet$contest_type(contest_type);
    }

    public void setCreated(Date created) {
        realmSet$created(created);
    }

    public void setCustom_data(String custom_data) {
        realmSet$custom_data(custom_data);
    }

    public void setEnd(Date end) {
        realmSet$end(end);
    }

    public void setFirebaseDataUpdate(Date firebaseDataUpdate) {
        realmSet$firebaseDataUpdate(firebaseDataUpdate);
    }

    public void setFirebaseVoteUpdate(Date firebaseVoteUpdate) {
        realmSet$firebaseVoteUpdate(firebaseVoteUpdate);
    }

    public void setFree_vote_config(FreeVoteConfig free_vote_config) {
        realmSet$free_vote_config(free_vote_config);
    }

    public void setId(String id) {
        realmSet$id(id);
    }

    public void setImage(BelsatroImageData image) {
        realmSet$image(image);
    }

    public void setInternalActiveDataUpdateTime(Date internalActiveDataUpdateTime) {
        realmSet$internalActiveDataUpdateTime(internalActiveDataUpdateTime);
    }

    /**
     * Pair this with setInternalMyVotesUpdateUserId, because getInternalMyVotesUpdateTime ignores
     * the stored time unless the stored user id matches the current user.
     */
    public void setInternalMyVotesUpdateTime(Date internalActiveDataUpdateTime) {
        realmSet$internalMyVotesUpdateTime(internalActiveDataUpdateTime);
    }

    public void setInternalMyVotesUpdateUserId(String userId) {
        realmSet$internalMyVotesUpdateUserId(userId);
    }

    @Override
    public void setInternalUpdateTime(Date internalUpdateTime) {
        realmSet$internalUpdateTime(internalUpdateTime);
    }

    public void setMy_votes(MyVotes my_votes) { realmSet$my_votes(my_votes); }

    public void setParticipant_count(long participant_count) {
        realmSet$participant_count(participant_count);
    }

    public void setPhase(String phase) {
        realmSet$phase(phase);
    }

    public void setPrimary_color(String primary_color) {
        realmSet$primary_color(primary_color);
    }

    public void setPublished(boolean published) {
        realmSet$published(published);
    }

    public void setRatingConfig(RatingConfig ratingConfig) {
        realmSet$ratingConfig(ratingConfig);
    }

    public void setRenew_free_vote(RenewFreeVote renew_free_vote) {
        realmSet$renew_free_vote(renew_free_vote);
    }

    public void setResult_groups(RealmList<ContestResultGroup> result_groups) {
        realmSet$result_groups(result_groups);
    }

    public void setShop_key(String shop_key) {
        realmSet$shop_key(shop_key);
    }

    /**
     * Normalizes the server spelling one_vs_one to SkinType.BATTLE_1VS1 before storing; any other
     * value, including null, is stored as given.
     */
    public void setSkin_type(String skin_type) {
        if ("one_vs_one".equals(skin_type))
            skin_type = BelsatroContestData.SkinType.BATTLE_1VS1;
        realmSet$skin_type(skin_type);
    }

    public void setStar_vote_config(StarVoteConfig star_vote_config) {
        realmSet$star_vote_config(star_vote_config);
    }

    public void setStart(Date start) {
        realmSet$start(start);
    }

    public void setStyle(BelsatroStyle style) {
        realmSet$style(style);
    }

    public void setSurvey(BelsatroSurveyData survey) {
        realmSet$survey(survey);
    }

    public void setText(String text) {
        realmSet$text(text);
    }

    public void setTitle(String title) {
        realmSet$title(title);
    }

    public void setTotal_vote_count(long total_vote_count) {
        realmSet$total_vote_count(total_vote_count);
    }

    public void setUnique_participant_count(long unique_participant_count) {
        realmSet$unique_participant_count(unique_participant_count);
    }

    public void setUnique_voter_count(long unique_voter_count) {
        realmSet$unique_voter_count(unique_voter_count);
    }

    public void setUser(BelsatroUserData user) {
        realmSet$user(user);
    }

    public void setVideo(BelsatroVideoData video) {
        realmSet$video(video);
    }

    public void setVote_button(BelsatroVoteButtonConfigData vote_button) {
        realmSet$vote_button(vote_button);
    }

    /**
     * Merges one contest JSON object into the Realm. It must run inside a write transaction on
     * realm, because it copies nested objects with copyToRealm and may modify an already managed
     * contest. It returns null for a null object or one without contest_key. It returns the stored
     * contest unchanged when RealmModelHelper.isOutdated judges the JSON's updated value older.
     * Otherwise it returns the updated stored contest, or a new unmanaged instance that links to
     * managed children.
     */
    public static BelsatroContestData readSingleContest(Realm realm, JsonObject mainObject, String relationType) {
        if (mainObject == null)
            return null;

        Gson gson = BelsatroRealm.getGsonParser();

        // contest_id wins over id when both keys are present; the resolved id stays null when
        // neither exists.
        JsonElement idElement = mainObject.get("contest_id");
        if(idElement == null) {
            idElement = mainObject.get("id");
        }
        JsonElement keyElement = mainObject.get("contest_key");

        // Without contest_key, getContest could not identify the object, so the whole object is
        // skipped.
        if(keyElement == null) {
            return null;
        }
        String id = null;
        if (idElement != null) {
            id = idElement.getAsString();
        }
        String key = keyElement.getAsString();
        String skinType = null;
        BelsatroContestData newData = null;

        // Looks up by primary key only, so a contest that has no id in the JSON is never matched
        // to a stored one and always gets a new instance.
        BelsatroContestData oldData = RealmModelHelper.findByPrimaryKey(realm, BelsatroContestData.class, id);

        if (oldData != null) {
            //keep the stored contest if the incoming data is older
            boolean isOutdated = RealmModelHelper.isOutdated(oldData, "updated", mainObject);
            if(isOutdated) {
                return oldData;
            }
        }

        // Reusing the stored object means fields absent from this JSON keep their stored values; a
        // new instance starts empty except for id and contest_key.
        if(oldData != null) {
            newData = oldData;
        } else {
            newData = new BelsatroContestData();
            if (id != null) {
                newData.setId(id);
            }
            newData.setContest_key(key);
        }

        // Stamps the time for the kind of data this parse carries, so the matching freshness check
        // knows when it was last fetched. My-votes data also records the current user id that
        // getInternalMyVotesUpdateTime compares against.
        if (BelsatroContestData.DATA_TYPE_ACTIVE.equals(relationType)) {
            newData.setInternalActiveDataUpdateTime(new Date());
        } else if (BelsatroContestData.DATA_TYPE_MY_VOTES.equals(relationType)) {
            newData.setInternalMyVotesUpdateTime(new Date());
            newData.setInternalMyVotesUpdateUserId(BelsatroSettings.getDataStore().getUserId());
        } else {
            newData.setInternalUpdateTime(new Date());
        }

        // Keys not listed below are ignored. Entry order matters only for the skin type, which is
        // collected in the skinType local and applied after the loop.
        for (Map.Entry<String, JsonElement> entry : mainObject.entrySet()) {
            String entryKey = entry.getKey();
            switch(entryKey) {
                case "id":
                case "contest_id":
                    // Fills only a missing id; an id already set from the resolved value or from
                    // the stored object is never replaced.
                    if (newData.getId() == null) {
                        newData.setId(entry.getValue().getAsString());
                    }
                    break;

                case "participants":
                    // Participants are stored through their own reader and are not linked to this
                    // contest object here.
                    BelsatroContestParticipant.readContestParticipants(realm, entry.getValue().getAsJsonArray());
                    break;

                case "result_groups":
                    // Deserializes the whole array with Gson, then tags every sub-group with its
                    // group id and this contest's id before copying each group into the Realm. The
                    // new list replaces any previous groups; this method does not delete the old
                    // group objects.
                    Type type = new TypeToken<List<ContestResultGroup>>() {}.getType();
                    List<ContestResultGroup> resultGroups = gson.fromJson(entry.getValue(), type);
                    RealmList<ContestResultGroup> realmGroups = new RealmList<>();
                    for(ContestResultGroup group : resultGroups) {
                        String groupID = group.getGroup_id();
                        Logger2.logDebug(TAG, "group[%s]: %d", groupID, group.getUnique_voters());
                        for (SubResultGroup subGroup : group.getSub_groups()) {
                            subGroup.setGroup_id(groupID);
                            // id is the value resolved before the loop, so it is null when the
                            // JSON carried neither contest_id nor id.
                            subGroup.setContestID(id);
                            Logger2.logDebug(TAG, "\tsubGroup[%s]color[%S]: %d", subGroup.getSub_group_id(), subGroup.getColor(), subGroup.getUnique_voters());
                        }

                        realmGroups.add(realm.copyToRealm(group));
                    }

                    newData.setResult_groups(realmGroups);
                    break;

                case "total_vote_count":
                    newData.setTotal_vote_count(entry.getValue().getAsLong());
                    break;

                case "unique_voter_count":
                    newData.setUnique_voter_count(entry.getValue().getAsLong());
                    break;

                case "unique_participant_count":
                    newData.setUnique_participant_count(entry.getValue().getAsLong());
                    break;

                case "participant_count":
                    newData.setParticipant_count(entry.getValue().getAsLong());
                    break;

                // Config objects are deserialized by Gson and copied into the Realm with
                // copyToRealm before being linked, so the contest always points at a managed copy.
                case "contest_config":
                    ContestConfig contestConfig = gson.fromJson(entry.getValue(), ContestConfig.class);
                    newData.setContest_config(realm.copyToRealm(contestConfig));
                    break;

                case "skin_config":
                    // skin_config.kind overwrites skinType unconditionally, while the skin_type
                    // case below fills it only when empty, so kind wins in either key order.
                    // Example: skin_type normal followed by a skin_config with kind swipe stores
                    // swipe.
                    JsonObject skinObject = entry.getValue().getAsJsonObject();
                    if (skinObject != null && skinObject.has("kind")) {
                        skinType = skinObject.get("kind").getAsString();
                    }
                    break;

                case "my_votes":
                    // The vote counts here feed getTotal_vote_count, getUnique_voter_count and
                    // every my-votes getter from the next read onward.
                    MyVotes myVotes = gson.fromJson(entry.getValue(), MyVotes.class);
                    newData.setMy_votes(realm.copyToRealm(myVotes));
                    break;

                case "shop_key":
                    newData.setShop_key(entry.getValue().getAsString());
                    break;

                case "star_vote_config":
                    StarVoteConfig starVoteConfig = gson.fromJson(entry.getValue(), StarVoteConfig.class);
                    newData.setStar_vote_config(realm.copyToRealm(starVoteConfig));
                    break;

                case "primary_color":
                    newData.setPrimary_color(entry.getValue().getAsString());
                    break;

                case "free_vote_config":
                    FreeVoteConfig voteConfig = gson.fromJson(entry.getValue(), FreeVoteConfig.class);
                    newData.setFree_vote_config(realm.copyToRealm(voteConfig));
                    break;

                case "contest_type":
                    newData.setContest_type(entry.getValue().getAsString());
                    break;

                case "rating_config":
                    //rating config can be null
                    RatingConfig ratingConfig = RatingConfig.readRatingConfig(realm, entry.getValue().getAsJsonObject());
                    if(ratingConfig != null)
                    {
                        ratingConfig = realm.copyToRealm(ratingConfig);
                    }
                    // Assigned even when null, so a rating_config that yields no config clears a
                    // stored one, and getContestType then falls back to contest_type.
                    newData.setRatingConfig(ratingConfig);
                    break;

                case "custom_data":
                    // Stores the object's JSON text for getCustom_data; getAsJsonObject throws if
                    // the value is not a JSON object.
                    newData.setCustom_data(entry.getValue().getAsJsonObject().toString());
                    break;

                case "end":
                    // An empty string leaves the stored end date unchanged rather than clearing
                    // it.
                    String endStr = entry.getValue().getAsString();
                    if (!TextUtils.isEmpty(endStr)) {
                        newData.setEnd(BelsatroUtil.time().parseServerTime(endStr));
                    }
                    break;

                case "text":
                    newData.setText(entry.getValue().getAsString());
                    break;

                case "user":
                    // User and brand are merged with copyToRealmOrUpdate and assigned only when
                    // the reader returns one, so a null result keeps the previous link.
                    BelsatroUserData userData = BelsatroUserData.readSingleUser(realm, entry.getValue().getAsJsonObject());
                    if (userData != null)
                        newData.setUser(realm.copyToRealmOrUpdate(userData));
                    break;

                case "brand":
                    BelsatroBrandData brandData = BelsatroBrandData.readSingleBrand(realm, entry.getValue().getAsJsonObject());
                    if (brandData != null)
                        newData.setBrand(realm.copyToRealmOrUpdate(brandData));
                    break;

                case "image":
                    // Unlike user and brand, image, style, video, renew_free_vote and survey are
                    // assigned even when their reader returns null, which clears the previous
                    // link.
                    BelsatroImageData imageData = BelsatroImageData.readSingleImage(realm, entry.getValue().getAsJsonObject());
                    if (imageData != null)
                        imageData = realm.copyToRealmOrUpdate(imageData);
                    newData.setImage(imageData);
                    break;

                case "phase":
                    newData.setPhase(entry.getValue().getAsString());
                    break;

                case "start":
                    String startStr = entry.getValue().getAsString();
                    if (!TextUtils.isEmpty(startStr)) {
                        newData.setStart(BelsatroUtil.time().parseServerTime(startStr));
                    }
                    break;

                case "style":
                    BelsatroStyle style = BelsatroStyle.readData(entry.getValue().getAsJsonObject());
                    if (style != null)
                        style = realm.copyToRealm(style);

                    newData.setStyle(style);
                    break;

                case "title":
                    newData.setTitle(entry.getValue().getAsString());
                    break;

                case "video":
                    BelsatroVideoData video = BelsatroVideoData.readSingleVideo(realm, entry.getValue().getAsJsonObject());
                    if (video != null)
                        video = realm.copyToRealmOrUpdate(video);
                    newData.setVideo(video);
                    break;

                case "skin_type":
                    // Top-level skin_type is only a fallback for when skin_config has not supplied
                    // a kind.
                    if(skinType == null)
                        skinType = entry.getValue().getAsString();
                    break;

                case "published":
                    newData.setPublished(entry.getValue().getAsBoolean());
                    break;

                case "created":
                    String cStr = entry.getValue().getAsString();
                    if (!TextUtils.isEmpty(cStr)) {
                        newData.setCreated(BelsatroUtil.time().parseServerTime(cStr));
                    }
                    break;

                case "renew_free_vote":
                    RenewFreeVote renewFreeVote = RenewFreeVote.readData(entry.getValue().getAsJsonObject());
                    if (renewFreeVote != null)
                        renewFreeVote = realm.copyToRealm(renewFreeVote);
                    newData.setRenew_free_vote(renewFreeVote);
                    break;

                case "survey":
                    BelsatroSurveyData surveyData = BelsatroSurveyData.readSurvey(realm, entry.getValue().getAsJsonObject());
                    if (surveyData != null)
                        surveyData = realm.copyToRealmOrUpdate(surveyData);
                    newData.setSurvey(surveyData);
                    break;
            }
        }

        // The skin type is written only for the static relation type. Active and my-votes parses
        // leave the stored value alone, and a static parse without either key stores null.
        if("data_type_static".equals(relationType)) {
            newData.setSkin_type(skinType);
        }

        // Only logged; such a contest is still returned and stored.
        if(newData.getUser() == null && newData.getBrand() == null) {
            Logger2.logDebug(TAG, "Contest with key " + newData.getContest_key() + " has both, null user and null brand!");
        }

        // Set on every parse that passes the outdated check, whatever the relation type.
        newData.setFirebaseDataUpdate(new Date());
        return newData;
    }

    /**
     * Builds a detached contest from JSON without touching any Realm: there is no lookup of a
     * stored copy, no outdated check, and nested objects stay unmanaged. Returns null for a null
     * object or a missing contest_key. It has no cases for participants, user or brand, so those
     * stay unset.
     */
    public static BelsatroContestData readData(JsonObject mainObject, String relationType) {
        if (mainObject == null)
            return null;

        Gson gson = BelsatroRealm.getGsonParser();

        JsonElement idElement = mainObject.get("contest_id");
        if(idElement == null) {
            idElement = mainObject.get("id");
        }
        JsonElement keyElement = mainObject.get("contest_key");

        if(keyElement == null) {
            return null;
        }
        String id = null;
        if (idElement != null) {
            id = idElement.getAsString();
        }
        String key = keyElement.getAsString();
        String skinType = null;
        // Always a fresh instance, so every field absent from the JSON keeps its Java default,
        // such as null, 0 or false.
        BelsatroContestData newData = new BelsatroContestData();

        // The id is set even when null; the loop's id case can then fill it only from the same two
        // keys.
        newData.setId(id);
        newData.setContest_key(key);
        if (BelsatroContestData.DATA_TYPE_ACTIVE.equals(relationType)) {
            newData.setInternalActiveDataUpdateTime(new Date());
        } else if (BelsatroContestData.DATA_TYPE_MY_VOTES.equals(relationType)) {
            newData.setInternalMyVotesUpdateTime(new Date());
            newData.setInternalMyVotesUpdateUserId(BelsatroSettings.getDataStore().getUserId());
        } else {
            newData.setInternalUpdateTime(new Date());
        }

        for (Map.Entry<String, JsonElement> entry : mainObject.entrySet()) {
            String entryKey = entry.getKey();
            switch(entryKey) {
                case "contest_id":
                case "id":
                    if (newData.getId() == null) {
                        newData.setId(entry.getValue().getAsString());
                    }
                    break;

                case "result_groups":
                    Type type = new TypeToken<List<ContestResultGroup>>() {}.getType();
                    List<ContestResultGroup> resultGroups = gson.fromJson(entry.getValue(), type);
                    RealmList<ContestResultGroup> realmGroups = new RealmList<>();
                    for(ContestResultGroup group : resultGroups) {
                        String groupID = group.getGroup_id();
                        Logger2.logDebug("ContestData", "group[%s]: %d", groupID, group.getUnique_voters());
                        for (SubResultGroup subGroup : group.getSub_groups()) {
                            subGroup.setGroup_id(groupID);
                            subGroup.setContestID(id);
                            Logger2.logDebug("ContestData", "\tsubGroup[%s]color[%S]: %d", subGroup.getSub_group_id(), subGroup.getColor(), subGroup.getUnique_voters());
                        }

                        // Groups get the same tagging as in readSingleContest but are added
                        // unmanaged, so the list holds plain objects that no database backs.
                        realmGroups.add(group);
                    }

                    newData.setResult_groups(realmGroups);
                    break;

                case "total_vote_count":
                    newData.setTotal_vote_count(entry.getValue().getAsLong());
                    break;

                case "unique_voter_count":
                    newData.setUnique_voter_count(entry.getValue().getAsLong());
                    break;

                case "unique_participant_count":
                    newData.setUnique_participant_count(entry.getValue().getAsLong());
                    break;

                case "participant_count":
                    newData.setParticipant_count(entry.getValue().getAsLong());
                    break;

                case "contest_config":
                    ContestConfig contestConfig = gson.fromJson(entry.getValue(), ContestConfig.class);
                    newData.setContest_config(contestConfig);
                    break;

                case "skin_config":
                    JsonObject skinObject = entry.getValue().getAsJsonObject();
                    if (skinObject != null && skinObject.has("kind")) {
                        skinType = skinObject.get("kind").getAsString();
                    }
                    break;

                case "my_votes":
                    MyVotes myVotes = gson.fromJson(entry.getValue(), MyVotes.class);
                    newData.setMy_votes(myVotes);
                    break;

                case "shop_key":
                    newData.setShop_key(entry.getValue().getAsString());
                    break;

                case "star_vote_config":
                    StarVoteConfig starVoteConfig = gson.fromJson(entry.getValue(), StarVoteConfig.class);
                    newData.setStar_vote_config(starVoteConfig);
                    break;

                case "primary_color":
                    newData.setPrimary_color(entry.getValue().getAsString());
                    break;

                case "free_vote_config":
                    FreeVoteConfig voteConfig = gson.fromJson(entry.getValue(), FreeVoteConfig.class);
                    newData.setFree_vote_config(voteConfig);
                    break;

                case "contest_type":
                    newData.setContest_type(entry.getValue().getAsString());
                    break;

                case "rating_config":
                    // Uses RatingConfig.readData instead of the Realm reader, so the config stays
                    // detached like every other child here.
                    RatingConfig ratingConfig = RatingConfig.readData(entry.getValue().getAsJsonObject());
                    newData.setRatingConfig(ratingConfig);
                    break;

                case "custom_data":
                    newData.setCustom_data(entry.getValue().getAsJsonObject().toString());
                    break;

                case "end":
                    String endStr = entry.getValue().getAsString();
                    if (!TextUtils.isEmpty(endStr)) {
                        newData.setEnd(BelsatroUtil.time().parseServerTime(endStr));
                    }
                    break;

                case "text":
                    newData.setText(entry.getValue().getAsString());
                    break;

                case "image":
                    // Image, style, video and survey use their detached readData readers,
                    // mirroring the Realm-backed readers in readSingleContest.
                    BelsatroImageData imageData = BelsatroImageData.readData(entry.getValue().getAsJsonObject());
                    newData.setImage(imageData);
                    break;

                case "phase":
                    newData.setPhase(entry.getValue().getAsString());
                    break;

                case "start":
                    String startStr = entry.getValue().getAsString();
                    if (!TextUtils.isEmpty(startStr)) {
                        newData.setStart(BelsatroUtil.time().parseServerTime(startStr));
                    }
                    break;

                case "style":
                    BelsatroStyle style = BelsatroStyle.readData(entry.getValue().getAsJsonObject());
                    newData.setStyle(style);
                    break;

                case "title":
                    newData.setTitle(entry.getValue().getAsString());
                    break;

                case "video":
                    BelsatroVideoData video = BelsatroVideoData.readData(entry.getValue().getAsJsonObject());
                    newData.setVideo(video);
                    break;

                case "skin_type":
                    if(skinType == null)
                        skinType = entry.getValue().getAsString();
                    break;

                case "published":
                    newData.setPublished(entry.getValue().getAsBoolean());
                    break;

                case "created":
                    String cStr = entry.getValue().getAsString();
                    if (!TextUtils.isEmpty(cStr)) {
                        newData.setCreated(BelsatroUtil.time().parseServerTime(cStr));
                    }
                    break;

                case "renew_free_vote":
                    RenewFreeVote renewFreeVote = RenewFreeVote.readData(entry.getValue().getAsJsonObject());
                    newData.setRenew_free_vote(renewFreeVote);
                    break;

                case "survey":
                    newData.setSurvey(BelsatroSurveyData.readData(entry.getValue().getAsJsonObject()));
                    break;
            }
        }

        // Same rule as readSingleContest: only a static parse stores the skin type, after the
        // one_vs_one normalization in setSkin_type.
        if("data_type_static".equals(relationType)) {
            newData.setSkin_type(skinType);
        }

        if(newData.getUser() == null && newData.getBrand() == null) {
            Logger2.logDebug(TAG, "Contest with key " + newData.getContest_key() + " has both, null user and null brand!");
        }

        newData.setFirebaseDataUpdate(new Date());
        return newData;
    }

    /**
     * Lifecycle states; value is the server phase string, and RUNNING.value is what isRunning
     * compares the phase against.
     */
    public enum ContestState {
        RUNNING("running"),
        FINISHED("finished"),
        ANNOUNCED("announced"),
        RUNNING_AND_ANNOUNCED("running_and_announced"),
        ALL("all"),
        SETUP("setup");

        public final String value;

        private ContestState(String value) {
            this.value = value;
        }

        /**
         * Derives the state from isRunning and the dates rather than from the phase alone.
         * Example: phase finished with start tomorrow gives ANNOUNCED. Phase running with end
         * yesterday is not running, and with a past start it gives FINISHED. Not running with no
         * dates also gives FINISHED. The start test comes before the end test, so a future start
         * wins over a past end.
         */
        public static ContestState getContestState(BelsatroContestData contestData) {
            ContestState contestState = ContestState.FINISHED;

            Date now = new Date();
            if (contestData.isRunning()) {
                contestState = ContestState.RUNNING;
            } else if (contestData.getStart() != null && contestData.getStart().after(now)) {
                contestState = ContestState.ANNOUNCED;
            } else if (contestData.getEnd() != null && contestData.getEnd().before(now)) {
                contestState = ContestState.FINISHED;
            }

            return contestState;
        }
    }

    /**
     * vote_visibility values that isVotesHidden understands; any other value leaves votes shown.
     */
    public static class ContestVisibility
    {
        public static final String HIDDEN = "hidden";
        public static final String HIDDEN_UNTIL_END = "hidden_until_end";
        public static final String HIDDEN_UNTIL_VOTE = "hidden_until_vote";
        public static final String SHOW = "show";
    }

    /**
     * Plain field accessors for unmanaged instances. Realm's managed proxy subclass overrides each
     * realmGet$ and realmSet$ method to read and write the database, which is why the public
     * getters and setters call these instead of touching the fields.
     */
    @Override
    public BelsatroBrandData realmGet$brand() {
        return brand;
    }

    @Override
    public ContestConfig realmGet$contest_config() {
        return contest_config;
    }

    @Override
    public String realmGet$contest_key() {
        return contest_key;
    }

    @Override
    public String realmGet$contest_type() {
        return contest_type;
    }

    @Override
    public Date realmGet$created() {
        return created;
    }

    @Override
    public String realmGet$custom_data() {
        return custom_data;
    }

    @Override
    public Date realmGet$end() {
        return end;
    }

    @Override
    public Date realmGet$firebaseDataUpdate() {
        return firebaseDataUpdate;
    }

    @Override
    public Date realmGet$firebaseVoteUpdate() {
        return firebaseVoteUpdate;
    }

    @Override
    public FreeVoteConfig realmGet$free_vote_config() {
        return free_vote_config;
    }

    @Override
    public String realmGet$id() {
        return id;
    }

    @Override
    public BelsatroImageData realmGet$image() {
        return image;
    }

    @Override
    public Date realmGet$internalActiveDataUpdateTime() {
        return internalActiveDataUpdateTime;
    }

    @Override
    public Date realmGet$internalMyVotesUpdateTime() {
        return internalMyVotesUpdateTime;
    }

    @Override
    public String realmGet$internalMyVotesUpdateUserId() {
        return internalMyVotesUpdateUserId;
    }

    @Override
    public Date realmGet$internalUpdateTime() {
        return internalUpdateTime;
    }

    @Override
    public MyVotes realmGet$my_votes() {
        return my_votes;
    }

    @Override
    public long realmGet$participant_count() {
        return participant_count;
    }

    @Override
    public String realmGet$phase() {
        return phase;
    }

    @Override
    public String realmGet$primary_color() {
        return primary_color;
    }

    @Override
    public boolean realmGet$published() {
        return published;
    }

    @Override
    public RatingConfig realmGet$ratingConfig() {
        return ratingConfig;
    }

    @Override
    public RenewFreeVote realmGet$renew_free_vote() {
        return renew_free_vote;
    }

    @Override
    public RealmList realmGet$result_groups() {
        return result_groups;
    }

    @Override
    public String realmGet$shop_key() {
        return shop_key;
    }

    @Override
    public String realmGet$skin_type() {
        return skin_type;
    }

    @Override
    public StarVoteConfig realmGet$star_vote_config() {
        return star_vote_config;
    }

    @Override
    public Date realmGet$start() {
        return start;
    }

    @Override
    public BelsatroStyle realmGet$style() {
        return style;
    }

    @Override
    public BelsatroSurveyData realmGet$survey() {
        return survey;
    }

    @Override
    public String realmGet$text() {
        return text;
    }

    @Override
    public String realmGet$title() {
        return title;
    }

    @Override
    public long realmGet$total_vote_count() {
        return total_vote_count;
    }

    @Override
    public long realmGet$unique_participant_count() {
        return unique_participant_count;
    }

    @Override
    public long realmGet$unique_voter_count() {
        return unique_voter_count;
    }

    @Override
    public BelsatroUserData realmGet$user() {
        return user;
    }

    @Override
    public BelsatroVideoData realmGet$video() {
        return video;
    }

    @Override
    public BelsatroVoteButtonConfigData realmGet$vote_button() {
        return vote_button;
    }

    /**
     * On an unmanaged instance these setters only assign the field. On a managed proxy the
     * override writes to the database, which needs an open write transaction on that object's
     * Realm.
     */
    @Override
    public void realmSet$brand(BelsatroBrandData value) {
        this.brand = value;
    }

    @Override
    public void realmSet$contest_config(ContestConfig value) {
        this.contest_config = value;
    }

    @Override
    public void realmSet$contest_key(String value) {
        this.contest_key = value;
    }

    @Override
    public void realmSet$contest_type(String value) {
        this.contest_type = value;
    }

    @Override
    public void realmSet$created(Date value) {
        this.created = value;
    }

    @Override
    public void realmSet$custom_data(String value) {
        this.custom_data = value;
    }

    @Override
    public void realmSet$end(Date value) {
        this.end = value;
    }

    @Override
    public void realmSet$firebaseDataUpdate(Date value) {
        this.firebaseDataUpdate = value;
    }

    @Override
    public void realmSet$firebaseVoteUpdate(Date value) {
        this.firebaseVoteUpdate = value;
    }

    @Override
    public void realmSet$free_vote_config(FreeVoteConfig value) {
        this.free_vote_config = value;
    }

    @Override
    public void realmSet$id(String value) {
        this.id = value;
    }

    @Override
    public void realmSet$image(BelsatroImageData value) {
        this.image = value;
    }

    @Override
    public void realmSet$internalActiveDataUpdateTime(Date value) {
        this.internalActiveDataUpdateTime = value;
    }

    @Override
    public void realmSet$internalMyVotesUpdateTime(Date value) {
        this.internalMyVotesUpdateTime = value;
    }

    @Override
    public void realmSet$internalMyVotesUpdateUserId(String value) {
        this.internalMyVotesUpdateUserId = value;
    }

    @Override
    public void realmSet$internalUpdateTime(Date value) {
        this.internalUpdateTime = value;
    }

    @Override
    public void realmSet$my_votes(MyVotes value) {
        this.my_votes = value;
    }

    @Override
    public void realmSet$participant_count(long value) {
        this.participant_count = value;
    }

    @Override
    public void realmSet$phase(String value) {
        this.phase = value;
    }

    @Override
    public void realmSet$primary_color(String value) {
        this.primary_color = value;
    }

    @Override
    public void realmSet$published(boolean value) {
        this.published = value;
    }

    @Override
    public void realmSet$ratingConfig(RatingConfig value) {
        this.ratingConfig = value;
    }

    @Override
    public void realmSet$renew_free_vote(RenewFreeVote value) {
        this.renew_free_vote = value;
    }

    @Override
    public void realmSet$result_groups(RealmList value) {
        this.result_groups = value;
    }

    @Override
    public void realmSet$shop_key(String value) {
        this.shop_key = value;
    }

    @Override
    public void realmSet$skin_type(String value) {
        this.skin_type = value;
    }

    @Override
    public void realmSet$star_vote_config(StarVoteConfig value) {
        this.star_vote_config = value;
    }

    @Override
    public void realmSet$start(Date value) {
        this.start = value;
    }

    @Override
    public void realmSet$style(BelsatroStyle value) {
        this.style = value;
    }

    @Override
    public void realmSet$survey(BelsatroSurveyData value) {
        this.survey = value;
    }

    @Override
    public void realmSet$text(String value) {
        this.text = value;
    }

    @Override
    public void realmSet$title(String value) {
        this.title = value;
    }

    @Override
    public void realmSet$total_vote_count(long value) {
        this.total_vote_count = value;
    }

    @Override
    public void realmSet$unique_participant_count(long value) {
        this.unique_participant_count = value;
    }

    @Override
    public void realmSet$unique_voter_count(long value) {
        this.unique_voter_count = value;
    }

    @Override
    public void realmSet$user(BelsatroUserData value) {
        this.user = value;
    }

    @Override
    public void realmSet$video(BelsatroVideoData value) {
        this.video = value;
    }

    @Override
    public void realmSet$vote_button(BelsatroVoteButtonConfigData value) {
        this.vote_button = value;
    }
}
