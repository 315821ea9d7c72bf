/*
 * Builds a poll participant row with an image, a title label and a vote button, and passes one
 * binder for each of these views to addListener. createView must run before bind, because bind
 * uses the label that createView stores in a field. bind itself only switches that label to
 * uniform auto-sizing.
 */
package com.belsatro.sdk.util.view.contest.skin.poll;

import com.belsatro.sdk.R;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestParticipant;
import com.belsatro.sdk.util.view.contest.BelsatroVoteButton;
import com.belsatro.sdk.util.view.contest.skin.AbstractParticipantSkin;
import com.belsatro.sdk.util.view.image.BelsatroModifiableImageView;

import app.contest.binding.ContestImageBinder;
import app.contest.binding.TitleBinder;
import app.contest.binding.VoteButtonBinder;

import app.resources2.ResourceIds;

public class PollParticipantSkin extends AbstractParticipantSkin {

    private TextView labelView;

    @Override
    protected View createView(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.pollParticipantLayout, null, true);
        var voteButton = (BelsatroVoteButton) view.findViewById(R.id.pollVoteButton);
        // Kept as a field so bind can reach the label after inflation.
        labelView = view.findViewById(R.id.pollText);

        // Flattens the vote button's card so it casts no shadow in this row.
        voteButton.setCardElevation(0f);

        addListener(new ContestImageBinder((BelsatroModifiableImageView) view.findViewById(R.id.pollImage)));
        addListener(new TitleBinder(labelView));
        addListener(new VoteButtonBinder(voteButton));
        return view;
    }

    @Override
    protected void bind(BelsatroContestParticipant belsatroContestParticipant, BelsatroContestData contestData) {
        TextViewCompat.setAutoSizeTextTypeWithDefaults(labelView, 1);
    }
}
