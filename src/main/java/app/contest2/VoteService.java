/*
 * Keeps a singleton that records free votes, star votes and ratings in Realm at once, queues each
 * unsent change per participant key, and sends it to the server later. Votes pass through
 * castVoteAsync, castVoteInRealm, validateVote and applyVote. applyVote updates the MyVotes
 * counts, creates GivenVote rows, merges the change into a ContestSettings in pendingVotes,
 * notifies listeners and schedules a PendingVoteTask 500 ms later. Ratings pass through
 * submitRating and applyRating, and are sent at once unless the contest requires all ratings, in
 * which case they wait for submitContestRatings. Static helpers decide vote eligibility, renewal
 * timing and participant order, and bind vote views on the main thread. init must run once before
 * getInstance.
 */
package app.contest2;

import com.belsatro.sdk.R;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.content.BelsatroContentClickListener;
import app.core.BelsatroSettings;
import app.log.TaggedLogger;
import app.request.ApiService;
import app.request.AbstractCallbackCommand;
import app.resources2.CacheHelpers;
import app.resources2.StringRes;
import app.vote.PsfVoteRequest;
import app.vote.RatingRequest;

import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestParticipant;
import com.belsatro.sdk.db.realm.model.contest.ContestConfig;
import com.belsatro.sdk.db.realm.model.contest.FreeVoteConfig;
import com.belsatro.sdk.db.realm.model.contest.GivenVote;
import com.belsatro.sdk.db.realm.model.contest.MySubRatingVote;
import com.belsatro.sdk.db.realm.model.contest.MyVotes;
import com.belsatro.sdk.db.realm.model.contest.RatingConfig;
import com.belsatro.sdk.db.realm.model.contest.RenewFreeVote;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import contest.request.FetchParticipantsRequest;

import events.WorkService;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import util.ResultCallback;

/**
 * Keeps local vote and rating state, sends pending votes and ratings, and updates vote views.
 */
public class VoteService extends TaggedLogger{

    /**
     * Receives the contest key when castVoteInRealm or applyRating refuses a user who is not
     * logged in, or who is anonymous in a contest without anonymous voting; with no listener set
     * those calls return silently.
     */
    private StringCallback listener;

    /**
     * Parameter holder for submitVote. showShop starts true and setShowShop returns this, so calls
     * can be chained on the constructor.
     */
    public static class VoteRequest {
        private final String contestKey;
        private final String participantKey;
        private ContestIntCallback voteListener;
        private ContestJsonCallback resultCallback;
        private boolean showShop = true;

        public VoteRequest(String contestKey, String participantKey) {
            this.contestKey = contestKey;
            this.participantKey = participantKey;
        }

        public String getContestKey() {
            return contestKey;
        }

        public ContestJsonCallback getResultCallback() {
            return resultCallback;
        }

        public String getParticipantKey() {
            return participantKey;
        }

        public ContestIntCallback getVoteListener() {
            return voteListener;
        }

        public boolean shouldShowShop() {
            return showShop;
        }

        /**
         * false stops submitVote from opening the shop, both after a vote and on a 449 error.
         */
        public VoteRequest setShowShop(boolean showShop) {
            this.showShop = showShop;
            return this;
        }
    }

    /**
     * Set only by init; getInstance throws until then.
     */
    private static VoteService instance;

    /**
     * Participant keys whose PendingVoteTask has sent a request and awaits its status; run adds
     * the key and sendError removes it. Guarded by locking on the set itself.
     */
    private final Set<String> scheduledKeys = new HashSet<>();
    /**
     * Unsent change per participant key, guarded by locking on the map. getCode holds the contest
     * key and getLabel the participant key. getRank holds the summed free change or the rating
     * value, and getMaxParticipants the summed star change.
     */
    private final Map<String, ContestSettings> pendingVotes = new HashMap<>();
    /**
     * Tasks posted to the handler but not yet run, keyed by participant key. scheduleTask reuses
     * the entry, so a new vote within the delay pushes the send back instead of adding a second
     * send.
     */
    private final Map<String, PendingVoteTask> scheduledTasks = new HashMap<>();
    /**
     * Listener sets keyed by participant key or contest key, as chosen in addListenerForKey.
     * notifyVoteListeners also looks sets up by contest id.
     */
    private final Map<String, Set<ContestIntCallback>> listeners = new HashMap<>();
    /**
     * A no-argument Handler binds to the Looper of the thread that builds it, so init has to run
     * on a thread with a Looper; PendingVoteTask runs on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Callback from the latest submitContestRatings. onPendingVotesEmpty answers it with true once
     * pendingVotes drains, then clears it.
     */
    private ResultCallback<Boolean> pendingCallback;
    /**
     * Cache of contest key to "ratings count as submitted". isVotesSubmitted and
     * submitContestRatings only overwrite entries; queryCanVote and sortParticipants read them.
     */
    private static final Map<String, Boolean> submittedContests = new HashMap<>();

    private VoteService() {
        // Private constructor for singleton pattern
    }

    /**
     * A second call throws, so the Handler and maps are created exactly once.
     */
    public static void init() {
        if (instance != null) {
            throw new IllegalStateException("VoteService already initialized");
        }
        instance = new VoteService();
    }

    public static VoteService getInstance() {
        if (instance == null) {
            throw new IllegalStateException("VoteService not initialized");
        }
        return instance;
    }

    /**
     * Returns the key view of pendingVotes, which follows later puts and removes. The lock covers
     * only the call, not later iteration.
     */
    public Set<String> getPendingParticipantKeys() {
        synchronized (pendingVotes) {
            return pendingVotes.keySet();
        }
    }

    /**
     * With scheduledOnly true, only tasks still waiting on the handler count. With false, keys
     * whose request is in flight count too.
     */
    public boolean hasPendingVote(String participantKey, boolean scheduledOnly) {
        boolean pending;
        synchronized (scheduledTasks) {
            pending = scheduledTasks.containsKey(participantKey);
        }
        if (!scheduledOnly && !pending) {
            synchronized (scheduledKeys) {
                pending = scheduledKeys.contains(participantKey);
            }
        }
        return pending;
    }

    /**
     * Re-reads the contest and tells its contest-level listeners, with no participant and a change
     * of 0.
     */
    public void refreshContest(String contestKey) {
        notifyVoteChange(contestKey, null);
    }

    /**
     * Despite its name, answers whether the contest's votes count as submitted. It uses the cache
     * when present, otherwise it counts in an asynchronous Realm read.
     */
    public void queryCanVote(BelsatroContestData contestData, ResultCallback<Boolean> callback) {
        String contestKey = contestData.getContest_key();

        Boolean isSubmitted = submittedContests.get(contestKey);
        if (isSubmitted != null) {
            callback.onResult(isSubmitted);
            return;
        }

        Set<String> pendingKeys = getPendingParticipantKeys();

        BelsatroRealmHelper.read(realm -> isVotesSubmitted(
                contestKey,
                contestData,
                pendingKeys,
                realm))
                .onResult(callback::onResult)
                .runTransactionAsync();
    }

    /**
     * Any participant with an unsent pending change makes the answer false. Otherwise, with all
     * ratings required, every participant must have voted; if not required, one voted participant
     * is enough. Example: participant_count 5 with 4 voted gives false when all are required and
     * true otherwise.
     */
    private Boolean isVotesSubmitted(String contestKey,
                                     BelsatroContestData contestData,
                                     Set<String> pendingKeys,
                                     Realm realm) {
        RealmResults<BelsatroContestParticipant> participants = BelsatroContestParticipant
                .getContestParticipants(realm, contestKey, null);

        RatingConfig ratingConfig = contestData.getRatingConfig();
        boolean isAllRatingsRequired = ratingConfig != null && ratingConfig.isIs_all_ratings_required();

        boolean hasPendingVotes = false;
        int votedCount = 0;

        for (BelsatroContestParticipant participant : participants) {
            if (pendingKeys.contains(participant.getParticipant_key())) {
                hasPendingVotes = true;
            }
            if (participant.hasVoted()) {
                votedCount++;
            }
        }

        // Returns before caching, so a later query checks again once the pending changes are gone.
        if(hasPendingVotes){
            return false;
        }

        boolean result = isAllRatingsRequired ? votedCount >= contestData.getParticipant_count() : votedCount > 0;

        logDebug("isVotesSubmitted analysis c[%s]: %s", contestKey, result);

        submittedContests.put(contestKey, result);
        return result;
    }

    /**
     * The callback gets false on the main thread when nothing is sent. Otherwise it is stored as
     * pendingCallback and gets true from onPendingVotesEmpty.
     */
    public void submitContestRatingsAsync(BelsatroContestData contestData, ResultCallback<Boolean> callback) {
        String contestKey = contestData.getContest_key();

        // Run the submission logic on a background thread
        WorkService.execute(() -> submitContestRatings(contestKey, contestData, callback));
    }

