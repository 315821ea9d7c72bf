/*
 * Handles free votes, vote removal, device star votes and ratings for contest participants, and
 * tells registered listeners about each change. A vote call runs performVoteClick inside an async
 * Realm transaction. That method checks login, contest state and free-vote eligibility, then
 * internalPerformVoteTransaction writes GivenVote rows and counters and merges the change into one
 * PendingVote per participant. A ScheduledVote posted on voteHandler after a 500 ms debounce takes
 * that PendingVote and sends it either through PSF or to the backend. The four maps and sets
 * shared across threads are each guarded by synchronizing on the collection itself. init() must
 * run once before getInstance(); the static helpers decide eligibility and style vote buttons and
 * icons.
 */
package com.belsatro.sdk.service.vote;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;

import com.belsatro.sdk.BelsatroSDK;
import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.OnBelsatroContentClick;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestParticipant;
import com.belsatro.sdk.db.realm.model.contest.ContestConfig;
import com.belsatro.sdk.db.realm.model.contest.FreeVoteConfig;
import com.belsatro.sdk.db.realm.model.contest.GivenVote;
import com.belsatro.sdk.db.realm.model.contest.MySubRatingVote;
import com.belsatro.sdk.db.realm.model.contest.MyVotes;
import com.belsatro.sdk.db.realm.model.contest.RenewFreeVote;
import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.service.log.BelsatroLogService;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.BelsatroApi;
import com.belsatro.sdk.service.web.request.vote.PerformBackendRating;
import com.belsatro.sdk.service.web.request.vote.PerformBackendVote;
import com.belsatro.sdk.service.web.request.vote.PerformPSFVote;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import androidx.core.content.ContextCompat;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton with a private constructor, so instances only come from init().
 */
public class BelsatroVoteService extends BelsatroLogService {

    /**
     * Builder-style options for setVote(VoteOptions); each setter returns this so calls can be
     * chained.
     */
    public static class VoteOptions {
        private final String contestKey;
        private VoteErrorListener errorListener;
        /**
         * Passed on as openShopOnNoFreeVotes; while it stays true, running out of free votes can
         * open the shop.
         */
        private boolean openShop = true;
        private final String participantKey;
        private VoteListener voteListener;

        /**
         * Only the two keys are required; listeners stay null unless set, and the notify helpers
         * skip null listeners.
         */
        public VoteOptions(String contestKey, String participantKey) {
            this.contestKey = contestKey;
            this.participantKey = participantKey;
        }

        public String getContestKey() {
            return contestKey;
        }

        public VoteErrorListener getErrorListener() {
            return errorListener;
        }

        public String getParticipantKey() {
            return participantKey;
        }

        public VoteListener getVoteListener() {
            return voteListener;
        }

        public boolean isOpenShop() {
            return openShop;
        }

        public VoteOptions setErrorListener(VoteErrorListener errorListener) {
            this.errorListener = errorListener;
            return this;
        }

        public VoteOptions setOpenShop(boolean openShop) {
            this.openShop = openShop;
            return this;
        }

        public VoteOptions setVoteListener(VoteListener voteListener) {
            this.voteListener = voteListener;
            return this;
        }
    }

    /**
     * Debounced send task kept per participant key in scheduledVoteRequests. While an instance is
     * still registered it is reused, so rescheduling moves the single delayed post instead of
     * adding another. A reused instance keeps the afterVoteFail runnable it was created with.
     */
    private class ScheduledVote implements Runnable {
        private final Runnable afterVoteFail;
        private final String participantKey;

        private ScheduledVote(String participantKey, Runnable afterVoteFail) {
            this.participantKey = participantKey;
            this.afterVoteFail = afterVoteFail;
        }

        /**
         * Runs after either request type finishes. It drops the participant from pendingResultSet
         * so hasPendingVotes stops reporting an in-flight request, and on failure runs
         * afterVoteFail, which removes the GivenVote rows saved for that vote.
         */
        private void onAfterVoteRequest(boolean success) {
            synchronized (BelsatroVoteService.this.pendingResultSet) {
                BelsatroVoteService.this.pendingResultSet.remove(this.participantKey);
            }
            if (!success) {
                if (this.afterVoteFail != null) {
                    this.afterVoteFail.run();
                }
            }
        }

        /**
         * Sends the uuid, participant key and both free and star changes; super.onAfterRequest
         * runs before the local cleanup.
         */
        private void sendPendingVoteToBackend(PendingVote pendingVote) {
            BelsatroVoteService.this.d("sendPendingVoteToBackend");
            BelsatroApi.getInstance().runCommand(new PerformBackendVote(pendingVote.getUuid(), pendingVote.getParticipantKey(), pendingVote.getFreeVoteChange(), pendingVote.getStarVoteChange()) {
                public void onAfterRequest(boolean success) {
                    super.onAfterRequest(success);
                    ScheduledVote.this.onAfterVoteRequest(success);
                }
            });
        }

        /**
         * The PSF request also carries the contest key but only the free change, which is why the
         * caller routes star changes elsewhere.
         */
        private void sendPendingVoteToPSF(PendingVote pendingVote) {
            BelsatroVoteService.this.d("sendPendingVoteToPSF");
            BelsatroApi.getInstance().runCommand(new PerformPSFVote(pendingVote.getUuid(), pendingVote.getContestKey(), pendingVote.getParticipantKey(), pendingVote.getFreeVoteChange()) {
                public void onAfterRequest(boolean success) {
                    super.onAfterRequest(success);
                    ScheduledVote.this.onAfterVoteRequest(success);
                }
            });
        }

        /**
         * Removes itself from scheduledVoteRequests and takes the PendingVote out of
         * pendingVoteMap first. A vote made while this request is in flight then gets a new
         * PendingVote and a new ScheduledVote instead of changing the one being sent.
         */
        public void run() {
            PendingVote pendingVote;
            synchronized (BelsatroVoteService.this.scheduledVoteRequests) {
                BelsatroVoteService.this.scheduledVoteRequests.remove(this.participantKey);
            }
            synchronized (BelsatroVoteService.this.pendingVoteMap) {
                pendingVote = (PendingVote) BelsatroVoteService.this.pendingVoteMap.remove(this.participantKey);
            }
            // With nothing accumulated for the key, nothing is sent and pendingResultSet is left
            // as it is.
            if (pendingVote != null) {
                BelsatroVoteService.this.i("Performing vote priority[%s] contest[%s] participant[%s] freeChange[%d] starChange[%d]", pendingVote.getPriority(), pendingVote.getContestKey(), pendingVote.getParticipantKey(), Integer.valueOf(pendingVote.getFreeVoteChange()), Integer.valueOf(pendingVote.getStarVoteChange()));
                // Marked in flight before the request starts, so hasPendingVotes(key, false) also
                // covers the time between leaving the schedule and getting the answer.
                synchronized (BelsatroVoteService.this.pendingResultSet) {
                    BelsatroVoteService.this.pendingResultSet.add(this.participantKey);
                }
                // Only votes without star changes may go through PSF
                if (pendingVote.getStarVoteChange() <= 0 && "psf".equals(pendingVote.getPriority())) {
                    sendPendingVoteToPSF(pendingVote);
                } else {
                    // Used for any star change above zero or any priority other than psf; for
                    // example free +1, star +2 with priority psf is sent here with both changes.
                    sendPendingVoteToBackend(pendingVote);
                }
            }
        }
    }

