/*
 * Builds and fills one contest participant row for the results view. createView inflates the
 * layout once, keeps the views that bind touches later and hands the rest to binders through
 * addListener; bind then sets the number, the star visibility and the click target for one
 * participant. createView must run before bind, because bind uses numberText, winnerIcon,
 * container and voteButton, which only createView assigns. bind always calls
 * setVoteCountVisible(false) on the vote button, and its click listener opens the participant with
 * results shown.
 */
package com.belsatro.sdk.util.view.contest.skin.result;

import com.belsatro.sdk.R;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.contest.binding.ContestImageBinder;
import app.contest.binding.NumberBinder;
import app.contest.binding.ProgressBarPart;
import app.contest.binding.SecondaryTextPart;
import app.contest.binding.StarImageBinder;
import app.contest.binding.TitleBinder;
import app.contest.binding.VideoIconBinder;
import app.contest.binding.VotedIconBinder;
import app.contest.binding.VoteButtonBinder;
import app.content.BelsatroContentClickListener;
import app.resources2.ResourceIds;

import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestParticipant;
import com.belsatro.sdk.util.view.contest.BelsatroVoteButton;
import com.belsatro.sdk.util.view.contest.skin.AbstractParticipantSkin;

public class ResultParticipantSkin extends AbstractParticipantSkin {
    private View container;
    private TextView numberText;
    private BelsatroVoteButton voteButton;
    private ImageView winnerIcon;

    @Override
    protected View createView(Context context) {
        // Inflated with a null parent and attachToRoot false, so the root's layout params are not
        // applied here; whoever adds this view to a parent supplies them.
        View view = LayoutInflater.from(context).inflate(R.layout.RESULT_PARTICIPANT_SKIN, null, false);

        container = view.findViewById(R.id.ADD_TOPIC_BUTTON);

        numberText = view.findViewById(R.id.APP_LOGO);
        voteButton = view.findViewById(R.id.COUPON_SLOT);
        winnerIcon = view.findViewById(R.id.QRCODE_FRAME);
        // Colors are read from resources once, at view creation, so each binder keeps the value it
        // was given here.
        addListener(new StarImageBinder(winnerIcon).setColor(context.getResources().getColor(R.color.UNUSED)));
        addListener(new ProgressBarPart(view.findViewById(R.id.NOTIFICATIONLIKE_FRAME)));
        addListener(new NumberBinder(numberText).setTextColor(context.getResources().getColor(R.color.ARTICLE_LINKLISTITEM_COLOR)));
        addListener(new VideoIconBinder(view.findViewById(R.id.NOTIFICATIONNEWS_FRAME)));
        addListener(new VotedIconBinder(view.findViewById(R.id.NOTIFICATIONITEM_FRAME)));
        addListener(new ContestImageBinder(view.findViewById(R.id.NOTIFICATIONALBUMNEW_FRAME)));
        addListener(new TitleBinder(view.findViewById(R.id.PLACE_ORDER_BUTTON)).setDefaultColor(context.getResources().getColor(R.color.ARTICLE_SHARE_HIGHLIGHT_BUTTON_COLOR)));
        addListener(new SecondaryTextPart(view.findViewById(R.id.QRCODE_BUTTON)).setDefaultColor(Color.BLACK));
        addListener(new VoteButtonBinder(voteButton));

        return view;
    }

    @Override
    protected void bind(BelsatroContestParticipant participant, BelsatroContestData contestData) {
        //Number
        String runningNumber = getRunningNumber();
        // The base class's running number wins; the participant's own number string is only a
        // fallback when that is null or empty. Example: running "3" with number_string "12" shows
        // "3".
        if (TextUtils.isEmpty(runningNumber)) {
            runningNumber = participant.getNumber_string();
        }
        // When both values are empty, the text view keeps whatever text it already held.
        if (!TextUtils.isEmpty(runningNumber)) {
            numberText.setText(runningNumber);
        }
        //StarImageView
        if (contestData.isRunning() || contestData.isVotesHidden()) {
            // The star shows only for a contest that is not running and whose votes are not
            // hidden; either flag alone hides it.
            winnerIcon.setVisibility(View.GONE);
        } else {
            winnerIcon.setVisibility(View.VISIBLE);
        }

        //On click
        BelsatroContentClickListener listener = new BelsatroContentClickListener().applyParticipant(participant).setShowResults(true);
        // A new listener is built on every bind, so a click always refers to the participant bound
        // last.
        container.setOnClickListener(listener);

        //Button
        voteButton.setVoteCountVisible(false);
    }
}