    /**
     * Collects this contest's pending entries keyed by participant and decides whether to send
     * them. Example: all ratings required, participant_count 3 and 2 pending entries gives nothing
     * sent and false; with 3 pending, all three go out through submitPendingRating.
     */
    private void submitContestRatings(String contestKey, BelsatroContestData contestData, ResultCallback<Boolean> callback) {
        // Collect all pending votes for this contest
        Map<String, ContestSettings> contestVotes = new HashMap<>();
        synchronized (pendingVotes) {
            for (ContestSettings votes : pendingVotes.values()) {
                if (contestKey.equals(votes.getCode())) {
                    contestVotes.put(votes.getLabel(),votes);
                }
            }
        }

        RatingConfig ratingConfig = contestData.getRatingConfig();
        boolean isAllRatingsRequired = ratingConfig != null && ratingConfig.isIs_all_ratings_required();

        boolean shouldSubmitNow = false;

        if (isAllRatingsRequired) {
            // Every participant must be rated first
            if (contestVotes.size() >= contestData.getParticipant_count()) {
                shouldSubmitNow = true;
            }
        } else {
            // Ratings can be submitted right away when not all are required
            shouldSubmitNow = true;
        }

        // Stored before any request starts, so a quick status in onPendingVotesEmpty can find it.
        this.pendingCallback = callback;

        // Cached before the server answers. sortParticipants reads it to switch from
        // running-number order to rating order.
        submittedContests.put(contestKey, shouldSubmitNow);

        if (shouldSubmitNow) {
            for (ContestSettings votes : contestVotes.values()) {
                submitPendingRating(votes);
            }
        }

        logDebug("submitContestRatings() c[%s]: %d isSubmitted: %s", contestKey,contestVotes.size(),shouldSubmitNow);

        // Clearing the field first stops a later drain of pendingVotes from calling this callback
        // with true after it got false.
        if(!shouldSubmitNow){
            this.pendingCallback = null;
            WorkService.runOnMain(()-> callback.onResult(false));
        }
    }

    /**
     * Returns false unless the contest is running. With a free vote config and renewal enabled,
     * canRenewFreeVote decides alone. Otherwise -1 means unlimited, the contest limit is checked
     * first, then the per-participant limit if a participant is given. Example: contest max 3,
     * used 2, per-participant max 1, participant count 1 gives 2<3 but not 1<1, so false.
     */
    public static boolean canVoteFree(BelsatroContestData contestData, BelsatroContestParticipant contestParticipant, Realm realm) {
        boolean canVote = false;

        if (contestData != null && contestData.isRunning()) {
            MyVotes contestMyVotes = contestData.getMy_votes();
            int freeVoteCount = contestMyVotes != null ? contestMyVotes.getFree_count() : 0;
            int localFreeVoteCount = 0;

            if (contestParticipant != null) {
                MyVotes participantMyVotes = contestParticipant.getMy_votes();
                if (participantMyVotes != null) {
                    localFreeVoteCount = participantMyVotes.getFree_count();
                }
            }

            if (contestData.getFree_vote_config() != null
                    && contestData.isRenewEnabled()) {
                // Renewal rules replace the count limits below; the counts read above are then
                // unused.
                return canRenewFreeVote(realm, contestData, contestParticipant);
            } else if (contestData.getMaxFreeVotesInContest() == -1 || freeVoteCount < contestData.getMaxFreeVotesInContest()) {
                if (contestParticipant != null) {
                    canVote = contestData.getMaxFreeVotesPerParticipant() == -1 ||
                            localFreeVoteCount < contestData.getMaxFreeVotesPerParticipant();
                } else {
                    canVote = true;
                }
            }
        }
        return canVote;
    }

    /**
     * Needs a participant. The same two limits are checked against star counts, with -1 meaning
     * unlimited. Example: contest star max -1, per-participant max 2, participant has 1 gives
     * true.
     */
    public static boolean canVoteStar(BelsatroContestData contestData, BelsatroContestParticipant contestParticipant) {
        boolean canVote = false;

        if (contestData != null && contestParticipant != null && contestData.isRunning()) {
            MyVotes contestMyVotes = contestData.getMy_votes();
            int starVoteCount = contestMyVotes != null ? contestMyVotes.getStar_count() : 0;

            MyVotes participantMyVotes = contestParticipant.getMy_votes();
            int localStarVoteCount = participantMyVotes != null ? participantMyVotes.getStar_count() : 0;

            if (contestData.getMaxStarVotesInContest() == -1 || starVoteCount < contestData.getMaxStarVotesInContest()) {
                canVote = contestData.getMaxStarVotesPerParticipant() == -1 ||
                        localStarVoteCount < contestData.getMaxStarVotesPerParticipant();
            }
        }
        return canVote;
    }

    /**
     * A positive cooldown picks the cooldown rule, otherwise the day-interval rule. Both reload
     * the contest by key from the given Realm.
     */
    private static boolean canRenewFreeVote(Realm realm, BelsatroContestData contestData, BelsatroContestParticipant contestParticipant) {
        if (contestData != null && contestData.isRunning()) {
            FreeVoteConfig renewalConfig = contestData.getFree_vote_config();
            RenewFreeVote renewFreeVote = contestData.getRenew_free_vote();

            if (renewalConfig != null && renewFreeVote != null) {
                int cooldown = renewFreeVote.getCooldown();
                if (cooldown > 0) {
                    return canRenewByCooldown(realm, contestData.getContest_key(), contestParticipant != null ? contestParticipant.getParticipant_key() : null);
                } else {
                    return canRenewByDayInterval(realm, contestData.getContest_key(), contestParticipant != null ? contestParticipant.getParticipant_key() : null);
                }
            }
        }
        return false;
    }

    /**
     * With a positive contest-wide free maximum, a vote is allowed only when GivenVote reports no
     * renewal-relevant contest vote, and the participant's relevant votes are under the
     * per-participant maximum. With a zero or negative contest maximum, a participant is needed.
     * Then any of these allows it: an unlimited per-participant limit, no MyVotes, a free count
     * under the limit, or no relevant votes.
     */
    private static boolean canRenewByCooldown(Realm realm, String contestId, String participantKey) {
        BelsatroContestData contestData = BelsatroContestData.getContest(realm, contestId);
        if (contestData == null || contestData.getFree_vote_config()==null || contestData.getRenew_free_vote() == null) {
            return false;
        }

        BelsatroContestParticipant participant = BelsatroContestParticipant.getContestParticipant(realm, participantKey);
        // A missing participant counts as zero relevant votes.
        int relevantParticipantVotes = participant != null ? GivenVote.getRenewRelevantVotesParticipantCooldown(realm, contestData, participant).size() : 0;

        if(contestData.getMaxFreeVotesInContest()>0) {
            return GivenVote.getRenewRelevantVotesContestByCooldown(realm, contestData).size() < 1
                    && (contestData.getMaxFreeVotesPerParticipant() == -1 || relevantParticipantVotes < contestData.getMaxFreeVotesPerParticipant());
        }else{
            if(participant!=null) {
                MyVotes participantMyVotes = participant.getMy_votes();
                return (contestData.getMaxFreeVotesPerParticipant() == -1
                        || participantMyVotes == null
                        || participantMyVotes.getFree_count() < contestData.getMaxFreeVotesPerParticipant()
                        || relevantParticipantVotes < 1);
            }
            return false;
        }
    }

    /**
     * Needs a positive days_between and a renewal time, otherwise false. The branches mirror
     * canRenewByCooldown, using the day-interval queries.
     */
    private static boolean canRenewByDayInterval(Realm realm, String contestId, String participantKey) {
        BelsatroContestData contestData = BelsatroContestData.getContest(realm, contestId);
        if (contestData == null || contestData.getRenew_free_vote()==null) {
            return false;
        }

        RenewFreeVote renewFreeVote = contestData.getRenew_free_vote();
        int daysBetween = renewFreeVote.getDays_between();
        Date timeToRenew = renewFreeVote.getTime();
        if(daysBetween>0 && timeToRenew!=null) {
            RealmResults<GivenVote> results = GivenVote.getRenewRelevantVotesContestByDayInterval(realm, contestData);
            BelsatroContestParticipant participant = BelsatroContestParticipant.getContestParticipant(realm, participantKey);
            int relevantParticipantVotes = participant != null ? GivenVote.getRenewRelevantVotesParticipantDayInterval(realm, contestData, participant).size() : 0;

            if(contestData.getMaxFreeVotesInContest()>0) {
                return results.size() < 1
                        && (contestData.getMaxFreeVotesPerParticipant() == -1
                        || relevantParticipantVotes < contestData.getMaxFreeVotesPerParticipant());
            }else{
                if(participant!=null) {
                    MyVotes participantMyVotes = participant.getMy_votes();
                    // && binds tighter than ||. So this reads: unlimited, or (MyVotes present and
                    // free count under the limit), or no relevant votes. Missing MyVotes therefore
                    // falls through to the relevant-vote check.
                    return contestData.getMaxFreeVotesPerParticipant() == -1
                            || participantMyVotes != null
                            && participantMyVotes.getFree_count() < contestData.getMaxFreeVotesPerParticipant()
                            || relevantParticipantVotes < 1;
                }
                return false;
            }
        }
        return false;
    }

