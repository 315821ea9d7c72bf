/*
 * Click listener that submits a vote for one fixed contest and participant through
 * BelsatroVoteService. When the service reports a vote change, the listener refreshes the icon and
 * count views, calls the onAfterVote hook and shows a thank-you toast only when votes were added.
 * Views are held through weak references, and the two colours can be changed with the chained
 * setters before a click.
 */
package com.belsatro.sdk.activity.contest.vote;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestParticipant;
import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.vote.BelsatroVoteService;
import com.belsatro.sdk.service.vote.VoteListener;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.toast.ImageToast;

import java.lang.ref.WeakReference;

public class OnVoteClick implements View.OnClickListener {

    private static final String TAG = "OnVoteClick";

    private final String contestIdentifier;
    private final String participantKey;

    /**
     * Weak references keep this listener from holding the views alive; get() may return null once
     * they are collected, and that null is passed on as is.
     */
    private final WeakReference<ImageView> weakIcon;
    private final WeakReference<TextView> weakCount;

    // Optional customizations
    private int notVotedColor = Color.WHITE;
    /**
     * The default voted colour is read from resources when the listener is constructed.
     */
    private int votedColor = ContextCompat.getColor(BelsatroSettings.getContext(), R.color.belsatro_primary_dark);

    public OnVoteClick(String contestIdentifier, String participantKey, ImageView icon) {
        // Without a count view, weakCount holds null.
        this(contestIdentifier, participantKey, icon, null);
    }

    public OnVoteClick(String contestIdentifier, String participantKey, ImageView icon, TextView count) {
        this.contestIdentifier = contestIdentifier;
        this.participantKey = participantKey;
        this.weakIcon = new WeakReference<>(icon);
        this.weakCount = new WeakReference<>(count);
    }

    /**
     * Refreshes the views only for this listener's participant: the icon is set on the calling
     * thread, while the count is formatted on the UI thread.
     */
    private void updateVoteViews(BelsatroContestData contestData, BelsatroContestParticipant participant) {
        if (participant == null) return;
        // Callbacks carrying another participant's data are ignored here.
        if (!participant.getParticipant_key().equals(participantKey)) return; // Not the participant of this listener

        BelsatroVoteService.setupVoteIcon(weakIcon.get(), participant, notVotedColor, votedColor);

        TextView countView = weakCount.get();

        // The count is read before posting, so the UI-thread lambda uses this captured value.
        long count = participant.getVote_count();

        //Update voteCount with number formatting
        BelsatroWorkService.runOnUiThread(() -> {
            BelsatroUtil.text(countView).formatNumber(count);
        });
    }

    @Override
    public void onClick(View view) {
        // Both identifiers are checked at click time, not in the constructor.
        if (contestIdentifier == null || participantKey == null) {
            throw new IllegalStateException("Contest identifier nor participant key can be null!");
        }

        BelsatroVoteService.getInstance().setVote(contestIdentifier, participantKey, new VoteListener() {
            @Override
            public void onVoteChange(BelsatroContestData contestData, BelsatroContestParticipant participant, int voteChange) {
                // imageId stays null when no participant is reported, and the toast then receives
                // a null image.
                String imageId = null;

                if (participant != null) {
                    // Update views
                    imageId = participant.getImage_id();

                    updateVoteViews(contestData, participant);
                }

                // The hook is called with true on every callback, including when participant is
                // null.
                onAfterVote(true, contestData);

                // The thank-you toast is shown only when the vote change is above zero (a vote was added).
                if (voteChange > 0) {
                    // Copied into a final local so the UI-thread lambda can capture it.
                    final String contextId = imageId;

                    BelsatroWorkService.runOnUiThread(() -> {
                        ImageToast.make(view.getContext())
                            .setText(BelsatroSettings.getString(R.string.belsatro_thank_you_for_your_vote))
                            .setImage(contextId)
                            .show();
                    });
                }
            }
        });
    }

    /**
     * Setters return this for chaining, e.g. new OnVoteClick(c, p, icon).setVotedColor(x).
     */
    public OnVoteClick setNotVotedColor(int color) {
        notVotedColor = color;
        return this;
    }

    public OnVoteClick setVotedColor(int color) {
        votedColor = color;
        return this;
    }

    /**
     * Hook called after each vote callback; it does nothing by default and is meant to be
     * overridden.
     */
    protected void onAfterVote(boolean success, BelsatroContestData result) {
        // Optionally override this with more functionality
    }
}
