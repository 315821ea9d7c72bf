/*
 * Shows a contest's participants as a row of participant views inside a lifecycle-aware frame
 * layout. setContent2 stores the contest key and style, sizes the view and optionally starts a
 * Firebase connection. It then shows a progress bar and builds a cached, realtime
 * ContestDataLoader whose callback feeds showParticipants. The attach and detach hooks registered
 * in init resubscribe and unsubscribe that loader, and load errors clear the participants.
 * Participant views sit in holders that are reused by position, so a new result list rebinds
 * existing views before creating more.
 */
package com.belsatro.sdk.util.view.reaction;

import com.belsatro.sdk.R;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.RecyclerView;

import util.StringUtils;

import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestParticipant;
import com.belsatro.sdk.service.firebase.ContestFirebaseConnection;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.view.BelsatroLifecycleFrameLayout;
import com.belsatro.sdk.util.view.ViewLifecycle;
import com.belsatro.sdk.util.view.contest.skin.BelsatroParticipantView;
import com.belsatro.sdk.util.view.contest.skin.ContestDataLoader;

import app.log.Logger2;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.core.BelsatroSettings;

import contest.request.FetchParticipantsRequest;

import app.resources2.ResourceIds;

public class BelsatroInlineVotingView extends BelsatroLifecycleFrameLayout {

    private String contestKey;
    /**
     * Built by setContent2 and null until then; each later call replaces it.
     */
    private ContestDataLoader contestLoader;
    private BelsatroStyle style;
    private LinearLayout container;
    /**
     * Grows to the largest participant count seen and is emptied only by clearParticipants; index
     * i holds the view for the i-th participant.
     */
    private final List<ParticipantHolder> participantHolders = new ArrayList<>();
    private ProgressBar progressBar;

    public BelsatroInlineVotingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Pairs a participant view with the key of the participant last bound to it; the ViewHolder
     * base only carries the item view.
     */
    private static class ParticipantHolder extends RecyclerView.ViewHolder {

        private final BelsatroParticipantView view;
        private String participantKey;

        ParticipantHolder(BelsatroParticipantView view) {
            super(view);
            this.view = view;
        }

    }

    private void init() {
        // Tying subscription to window attach and detach means a detached view stops receiving
        // loader updates and resumes on reattach.
        ViewLifecycle.forView(this)
                .setOnAttach(this::loadContest)
                .setOnDetach(this::cancelLoading);
        setLogTag("CInlineVotingView");
        LayoutInflater.from(getContext()).inflate(R.layout.inlineVotingView, this, true);
        container = findViewById(R.id.inlineVotingContainer);
        progressBar = findViewById(R.id.inlineVotingProgress);
    }

    private void showParticipants(BelsatroContestData contest, List<BelsatroContestParticipant> participants) {
        // Removing all children first also drops the progress bar that showLoading added.
        container.removeAllViews();

        if (participants != null) {
            int index = 0;
            for (BelsatroContestParticipant participant : participants) {
                ParticipantHolder holder = null;
                // Holders are reused by position. With 3 cached holders and 5 participants,
                // indexes 0 to 2 reuse holders and 3 and 4 create new ones; each holder is sized
                // only when it is created.
                if (index < participantHolders.size()) {
                    holder = participantHolders.get(index);
                }
                if (holder == null) {
                    holder = createHolder();
                    participantHolders.add(holder);
                    sizeItemView(holder);
                }
                // addView throws if the child already has a parent, so this check runs before a
                // reused view is re-added.
                if (holder.view.getParent() != null) {
                    container.removeView(holder.view);
                }
                container.addView(holder.view);

                // The key is stored before binding because bindParticipant compares it with the
                // participant's key to decide visibility.
                holder.participantKey = participant.getParticipant_key();
                bindParticipant(holder, participant);
                index++;
            }
        }
    }

    private void clearParticipants() {
        participantHolders.clear();
        container.removeAllViews();
    }

    private void showLoading() {
        container.removeAllViews();
        container.addView(progressBar);
        progressBar.setVisibility(VISIBLE);
    }

    private void bindParticipant(ParticipantHolder holder, BelsatroContestParticipant participant) {
        // A missing context or participant hides the view and clears its key instead of binding
        // it.
        if (getContext() == null || participant == null) {
            holder.participantKey = null;
            holder.view.setVisibility(GONE);
            return;
        }
        holder.view.setStyle(style);
        holder.view.bindParticipant(participant, "reaction_style");

        String key = participant.getParticipant_key();
        // The view is shown only while the holder's key matches this participant's key.
        // showParticipants sets the key just before the call, so rows bound from there come out
        // visible.
        if (!TextUtils.equals(holder.participantKey, key)) {
            holder.view.setVisibility(GONE);
        } else {
            holder.view.setVisibility(VISIBLE);
        }
    }