    /**
     * Returns epoch milliseconds, or -1 when nothing is configured or no vote is found. Cooldown:
     * the last result's timestamp plus cooldown, added as milliseconds; 1,000,000 + 60,000 gives
     * 1,060,000. Day interval: the last reset time from RenewFreeVote plus daysBetween days, so 1
     * day adds 86,400,000.
     */
    public static long getNextFreeVoteTime(Realm realm, String contestId, String participantKey) {
        BelsatroContestData contestData = BelsatroContestData.getContest(realm, contestId);
        if (contestData == null || contestData.getFree_vote_config() == null || contestData.getRenew_free_vote()==null) {
            return -1;
        }

        int cooldown = contestData.getRenew_free_vote().getCooldown();
        int daysBetween = contestData.getRenew_free_vote().getDays_between();
        Date timeToRenew = contestData.getRenew_free_vote().getTime();

        if (cooldown > 0) {
            RealmResults<GivenVote> results;
            // A contest-wide maximum uses contest votes. Otherwise only the participant's own
            // votes count, and a missing participant yields -1.
            if(contestData.getMaxFreeVotesInContest()>0){
               results = GivenVote.getRenewRelevantVotesContestByCooldown(realm, contestData);
            }else {
                BelsatroContestParticipant participant = TextUtils.isEmpty(participantKey) ? null : BelsatroContestParticipant.getContestParticipant(realm, participantKey);
                if (participant != null) {
                    results = GivenVote.getRenewRelevantVotesParticipantCooldown(realm, contestData, participant);
                } else {
                    results = null;
                }
            }

            GivenVote lastGivenVote = results!=null && !results.isEmpty() ? results.last() : null;
            if (lastGivenVote != null) {
                Date lastRenewTime = lastGivenVote.getTimestamp();
                return new Date(lastRenewTime.getTime() + cooldown).getTime();
            }
        } else if (daysBetween > 0) {
            if (timeToRenew != null) {
                Date lastPossibleRenewalDate = RenewFreeVote.getLastRenewResetTime(daysBetween, timeToRenew);
                return (lastPossibleRenewalDate.getTime() + TimeUnit.DAYS.toMillis(daysBetween));
            }
        }
        return -1;
    }

    public void setListener(StringCallback listener) {
        this.listener = listener;
    }

    /**
     * Goes through castVoteWithCallbacks, so the vote is taken back rather than added.
     */
    public void castVote(String contestKey, String participantKey) {
        castVoteWithCallbacks(contestKey, participantKey, null, null);
    }

    /**
     * Passes unVote true with shop suggestion on. One free vote is removed, and only if the
     * participant has one.
     */
    public void castVoteWithCallbacks(String contestKey, String participantKey, ContestIntCallback voteListener, ContestJsonCallback callback) {
        castVoteAsync(contestKey, participantKey, voteListener, callback, true, true);
    }

    /**
     * Adds one free vote. The request's showShop decides the shop suggestion.
     */
    public void submitVote(VoteRequest request) {
        castVoteAsync(request.getContestKey(), request.getParticipantKey(), request.getVoteListener(), request.getResultCallback(), false, request.shouldShowShop());
    }

    private void notifyVoteChange(String contestKey, String participantKey) {
        notifyVoteChangeWithListener(contestKey, participantKey, null);
    }

    /**
     * Runs in an asynchronous write transaction. Listeners get unmanaged copies and a change of 0,
     * plus finalIntCallback when given.
     */
    private void notifyVoteChangeWithListener(String contestKey, String participantKey, ContestIntCallback finalIntCallback) {
        BelsatroRealmHelper.transaction(realm ->
                        { notifyParticipantListeners(contestKey, participantKey, finalIntCallback, realm); })
                .runTransactionAsync();
    }

    /**
     * Reaches castStarVoteWithCallbacks, which uses the same path as submitVote with shop
     * suggestion on: canVoteFree must hold and one free vote is added.
     */
    public void castStarVote(String contestKey, String participantKey) {
        castStarVoteWithListener(contestKey, participantKey, null);
    }

    public void castStarVoteWithListener(String contestKey, String participantKey, ContestIntCallback voteListener) {
        castStarVoteWithCallbacks(contestKey, participantKey, voteListener, null);
    }

    /**
     * An empty key means no participant, so only contest listeners and the given callback are
     * told. An unknown contest notifies no one.
     */
    private void notifyParticipantListeners(String contestKey, String participantKey, ContestIntCallback finalIntCallback, Realm realm) {
        BelsatroContestData contestData = BelsatroContestData.getContest(realm, contestKey);

        BelsatroContestParticipant participant = TextUtils.isEmpty(participantKey) ? null : BelsatroContestParticipant.getContestParticipant(realm, participantKey);

        if (contestData != null) {
            notifyVoteListeners(realm, contestData, participant, finalIntCallback, 0, 0);
        }
    }

    /**
     * The Realm work runs off the caller's thread. Callbacks reach the main thread through
     * executeOnUiThread.
     */
    private void castVoteAsync(String contestKey, String participantKey, ContestIntCallback intCallback, ContestJsonCallback jsonCallback, boolean unVote, boolean suggestShop) {
        BelsatroRealmHelper.transaction(realm -> { castVoteInRealm(participantKey, contestKey, jsonCallback, unVote, suggestShop, intCallback, realm); })
                .runTransactionAsync();
    }

    /**
     * Runs inside a Realm transaction. With unVote true, the vote is taken back: validateVote
     * receives false, the participant needs at least one free vote, and applyVote gets a change of
     * -1. With unVote false, canVoteFree must hold and the change is +1. castVote passes true;
     * submitVote and castStarVoteWithCallbacks pass false.
     */
    private void castVoteInRealm(String participantKey, String contestKey, ContestJsonCallback jsonCallback, boolean unVote, boolean suggestShop, ContestIntCallback intCallback, Realm realm) {
        // Both objects are managed and belong to this transaction's Realm; they are copied out
        // before crossing threads.
        BelsatroContestParticipant participant = BelsatroContestParticipant.getContestParticipant(realm, participantKey);
        BelsatroContestData contestData = BelsatroContestData.getContest(realm, contestKey);

        if (participant != null && contestData != null) {
            ContestConfig contestConfig = contestData.getContest_config();
            // The login gate writes nothing. The JSON callback gets a null result, and listener
            // the contest key, only when listener is set.
            if (!CacheHelpers.isLoggedIn() || (contestConfig != null && !contestConfig.isAnonymous_voting() && BelsatroSettings.getDataStore().isAnonymous())) {
                if (listener != null) {
                    notifyResult(realm, contestData, participant, jsonCallback, null);
                    listener.onResult(contestData.getContest_key());
                }
                return;
            }

            logDebug("onVote[%s]: %s", participant.getTitle(), unVote);

            if (!contestData.isRunning()) {
                // 452 with a not-running title means the contest is closed.
                notifyResult(realm, contestData, participant, jsonCallback, createErrorJson(452, BelsatroSettings.getResourceString(R.string.CONTEST_NOT_RUNNING), ""));
                return;
            }

            JSONObject errorJson = validateVote(realm, contestData, participant, !unVote);
            if (errorJson != null) {
                // Removing a vote from a participant with no free votes yields an empty JSONObject
                // with no error_code. That path returns without any callback.
                if (errorJson.has("error_code")) {
                    logInfo("Voting FREE not ok: %s", errorJson.toString());
                    notifyResult(realm, contestData, participant, jsonCallback, errorJson);
                    // 449 means free votes are used up while star votes are allowed. The shop
                    // opens unless the contest has no shop key or uses the "1vs1" skin.
                    if (suggestShop && 449 == errorJson.optInt("error_code")) {
                        if (!TextUtils.isEmpty(contestData.getShop_key()) && !"1vs1".equals(contestData.getSkin_type())) {
                            trackShopClick(contestData, participant);
                        }
                    }
                }
                return;
            }

            applyVote(realm, contestData, participant, unVote ? -1 : 1, 0, intCallback, false);

            // After a successful add, the shop opens when this vote used the last free vote but a
            // star vote is still possible.
            if (suggestShop && !unVote) {
                if (!TextUtils.isEmpty(contestData.getShop_key()) && !VoteService.canVoteFree(contestData, participant, realm) && VoteService.canVoteStar(contestData, participant) && !"1vs1".equals(contestData.getSkin_type())) {
                    trackShopClick(contestData, participant);
                }
            }
        } else {
            if (contestData == null) {
                logInfo("Contest[%s] data is null", contestKey);
            }
            if (participant == null) {
                logInfo("Contest[%s] participant is null", contestKey);
            }
            notifyResult(realm, contestData, participant, jsonCallback, createErrorJson(452, BelsatroSettings.getResourceString(R.string.CONTEST_NOT_RUNNING), ""));
        }
    }

