package com.belsatro.sdk.util.view.contest.skin;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import app.contest.binding.ContestBinder;
import app.contest2.ContestIntCallback;
import app.contest2.VoteService;

import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestParticipant;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import java.util.ArrayList;
import java.util.List;

import skins.ParticipantSkin;
import skins.VoteRatingHandler;

/**
 * Base class for participant skins.
 * Extend this class if you want to create customized skin for participant
 */
public abstract class AbstractParticipantSkin implements ParticipantSkin, DefaultLifecycleObserver {
    /**
     * Rebinds everything from the stored style and data, and does nothing until both contest data
     * and participant are set. The vote callback is re-registered first. Each binder then gets the
     * style before its data, and the subclass bind runs last.
     */
    private BelsatroStyle style;
    private final ContestIntCallback callback = VoteRatingHandler.createCallback(this);
    private final List listeners = new ArrayList<ContestBinder>();
    private String runningNumber;
    protected BelsatroContestData contestData;
    protected BelsatroContestParticipant participant;

    private boolean isDataMissing() {
        return contestData == null || participant == null;
    }

    private void refresh() {
        if (isDataMissing()) return;
        unsubscribe();
        for (int i = 0; i < listeners.size(); i++) {
            ContestBinder binder = (ContestBinder) listeners.get(i);
            // Null entries added through addListener are skipped so the loop does not fail on
            // them.
            if (binder == null) continue;
            binder.applyStyle(style);
            binder.bind(participant, contestData);
        }
        bind(participant, contestData);
    }

    @Override
    public void onResume(LifecycleOwner owner) {
        // Re-registers the vote callback for the current contest.
        unsubscribe();
    }

    @Override
    public void onPause(LifecycleOwner owner) {
        // Without contest data there is no key to remove the callback under, so nothing happens.
        if (contestData != null) {
            VoteService.getInstance().removeListener(contestData.getContest_key(), callback);
        }
    }

    @Override
    public final void setStyle(BelsatroStyle style) {
        this.style = style;
    }

    @Override
    public void setRunningNumber(String running) {
        this.runningNumber = running;
    }

    /**
     * Despite the name, this removes and then re-adds the callback under the current contest key,
     * leaving it registered for whichever contest is set now. It does nothing while contest data
     * is null.
     */
    protected void unsubscribe() {
        if (contestData != null) {
            VoteService.getInstance().removeListener(contestData.getContest_key(), callback);
            VoteService.getInstance().addListener(contestData.getContest_key(), callback);
        }
    }

    protected BelsatroStyle getStyle() {
        return style;
    }

    /**
     * This can be used to retrieve running number of participant, right now
     * this value is passed to this skin from Views which uses this skin.
     * So, sometimes the value can be null
     *
     * @return running number of the participant
     */
    public String getRunningNumber() {
        return runningNumber;
    }


    /**
     * Adds a binder which receives the style and the data every time the skin is refreshed
     *
     * @param listener binder to add
     */
    public final void addListener(ContestBinder listener) {
        listeners.add(listener);
    }

    @Override
    public final void setData(BelsatroContestParticipant participant, BelsatroContestData data) {
        this.contestData = data;
        this.participant = participant;
        refresh();
    }

    public final void update(BelsatroContestParticipant participant, BelsatroContestData data) {
        this.contestData = data;
        // Contest data is always replaced. The participant is replaced only when old and new are
        // both non-null with equal participant keys, so a different participant is ignored here
        // and needs setData.
        if (participant != null && this.participant != null && this.participant.getParticipant_key().equals(participant.getParticipant_key())) {
            this.participant = participant;
        }
        refresh();
    }


    @Override
    public void onStart(LifecycleOwner owner) {
    }

    @Override
    public void onCreate(LifecycleOwner owner) {
    }

    @Override
    public void onStop(LifecycleOwner owner) {
    }

    @Override
    public void onDestroy(LifecycleOwner owner) {
    }

    /**
     * Create views for the skin. Do not use other methods on created views.
     *
     * @param context context to create the view
     * @return created view with data bindings
     */
    protected abstract View createView(final Context context);

    /**
     * Add data to views
     *
     * @param participant participant data
     * @param contestData contest data
     */
    protected abstract void bind(BelsatroContestParticipant participant, BelsatroContestData contestData);

    /**
     * Attach participant views here. Do not override this method, instead override {@link #createView(Context)}
     *
     * @param container participant container
     */
    @Override
    public final void attach(ViewGroup container) {
        // Clearing first drops binders from an earlier attach, so only binders registered during
        // this createView call receive refreshes.
        listeners.clear();
        View view = createView(container.getContext());
        // Observing starts before the view is added. The callback is registered last, using
        // whatever contest data is already set.
        BelsatroUtil.Lifecycle().startContextLifecycleObserving(container.getContext(), this);
        container.addView(view);
        unsubscribe();
    }

}
