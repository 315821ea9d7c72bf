/*
 * Shows a compact participant card with a cover image, a title, vote-count and star containers,
 * and one plain Button whose state comes from a Realm read. createView wires the binders and keeps
 * the button. bind asks VoteRatingHandler, through BelsatroRealmHelper.read, whether the
 * participant is votable and passes the answer to updateButton, which picks one of three button
 * states. The button field is the only state that createView and updateButton share.
 */
package com.belsatro.sdk.util.view.contest.skin.mini;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestParticipant;
import com.belsatro.sdk.util.view.contest.skin.AbstractParticipantSkin;
import com.belsatro.sdk.util.view.image.BelsatroModifiableImageView;

import io.realm.Realm;

import app.core.BelsatroSettings;

import com.belsatro.sdk.R;

import skins.VoteRatingHandler;

import app.contest.binding.ContestImageBinder;
import app.contest.binding.TitleBinder;
import app.contest.binding.VoteCountStarBinder;

public class MiniVoteParticipantSkin extends AbstractParticipantSkin {
    private Button voteButton;

    /**
     * Nullable because the Boolean from VoteRatingHandler.isVotable is passed straight through,
     * and updateButton treats null the same as false.
     */
    @Nullable
    private static Boolean checkVotable(BelsatroContestData data, BelsatroContestParticipant item, Realm realm) {
        return VoteRatingHandler.isVotable(realm, data, item);
    }

    /**
     * submitVote and submitRevote both call VoteRatingHandler.vote with the same arguments and
     * differ only in which button state attaches them; the clicked view is not passed on.
     */
    private static void submitVote(BelsatroContestData data, BelsatroContestParticipant item, View view) {
        VoteRatingHandler.vote(data, item);
    }

    private static void submitRevote(BelsatroContestData data, BelsatroContestParticipant item, View view) {
        VoteRatingHandler.vote(data, item);
    }

    /**
     * Picks one of three states. If canVote is TRUE: enabled, enabled tint, vote label, and a
     * click votes. Otherwise, if canRevote holds: enabled, revote tint, revote label, and a click
     * revotes. Otherwise: disabled with the denied label.
     */
    private void updateButton(BelsatroContestData contest, BelsatroContestParticipant item, @Nullable Boolean canVote) {
        if (canVote != null && canVote) {
            voteButton.setEnabled(true);
            voteButton.setBackgroundTintList(ColorStateList.valueOf(BelsatroSettings.getContext().getResources().getColor(R.color.contest_mini_vote_button_enabled)));
            voteButton.setText(R.string.votebutton_vote_label);
            voteButton.setOnClickListener(view -> submitVote(contest, item, view));
        } else {
            // REVOTE
            if (VoteRatingHandler.canRevote(contest, item)) {
                voteButton.setEnabled(true);
                voteButton.setBackgroundTintList(ColorStateList.valueOf(BelsatroSettings.getContext().getResources().getColor(R.color.contest_mini_vote_button_revote)));
                voteButton.setText(R.string.vote_revote_label);
                voteButton.setOnClickListener(view1 -> submitRevote(contest, item, view1));
            } else {
                // No action
                voteButton.setOnClickListener(null);
                voteButton.setEnabled(false);

                // Set the color depending on the voted status
                if (item.getMy_star_vote_count() > 0) {
                    voteButton.setBackgroundTintList(ColorStateList.valueOf(BelsatroSettings.getContext().getResources().getColor(R.color.contest_mini_vote_button_revote)));
                } else {
                    voteButton.setBackgroundTintList(ColorStateList.valueOf(BelsatroSettings.getContext().getResources().getColor(R.color.contest_mini_vote_button_enabled)));
                }
                voteButton.setText(R.string.votebutton_vote_denied_label);
            }
        }
    }

    @Override
    protected View createView(Context context) {
        View root = LayoutInflater.from(context).inflate(R.layout.belsatro_card_participant_mini_vote_1, null, true);
        voteButton = (Button) root.findViewById(R.id.miniVoteButton);
        addListener(new ContestImageBinder((BelsatroModifiableImageView) root.findViewById(R.id.miniCoverImageView)));
        addListener(new TitleBinder((TextView) root.findViewById(R.id.miniTitleLabel)));
        addListener(new VoteCountStarBinder(root.findViewById(R.id.miniVoteContainer), root.findViewById(R.id.miniStarContainer)));
        return root;
    }

    @Override
    protected void bind(BelsatroContestParticipant item, BelsatroContestData contestData) {
        // The votable check runs inside the Realm read and its result reaches updateButton through
        // onResult. Every branch of updateButton sets the listener, the enabled flag, the tint and
        // the text, so no earlier button state survives.
        BelsatroRealmHelper.read(realm -> checkVotable(contestData, item, realm)).onResult(isVotable -> updateButton(contestData, item, isVotable)).runTransactionAsync();
    }
}