    /**
     * Adds one free vote with shop suggestion on; voteListener gets the change and callback any
     * error.
     */
    public void castStarVoteWithCallbacks(String contestKey, String participantKey, ContestIntCallback voteListener, ContestJsonCallback callback) {
        castVoteAsync(contestKey, participantKey, voteListener, callback, false, true);
    }

    /**
     * Without a rating or a non-empty ratings map, nothing happens and no callback runs. On
     * commit, listeners are refreshed. On error, sendResult runs for the participant.
     */
    public void submitRating(String contestKey, String participantKey, Integer rating, Map ratings, ContestIntCallback intListener, ContestJsonCallback callback) {
        if (rating == null && (ratings == null || ratings.isEmpty())) {
            logDebug("No rating or subRating given");
            return;
        }

        BelsatroRealmHelper.transaction(realm -> { applyRating(contestKey, participantKey, callback, ratings, rating, intListener, realm); })
                .onSuccess(() -> onRatingSuccess(contestKey, participantKey))
                .onError(throwable -> onRatingError(participantKey, throwable))
                .runTransactionAsync();
    }

    /**
     * A non-null ratings map wins over rating, and its values are summed into one value. Example:
     * {"a":3,"b":4} gives 7 and two MySubRatingVote rows. Keys must be Strings and values
     * Integers, or the casts throw ClassCastException. The value goes into free_count and
     * total_count, and the participant is marked voted.
     */
    private void applyRating(String contestKey, String participantKey, ContestJsonCallback callback, Map ratings, Integer rating, ContestIntCallback intListener, Realm realm) {
        BelsatroContestData contestData = BelsatroContestData.getContest(realm, contestKey);
        if (contestData == null) {
            return;
        }

        BelsatroContestParticipant participant = BelsatroContestParticipant.getContestParticipant(realm, participantKey);
        ContestConfig contestConfig = contestData.getContest_config();
        // Same login gate as castVoteInRealm: nothing is written.
        if (!CacheHelpers.isLoggedIn() || (contestConfig != null && !contestConfig.isAnonymous_voting() && BelsatroSettings.getDataStore().isAnonymous())) {
            if (listener != null) {
                notifyResult(realm, contestData, participant, callback, null);
                listener.onResult(contestData.getContest_key());
            }
            return;
        }

        if (participant == null) {
            logWarn("Unable to set Rating for participant[%s]", participantKey);
            return;
        }

        MyVotes myVotes = participant.getMy_votes();

        realm.copyToRealmOrUpdate(contestData);

        if (myVotes == null) {
            myVotes = realm.createObject(MyVotes.class);
        }

        int value;
        // An empty but non-null map still takes this branch, so a given rating is ignored and the
        // value is 0.
        if (ratings != null) {
            RealmList<MySubRatingVote> subRatingVotes = new RealmList<>();
            value = 0;
            for (Object o : ratings.keySet()) {
                String subRatingId = (String) o;
                MySubRatingVote subRatingVote = realm.createObject(MySubRatingVote.class);
                subRatingVote.setSubrating_id(subRatingId);
                Integer val = (Integer) ratings.get(subRatingId);
                // A null sub-rating counts as 0 in both the row and the sum.
                int rank = val != null ? val : 0;
                value += rank;
                subRatingVote.setValue(rank);

                subRatingVotes.add(realm.copyToRealm(subRatingVote));

                logDebug("subRating[%s]: %d", subRatingVote.getSubrating_id(), subRatingVote.getValue());
            }
            myVotes.setSubratings(subRatingVotes);
        } else {
            // rating is non-null here: with ratings null, submitRating only gets this far when
            // rating was given.
            value = rating;
        }

        // Records the rater count seen now, next to the user's own values.
        myVotes.setPreviousUniqueVoterCount(participant.getRawRaterCount());
        myVotes.setFree_count(value);
        myVotes.setTotal_count(value);
        myVotes.setVoted(true);
        participant.setMy_votes(realm.copyToRealm(myVotes));

        realm.copyToRealmOrUpdate(participant);
        ContestSettings settings;
        synchronized (pendingVotes) {
            settings = pendingVotes.get(participantKey);
            if(settings==null) {
                String id = UUID.randomUUID().toString();
                settings = new ContestSettings(id,contestKey, participantKey);
            }

            RatingConfig ratingConfig = contestData.getRatingConfig();
            if(ratingConfig!=null){
                // With all ratings required, the entry waits for submitContestRatings. Otherwise
                // it goes out at once below.
                settings.setEnabled(ratingConfig.isIs_all_ratings_required());
            }
            settings.setRank(value);
            // A rating carries no star change, so any star change from an earlier vote entry is
            // dropped.
            settings.setMaxParticipants(0);
            settings.setExtras(ratings);
            settings.setIntCallback(intListener);
            settings.setJsonCallback(callback);

            JSONObject data = contestData.getCustom_data();
            if (data != null) {
                // PendingVoteTask compares this with "psf"; "backend" is used when custom data
                // lacks "priority".
                settings.setBackendName(data.optString("priority", "backend"));
            }

            pendingVotes.put(participantKey, settings);
        }

        if(!settings.isEnabled()) {
            submitPendingRating(settings);
        }else{
            logDebug("Rating waiting to be submitted p[%s]",participantKey);
        }
    }

    private void onRatingSuccess(String contestKey, String participantKey) {
        logError("rating set!");
        notifyVoteChange(contestKey, participantKey);
    }

    private void onRatingError(String participantKey, Throwable throwable) {
        logInfoThrowable(throwable, "Error setting Rating");
        sendResult(participantKey, null);
    }

    /**
     * A participant key takes precedence over the contest key. Sets are HashSets, so adding the
     * same listener twice keeps one copy.
     */
    public void addListenerForKey(String contestKey, String participantKey, ContestIntCallback voteListener) {
        String listenerKey = participantKey != null ? participantKey : contestKey;
        synchronized (listeners) {
            Set<ContestIntCallback> listenerSet = listeners.get(listenerKey);
            if (listenerSet == null) {
                listenerSet = new HashSet<>();
            }
            listenerSet.add(voteListener);
            listeners.put(listenerKey, listenerSet);
        }
    }

    /**
     * On a background thread, every pending entry of the contest is dropped without sending. Each
     * participant's local rating is reset, and each entry's JSON callback gets a null result.
     */
    public void flushPendingVotesAsync(String contestKey) {
        WorkService.execute(() -> flushPendingVotes(contestKey));
    }

    private void flushPendingVotes(String contestKey) {
        Map<String, ContestSettings> contestVotes = new HashMap<>();
        synchronized (pendingVotes) {
            for (ContestSettings votes : pendingVotes.values()) {
                if (contestKey.equals(votes.getCode())) {
                    contestVotes.put(votes.getLabel(),votes);
                }
            }

            // persistPendingVote only starts an asynchronous transaction, so holding the lock here
            // only covers queueing.
            for (ContestSettings votes : contestVotes.values()) {
                persistPendingVote(votes);
                pendingVotes.remove(votes.getLabel());
            }
        }
    }

    public void removeListener(String contestKey, ContestIntCallback voteListener) {
        removeListenerForKey(contestKey, null, voteListener);
    }

    /**
     * Applies a star change with no free change and isVoteResult true. The pending entry and
     * listeners are updated, but no PendingVoteTask or GivenVote cleanup is scheduled here.
     */
    public void applyStarVote(String contestKey, String participantKey, int starVoteChange) {
        BelsatroRealmHelper.transaction(realm -> { applyStarVoteChange(participantKey, contestKey, starVoteChange, realm); })
                .runTransactionAsync();
    }

    private void applyStarVoteChange(String participantKey, String contestKey, int starVoteChange, Realm realm) {
        BelsatroContestParticipant participant = BelsatroContestParticipant.getContestParticipant(realm, participantKey);
        BelsatroContestData contestData = BelsatroContestData.getContest(realm, contestKey);

        if (participant != null && contestData != null) {
            logDebug("onStarVoteChange[%s]: %s", participant.getTitle(), false);
            applyVote(realm, contestData, participant, 0, starVoteChange, null, true);
        } else {
            if (contestData == null) {
                logInfo("Contest[%s] data is null", contestKey);
            }
            if (participant == null) {
                logInfo("Contest[%s] participant is null", contestKey);
            }
            // Same not-running error as castVoteInRealm, with no JSON callback to deliver it to.
            notifyResult(realm, contestData, participant, null, createErrorJson(452, BelsatroSettings.getResourceString(R.string.CONTEST_NOT_RUNNING), ""));
        }
    }

