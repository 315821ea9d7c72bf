/*
 * Adapter for full participant pages, each bound to a SingleParticipantVH with an image pager and
 * a thumbnail strip. A single controls flag, set by the host through setControls, is shared by all
 * rows. Tapping a participant image asks the ToggleControlsListener for the new value, stores it,
 * and applies it at once to the tapped holder's strip.
 */
package com.belsatro.sdk.activity.contest.vote.participant;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestParticipant;
import com.belsatro.sdk.util.adapter.AdvancedAbstractAdapter;

public class SingleParticipantAdapter extends AdvancedAbstractAdapter<BelsatroContestParticipant, SingleParticipantVH> {

    private ToggleControlsListener onClickListener;
    private boolean controls;

    private void onParticipantImageClick(SingleParticipantVH holder, View view) {
        if (onClickListener != null) {
            // The listener's answer is stored so that rows bound later start from the same value.
            // With no listener set, taps change nothing.
            controls = onClickListener.onImageTouch();
            holder.altImageRecycler.setVisibility(controls ? View.VISIBLE : View.GONE);
        }
    }

    public void setControls(boolean controls) {
        this.controls = controls;
    }

    public void setOnClickListener(ToggleControlsListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    @Override
    protected void onBindRowHolder(SingleParticipantVH holder, int position, BelsatroContestParticipant row) {
        // updateContent, called two lines below, sets the strip's visibility again from whether
        // the participant has alt images. After a bind, visibility therefore follows the images
        // rather than this flag.
        holder.altImageRecycler.setVisibility(controls ? View.VISIBLE : View.GONE);
        // The click listener is set again on each bind because it captures this specific holder.
        holder.participantImageAdapter.setOnImageClickListener(view -> onParticipantImageClick(holder, view));
        holder.updateContent(row);
    }

    @Override
    protected SingleParticipantVH onCreateHolder(ViewGroup parent, int pViewType) {
        View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.single_vote_fragment, parent, false);
        return new SingleParticipantVH(root);
    }

    /**
     * Returns whether the controls should be shown after the tap.
     */
    public interface ToggleControlsListener {
        boolean onImageTouch();
    }
}
