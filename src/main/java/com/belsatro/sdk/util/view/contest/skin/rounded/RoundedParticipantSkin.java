/*
 * Renders a rounded participant tile for vote contests. createView inflates the layout, keeps its
 * root as the click target and registers binders for the number, image, title, voted icon,
 * vote-count star and vote button. bind only attaches a click listener for the participant and
 * hides the vote count on the button; unlike the result skins, the listener is not told to show
 * results. createView must come first, because bind uses container and voteButton.
 */
package com.belsatro.sdk.util.view.contest.skin.rounded;

import com.belsatro.sdk.R;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import app.contest.binding.ContestImageBinder;
import app.contest.binding.NumberBinder;
import app.contest.binding.TitleBinder;
import app.contest.binding.VotedIconBinder;
import app.contest.binding.VoteButtonBinder;
import app.contest.binding.VoteCountStarBinder;
import app.content.BelsatroContentClickListener;
import app.resources2.ResourceIds;

import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestParticipant;
import com.belsatro.sdk.util.view.contest.BelsatroVoteButton;
import com.belsatro.sdk.util.view.contest.skin.AbstractParticipantSkin;

public class RoundedParticipantSkin extends AbstractParticipantSkin {
    private View container;
    private BelsatroVoteButton voteButton;

    @Override
    protected View createView(Context context) {
        container = LayoutInflater.from(context).inflate(R.layout.ROUNDED_PARTICIPANT_SKIN, null, false);

        // Kept local because after this only its binder needs it.
        TextView numberText = container.findViewById(R.id.VOUCHER_EXPIRYRULES_ROOT);
        // Kept in a field because bind changes the button directly, beyond what its binder does.
        voteButton = container.findViewById(R.id.VOUCHER_EXPIRYICON_FRAME);
        addListener(new NumberBinder(numberText).setTextColor(context.getResources().getColor(R.color.ARTICLE_LINKLISTITEM_COLOR)));
        addListener(new ContestImageBinder(container.findViewById(R.id.VOUCHER_LIST)).setModifiers(3));
        addListener(new TitleBinder(container.findViewById(R.id.VOUCHERINFO_BAR)).setDefaultColor(Color.WHITE));
        addListener(new VotedIconBinder(container.findViewById(R.id.VOUCHER_EXPIRYDATE_FRAME)));
        addListener(new VoteCountStarBinder(container.findViewById(R.id.VOUCHER_EXPIRYDATE), container.findViewById(R.id.VOUCHER_BENEFITLABEL)));
        addListener(new VoteButtonBinder(voteButton));

        return container;
    }

    @Override
    protected void bind(BelsatroContestParticipant participant, BelsatroContestData contestData) {
        //Listener
        BelsatroContentClickListener listener = new BelsatroContentClickListener().applyParticipant(participant);
        // A new listener is built on each bind, so a click opens the participant bound last.
        container.setOnClickListener(listener);

        //Button
        voteButton.setVoteCountVisible(false);
    }

}