    /**
     * A participant key takes precedence, matching addListenerForKey; the listener is removed only
     * from that one set.
     */
    public void removeListenerForKey(String contestKey, String participantKey, ContestIntCallback voteListener) {
        String listenerKey = participantKey != null ? participantKey : contestKey;
        synchronized (listeners) {
            Set<ContestIntCallback> listenerSet = listeners.get(listenerKey);
            if (listenerSet != null && listenerSet.remove(voteListener)) {
                listeners.put(listenerKey, listenerSet);
            }
        }
    }

    /**
     * Reads the participant on the calling thread and tints on the main thread. Voted with stars
     * gives the ACTIVE color, voted without stars the default color, and not voted the disabled
     * color.
     */
    public static void updateVoteIcon(final ImageView icon, final BelsatroContestParticipant contestParticipant, final int iconDisabledColor, final int iconDefaultColor) {
        if (icon == null || contestParticipant == null) {
            return;
        }

        final boolean isActive = contestParticipant.hasVoted();
        MyVotes myVotes = contestParticipant.getMy_votes();
        final int starCount = myVotes != null ? myVotes.getStar_count() : 0;

        WorkService.runOnMain(() -> setVoteIconState(isActive, starCount, icon, iconDefaultColor, iconDisabledColor));
    }

    private static void setVoteIconState(boolean isActive, int starCount, ImageView icon, int iconDefaultColor, int iconDisabledColor) {
        if (isActive) {
            if (starCount > 0) {
                BelsatroUtil.image(icon).changeIconTint(ContextCompat.getColor(icon.getContext(), R.color.ACTIVE));
            } else {
                BelsatroUtil.image(icon).changeIconTint(iconDefaultColor);
            }
        } else {
            BelsatroUtil.image(icon).changeIconTint(iconDisabledColor);
        }
        icon.setActivated(isActive);
    }

    /**
     * Skips views that are already animating. A non-visible view pops in from scale 0.2 with a
     * fade over 400 ms. A visible view pulses to 1.3 over 264 ms unless activated is true.
     * Visibility itself is not changed here.
     */
    public static void animateVoteView(View view, Boolean activated) {
        if (BelsatroUtil.view().isAnimating(view)) {
            return;
        }
        if (view.getVisibility() != View.VISIBLE) {
            ObjectAnimator vote_image_anim = ObjectAnimator.ofPropertyValuesHolder(view,
                    PropertyValuesHolder.ofFloat("scaleX", 0.2f, 1.3f, 1.0f),
                    PropertyValuesHolder.ofFloat("scaleY", 0.2f, 1.3f, 1.0f),
                    PropertyValuesHolder.ofFloat("alpha", 0.2f, 1.0f));
            vote_image_anim.setDuration(400);
            vote_image_anim.setInterpolator(new AccelerateDecelerateInterpolator());
            vote_image_anim.start();
        } else if (activated == null || !activated) {
            ObjectAnimator vote_image_anim = ObjectAnimator.ofPropertyValuesHolder(view,
                    PropertyValuesHolder.ofFloat("scaleX", 1.0f, 1.3f, 1.0f),
                    PropertyValuesHolder.ofFloat("scaleY", 1.0f, 1.3f, 1.0f));

            vote_image_anim.setDuration(264);
            vote_image_anim.setInterpolator(new AccelerateDecelerateInterpolator());
            vote_image_anim.start();
        }
    }

    /**
     * Whether the user has given the participant a free vote, one that can be taken back.
     */
    public static boolean hasFreeVote(BelsatroContestData contestData, BelsatroContestParticipant contestParticipant) {
        return contestParticipant != null && contestParticipant.getMy_free_vote_count() > 0;
    }

    /**
     * Free eligibility is read from Realm off the main thread; the callback gets free-or-star on
     * the main thread.
     */
    public static void checkCanVote(BelsatroContestData contestData, BelsatroContestParticipant contestParticipant, ResultCallback<Boolean> callback) {
        WorkService.execute(() -> resolveCanVote(contestData, contestParticipant, callback));
    }

    private static void resolveCanVote(BelsatroContestData contestData, BelsatroContestParticipant contestParticipant, ResultCallback<Boolean> callback) {
        boolean canVote = readCanVoteFree(contestData, contestParticipant) || canVoteStar(contestData, contestParticipant);
        WorkService.runOnMain(() -> invokeCallback(callback, canVote));
    }

    /**
     * A stopped contest hides the view (INVISIBLE) on the main thread. Not being logged in, or
     * being anonymous where anonymous voting is off, leaves the views as they are. Otherwise
     * counts are worked out in the background.
     */
    public static void bindVoteView(View view, ImageView voteImage, TextView voteCount, BelsatroContestData contestData, BelsatroContestParticipant contestParticipant) {

        if (voteImage != null && contestData != null && contestParticipant != null) {
            if (!contestData.isRunning()) {
                WorkService.runOnMain(()->hideView(view));
                return;
            }

            if (!BelsatroSettings.getDataStore().isLoggedIn()) {
                return;
            }
            if (BelsatroSettings.getDataStore().isAnonymous() && contestData.getContest_config() != null && !contestData.getContest_config().isAnonymous_voting()) {
                return;
            }

            WorkService.execute(() -> updateVoteCounts(contestParticipant, contestData, voteImage, voteCount, view));
        }
    }

    private static void updateVoteCounts(BelsatroContestParticipant contestParticipant, BelsatroContestData contestData, ImageView voteImage, TextView voteCount, View view) {
        int freeVoteCount = 0;
        int starVoteCount = 0;

        MyVotes participantVotes = contestParticipant.getMy_votes();
        if (participantVotes != null) {
            freeVoteCount = participantVotes.getFree_count();
            starVoteCount = participantVotes.getStar_count();
        }

        boolean canVoteFreeResult = readCanVoteFree(contestData, contestParticipant);
        boolean canVoteStarResult = canVoteStar(contestData, contestParticipant);

        int maxFreeVotesInContest = contestData.getMaxFreeVotesInContest();
        int maxStarVotesInContest = contestData.getMaxStarVotesInContest();
        int maxFreeVotesPerParticipant = contestData.getMaxFreeVotesPerParticipant();
        int maxStarVotesPerParticipant = contestData.getMaxStarVotesPerParticipant();

        // A positive contest limit gives contest-wide votes left; otherwise it is the
        // per-participant limit minus this participant's count. Example: contest max 0,
        // per-participant max 5, participant has 2 gives 3. Negative limits give negative values;
        // updateVoteViews then shows the unlimited text or nothing.
        int freeVotesLeft = maxFreeVotesInContest > 0 ? maxFreeVotesInContest - contestData.getMyUsedFreeVoteCount() : maxFreeVotesPerParticipant - freeVoteCount;
        int starVotesLeft = maxStarVotesInContest > 0 ? maxStarVotesInContest - contestData.getMyUsedStarVoteCount() : maxStarVotesPerParticipant - starVoteCount;

        // Copies into effectively final locals so the lambda can capture them.
        int finalFreeVoteCount = freeVoteCount;
        int finalStarVoteCount = starVoteCount;
        WorkService.runOnMain(() -> updateVoteViews(
                voteImage,
                canVoteFreeResult,
                voteCount,
                maxFreeVotesPerParticipant,
                maxFreeVotesInContest,
                finalFreeVoteCount,
                freeVotesLeft,
                view,
                canVoteStarResult,
                maxStarVotesPerParticipant,
                maxStarVotesInContest,
                finalStarVoteCount,
                starVotesLeft
        ));
    }

    /**
     * Runs a synchronous Realm read on the calling thread; a null result counts as false.
     */
    private static boolean readCanVoteFree(BelsatroContestData contestData, BelsatroContestParticipant contestParticipant) {
        Boolean value = (Boolean) BelsatroRealmHelper.read(realm -> canVoteInRealm(contestData, contestParticipant, realm))
                .getData();

        if(value==null){
            return false;
        }

        return value;
    }

    private static Boolean canVoteInRealm(BelsatroContestData contestData, BelsatroContestParticipant contestParticipant, Realm realm) {
        return canVoteFree(contestData, contestParticipant, realm);
    }

