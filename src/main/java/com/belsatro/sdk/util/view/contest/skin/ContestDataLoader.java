/*
 * Loads a contest together with either one participant or its participant list through
 * cache-backed loaders, and reports both in one callback once every started request has ended.
 * Each request is tracked as a FutureTask in the tasks map. The data and error listeners complete
 * or cancel that task, and each completion checks whether all tasks are done before posting the
 * callback to the main thread. The callback must be set before load, since a finished load with no
 * callback posts nothing. A loader built as realtime also listens on VoteService for contest
 * changes and patches its list in place.
 */
package com.belsatro.sdk.util.view.contest.skin;

import android.text.TextUtils;

import app.contest2.ContestIntCallback;
import app.contest2.VoteService;
import app.log.Logger2;
import app.resources2.CacheHelpers;
import app.resources2.DataLoader;

import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestParticipant;

import contest.request.FetchParticipantsRequest;

import events.WorkService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import util.StringUtils;

public final class ContestDataLoader {
    public interface LoadCallback {
        void onLoaded(BelsatroContestData contest, List participants);
    }

    private final String contestKey;
    private final String participantKey;
    /**
     * Sort order handed to the participants loaders.
     */
    private final FetchParticipantsRequest.SortOrder resultHandler;
    /**
     * When false, onContestChanged ignores every realtime event.
     */
    private boolean enabled = true;
    private final List participants = new ArrayList<BelsatroContestParticipant>();


    /**
     * Consulted only when no participant key is set; it then decides whether the whole participant
     * list is fetched.
     */
    private final boolean loadParticipants;
    private final boolean realtime;

    private final boolean cacheable;
    /**
     * Passed as the update interval of every loader; staleTimeMillis becomes the active update
     * interval and cacheable turns active refresh on.
     */
    private final long cacheTimeMillis;
    private final long staleTimeMillis;

    private BelsatroContestData contestData;
    private LoadCallback callback;
    private DataLoader.ErrorListener errorListener;
    /**
     * Maps a request name to its FutureTask. Any entry that is not yet done keeps the callback
     * from firing. Access is guarded by synchronizing on the map itself.
     */
    private final Map tasks = new HashMap<String, Future>();
    /**
     * One listener object, so unsubscribe removes the one that subscribe added.
     */
    private final ContestIntCallback contestListener = this::onContestChanged;

    private static Boolean trueForParticipant() {
        return Boolean.TRUE;
    }

    /**
     * Starts at most two requests: one participant by key or, if asked, the whole list, plus the
     * contest. For example, a builder with a participant key starts SingleParticipant-STATIC and
     * Contest-STATIC, and the callback waits for both.
     */
    private void startLoading() {
        if (!TextUtils.isEmpty(participantKey)) {
            putTask(loadSingleParticipantTask(), "SingleParticipant-STATIC");
        } else if (loadParticipants) {
            putTask(loadParticipantsTask(), "Participants-STATIC");
        }
        putTask(loadContestTask(), "Contest-STATIC");
    }

    /**
     * Returns true only when every stored task is done, cancelled tasks included, and then clears
     * the map. Clearing lets a later load start and makes later checks pass at once. An empty map
     * also returns true, so realtime updates after the first load notify immediately.
     */
    private boolean allTasksDone() {
        boolean result = true;
        synchronized (tasks) {
            Iterator<String> keys = tasks.keySet().iterator();
            while (keys.hasNext()) {
                String taskKey = keys.next();
                Future task = (Future) tasks.get(taskKey);
                if (task == null) {
                    Logger2.logInfo("ContestDataLoader", "task[%s] is null", taskKey);
                } else if (task.isDone()) {
                    if (task.isCancelled()) {
                        Logger2.logInfo("ContestDataLoader", "task[%s] is canceled", taskKey);
                    } else {
                        Logger2.logError("ContestDataLoader", "task[%s] is done", taskKey);
                    }
                } else {
                    Logger2.logDebug("ContestDataLoader", "task[%s] not done", taskKey);
                    result = false;
                }
            }
            if (result) {
                tasks.clear();
            }
            return result;
        }
    }

    private void putTask(Future task, String key) {
        if (task == null) {
            return;
        }
        synchronized (tasks) {
            tasks.put(key, task);
        }
    }

    /**
     * Prefers the key from loaded contest data and falls back to the builder's key when that one
     * is null or empty.
     */
    private String getContestKey() {
        String key = contestData != null ? contestData.getContest_key() : null;
        return TextUtils.isEmpty(key) ? contestKey : key;
    }

