/*
 * Builds a participant card with a vote button and a secondary text label, registering a
 * VoteButtonBinder and a SecondaryTextPart for them in createView, while bind only forces the
 * button visible.
 */
package com.belsatro.sdk.util.view.contest.skin.button;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestParticipant;
import com.belsatro.sdk.util.view.contest.BelsatroVoteButton;
import com.belsatro.sdk.util.view.contest.skin.AbstractParticipantSkin;

import app.contest.binding.VoteButtonBinder;
import app.contest.binding.SecondaryTextPart;

import com.belsatro.sdk.R;

public class OnlyButtonParticipantSkin extends AbstractParticipantSkin {
    private BelsatroVoteButton voteButton;

    @Override
    protected View createView(Context context) {
        View root = LayoutInflater.from(context).inflate(R.layout.belsatro_card_participant_o_b_1, null, true);
        // Kept in a field because bind uses it, so createView must run before bind or voteButton
        // is still null there.
        voteButton = (BelsatroVoteButton) root.findViewById(R.id.onlyButtonVoteButton);
        addListener(new VoteButtonBinder(voteButton));
        // The secondary label gets black as its default colour.
        addListener(new SecondaryTextPart((TextView) root.findViewById(R.id.onlyButtonNumberStringLabel)).setDefaultColor(Color.BLACK));
        return root;
    }

    @Override
    public void bind(BelsatroContestParticipant item, BelsatroContestData contestData) {
        voteButton.setVisibility(View.VISIBLE);
    }
}