    /**
     * Free eligibility wins over star. Text: both limits negative shows the unlimited string.
     * Votes left above 0 with a per-participant limit other than 1 shows the number; otherwise the
     * text is blank. Example: per-participant 1 with 1 left shows nothing. Without either right,
     * the count hides, the view fades to alpha 0 and the image is disabled.
     */
    private static void updateVoteViews(ImageView voteImage, boolean canVoteFreeResult, TextView voteCount, int maxFreeVotesPerParticipant, int maxFreeVotesInContest, int localFreeVoteCount, int freeVotesLeft, View view, boolean canVoteStarResult, int maxStarVotesPerParticipant, int maxStarVotesInContest, int localStarVoteCount, int starVotesLeft) {
        voteImage.setEnabled(true);

        if (canVoteFreeResult) {
            voteCount.setVisibility(View.VISIBLE);
            if (maxFreeVotesPerParticipant < 0 && maxFreeVotesInContest < 0) {
                voteCount.setText(R.string.UNLIMITED_VOTES);
            } else if (freeVotesLeft > 0 && maxFreeVotesPerParticipant != 1) {
                BelsatroUtil.text(voteCount).formatNumber(freeVotesLeft);
            } else {
                voteCount.setText(null);
            }
            BelsatroUtil.image(voteImage).changeIconTint(ContextCompat.getColor(voteImage.getContext(), R.color.DEFAULT));
            BelsatroUtil.view(view).changeViewElevation(view.getResources().getDimensionPixelSize(R.dimen.ELEVATION_ENABLED))
                    .changeViewAlpha(1);
        } else if (canVoteStarResult) {
            voteCount.setVisibility(View.VISIBLE);
            if (maxStarVotesPerParticipant < 0 && maxStarVotesInContest < 0) {
                voteCount.setText(R.string.UNLIMITED_VOTES);
            } else if (starVotesLeft > 0 && maxStarVotesPerParticipant != 1) {
                BelsatroUtil.text(voteCount).formatNumber(starVotesLeft);
            } else {
                voteCount.setText(null);
            }
            BelsatroUtil.image(voteImage).changeIconTint(ContextCompat.getColor(voteImage.getContext(), R.color.ACTIVE));
            BelsatroUtil.view(view).changeViewElevation(view.getResources().getDimensionPixelSize(R.dimen.ELEVATION_ENABLED))
                    .changeViewAlpha(1);
        } else {
            // Even when disabled, a participant who got star votes keeps the ACTIVE tint.
            if (localStarVoteCount > 0) {
                BelsatroUtil.image(voteImage).changeIconTint(ContextCompat.getColor(voteImage.getContext(), R.color.ACTIVE));
            } else {
                BelsatroUtil.image(voteImage).changeIconTint(ContextCompat.getColor(voteImage.getContext(), R.color.DEFAULT));
            }
            voteCount.setVisibility(View.GONE);
            BelsatroUtil.view(view).changeViewElevation(view.getResources().getDimensionPixelSize(R.dimen.ELEVATION_DISABLED))
                    .changeViewAlpha(0);
            voteImage.setEnabled(false);
        }
    }

    /**
     * view must be non-null, since its context is read before updateVoteIcon checks for null. The
     * disabled tint is passed as the color int -1.
     */
    public static void setDefaultVoteIcon(ImageView view, BelsatroContestParticipant contestParticipant) {
        updateVoteIcon(view, contestParticipant, -1, ContextCompat.getColor(view.getContext(), R.color.DEFAULT));
    }

    /**
     * Status listener for rating requests; ok is not read. The entry is removed either way. Only
     * when pendingVotes holds nothing, for any contest, are listeners refreshed and
     * pendingCallback answered true.
     */
    private void onPendingVotesEmpty(ContestSettings settings, String contestKey, String participantKey, boolean ok) {
        boolean locked;
        synchronized (pendingVotes) {
            pendingVotes.remove(settings.getLabel());
            locked = pendingVotes.isEmpty();
        }

        if (locked) {
            notifyVoteChangeWithListener(contestKey, participantKey, settings.getIntCallback());

            if(pendingCallback!=null){
                pendingCallback.onResult(true);
                pendingCallback = null;
            }
        }
    }

    /**
     * Error listener for rating requests: the participant's local rating is reset. status is not
     * read.
     */
    private void onRatingSubmitted(ContestSettings settings, int status) {
        persistPendingVote(settings);
    }

    /**
     * The JSON callback gets a null result whether or not the reset committed.
     */
    private void onRatingPersisted(String participantKey, ContestSettings rating, boolean success) {
        sendVoteResult(participantKey, null, rating.getJsonCallback());
    }

    private static void hideView(View view) {
        view.setVisibility(View.INVISIBLE);
    }

    /**
     * isVote true checks canVoteFree: 449 when star votes are allowed, otherwise 450. False
     * needs at least one free vote to take back.
     */
    private JSONObject validateVote(Realm realm, BelsatroContestData contestData, BelsatroContestParticipant contestParticipant, boolean isVote) {
        if (isVote) {
            if (!canVoteFree(contestData, contestParticipant, realm)) {
                logDebug("Not enough free votes to vote[%d]", 1);
                if (contestData.isStarVoteAllowed()) {
                    return createErrorJson(449, BelsatroSettings.getResourceString(R.string.NOT_ENOUGH_VOTES_TITLE), BelsatroSettings.getResourceString(R.string.NOT_ENOUGH_FREE_VOTES));
                } else if (contestData.isRemoveVoteAllowed()) {
                    return createErrorJson(450, BelsatroSettings.getResourceString(R.string.NOT_ENOUGH_VOTES_TITLE), BelsatroSettings.getResourceString(R.string.NO_FREE_VOTES_LEFT));
                } else {
                    return createErrorJson(450, BelsatroSettings.getResourceString(R.string.NOT_ENOUGH_VOTES_TITLE), BelsatroSettings.getResourceString(R.string.NO_FREE_VOTES_LEFT));
                }
            }
        } else {
            // contestParticipant must be non-null here; castVoteInRealm checks that before
            // calling.
            MyVotes myVotes = contestParticipant.getMy_votes();
            if ((myVotes != null ? myVotes.getFree_count() : 0) < 1) {
                logDebug("Not enough free votes on participant to remove");
                return new JSONObject();
            }
        }
        return null;
    }

    /**
     * Counts are clamped at zero. Example: free 2 and star 1 plus one free vote gives 3, 1 and
     * total 4. Taking back the only vote gives 0 and unvoted. The contest's own MyVotes moves by
     * the same changes and is always marked voted. The pending entry adds the change to earlier
     * unsent ones, so two votes and one removal within 500 ms send +1 once.
     */
    private void applyVote(Realm realm, BelsatroContestData contestData, BelsatroContestParticipant contestParticipant, int freeVoteChange, int starVoteChange, ContestIntCallback voteListener, boolean isVoteResult) {
        // Rows exist only for positive changes, and their ids are kept so a failed send can delete
        // them.
        List<String> generatedVotes = createGivenVotes(realm, contestParticipant, freeVoteChange, starVoteChange);
        String contestKey = contestData.getContest_key();
        String participantKey = contestParticipant.getParticipant_key();
        int totalVoteChange = freeVoteChange + starVoteChange;

        int freeVotes = Math.max(contestParticipant.getMy_free_vote_count() + freeVoteChange, 0);
        int starVotes = Math.max(contestParticipant.getMy_star_vote_count() + starVoteChange, 0);

        MyVotes participantVotes = contestParticipant.getMy_votes();
        if (participantVotes == null) {
            participantVotes = realm.createObject(MyVotes.class);
        }

        participantVotes.setPreviousUniqueVoterCount(contestParticipant.getRawRaterCount());
        participantVotes.setFree_count(Math.max(0, freeVotes));
        participantVotes.setStar_count(Math.max(0, starVotes));
        participantVotes.setTotal_count(Math.max(0, freeVotes + starVotes));
        // A vote taken back to none leaves the participant unvoted.
        participantVotes.setVoted(freeVotes + starVotes > 0);

        contestParticipant.setMy_votes(participantVotes);
        realm.copyToRealmOrUpdate(contestParticipant);

        MyVotes contestVotes = contestData.getMy_votes();
        if (contestVotes == null) {
            contestVotes = realm.createObject(MyVotes.class);
        }

        // As for the participant, the stored counts stay the backend's: getTotal_vote_count and
        // getUnique_voter_count add the user's votes while the voter count is the one seen here.
        contestVotes.setPreviousUniqueVoterCount(contestData.getRawUniqueVoterCount());
        contestVotes.setFree_count(Math.max(0, contestVotes.getFree_count() + freeVoteChange));
        contestVotes.setStar_count(Math.max(0, contestVotes.getStar_count() + starVoteChange));
        contestVotes.setTotal_count(Math.max(0, contestVotes.getFree_count() + contestVotes.getStar_count()));
        contestVotes.setVoted(true);

        contestData.setMy_votes(contestVotes);
        contestData.setInternalActiveDataUpdateTime(new Date());

        realm.copyToRealmOrUpdate(contestData);

        synchronized (pendingVotes) {
            ContestSettings settings = pendingVotes.get(participantKey);
            if(settings==null) {
                String id = UUID.randomUUID().toString();
                settings = new ContestSettings(id,contestKey, participantKey);
            }

            RatingConfig ratingConfig = contestData.getRatingConfig();
            if(ratingConfig!=null){
                settings.setEnabled(ratingConfig.isIs_all_ratings_required());
            }
            settings.setRank(settings.getRank()+freeVoteChange);
            settings.setMaxParticipants(settings.getMaxParticipants()+starVoteChange);

            JSONObject data = contestData.getCustom_data();
            if (data != null) {
                settings.setBackendName(data.optString("priority", "backend"));
            }

            pendingVotes.put(participantKey, settings);
        }

        logDebug("onVote[%s] free[%d] star[%d]", participantKey, freeVoteChange, starVoteChange);
        notifyVoteListeners(realm, contestData, contestParticipant, voteListener, freeVoteChange, starVoteChange);

        // Only applyStarVote passes true, and then no send or cleanup is scheduled here.
        if(!isVoteResult){
            scheduleTask(participantKey,()->deleteGivenVotesAsync(generatedVotes));
        }
    }