    private static Boolean trueForParticipants() {
        return Boolean.TRUE;
    }

    /**
     * Cancels the task so the failed request still counts as finished, then forwards the code and
     * message. The callback can still fire with whatever data the other requests produced.
     */
    private void onError(final FutureTask<Boolean> task, int errorCode, String errorMessage) {
        Logger2.logInfo("ContestDataLoader", "Error[%d] msg: %s", errorCode, errorMessage);
        finishTask(task, false);
        if (errorListener != null) {
            errorListener.onError(errorCode, errorMessage);
        }
    }

    /**
     * Leaves the list holding just this one participant, which the callback then reports.
     */
    private void onParticipantLoaded(final FutureTask task, final BelsatroContestParticipant participant) {
        participants.clear();
        participants.add(participant);
        finishTask(task, true);
    }

    private Future loadSingleParticipantTask() {
        // The callable does no work; running it only marks the task done with TRUE.
        final FutureTask<Boolean> participantTask = new FutureTask<>(ContestDataLoader::trueForParticipant);
        CacheHelpers.participantLoader(participantKey)
                .setUpdateInterval(cacheTimeMillis)
                .setActiveUpdateInterval(staleTimeMillis)
                .setActiveRefreshEnabled(cacheable)
                .setErrorListener((errorCode, errMsg) -> onError(participantTask, errorCode, errMsg))
                .setDataListener(data -> onParticipantLoaded(participantTask, (BelsatroContestParticipant) data))
                .refresh();
        return participantTask;
    }

    private void onParticipantsError(final FutureTask task, int errorCode, String errMsg) {
        onError(task, errorCode, errMsg);
    }


    /**
     * A null list keeps the previous participants but still completes the task.
     */
    private void onParticipantsResult(final FutureTask task, final List<BelsatroContestParticipant> participants) {
        if (participants != null) {
            this.participants.clear();
            this.participants.addAll(participants);
        }
        finishTask(task, true);
    }

    private Future loadParticipantsTask() {
        final FutureTask<Boolean> participantsTask = new FutureTask<>(ContestDataLoader::trueForParticipants);
        CacheHelpers.participantsLoader(getContestKey(), null, resultHandler)
                .setUpdateInterval(cacheTimeMillis)
                .setActiveUpdateInterval(staleTimeMillis)
                .setActiveRefreshEnabled(cacheable)
                .setErrorListener((errorCode, errMsg) -> onParticipantsError(participantsTask, errorCode, errMsg))
                .setDataListener(data -> onParticipantsResult(participantsTask, (List<BelsatroContestParticipant>) data))
                .refresh();
        return participantsTask;
    }

    private static Boolean trueForContest() {
        return Boolean.TRUE;
    }

    /**
     * Running a FutureTask completes it normally and cancel(true) completes it as cancelled;
     * either way isDone becomes true. A task that is already done, for example when a loader
     * delivers again, is left alone but still triggers the readiness check.
     */
    private void finishTask(FutureTask task, boolean value) {
        if (task.isDone()) {
            notifyIfReady();
            return;
        }
        if (value) {
            task.run(); // Synchronous task
        } else {
            task.cancel(true);
        }
        notifyIfReady();
    }

    private void onContestError(final FutureTask task, int errorCode, String errMsg) {
        onError(task, errorCode, errMsg);
    }

    private void onContestResult(final FutureTask task, final BelsatroContestData contestData) {
        this.contestData = contestData;
        finishTask(task, true);
    }

    private void notifyCallback() {
        if (callback != null)
            callback.onLoaded(contestData, participants);
    }

    /**
     * The callback is posted with WorkService.runOnMain, so it runs on the main thread and reads
     * contestData and participants as they are at that time.
     */
    private void notifyIfReady() {
        if (allTasksDone() && callback != null) {
            WorkService.runOnMain(this::notifyCallback);
        }
    }

    private void onParticipantsLoaded(List<BelsatroContestParticipant> participants) {
        if (participants != null) {
            this.participants.clear();
            this.participants.addAll(participants);
        }
        notifyIfReady();
    }