    /**
     * Debounce window in milliseconds; scheduleVoteSending posts with the same value.
     */
    private static final int VOTE_DELAY = 500;
    /**
     * Set only by init(); getInstance() throws while it is null.
     */
    private static BelsatroVoteService instance;
    /**
     * Participant keys whose request has started and has not yet answered.
     */
    private final Set<String> pendingResultSet = new HashSet();
    /**
     * Participant key to the accumulated change that has not been sent yet. Written inside Realm
     * transactions and drained by ScheduledVote.run on the handler's thread.
     */
    private final Map<String, PendingVote> pendingVoteMap = new HashMap();
    /**
     * Participant key to the ScheduledVote currently posted on voteHandler.
     */
    private final Map<String, ScheduledVote> scheduledVoteRequests = new HashMap();
    /**
     * The no-argument Handler binds to the Looper of the thread that builds the service, so init()
     * must run on a thread that has one. Every ScheduledVote runs on that thread.
     */
    private final Handler voteHandler = new Handler();
    /**
     * Keys are whatever callers register: participant keys, contest keys or contest ids.
     * detachNotifyOnVoteChange looks up all three.
     */
    private final Map<String, Set<VoteListener>> voteListenerMap = new HashMap();
    /**
     * When this is null, unauthorized votes and ratings return without any error callback.
     */
    private UnAuthorizedVoteListener unAuthorizedVoteListener;

    private BelsatroVoteService() {
    }

    public static void animateVotes(View view, Boolean OnOff) {
        // Skipping a view that is already animating keeps repeated taps from stacking animators on
        // the same properties.
        if (BelsatroUtil.view().isAnimating(view)) {
            return;
        }
        ObjectAnimator animator;
        // A view that is not visible pops in from 20% scale and alpha. A
        // visible view gets a short pulse unless OnOff is true.
        if (view.getVisibility() != View.VISIBLE) {
            // Animates only scale and alpha; the caller is responsible for making the view
            // visible.
            animator = ObjectAnimator.ofPropertyValuesHolder(view, new PropertyValuesHolder[]{PropertyValuesHolder.ofFloat("scaleX", new float[]{0.2f, 1.3f, 1.0f}), PropertyValuesHolder.ofFloat("scaleY", new float[]{0.2f, 1.3f, 1.0f}), PropertyValuesHolder.ofFloat("alpha", new float[]{0.2f, 1.0f})});
            animator.setDuration(400);
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            animator.start();
        } else if (OnOff == null || !OnOff.booleanValue()) {
            // Pulse from 1.0 up to 1.3 and back over 264 ms; alpha is left untouched.
            animator = ObjectAnimator.ofPropertyValuesHolder(view, new PropertyValuesHolder[]{PropertyValuesHolder.ofFloat("scaleX", new float[]{1.0f, 1.3f, 1.0f}), PropertyValuesHolder.ofFloat("scaleY", new float[]{1.0f, 1.3f, 1.0f})});
            animator.setDuration(264);
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            animator.start();
        }
    }

    /**
     * Short-circuits, so the star check runs only when no free vote is possible.
     */
    public static boolean canGiveAnyVote(@Nullable BelsatroContestData contestData, @Nullable BelsatroContestParticipant contestParticipant) {
        return canGiveFreeVote(contestData, contestParticipant) || canGiveStarVote(contestData, contestParticipant);
    }

    /**
     * Opens a Realm read only to pass a Realm into the three-argument overload, which the renew
     * rules need for querying GivenVote rows.
     */
    public static boolean canGiveFreeVote(@Nullable BelsatroContestData contestData, @Nullable BelsatroContestParticipant contestParticipant) {
        return ((Boolean) BelsatroRealmHelper.read(realm -> {
            return Boolean.valueOf(BelsatroVoteService.canGiveFreeVote(contestData, contestParticipant, realm));
        }).getData()).booleanValue();
    }

    /**
     * Cooldown above zero selects the cooldown rule; otherwise the day-interval rule applies, for
     * example cooldown 0 with days_between 1. Only the keys are passed on, so both helpers load
     * the contest from the given Realm again.
     */
    private static boolean canGiveRenewedFreeVote(@NonNull Realm realm, @Nullable BelsatroContestData contestData, @Nullable BelsatroContestParticipant contestParticipant) {
        if (contestData != null && contestData.isRunning()) {
            FreeVoteConfig freeVoteConfig = contestData.getFree_vote_config();
            RenewFreeVote renewFreeVote = contestData.getRenew_free_vote();
            if (!(freeVoteConfig == null || renewFreeVote == null)) {
                int cooldown = renewFreeVote.getCooldown();
                if (cooldown > 0) {
                    String participantKey = null;
                    if (contestParticipant != null) {
                        participantKey = contestParticipant.getParticipant_key();
                    }
                    return canGiveVoteCooldown(realm, contestData.getContest_key(), participantKey);
                }
                String participantKey = null;
                if (contestParticipant != null) {
                    participantKey = contestParticipant.getParticipant_key();
                }
                return canGiveVoteDayInterval(realm, contestData.getContest_key(), participantKey);
            }
        }
        return false;
    }