    /**
     * Deletion runs in its own asynchronous transaction, as the failing request's status arrives
     * outside any Realm transaction.
     */
    private static void deleteGivenVotesAsync(List<String> generatedVotes) {
        BelsatroRealmHelper.transaction(realm->{
            deleteGivenVotes(generatedVotes, realm);
        }).runTransactionAsync();
    }

    private static void deleteGivenVotes(List<String> generatedVotes, Realm realm) {
        GivenVote.removeGivenVotes(realm, generatedVotes);
    }

    /**
     * Managed Realm objects are bound to their thread, so unmanaged copies are made before
     * posting. Listener sets are copied under the lock, then called outside it on the main thread.
     * Participant listeners go first, then contest listeners by id and by key, merged in one set.
     * Every call gets free plus star change as one number.
     */
    private void notifyVoteListeners(Realm realm, BelsatroContestData contestData, BelsatroContestParticipant contestParticipant, ContestIntCallback voteListener, int freeVoteChange, int starVoteChange) {
        final BelsatroContestData unManagedContestData = realm.copyFromRealm(contestData);

        final BelsatroContestParticipant unManagedContestParticipant;
        if (contestParticipant != null) {
            unManagedContestParticipant = realm.copyFromRealm(contestParticipant);
        } else {
            unManagedContestParticipant = null;
        }

        int totalVoteChange = freeVoteChange + starVoteChange;

        final Set<ContestIntCallback> contestListeners = new HashSet<>();
        final Set<ContestIntCallback> participantListeners = new HashSet<>();
        synchronized (listeners) {
            if (unManagedContestParticipant != null) {
                String participantKey = unManagedContestParticipant.getParticipant_key();
                Set<ContestIntCallback> participantKeyListeners = listeners.get(participantKey);
                if (participantKeyListeners != null && !participantKeyListeners.isEmpty()) {
                    participantListeners.addAll(participantKeyListeners);
                }
            }
            Set<ContestIntCallback> contestIdListeners = listeners.get(unManagedContestData.getId());
            if (contestIdListeners != null && !contestIdListeners.isEmpty()) {
                contestListeners.addAll(contestIdListeners);
            }

            Set<ContestIntCallback> contestKeyListeners = listeners.get(unManagedContestData.getContest_key());
            if (contestKeyListeners != null && !contestKeyListeners.isEmpty()) {
                contestListeners.addAll(contestKeyListeners);
            }
        }

        for (ContestIntCallback participantListener : participantListeners) {
            executeOnUiThread(() -> notifyActiveListener(participantListener, unManagedContestData, unManagedContestParticipant, totalVoteChange));
        }

        for (ContestIntCallback listener : contestListeners) {
            executeOnUiThread(() -> notifyPendingListener(listener, unManagedContestData, unManagedContestParticipant, totalVoteChange));
        }

        if (voteListener != null) {
            executeOnUiThread(() -> notifyCompletedListener(voteListener, unManagedContestData, unManagedContestParticipant, totalVoteChange));
        }
    }

    /**
     * Every order is descending. Running number is used when votes are hidden, or when the order
     * type is running number and position is not 1. Without a rating config, vote count is used.
     * With one, running number is kept until ratings are cached as submitted if all are required;
     * otherwise calculateRating decides. Collections.sort is stable, so ties keep the input order.
     */
    public static void sortParticipants(BelsatroContestData contestData, List<BelsatroContestParticipant> participants, int position) {
        if(contestData==null || contestData.getContest_config()==null || participants==null || participants.isEmpty()){
            return;
        }

        ContestConfig contestConfig = contestData.getContest_config();

        String orderType = contestConfig.getParticipant_order();
        if (contestData.isVotesHidden() || (FetchParticipantsRequest.SortOrder.RUNNING_NUMBER.value.equals(orderType) && 1 != position)) {
            Collections.sort(participants, (p1, p2) -> Long.compare(p2.getRunning_number(), p1.getRunning_number()));
        } else {
            RatingConfig ratingConfig = contestData.getRatingConfig();
            if (ratingConfig == null) {
                Collections.sort(participants, (p1, p2) -> Long.compare(p2.getVote_count(), p1.getVote_count()));
            } else {
                Boolean isSubmitted = submittedContests.get(contestData.getContest_key());
                if (ratingConfig.isIs_all_ratings_required() && !Boolean.TRUE.equals(isSubmitted)) {
                    Collections.sort(participants, (p1, p2) -> Long.compare(p2.getRunning_number(), p1.getRunning_number()));
                } else {
                    Collections.sort(participants, (p1, p2) -> {
                        float rating1 = calculateRating(ratingConfig,p1);
                        float rating2 = calculateRating(ratingConfig,p2);
                        return Float.compare(rating2, rating1);
                    });
                }
            }
        }
    }

    public void addListener(String contestKey, ContestIntCallback voteListener) {
        addListenerForKey(contestKey, null, voteListener);
    }

    /**
     * Passes no callback; notifyResult then has nothing to call.
     */
    public void sendResult(String participantKey, JSONObject result) {
        sendVoteResult(participantKey, result, null);
    }

    public void sendVoteResult(String participantKey, JSONObject result, ContestJsonCallback callback) {
        BelsatroRealmHelper.transaction(realm ->
                { notifyRatingResult(participantKey, callback, result, realm); }).runTransactionAsync();
    }

    /**
     * Does nothing unless both contest and participant exist and a callback is given. With a
     * Realm, managed objects are copied out first so the main thread can read them; with null, the
     * objects must already be unmanaged.
     */
    private void notifyResult(Realm realm, BelsatroContestData contestData, BelsatroContestParticipant contestParticipant, ContestJsonCallback callback, JSONObject result) {
        if (contestData == null || contestParticipant == null) {
            return;
        }

        final BelsatroContestData finalContest;
        final BelsatroContestParticipant finalParticipant;
        if (realm != null) {
            if (contestData.isManaged()) {
                finalContest = realm.copyFromRealm(contestData);
            } else {
                finalContest = contestData;
            }

            if (contestParticipant.isManaged()) {
                finalParticipant = realm.copyFromRealm(contestParticipant);
            } else {
                finalParticipant = contestParticipant;
            }
        } else {
            finalContest = contestData;
            finalParticipant = contestParticipant;
        }

        if (callback != null) {
            executeOnUiThread(() -> notifyJsonListener(callback, finalContest, finalParticipant, result));
        }
    }

    /**
     * Average score per rater, scaled from the vote range to the rating range. Example: 40 votes
     * from 10 raters, max votes 10, max rating 5 gives 4 / 10 × 5 = 2.0. Zero raters gives 0. A
     * zero max_votes_per_participant gives Infinity or NaN, since float division does not throw.
     */
    public static float calculateRating(RatingConfig config, BelsatroContestParticipant participant) {
        return participant.getRater_count() > 0 ? ((float) participant.getVote_count() / (float) participant.getRater_count()) / (float) config.getMax_votes_per_participant() * (float) config.getMax_rating() : 0.0f;
    }

    /**
     * One row per unit of net change: free rows (type 0) first, then star rows (type 1). Example:
     * free 1, star 2 gives types 0, 1, 1. A zero or negative total creates none, and free -1 with
     * star 2 gives one type 1 row.
     */
    private List<String> createGivenVotes(Realm realm, BelsatroContestParticipant contestParticipant, int freeVoteChange, int starVoteChange) {
        List<String> newVotes = new ArrayList<>();
        int voteCount = freeVoteChange + starVoteChange;
        for (int i = 0; i < voteCount; i++) {
            int type = i < freeVoteChange ? 0 : 1;
            GivenVote givenVote = new GivenVote();
            String newId = UUID.randomUUID().toString();
            newVotes.add(newId);
            givenVote.setVoteId(newId);
            givenVote.setType(type);
            givenVote.setParticipantKey(contestParticipant.getParticipant_key());
            givenVote.setContestKey(contestParticipant.getContest_key());
            givenVote.setTimestamp(new Date());
            realm.copyToRealmOrUpdate(givenVote);
        }
        return newVotes;
    }