    private void loadContest() {
        if (container == null) {
            return; // Ignore on-attach calls that come before the layout is inflated
        }
        // Without a contest key there is nothing to subscribe to, so attach does nothing until
        // setContent2 supplies one.
        if (!TextUtils.isEmpty(contestKey)) {
            if (contestLoader != null) {
                // After attach, errors go to onLoadError instead of onRetryError; both clear the
                // participants.
                contestLoader.setCallback(this::showParticipants).setErrorListener(this::onLoadError);
                contestLoader.subscribe();
            }
            refreshContest();
        }
    }

    private void cancelLoading() {
        if (contestLoader != null) {
            contestLoader.unsubscribe();
            // The callbacks are dropped after unsubscribing so that a detached view receives no
            // late results.
            contestLoader.setCallback(null).setErrorListener(null);
        }
    }

    private void onRetryError(int statusCode, String message) {
        clearParticipants();
    }

    private void onLoadError(int statusCode, String message) {
        clearParticipants();
    }

    public void setContent2(String contestKey, BelsatroStyle style) {
        // The style is stored before updateSize, which reads it.
        this.style = style;
        this.contestKey = contestKey;
        Logger2.logDebug(getLogTag(), "setContent() ContestKey[%s]", contestKey);

        updateSize();

        // A null or empty key still updates the size but skips Firebase and loading, leaving any
        // earlier loader and content in place.
        if (StringUtils.isNullOrEmpty(contestKey)) {
            return;
        }
        LifecycleOwner lifecycleOwner = getLifecycleOwner();
        // Firebase is connected only when the cached settings enable it and a lifecycle owner
        // exists; the connection is started with that owner.
        if (BelsatroSettings.getCache().isFirebaseEnabled() && lifecycleOwner != null) {
            Logger2.logDebug(getLogTag(), "Connect to firebase");
            ContestFirebaseConnection firebase = ContestFirebaseConnection.create(contestKey);
            firebase.startConnection2(lifecycleOwner);
        }
        showLoading();

        // The previous loader is unsubscribed and its callbacks cleared before it is replaced, so
        // results for an old contest key can't reach this view.
        if (contestLoader != null) {
            contestLoader.unsubscribe();
            contestLoader.setCallback(null).setErrorListener(null);
        }
        // Cache time is TimeUnit.DAYS.toMillis(3) = 259,200,000 ms. Participants are sorted by
        // running number, and the loader is realtime and cacheable.
        contestLoader = new ContestDataLoader.Builder()
                .setContestKey(contestKey)
                .setCacheTime(TimeUnit.DAYS.toMillis(3))
                .setResultHandler(FetchParticipantsRequest.SortOrder.RUNNING_NUMBER)
                .loadParticipants()
                .realtime()
                .setCacheable(true)
                .build();

        contestLoader.setCallback(this::showParticipants).setErrorListener(this::onRetryError);
        // load() runs immediately here, while subscribe() is called only from the attach hook.
        contestLoader.load();
    }

    private void updateSize() {
        // Zero stands for no style size, so the view falls back to match_parent width and the
        // progress bar to the default dimension.
        int width = 0;
        int height = 0;
        if (style != null) {
            // Style sizes are given in dp and converted to pixels here.
            width = BelsatroUtil.view().dpToPx(style.getWidth());
            height = BelsatroUtil.view().dpToPx(style.getHeight());
        }
        // Params are null until the view has a parent, and in that case the view's own size is
        // left untouched.
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params != null) {
            if (width > 0) {
                params.width = width;
            }
            else {
                params.width = LayoutParams.MATCH_PARENT;
            }
            // Height always wraps content. The style height sizes the progress bar and the item
            // views instead.
            params.height = LayoutParams.WRAP_CONTENT;
        }
        params = progressBar.getLayoutParams();
        if (params != null) {
            if (height > 0) {
                params.height = height;
            }
            else {
                params.height = getResources().getDimensionPixelSize(R.dimen.inlineVotingDefaultHeight);
            }
        }
    }

    public void refreshContest() {
        // Without a context the participants are cleared instead of loaded.
        if (getContext() == null) {
            clearParticipants();
            return;
        }
        contestLoader.load();
    }

    private ParticipantHolder createHolder() {
        return new ParticipantHolder(new BelsatroParticipantView(getContext()));
    }

    private void sizeItemView(ParticipantHolder holder) {
        int height = 0;
        if (style != null) {
            height = BelsatroUtil.view().dpToPx(style.getHeight());
        }
        // A height of zero or less, including the case with no style, falls back to the default
        // dimension.
        if (height <= 0) {
            height = getResources().getDimensionPixelSize(R.dimen.inlineVotingDefaultHeight);
        }
        final double widthScale = 0.64;
        // Items keep a 0.64 width-to-height ratio: 200 px high gives (int) 128.0 = 128 px wide.
        int width = (int) (height * widthScale);
        ViewGroup.LayoutParams params = holder.view.getLayoutParams();
        // New views get LinearLayout params because they go into the LinearLayout container;
        // existing params are resized in place.
        if (params == null) {
            params = new LinearLayout.LayoutParams(width, height);
            holder.view.setLayoutParams(params);
        }
        else {
            params.width = width;
            params.height = height;
        }
    }

}