    /**
     * A limit of -1 means unlimited and missing MyVotes counts as zero. Unlike free votes, a null
     * participant always yields false. Example: contest limit -1, per-participant limit 2, one
     * star already given: 1 < 2, so true.
     */
    public static boolean canGiveStarVote(@Nullable BelsatroContestData contestData, @Nullable BelsatroContestParticipant contestParticipant) {
        if (contestData == null || contestParticipant == null || !contestData.isRunning()) {
            return false;
        }
        int userContestStarVotes;
        int userParticipantStarVotes;
        MyVotes userContestVotes = contestData.getMy_votes();
        if (userContestVotes != null) {
            userContestStarVotes = userContestVotes.getStar_count();
        } else {
            userContestStarVotes = 0;
        }
        MyVotes userParticipantVotes = contestParticipant.getMy_votes();
        if (userParticipantVotes != null) {
            userParticipantStarVotes = userParticipantVotes.getStar_count();
        } else {
            userParticipantStarVotes = 0;
        }
        if (contestData.getMaxStarVotesInContest() == -1 || userContestStarVotes < contestData.getMaxStarVotesInContest()) {
            if (contestData.getMaxStarVotesPerParticipant() == -1 || userParticipantStarVotes < contestData.getMaxStarVotesPerParticipant()) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * A positive contest-wide free limit switches to a contest rule, in which any relevant vote
     * inside the cooldown window blocks further votes. Otherwise the per-participant rule applies.
     */
    private static boolean canGiveVoteCooldown(@NonNull Realm realm, @NonNull String contestKey, @Nullable String participantKey) {
        BelsatroContestData contestData = BelsatroContestData.getContest(realm, contestKey);
        boolean canGiveVote = false;
        if (contestData == null || contestData.getFree_vote_config() == null || contestData.getRenew_free_vote() == null) {
            return false;
        }
        int maxVoteCountInContest;
        int userVoteCountForParticipant = 0;
        BelsatroContestParticipant participant = BelsatroContestParticipant.getContestParticipant(realm, participantKey);
        if (participant != null) {
            userVoteCountForParticipant = GivenVote.getRenewRelevantVotesParticipantCooldown(realm, contestData, participant).size();
        }
        if (contestData.getMaxFreeVotesInContest() > 0) {
            // Any positive contest limit is treated as one vote per cooldown window; the variable
            // only acts as a flag here.
            maxVoteCountInContest = 1;
        } else {
            maxVoteCountInContest = 0;
        }
        if (maxVoteCountInContest != 0) {
            // Example: one contest vote inside the window returns false whatever the participant's
            // count. With no such vote, the answer depends only on the per-participant limit.
            if (GivenVote.getRenewRelevantVotesContestByCooldown(realm, contestData).size() >= 1 || !(contestData.getMaxFreeVotesPerParticipant() == -1 || userVoteCountForParticipant < contestData.getMaxFreeVotesPerParticipant())) {
                canGiveVote = false;
            } else {
                canGiveVote = true;
            }
            return canGiveVote;
        }
        // The variable is reused to hold the per-participant limit.
        maxVoteCountInContest = contestData.getMaxFreeVotesPerParticipant();
        // Without a participant there is no per-participant count to check, so the answer is no.
        if (participant == null) {
            return false;
        }
        MyVotes contestParticipantVotes = participant.getMy_votes();
        // Any one condition is enough: an unlimited limit, no MyVotes, free_count below the limit,
        // or no relevant vote in the current window. Example: limit 3, free_count 3, no vote in
        // the window gives 0 < 1, so true.
        if (maxVoteCountInContest == -1 || contestParticipantVotes == null || contestParticipantVotes.getFree_count() < contestData.getMaxFreeVotesPerParticipant() || userVoteCountForParticipant < 1) {
            return true;
        }
        return false;
    }

    /**
     * Same structure as canGiveVoteCooldown, but the windows come from the renew reset time and
     * the interval in days. Both days_between > 0 and a reset time are required.
     */
    private static boolean canGiveVoteDayInterval(@NonNull Realm realm, @NonNull String contestKey, @Nullable String participantKey) {
        BelsatroContestData contest = BelsatroContestData.getContest(realm, contestKey);
        boolean canGiveVote = false;
        if (contest == null || contest.getRenew_free_vote() == null) {
            return false;
        }
        RenewFreeVote renewFreeVote = contest.getRenew_free_vote();
        int daysBetweenReset = renewFreeVote.getDays_between();
        Date resetTime = renewFreeVote.getTime();
        if (daysBetweenReset <= 0 || resetTime == null) {
            return false;
        }
        int maxVoteCountInContest;
        RealmResults<GivenVote> givenVotesInResetTime = GivenVote.getRenewRelevantVotesContestByDayInterval(realm, contest);
        int userVoteCountForParticipant = 0;
        BelsatroContestParticipant participant = BelsatroContestParticipant.getContestParticipant(realm, participantKey);
        if (participant != null) {
            userVoteCountForParticipant = GivenVote.getRenewRelevantVotesParticipantDayInterval(realm, contest, participant).size();
        }
        if (contest.getMaxFreeVotesInContest() > 0) {
            maxVoteCountInContest = 1;
        } else {
            maxVoteCountInContest = 0;
        }
        if (maxVoteCountInContest != 0) {
            // Example: any contest-wide vote since the last reset returns false here.
            if (givenVotesInResetTime.size() >= 1 || !(contest.getMaxFreeVotesPerParticipant() == -1 || userVoteCountForParticipant < contest.getMaxFreeVotesPerParticipant())) {
                canGiveVote = false;
            } else {
                canGiveVote = true;
            }
            return canGiveVote;
        }
        maxVoteCountInContest = contest.getMaxFreeVotesPerParticipant();
        if (participant == null) {
            return false;
        }
        MyVotes contestParticipantVotes = participant.getMy_votes();
        // Unlike the cooldown rule, missing MyVotes does not allow a vote on its own; the
        // participant then needs no vote in the current interval.
        if (maxVoteCountInContest == -1 || ((contestParticipantVotes != null && contestParticipantVotes.getFree_count() < contest.getMaxFreeVotesPerParticipant()) || userVoteCountForParticipant < 1)) {
            return true;
        }
        return false;
    }

    /**
     * Copies the managed Realm objects so the callbacks posted to the UI thread get detached
     * objects, since Realm objects are confined to their thread. Listener sets are copied under
     * the lock and called outside it, so a callback that adds or removes listeners does not change
     * the map while it is being iterated.
     */
    private void detachNotifyOnVoteChange(Realm realm, BelsatroContestData contestData, BelsatroContestParticipant contestParticipant, @Nullable VoteListener voteListener, int freeVoteChange, int starVoteChange) {
        BelsatroContestParticipant participantCopy = null;
        if (contestData != null) {
            contestData = (BelsatroContestData) realm.copyFromRealm(contestData);
        } else {
            contestData = null;
        }
        if (contestParticipant != null) {
            participantCopy = (BelsatroContestParticipant) realm.copyFromRealm(contestParticipant);
        }
        final BelsatroContestData finalContestData = contestData;
        final BelsatroContestParticipant finalContestParticipant = participantCopy;
        // Listeners get the sum of both changes; notifyVoteChange passes zeros for a plain
        // refresh.
        final int totalVoteChange = freeVoteChange + starVoteChange;
        Set<VoteListener> contestVoteListeners = new HashSet();
        Set<VoteListener> participantVoteListeners = new HashSet();
        synchronized (this.voteListenerMap) {
            if (finalContestParticipant != null) {
                Set<VoteListener> voteListeners = (Set) this.voteListenerMap.get(finalContestParticipant.getParticipant_key());
                if (voteListeners != null) {
                    if (!voteListeners.isEmpty()) {
                        participantVoteListeners.addAll(voteListeners);
                    }
                }
            }
            // Contest listeners are looked up by both id and contest key. Merging them into one
            // HashSet means a listener registered under both is called once.
            Set<VoteListener> voteListeners2 = (Set) this.voteListenerMap.get(finalContestData.getId());
            if (voteListeners2 != null && !voteListeners2.isEmpty()) {
                contestVoteListeners.addAll(voteListeners2);
            }
            Set<VoteListener> voteListeners3 = (Set) this.voteListenerMap.get(finalContestData.getContest_key());
            if (voteListeners3 != null && !voteListeners3.isEmpty()) {
                contestVoteListeners.addAll(voteListeners3);
            }
        }
        // Posting order is participant listeners, then contest listeners, then the per-call
        // listener. A listener in both the participant and contest sets is called twice.
        for (final VoteListener voteWatcher : participantVoteListeners) {
            BelsatroWorkService.runOnUiThread(new Runnable() {
                public void run() {
                    voteWatcher.onVoteChange(finalContestData, finalContestParticipant, totalVoteChange);
                }
            });
        }
        for (final VoteListener voteWatcher2 : contestVoteListeners) {
            BelsatroWorkService.runOnUiThread(new Runnable() {
                public void run() {
                    voteWatcher2.onVoteChange(finalContestData, finalContestParticipant, totalVoteChange);
                }
            });
        }
        if (voteListener != null) {
            BelsatroWorkService.runOnUiThread(new Runnable() {
                public void run() {
                    voteListener.onVoteChange(finalContestData, finalContestParticipant, totalVoteChange);
                }
            });
        }
    }

    /**
     * Posts nothing unless both the contest and the participant are present and a listener is
     * given. Managed objects are copied only when a Realm is passed; reportVoteFail passes null
     * because it has already copied them.
     */
    private void detachNotifyOnVoteError(Realm realm, @Nullable BelsatroContestData contestData, @Nullable BelsatroContestParticipant participant, @Nullable VoteErrorListener errorListener, @Nullable JSONObject error) {
        if (!(contestData == null || participant == null)) {
            if (realm != null) {
                if (contestData.isManaged()) {
                    contestData = (BelsatroContestData) realm.copyFromRealm(contestData);
                }
                if (participant.isManaged()) {
                    participant = (BelsatroContestParticipant) realm.copyFromRealm(participant);
                }
            }
            final BelsatroContestData finalContestData = contestData;
            final BelsatroContestParticipant finalContestParticipant = participant;
            if (errorListener != null) {
                BelsatroWorkService.runOnUiThread(new Runnable() {
                    public void run() {
                        errorListener.onVoteError(finalContestData, finalContestParticipant, error);
                    }
                });
            }
        }
    }

    /**
     * Returns epoch milliseconds when the next free vote opens, or -1 when the contest, its
     * configs or relevant votes are missing.
     */
    public static long getCooldownEndTime(Realm realm, @NonNull String contestKey, @Nullable String participantKey) {
        BelsatroContestData contestData = BelsatroContestData.getContest(realm, contestKey);
        if (contestData == null || contestData.getFree_vote_config() == null || contestData.getRenew_free_vote() == null) {
            return -1;
        }
        int cooldown = contestData.getRenew_free_vote().getCooldown();
        int daysBetweenResets = contestData.getRenew_free_vote().getDays_between();
        Date oldestResetTime = contestData.getRenew_free_vote().getTime();
        // Cooldown is added to the timestamp of the last result, in the query's own order, as raw
        // milliseconds. Example: a vote at 1,000,000 with cooldown 60,000 gives 1,060,000.
        if (cooldown > 0) {
            RealmResults<GivenVote> givenVotes = null;
            // Contest-wide votes are used when the contest has a positive free limit, the same
            // choice canGiveVoteCooldown makes.
            if (contestData.getMaxFreeVotesInContest() > 0) {
                givenVotes = GivenVote.getRenewRelevantVotesContestByCooldown(realm, contestData);
            } else if (!TextUtils.isEmpty(participantKey)) {
                BelsatroContestParticipant participant = BelsatroContestParticipant.getContestParticipant(realm, participantKey);
                if (participant != null) {
                    givenVotes = GivenVote.getRenewRelevantVotesParticipantCooldown(realm, contestData, participant);
                }
            }
            if (givenVotes != null && !givenVotes.isEmpty()) {
                return new Date(((GivenVote) givenVotes.last()).getTimestamp().getTime() + ((long) cooldown)).getTime();
            }
        } else if (daysBetweenResets > 0 && oldestResetTime != null) {
            // Adds whole days to the last reset; for example days_between 2 adds 172,800,000 ms.
            return RenewFreeVote.getLastRenewResetTime(daysBetweenResets, oldestResetTime).getTime() + TimeUnit.DAYS.toMillis((long) daysBetweenResets);
        }
        return -1;
    }

    public static BelsatroVoteService getInstance() {
        if (instance != null) {
            return instance;
        }
        throw new IllegalStateException("VoteService not initialized");
    }

    /**
     * Applies a star change coming from the device. No backend request is scheduled and no
     * listener is passed, so missing data only produces the warnings.
     */
    private void applyDeviceStarVote(@NonNull String participantKey, @NonNull String contestKey, int starVoteChange, Realm realm) {
        final BelsatroContestParticipant participant = BelsatroContestParticipant.getContestParticipant(realm, participantKey);
        BelsatroContestData contestData = BelsatroContestData.getContest(realm, contestKey);
        if (participant == null || contestData == null) {
            if (contestData == null) {
                w("Contest[%s] data is null", contestKey);
            }
            if (participant == null) {
                w("Contest[%s] participant is null", contestKey);
            }
            detachNotifyOnVoteError(realm, contestData, participant, null, makeErrorJson(452, BelsatroSettings.getString(R.string.belsatro_contest_has_ended), ""));
            return;
        }
        d("onStarVoteChange[%s]: %s", participant.getTitle(), Boolean.valueOf(false));
        // skipBackendRequest is true, so no ScheduledVote is posted and no GivenVote rollback is
        // attached.
        internalPerformVoteTransaction(realm, contestData, participant, 0, starVoteChange, null, true);
    }

    public static void init() {
        if (instance != null) {
            throw new IllegalStateException("VoteService already initialized");
        }
        // The Handler field is created here, so this call fixes the thread that later runs
        // ScheduledVote tasks.
        instance = new BelsatroVoteService();
    }

    private void internalNotifyOnVoteChange(@NonNull final String contestKey, @Nullable final String participantKey) {
        internalNotifyOnVoteChange(contestKey, participantKey, null);
    }

    /**
     * Reads and notifies inside an async transaction; the callbacks reach listeners through
     * runOnUiThread posts.
     */
    private void internalNotifyOnVoteChange(@NonNull final String contestKey, @Nullable final String participantKey, final VoteListener voteListener) {
        BelsatroRealmHelper.transaction(realm -> {
            notifyVoteChange(contestKey, participantKey, voteListener, realm);
        }).runTransactionAsync();
    }

    /**
     * Eligibility checks and counter writes share one async transaction, so both see the same
     * Realm state.
     */
    private void internalOnVoteClick(final String contestKey, final String participantKey, final VoteListener voteListener, final VoteErrorListener errorListener, final boolean unVote, final boolean openShopOnNoFreeVotes) {
        BelsatroRealmHelper.transaction(realm -> {
            performVoteClick(participantKey, contestKey, errorListener, unVote, openShopOnNoFreeVotes, voteListener, realm);
        }).runTransactionAsync();
    }

    /**
     * Must run inside a Realm write transaction, because createObject and copyToRealmOrUpdate need
     * one. It saves GivenVote rows, updates participant and contest counters clamped at zero,
     * merges into the PendingVote, notifies listeners, and, unless skipped, schedules the send.
     */
    private void internalPerformVoteTransaction(Realm realm, BelsatroContestData contestData, BelsatroContestParticipant contestParticipant, int freeVoteChange, int starVoteChange, VoteListener voteListener, boolean skipBackendRequest) {
        // The rows are only created for a positive total. A removal of -1 creates none, so the
        // failure rollback then has nothing to delete.
        List<String> createdVoteIds = saveGivenVote(realm, contestParticipant, freeVoteChange, starVoteChange);
        String contestKey = contestData.getContest_key();
        String participantKey = contestParticipant.getParticipant_key();
        int voteChange = freeVoteChange + starVoteChange;
        // Clamped at zero; for example vote_count 0 with a removal of -1 stays 0.
        contestParticipant.setVote_count(Math.max(((long) voteChange) + contestParticipant.getVote_count(), 0));
        // Example: free 2 with a change of -1 gives 1; total_count becomes 1 plus the star count.
        int newFreeCount = Math.max(contestParticipant.getMy_free_vote_count() + freeVoteChange, 0);
        int newStarCount = Math.max(contestParticipant.getMy_star_vote_count() + starVoteChange, 0);
        MyVotes userParticipantVotes = contestParticipant.getMy_votes();
        if (userParticipantVotes == null) {
            userParticipantVotes = (MyVotes) realm.createObject(MyVotes.class);
        }
        userParticipantVotes.setFree_count(Math.max(0, newFreeCount));
        userParticipantVotes.setStar_count(Math.max(0, newStarCount));
        userParticipantVotes.setTotal_count(Math.max(0, newFreeCount + newStarCount));
        contestParticipant.setMy_votes(userParticipantVotes);
        realm.copyToRealmOrUpdate(contestParticipant);
        contestData.setTotal_vote_count(Math.max(((long) voteChange) + contestData.getTotal_vote_count(), 0));
        MyVotes userVotes = contestData.getMy_votes();
        if (userVotes == null) {
            userVotes = (MyVotes) realm.createObject(MyVotes.class);
        }
        // Checked before the counts change, so a user whose contest total was 0 adds one unique
        // voter whatever the sign of this change.
        if (userVotes.getTotal_count() < 1) {
            contestData.setUnique_voter_count(contestData.getUnique_voter_count() + 1);
        }
        userVotes.setFree_count(Math.max(0, userVotes.getFree_count() + freeVoteChange));
        userVotes.setStar_count(Math.max(0, userVotes.getStar_count() + starVoteChange));
        // The total is rebuilt from the free and star counts already updated above.
        userVotes.setTotal_count(Math.max(0, userVotes.getFree_count() + userVotes.getStar_count()));
        contestData.setMy_votes(userVotes);
        realm.copyToRealmOrUpdate(contestData);
        PendingVote pendingVote;
        // Changes made before the scheduled send share one PendingVote, one uuid and one request.
        synchronized (this.pendingVoteMap) {
            pendingVote = (PendingVote) this.pendingVoteMap.get(participantKey);
            if (pendingVote == null) {
                pendingVote = new PendingVote(UUID.randomUUID().toString(), contestKey, participantKey);
            }
            pendingVote.freeVoteChange(freeVoteChange);
            pendingVote.starVoteChange(starVoteChange);
            JSONObject contestCustomData = contestData.getCustom_data();
            if (contestCustomData != null) {
                // Priority is set only when custom data exists; a missing priority key falls back
                // to backend.
                pendingVote.setPriority(contestCustomData.optString("priority", "backend"));
            }
            this.pendingVoteMap.put(participantKey, pendingVote);
        }
        d("onVote[%s] free[%d] star[%d]", participantKey, Integer.valueOf(freeVoteChange), Integer.valueOf(starVoteChange));
        // Listeners hear the new counts before the request is sent; a later failure is not
        // reported through this path.
        detachNotifyOnVoteChange(realm, contestData, contestParticipant, voteListener, freeVoteChange, starVoteChange);
        if (!skipBackendRequest) {
            final List<String> list = createdVoteIds;
            // On a failed request the locally saved votes are removed again
            scheduleVoteSending(participantKey, new Runnable() {
                public void run() {
                    BelsatroRealmHelper.transaction(realm1 -> {
                        GivenVote.removeGivenVotes(realm1, list);
                    }).runTransactionAsync();
                }
            });
        }
    }

    /**
     * Returns null when allowed. A vote that is not allowed returns error JSON: code 449 when star
     * votes are allowed, which performVoteClick uses to open the shop, and 450 otherwise.
     */
    private JSONObject isFreeVoteOk(Realm realm, BelsatroContestData contestData, BelsatroContestParticipant contestParticipant, boolean isVote) {
        if (isVote) {
            if (!canGiveFreeVote(contestData, contestParticipant, realm)) {
                d("Not enough free votes to vote[%d]", Integer.valueOf(1));
                if (contestData.isStarVoteAllowed()) {
                    return makeErrorJson(449, BelsatroSettings.getString(R.string.belsatro_free_votes), BelsatroSettings.getString(R.string.belsatro_buy_more));
                }
                if (contestData.isRemoveVoteAllowed()) {
                    return makeErrorJson(450, BelsatroSettings.getString(R.string.belsatro_free_votes), BelsatroSettings.getString(R.string.belsatro_unvote));
                }
                return makeErrorJson(450, BelsatroSettings.getString(R.string.belsatro_free_votes), BelsatroSettings.getString(R.string.belsatro_unvote));
            }
        } else {
            // A removal needs at least one free vote on the participant. Otherwise it returns an
            // empty object, which stops the call without reporting an error.
            MyVotes userParticipantVotes = contestParticipant.getMy_votes();
            if ((userParticipantVotes != null ? userParticipantVotes.getFree_count() : 0) < 1) {
                d("Not enough free votes on participant to remove");
                return new JSONObject();
            }
        }
        return null;
    }

    /**
     * Reports the current data with a zero change; the participant stays null when no key is
     * given.
     */
    private void notifyVoteChange(@NonNull String contestKey, @Nullable String participantKey, VoteListener voteListener, Realm realm) {
        BelsatroContestData contestData = BelsatroContestData.getContest(realm, contestKey);
        BelsatroContestParticipant participant = null;
        if (!TextUtils.isEmpty(participantKey)) {
            participant = BelsatroContestParticipant.getContestParticipant(realm, participantKey);
        }
        detachNotifyOnVoteChange(realm, contestData, participant, voteListener, 0, 0);
    }

    /**
     * Steps in order: both records present, user authorized, contest running, free vote allowed,
     * write, then an optional shop opening. Each failing step returns before any write.
     */
    private void performVoteClick(String participantKey, String contestKey, VoteErrorListener errorListener, boolean unVote, boolean openShopOnNoFreeVotes, VoteListener voteListener, Realm realm) {
        BelsatroContestParticipant participant = BelsatroContestParticipant.getContestParticipant(realm, participantKey);
        BelsatroContestData contest = BelsatroContestData.getContest(realm, contestKey);
        if (participant == null || contest == null) {
            if (contest == null) {
                w("Contest[%s] data is null", contestKey);
            }
            if (participant == null) {
                w("Contest[%s] participant is null", contestKey);
            }
            detachNotifyOnVoteError(realm, contest, participant, errorListener, makeErrorJson(452, BelsatroSettings.getString(R.string.belsatro_contest_has_ended), ""));
            return;
        }
        ContestConfig contestConfig = contest.getContest_config();
        // Unauthorized means not logged in, or an anonymous user in a contest whose config forbids
        // anonymous voting.
        if (!BelsatroSDK.isLoggedIn() || (contestConfig != null && !contestConfig.isAnonymous_voting() && BelsatroSettings.user().isAnonymous())) {
            if (this.unAuthorizedVoteListener != null) {
                detachNotifyOnVoteError(realm, contest, participant, errorListener, null);
                this.unAuthorizedVoteListener.onUnAuthorizedVote(contest.getContest_key());
            }
            return;
        }
        d("onVote[%s]: %s", participant.getTitle(), Boolean.valueOf(unVote));
        if (!contest.isRunning()) {
            detachNotifyOnVoteError(realm, contest, participant, errorListener, makeErrorJson(452, BelsatroSettings.getString(R.string.belsatro_contest_has_ended), ""));
            return;
        }
        JSONObject errorJson = isFreeVoteOk(realm, contest, participant, !unVote);
        if (errorJson != null) {
            // The empty object from a failed removal has no error_code, so it returns silently.
            if (errorJson.has("error_code")) {
                w("Voting FREE not ok: %s", errorJson.toString());
                detachNotifyOnVoteError(realm, contest, participant, errorListener, errorJson);
                // The shop opens only for code 449, with a shop key set and a skin other than
                // 1vs1.
                if (openShopOnNoFreeVotes && errorJson != null && 449 == errorJson.optInt("error_code")) {
                    if (!TextUtils.isEmpty(contest.getShop_key()) && !"1vs1".equals(contest.getSkin_type())) {
                        openShop(contest, participant);
                    }
                }
            }
            return;
        }
        int freeVoteCast;
        if (unVote) {
            // A removal takes back exactly one free vote and never touches star votes.
            freeVoteCast = -1;
        } else {
            freeVoteCast = 1;
        }
        internalPerformVoteTransaction(realm, contest, participant, freeVoteCast, 0, voteListener, false);
        // After a successful vote, opens the shop when free votes are now exhausted but a star
        // vote is still possible. Example: a per-participant free limit of 1 reached by this vote,
        // with stars still allowed.
        if (!(!openShopOnNoFreeVotes || unVote || contest == null || TextUtils.isEmpty(contest.getShop_key()) || canGiveFreeVote(contest, participant, realm) || !canGiveStarVote(contest, participant) || "1vs1".equals(contest.getSkin_type()))) {
            openShop(contest, participant);
        }
    }

    /**
     * Returns the object even if a put fails, holding whatever fields were added before the
     * exception.
     */
    private JSONObject makeErrorJson(int errorCode, String title, String description) {
        JSONObject error = new JSONObject();
        try {
            error.put("error_code", errorCode);
            error.put("title", title);
            error.put("description", description);
        } catch (JSONException e) {
            w("Error creating Error JSON");
        }
        return error;
    }

    /**
     * Builds a shop content request carrying the shop, contest and participant keys.
     */
    private void openShop(@NonNull BelsatroContestData contestData, @NonNull BelsatroContestParticipant contestParticipant) {
        new OnBelsatroContentClick().setTarget("shop").setShopKey(contestData.getShop_key()).setContestKey(contestData.getContest_key()).setParticipantKey(contestParticipant.getParticipant_key()).openContent();
    }

    /**
     * Finds the contest through the participant's own contest key; an unknown participant produces
     * no callback.
     */
    private void reportVoteFail(String participantKey, VoteErrorListener errorListener, @Nullable JSONObject error, Realm realm) {
        BelsatroContestData contest = null;
        BelsatroContestParticipant userParticipant = BelsatroContestParticipant.getContestParticipant(realm, participantKey);
        if (userParticipant != null) {
            userParticipant = (BelsatroContestParticipant) realm.copyFromRealm(userParticipant);
            BelsatroContestData contestData = BelsatroContestData.getContest(realm, userParticipant.getContest_key());
            if (contestData != null) {
                contest = (BelsatroContestData) realm.copyFromRealm(contestData);
            }
            detachNotifyOnVoteError(null, contest, userParticipant, errorListener, error);
        }
    }

    /**
     * Replaces the user's previous rating on the participant rather than adding to it. It uses the
     * same authorization rule as voting, and a missing contest returns silently.
     */
    private void applyRating(@NonNull String contestKey, @NonNull String participantKey, VoteErrorListener errorListener, Map<String, Integer> subRatings, Integer ratingValue, VoteListener voteListener, Realm realm) {
        BelsatroContestData contest = BelsatroContestData.getContest(realm, contestKey);
        if (contest == null) {
            return;
        }
        BelsatroContestParticipant participant = BelsatroContestParticipant.getContestParticipant(realm, participantKey);
        ContestConfig contestConfig = contest.getContest_config();
        if (BelsatroSDK.isLoggedIn() && (contestConfig == null || contestConfig.isAnonymous_voting() || !BelsatroSettings.user().isAnonymous())) {
            int previousRating;
            if (participant == null) {
                e("Unable to set Rating for participant[%s]", participantKey);
                return;
            }
            MyVotes userParticipantVotes = participant.getMy_votes();
            realm.copyToRealmOrUpdate(contest);
            if (userParticipantVotes == null) {
                userParticipantVotes = (MyVotes) realm.createObject(MyVotes.class);
            }
            // The previous rating is read from total_count so it can be subtracted below.
            previousRating = userParticipantVotes.getTotal_count();
            int total = 0;
            // Sub-ratings win when both are given: their sum becomes the local total, while
            // ratingValue is still sent to the backend.
            if (subRatings != null) {
                RealmList<MySubRatingVote> newSubrating = new RealmList();
                for (String key : subRatings.keySet()) {
                    MySubRatingVote subRatingData = (MySubRatingVote) realm.createObject(MySubRatingVote.class);
                    subRatingData.setSubrating_id(key);
                    int value = ((Integer) subRatings.get(key)).intValue();
                    total += value;
                    subRatingData.setValue(value);
                    newSubrating.add(realm.copyToRealm(subRatingData));
                    d("subRating[%s]: %d", subRatingData.getSubrating_id(), Integer.valueOf(subRatingData.getValue()));
                }
                userParticipantVotes.setSubratings(newSubrating);
            } else if (ratingValue != null) {
                total = ratingValue.intValue();
            } else {
                w("No sub-ratings or single rating given");
                return;
            }
            // Example: vote_count 40, previous rating 3, sub-ratings 2 and 4 give 40 - 3 + 6 = 43.
            participant.setVote_count((participant.getVote_count() - ((long) previousRating)) + ((long) total));
            userParticipantVotes.setFree_count(total);
            userParticipantVotes.setTotal_count(total);
            participant.setMy_votes((MyVotes) realm.copyToRealm(userParticipantVotes));
            realm.copyToRealmOrUpdate(participant);
            // The request starts inside the transaction lambda. Success notifies listeners
            // including the per-call one; an error rolls back in a new transaction and then
            // reports the failure.
            BelsatroApi.getInstance().runCommand(new PerformBackendRating(participant.getParticipant_key(), participant.getContest_key(), ratingValue, subRatings) {
                // Resets free_count to zero and clears sub-ratings on the participant; vote_count
                // and total_count keep the values written above.
                private void rollbackRating(final String participantKey, Realm realm) {
                    BelsatroContestParticipant participant = BelsatroContestParticipant.getContestParticipant(realm, participantKey);
                    if (participant == null) {
                        e("Unable to set Rating for participant[%s]", participantKey);
                        return;
                    }
                    MyVotes userParticipantVotes = participant.getMy_votes();
                    if (userParticipantVotes != null) {
                        userParticipantVotes.setFree_count(0);
                        userParticipantVotes.setSubratings(null);
                        participant.setMy_votes((MyVotes) realm.copyToRealm(userParticipantVotes));
                        realm.copyToRealmOrUpdate(participant);
                    }
                }

                // Reports through notifyVoteFail with no error JSON.
                private void notifyRatingFailed(String participantKey, VoteErrorListener errorListener, boolean success) {
                    BelsatroVoteService.this.notifyVoteFail(participantKey, null, errorListener);
                }

                public void onSuccess(int responseCode, Response response) {
                    super.onSuccess(responseCode, response);
                    BelsatroVoteService.this.internalNotifyOnVoteChange(contestKey, participantKey, voteListener);
                }

                public void onError(int responseCode, Response response) {
                    super.onError(responseCode, response);
                    BelsatroRealmHelper.transaction(realm1 -> {
                        rollbackRating(participantKey, realm1);
                    }).onAfterTransaction(success -> notifyRatingFailed(participantKey, errorListener, success)).runTransactionAsync();
                }
            });
            return;
        }
        // Only reached when not authorized.
        if (this.unAuthorizedVoteListener != null) {
            detachNotifyOnVoteError(realm, contest, participant, errorListener, null);
            this.unAuthorizedVoteListener.onUnAuthorizedVote(contest.getContest_key());
        }
    }

    /**
     * Creates one GivenVote per unit of the total. Indices below freeVoteChange get type 0 and the
     * rest type 1. Example: free 1, star 2 gives types 0, 1, 1. A total of zero or below creates
     * none.
     */
    private List<String> saveGivenVote(Realm realm, BelsatroContestParticipant contestParticipant, int freeVoteChange, int starVoteChange) {
        List<String> voteIds = new ArrayList();
        int voteType = 0;
        for (int apiVoteCount = 0; apiVoteCount < freeVoteChange + starVoteChange; apiVoteCount++) {
            if (apiVoteCount >= freeVoteChange) {
                voteType = 1;
            }
            GivenVote newVote = new GivenVote();
            String voteId = UUID.randomUUID().toString();
            voteIds.add(voteId);
            newVote.setVoteId(voteId);
            newVote.setType(voteType);
            newVote.setParticipantKey(contestParticipant.getParticipant_key());
            newVote.setContestKey(contestParticipant.getContest_key());
            newVote.setTimestamp(new Date());
            realm.copyToRealmOrUpdate(newVote);
        }
        return voteIds;
    }

    /**
     * Debounces per participant. Example: taps at 0, 200 and 400 ms leave one post, which runs at
     * 900 ms, because removeCallbacks cancels the earlier post before re-posting.
     */
    private void scheduleVoteSending(String participantKey, Runnable afterVoteFail) {
        synchronized (this.scheduledVoteRequests) {
            ScheduledVote scheduledVote = (ScheduledVote) this.scheduledVoteRequests.get(participantKey);
            if (scheduledVote == null) {
                scheduledVote = new ScheduledVote(participantKey, afterVoteFail);
            }
            this.voteHandler.removeCallbacks(scheduledVote);
            this.voteHandler.postDelayed(scheduledVote, 500);
            this.scheduledVoteRequests.put(participantKey, scheduledVote);
        }
    }

    /**
     * Reads the Realm data on the calling thread and posts only the view changes to the UI thread.
     * A stopped contest hides the button. A user who is not logged in, or is anonymous where that
     * is forbidden, gets no change at all.
     */
    public static void setupVoteButton(final View button, final ImageView icon, final TextView voteCount, @Nullable final BelsatroContestData contestData, @Nullable final BelsatroContestParticipant contestParticipant) {
        if (icon != null && contestData != null && contestParticipant != null) {
            if (!contestData.isRunning()) {
                BelsatroWorkService.runOnUiThread(new Runnable() {
                    public void run() {
                        // INVISIBLE, so the button keeps its layout space.
                        button.setVisibility(View.INVISIBLE);
                    }
                });
            } else if (BelsatroSettings.user().isLoggedIn() && !(BelsatroSettings.user().isAnonymous() && contestData.getContest_config() != null && !contestData.getContest_config().isAnonymous_voting())) {
                int userParticipantFreeVotes;
                int userParticipantStarVotes;
                MyVotes userParticipantVotes = contestParticipant.getMy_votes();
                if (userParticipantVotes != null) {
                    userParticipantFreeVotes = userParticipantVotes.getFree_count();
                    userParticipantStarVotes = userParticipantVotes.getStar_count();
                } else {
                    userParticipantFreeVotes = 0;
                    userParticipantStarVotes = 0;
                }
                final boolean canGiveFreeVote = canGiveFreeVote(contestData, contestParticipant);
                final boolean canGiveStarVote = canGiveStarVote(contestData, contestParticipant);
                final int maxContestFreeVotes = contestData.getMaxFreeVotesInContest();
                final int maxContestStarVotes = contestData.getMaxStarVotesInContest();
                final int maxParticipantFreeVotes = contestData.getMaxFreeVotesPerParticipant();
                final int maxParticipantStarVotes = contestData.getMaxStarVotesPerParticipant();
                // The contest-wide limit wins when it is positive. Example: contest limit 10 with
                // 4 used leaves 6; otherwise the per-participant limit minus the participant's
                // count is used.
                final int remainingFreeVotes = maxContestFreeVotes > 0 ? maxContestFreeVotes - contestData.getMyUsedFreeVoteCount() : maxParticipantFreeVotes - userParticipantFreeVotes;
                final int remainingStarVotes = maxContestStarVotes > 0 ? maxContestStarVotes - contestData.getMyUsedStarVoteCount() : maxParticipantStarVotes - userParticipantStarVotes;
                BelsatroWorkService.runOnUiThread(new Runnable() {
                    public void run() {
                        icon.setEnabled(true);
                        if (canGiveFreeVote) {
                            voteCount.setVisibility(View.VISIBLE);
                            // Both limits negative means unlimited. This is checked before the
                            // remaining count, which is negative in that case.
                            if (maxParticipantFreeVotes < 0 && maxContestFreeVotes < 0) {
                                voteCount.setText(R.string.belsatro_infinity_symbol);
                            } else if (remainingFreeVotes <= 0 || maxParticipantFreeVotes == 1) {
                                voteCount.setText(null);
                            } else {
                                BelsatroUtil.text(voteCount).formatNumber(remainingFreeVotes);
                            }
                            BelsatroUtil.image(icon).changeIconTint(Integer.valueOf(ContextCompat.getColor(icon.getContext(), R.color.belsatro_primary_dark)));
                            BelsatroUtil.view(button).changeViewElevation(button.getResources().getDimensionPixelSize(R.dimen.margin_half)).changeViewAlpha(1.0f);
                            return;
                        }
                        if (canGiveStarVote) {
                            voteCount.setVisibility(View.VISIBLE);
                            if (maxParticipantStarVotes < 0 && maxContestStarVotes < 0) {
                                voteCount.setText(R.string.belsatro_infinity_symbol);
                            } else if (remainingStarVotes <= 0 || maxParticipantStarVotes == 1) {
                                voteCount.setText(null);
                            } else {
                                BelsatroUtil.text(voteCount).formatNumber(remainingStarVotes);
                            }
                            BelsatroUtil.image(icon).changeIconTint(Integer.valueOf(ContextCompat.getColor(icon.getContext(), R.color.belsatro_gold)));
                            BelsatroUtil.view(button).changeViewElevation(button.getResources().getDimensionPixelSize(R.dimen.margin_half)).changeViewAlpha(1.0f);
                            return;
                        }
                        // No vote is possible. The icon is gold if stars were given, the count is
                        // hidden, the button is made transparent and the icon
                        // disabled.
                        if (userParticipantStarVotes > 0) {
                            BelsatroUtil.image(icon).changeIconTint(Integer.valueOf(ContextCompat.getColor(icon.getContext(), R.color.belsatro_gold)));
                        } else {
                            BelsatroUtil.image(icon).changeIconTint(Integer.valueOf(ContextCompat.getColor(icon.getContext(), R.color.belsatro_primary_dark)));
                        }
                        voteCount.setVisibility(View.GONE);
                        BelsatroUtil.view(button).changeViewElevation(button.getResources().getDimensionPixelSize(R.dimen.margin_one)).changeViewAlpha(0.0f);
                        icon.setEnabled(false);
                    }
                });
            }
        }
    }

    /**
     * Uses -1 as the idle tint and the primary dark color as the active tint.
     */
    public static void setupVoteIcon(ImageView icon, BelsatroContestParticipant contestParticipant) {
        setupVoteIcon(icon, contestParticipant, -1, ContextCompat.getColor(icon.getContext(), R.color.belsatro_primary_dark));
    }

    /**
     * Values are read before posting, so the Realm object is not used on the UI thread. Voted with
     * stars gives gold, voted without stars gives activeColor, not voted gives idleColor; the
     * activated state follows hasVoted.
     */
    public static void setupVoteIcon(final ImageView votesIcon, @Nullable BelsatroContestParticipant contestParticipant, int idleColor, int activeColor) {
        if (votesIcon != null && contestParticipant != null) {
            final boolean hasVoted = contestParticipant.hasVoted();
            MyVotes userParticipantVotes = contestParticipant.getMy_votes();
            final int userParticipantStarVotes = userParticipantVotes != null ? userParticipantVotes.getStar_count() : 0;
            BelsatroWorkService.runOnUiThread(new Runnable() {
                public void run() {
                    if (hasVoted) {
                        if (userParticipantStarVotes > 0) {
                            BelsatroUtil.image(votesIcon).changeIconTint(Integer.valueOf(ContextCompat.getColor(votesIcon.getContext(), R.color.belsatro_gold)));
                        } else {
                            BelsatroUtil.image(votesIcon).changeIconTint(Integer.valueOf(activeColor));
                        }
                    } else {
                        BelsatroUtil.image(votesIcon).changeIconTint(Integer.valueOf(idleColor));
                    }
                    votesIcon.setActivated(hasVoted);
                }
            });
        }
    }

    /**
     * Called when the local rating transaction fails; no listener and no error JSON are passed on.
     */
    private void onRatingError(String participantKey, Throwable throwable) {
        w(throwable, "Error setting Rating");
        notifyVoteFail(participantKey, null);
    }

    /**
     * Runs after the local transaction commits, whatever the backend answers. With a backend
     * success, listeners are notified twice, once here without the per-call listener.
     */
    private void onRatingSet(String contestKey, String participantKey) {
        i("rating set!");
        internalNotifyOnVoteChange(contestKey, participantKey);
    }

    public void addContestListener(@NonNull String contestKey, VoteListener listener) {
        addVoteListener(contestKey, null, listener);
    }

    /**
     * A participant key, when given, replaces the contest key as the map key. The HashSet ignores
     * duplicate registrations.
     */
    public void addVoteListener(@NonNull String contestKey, @Nullable String participantKey, VoteListener listener) {
        if (participantKey != null) {
            contestKey = participantKey;
        }
        synchronized (this.voteListenerMap) {
            Set<VoteListener> voteListeners = (Set) this.voteListenerMap.get(contestKey);
            if (voteListeners == null) {
                voteListeners = new HashSet();
            }
            voteListeners.add(listener);
            this.voteListenerMap.put(contestKey, voteListeners);
        }
    }

    /**
     * Local only; runs applyDeviceStarVote in an async transaction.
     */
    public void deviceStarVoteChange(@NonNull final String contestKey, @NonNull final String participantKey, final int starVoteChange) {
        BelsatroRealmHelper.transaction(realm -> {
            applyDeviceStarVote(participantKey, contestKey, starVoteChange, realm);
        }).runTransactionAsync();
    }

    /**
     * scheduledOnly limits the check to votes still waiting in the debounce; otherwise requests
     * already sent but not yet answered count too.
     */
    public boolean hasPendingVotes(String participantKey, boolean scheduledOnly) {
        boolean hasVotes;
        synchronized (this.scheduledVoteRequests) {
            hasVotes = this.scheduledVoteRequests.containsKey(participantKey);
        }
        if (!scheduledOnly && !hasVotes) {
            synchronized (this.pendingResultSet) {
                hasVotes = this.pendingResultSet.contains(participantKey);
            }
        }
        return hasVotes;
    }

    /**
     * With no participant, only listeners registered under the contest's id or key are called.
     */
    public void notifyContestUpdate(@NonNull String contestKey) {
        internalNotifyOnVoteChange(contestKey, null);
    }

    public void notifyVoteFail(String participantKey, @Nullable JSONObject error) {
        notifyVoteFail(participantKey, error, null);
    }

    /**
     * Runs asynchronously; the listener is called only if the participant and its contest are
     * found.
     */
    public void notifyVoteFail(String participantKey, @Nullable JSONObject error, VoteErrorListener errorListener) {
        BelsatroRealmHelper.transaction(realm -> {
            reportVoteFail(participantKey, errorListener, error, realm);
        }).runTransactionAsync();
    }

    public void removeContestListener(@NonNull String contestKey, VoteListener listener) {
        removeListener(contestKey, null, listener);
    }

    /**
     * Uses the same key choice as addVoteListener. Sets left empty stay in the map.
     */
    public void removeListener(@NonNull String contestKey, @Nullable String participantKey, VoteListener listener) {
        if (participantKey != null) {
            contestKey = participantKey;
        }
        synchronized (this.voteListenerMap) {
            Set<VoteListener> voteListeners = (Set) this.voteListenerMap.get(contestKey);
            if (voteListeners != null && voteListeners.remove(listener)) {
                this.voteListenerMap.put(contestKey, voteListeners);
            }
        }
    }

    /**
     * Needs a rating or a non-empty sub-rating map; otherwise it only logs. onSuccess and onError
     * concern the local transaction, not the backend request.
     */
    public void setRating(@NonNull final String contestKey, @NonNull final String participantKey, final Integer rating, final Map<String, Integer> subRatingMap, final VoteListener voteListener, final VoteErrorListener errorListener) {
        if (rating != null || (subRatingMap != null && !subRatingMap.isEmpty())) {
            BelsatroRealmHelper.transaction(realm -> {
                applyRating(contestKey, participantKey, errorListener, subRatingMap, rating, voteListener, realm);
            }).onSuccess(() -> onRatingSet(contestKey, participantKey)).onError(throwable -> onRatingError(participantKey, throwable)).runTransactionAsync();
        } else {
            d("No rating or subRating given");
        }
    }

    public void setUnAuthorizedVoteListener(UnAuthorizedVoteListener unAuthorizedVoteListener) {
        this.unAuthorizedVoteListener = unAuthorizedVoteListener;
    }

    /**
     * Passes openShop as true, but a removal never opens the shop: code 449 only comes from the
     * vote path, and the post-vote check excludes removals.
     */
    @UiThread
    public void setUnVote(@NonNull String contestKey, @NonNull String participantKey) {
        setUnVote(contestKey, participantKey, null, null);
    }

    @UiThread
    public void setUnVote(@NonNull String contestKey, @NonNull String participantKey, VoteListener voteListener, VoteErrorListener errorListener) {
        internalOnVoteClick(contestKey, participantKey, voteListener, errorListener, true, true);
    }

    @UiThread
    public void setVote(@NonNull String contestKey, @NonNull String participantKey) {
        setVote(contestKey, participantKey, null);
    }

    @UiThread
    public void setVote(@NonNull String contestKey, @NonNull String participantKey, VoteListener voteListener) {
        setVote(contestKey, participantKey, voteListener, null);
    }

    @UiThread
    public void setVote(@NonNull String contestKey, @NonNull String participantKey, VoteListener voteListener, VoteErrorListener errorListener) {
        internalOnVoteClick(contestKey, participantKey, voteListener, errorListener, false, true);
    }

    /**
     * The only entry point that lets the caller turn off the shop opening.
     */
    @UiThread
    public void setVote(VoteOptions options) {
        internalOnVoteClick(options.getContestKey(), options.getParticipantKey(), options.getVoteListener(), options.getErrorListener(), false, options.isOpenShop());
    }

    /**
     * A configured and enabled renew makes the renew rules replace the plain limits. A null
     * participant passes once the contest limit allows. Example: contest limit 3 with 3 used gives
     * false; contest limit -1, per-participant limit 2 and one free vote gives true.
     */
    public static boolean canGiveFreeVote(@Nullable BelsatroContestData contestData, @Nullable BelsatroContestParticipant contestParticipant, @NonNull Realm realm) {
        boolean canGiveVote = false;
        if (contestData == null || !contestData.isRunning()) {
            return false;
        }
        int userContestFreeVotes;
        int userParticipantFreeVotes = 0;
        MyVotes userVotes = contestData.getMy_votes();
        if (userVotes != null) {
            userContestFreeVotes = userVotes.getFree_count();
        } else {
            userContestFreeVotes = 0;
        }
        if (contestParticipant != null && contestParticipant.getMy_votes() != null) {
            userParticipantFreeVotes = contestParticipant.getMy_votes().getFree_count();
        }
        if (!(contestData.getFree_vote_config() == null || !contestData.isRenewEnabled())) {
            return canGiveRenewedFreeVote(realm, contestData, contestParticipant);
        }
        // -1 means no contest-wide limit.
        if (contestData.getMaxFreeVotesInContest() != -1 && userContestFreeVotes >= contestData.getMaxFreeVotesInContest()) {
            return false;
        }
        if (contestParticipant == null || contestData.getMaxFreeVotesPerParticipant() == -1) {
            canGiveVote = true;
        } else if (userParticipantFreeVotes < contestData.getMaxFreeVotesPerParticipant()) {
            canGiveVote = true;
        }
        return canGiveVote;
    }
}