    /**
     * Opens shop content for this contest and participant, as used by castVoteInRealm.
     */
    private void trackShopClick(BelsatroContestData contestData, BelsatroContestParticipant contestParticipant) {
        new BelsatroContentClickListener()
                .setContentType("shop")
                .setShopKey(contestData.getShop_key())
                .setContestKey(contestData.getContest_key())
                .setParticipantKey(contestParticipant.getParticipant_key())
                .openContent();
    }

    /**
     * A JSONException is only logged, so the returned object may lack some of the three fields.
     */
    private JSONObject createErrorJson(int errorCode, String title, String description) {
        JSONObject what = new JSONObject();
        try {
            what.put("error_code", errorCode);
            what.put("title", title);
            what.put("description", description);
        } catch (JSONException e) {
            logInfo("Error creating Error JSON");
        }
        return what;
    }

    private static void invokeCallback(final ResultCallback<Boolean> callback, final boolean result) {
        callback.onResult(result);
    }

    private static void notifyJsonListener(ContestJsonCallback callback, BelsatroContestData finalContest, BelsatroContestParticipant finalParticipant, JSONObject result) {
        callback.onParticipantJson(finalContest, finalParticipant, result);
    }

    private static void notifyCompletedListener(ContestIntCallback voteListener, BelsatroContestData finalContest, BelsatroContestParticipant finalParticipant, int totalVoteChange) {
        voteListener.onParticipantInt(finalContest, finalParticipant, totalVoteChange);
    }

    private static void notifyActiveListener(ContestIntCallback activeListener, BelsatroContestData finalContest, BelsatroContestParticipant finalParticipant, int totalVoteChange) {
        activeListener.onParticipantInt(finalContest, finalParticipant, totalVoteChange);
    }

    private static void notifyPendingListener(ContestIntCallback listener,BelsatroContestData finalContest,BelsatroContestParticipant finalParticipant,int totalVoteChange) {
        listener.onParticipantInt(finalContest, finalParticipant, totalVoteChange);
    }

    /**
     * A 500 ms debounce per key: the earlier post is removed before reposting. An existing task
     * keeps the onDone it was created with.
     */
    private void scheduleTask(String key,Runnable onDone) {
        synchronized (scheduledTasks) {
            PendingVoteTask pendingVoteTask = scheduledTasks.get(key);
            if (pendingVoteTask == null) {
                pendingVoteTask = new PendingVoteTask(key,onDone);
            }
            handler.removeCallbacks(pendingVoteTask);
            handler.postDelayed(pendingVoteTask, 500);
            scheduledTasks.put(key, pendingVoteTask);
        }
    }

    /**
     * The objects are copied here, so notifyResult gets a null Realm and uses them as they are.
     */
    private void notifyRatingResult(String participantKey, ContestJsonCallback callback, JSONObject info, Realm realm) {
        BelsatroContestParticipant contestParticipant = BelsatroContestParticipant.getContestParticipant(realm, participantKey);

        if (contestParticipant != null) {
            BelsatroContestParticipant unManagedContestParticipant = realm.copyFromRealm(contestParticipant);

            BelsatroContestData contestData = BelsatroContestData.getContest(realm, unManagedContestParticipant.getContest_key());

            notifyResult(
                    null,
                    contestData != null ? realm.copyFromRealm(contestData) : contestData,
                    unManagedContestParticipant,
                    callback,
                    info);
        }
    }

    /**
     * Sends rank and extras for the participant. The error listener resets the local rating, and
     * the status listener removes the entry and may answer pendingCallback.
     */
    private void submitPendingRating(ContestSettings settings) {
        final String participantKey = settings.getLabel();
        final String contestKey = settings.getCode();
        AbstractCallbackCommand ratingRequest = new RatingRequest(participantKey, settings.getRank(),settings.getExtras())
                .setErrorListener(status -> onRatingSubmitted(settings, status))
                .setStatusListener(ok -> onPendingVotesEmpty(settings, contestKey, participantKey, ok));
        ApiService.getInstance().execute(ratingRequest);
    }

    private static void executeOnUiThread(Runnable runnable) {
        WorkService.runOnMain(runnable);
    }

    /**
     * Resets the stored rating, then delivers a null result to the entry's JSON callback after the
     * transaction ends.
     */
    private void persistPendingVote(ContestSettings rating) {
        final String participantKey = rating.getLabel();
        BelsatroRealmHelper.transaction(realm ->
                { resetRating(participantKey, realm); })
                .onAfterTransaction(success -> onRatingPersisted(participantKey, rating,success))
                .runTransactionAsync();
    }

    /**
     * Clears the free and total counts, rating value, sub-ratings and voted flag; the star count
     * is left as it is.
     */
    private void resetRating(String participantKey, Realm realm) {
        BelsatroContestParticipant contestParticipant = BelsatroContestParticipant.getContestParticipant(realm, participantKey);

        if (contestParticipant == null) {
            logWarn("Unable to set Rating for participant[%s]", participantKey);
            return;
        }

        MyVotes myVotes = contestParticipant.getMy_votes();
        if (myVotes != null) {
            myVotes.setTotal_count(0);
            myVotes.setFree_count(0);
            myVotes.setRating_value(0);
            myVotes.setSubratings(null);
            myVotes.setVoted(false);

            contestParticipant.setMy_votes(realm.copyToRealm(myVotes));

            realm.copyToRealmOrUpdate(contestParticipant);
        }

        logDebug("resetParticipantRating() p[%s]", participantKey);
    }

    /**
     * Runs on the handler's thread once the debounce ends, sending one participant's summed
     * change.
     */
    private class PendingVoteTask implements Runnable {

        private final String key;
        private final Runnable onDone;
        @Override
        public void run() {
            // Removed first, so a vote arriving during the send schedules a new task instead of
            // reposting this one.
            synchronized (getScheduledTasks()) {
                getScheduledTasks().remove(key);
            }

            ContestSettings votes;
            synchronized (getPendingVotes()) {
                // Taking the entry out means changes made during the send start a new entry. A
                // null entry means something else already sent or flushed it.
                votes = getPendingVotes().remove(key);
            }

            if(votes == null){
                return;
            }

            logError("Performing vote priority[%s] contest[%s] participant[%s] freeChange[%d] starChange[%d]",
                    votes.getBackendName(), votes.getCode(),votes.getLabel(),votes.getRank(),votes.getMaxParticipants());
            synchronized (getPendingKeys()) {
                getPendingKeys().add(key);
            }

            // PSF is used only with no positive star change and backend name "psf"; anything else
            // goes to the backend request with both changes.
            if (votes.getMaxParticipants() <= 0 && "psf".equals(votes.getBackendName())) {
                sendToPsf(votes);
            } else {
                sendToBackend(votes);
            }
        }

        private void sendToPsf(ContestSettings votes) {
            logDebug("sendPendingVoteToPSF");
            PsfVoteRequest voteRequest = new PsfVoteRequest(votes.getName(),
                    votes.getCode(),
                    votes.getLabel(),
                    votes.getRank()) {
                @Override
                public void onStatus(boolean status) {
                    super.onStatus(status);
                    sendError(PendingVoteTask.this, status, votes.getCode());
                }

            };
            ApiService.getInstance().execute(voteRequest);
        }

        private void sendToBackend(ContestSettings votes) {
            logDebug("sendPendingVoteToBackend");
            app.vote.VoteRequest request = new app.vote.VoteRequest(votes.getName(),
                    votes.getLabel(),
                    votes.getRank(),
                    votes.getMaxParticipants()) {
                @Override
                public void onStatus(boolean status) {
                    super.onStatus(status);
                    sendError(PendingVoteTask.this, status, votes.getCode());
                }
            };

            ApiService.getInstance().execute(request);
        }

        /**
         * Runs for both success and failure. On failure, onDone runs; for votes scheduled by
         * applyVote, this deletes the GivenVote rows that vote created. On success the backend's
         * answer is stored, and the listeners get its counts.
         */
        private void sendError(PendingVoteTask pendingVoteTask, boolean success, String contestKey) {
            synchronized (getPendingKeys()) {
                getPendingKeys().remove(pendingVoteTask.key);
            }
            if (!success && pendingVoteTask.onDone != null) {
                pendingVoteTask.onDone.run();
            }
            if (success) {
                notifyVoteChange(contestKey, pendingVoteTask.key);
            }
        }

        private PendingVoteTask(String key,Runnable onDone) {
            this.key = key;
            this.onDone = onDone;
        }
    }

    /**
     * Give PendingVoteTask the live collections; callers lock on the returned object, as the outer
     * class does.
     */
    Set<String> getPendingKeys(){
        return scheduledKeys;
    }
    Map<String, ContestSettings> getPendingVotes(){
        return pendingVotes;
    }
    Map<String, PendingVoteTask> getScheduledTasks(){
        return scheduledTasks;
    }
}