    private Future loadContestTask() {
        FutureTask contestTask = new FutureTask<>(ContestDataLoader::trueForContest);
        CacheHelpers.contestLoader(getContestKey())
                .setUpdateInterval(cacheTimeMillis)
                .setActiveUpdateInterval(staleTimeMillis)
                .setActiveRefreshEnabled(cacheable)
                .setErrorListener((errorCode, errMsg) -> onContestError(contestTask, errorCode, errMsg))
                .setDataListener(data -> onContestResult(contestTask, (BelsatroContestData) data))
                .refresh();
        return contestTask;
    }

    /**
     * A non-empty tasks map means an earlier load has not finished, so the call is dropped.
     * Otherwise it subscribes for realtime events first, then starts the requests.
     */
    public void load() {
        synchronized (tasks) {
            if (!tasks.isEmpty()) {
                return;
            }
        }
        subscribe();
        startLoading();
    }

    /**
     * Realtime entry point: stores the new contest data, then looks for the updated participant by
     * key. A match replaces that entry and notifies. No match, or no participant given, refetches
     * the whole list for the builder's contest key; that result replaces the list and notifies.
     */
    public void onContestChanged(final BelsatroContestData data, BelsatroContestParticipant updated, int event_id) {
        if (!enabled) {
            return;
        }
        contestData = data;
        Integer indexOnList = null;
        if (updated != null) {
            for (int i = 0; i < participants.size(); i++) {
                BelsatroContestParticipant participant = (BelsatroContestParticipant) participants.get(i);
                if (participant.getParticipant_key().equals(updated.getParticipant_key())) {
                    indexOnList = i;
                    break;
                }
            }
        }
        if (indexOnList != null) {
            participants.set(indexOnList, updated);
            notifyIfReady();
        } else {
            CacheHelpers.participantsLoader(contestKey, null, resultHandler).setDataListener(participants -> onParticipantsLoaded((List<BelsatroContestParticipant>) participants)).refresh();
        }
    }


    public static final class Builder {

        /**
         * Defaults: five minutes stale time, 24 hours cache time and cacheable on; participants
         * and realtime stay off unless their methods are called.
         */
        private long staleTimeMillis = TimeUnit.MINUTES.toMillis(5);
        private String contestKey;
        private boolean cacheable = true;
        private long cacheTimeMillis = TimeUnit.HOURS.toMillis(24);
        private boolean loadParticipants;
        private boolean realtime;
        private FetchParticipantsRequest.SortOrder resultHandler;
        private String participantKey;

        public ContestDataLoader build() {
            return new ContestDataLoader(this);
        }

        public Builder setStaleTime(final long millis) {
            this.staleTimeMillis = millis;
            return this;
        }

        public Builder setContestKey(final String contestKey) {
            this.contestKey = contestKey;
            return this;
        }

        public Builder setCacheTime(final long millis) {
            this.cacheTimeMillis = millis;
            return this;
        }

        public Builder setCacheable(final boolean cacheable) {
            this.cacheable = cacheable;
            return this;
        }

        public Builder loadParticipants() {
            this.loadParticipants = true;
            return this;
        }

        public Builder realtime() {
            this.realtime = true;
            return this;
        }

        public Builder setResultHandler(final FetchParticipantsRequest.SortOrder resultHandler) {
            this.resultHandler = resultHandler;
            return this;
        }

        public Builder setParticipantKey(final String participantKey) {
            this.participantKey = participantKey;
            return this;
        }
    }

    public ContestDataLoader setCallback(LoadCallback loadCallback) {
        this.callback = loadCallback;
        return this;
    }

    public ContestDataLoader setErrorListener(DataLoader.ErrorListener errorListener) {
        this.errorListener = errorListener;
        return this;
    }

    private ContestDataLoader(final Builder builder) {
        loadParticipants = builder.loadParticipants;
        realtime = builder.realtime;
        cacheable = builder.cacheable;
        cacheTimeMillis = builder.cacheTimeMillis;
        staleTimeMillis = builder.staleTimeMillis;
        contestKey = builder.contestKey;
        participantKey = builder.participantKey;
        resultHandler = builder.resultHandler;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Registers only for a realtime loader with a non-empty builder contest key; unsubscribe
     * checks the same conditions.
     */
    public ContestDataLoader subscribe() {
        if (realtime && !StringUtils.isNullOrEmpty(contestKey)) {
            VoteService.getInstance().addListener(contestKey, contestListener);
        }
        return this;
    }


    public void unsubscribe() {
        if (realtime && !StringUtils.isNullOrEmpty(contestKey)) {
            VoteService.getInstance().removeListener(contestKey, contestListener);
        }
    }
}
