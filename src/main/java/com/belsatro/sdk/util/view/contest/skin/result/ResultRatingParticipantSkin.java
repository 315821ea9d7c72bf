/*
 * Shows a rating-contest participant in the results view and can pulse its background. createView
 * registers messageCallback on the shared EventBus, inflates the layout into highlightView and
 * wires the binders. bind sets a numbered title, the click target and, when all ratings are
 * required, the rated state from VoteService. A bus message 56 makes handleMessage start a 2400 ms
 * color pulse, but only for a participant without a recorded vote. highlightAnimator is the state
 * that this message path shares with bind, which ends and clears it so a reused row starts white.
 */
package com.belsatro.sdk.util.view.contest.skin.result;

import com.belsatro.sdk.R;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.TextView;

import androidx.lifecycle.LifecycleOwner;

import app.contest.binding.AverageRatingBinder;
import app.contest.binding.ContestImageBinder;
import app.contest.binding.MyRatingBinder;
import app.contest.binding.RatingBarBinder;
import app.contest.binding.TitleBinder;
import app.contest.binding.VideoIconBinder;
import app.contest2.VoteService;
import app.content.BelsatroContentClickListener;
import app.core.BelsatroSettings;
import app.resources2.ResourceIds;
import events.EventBus;
import util.StringUtils;

import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestParticipant;
import com.belsatro.sdk.db.realm.model.contest.MyVotes;
import com.belsatro.sdk.db.realm.model.contest.RatingConfig;
import com.belsatro.sdk.util.view.contest.BelsatroRatingBar;
import com.belsatro.sdk.util.view.contest.skin.AbstractParticipantSkin;

/**
 * Rating-contest result skin. It subscribes to the EventBus in createView and unsubscribes in onDestroy.
 * Message 56 starts a background highlight for a participant without a recorded vote.
 */
public class ResultRatingParticipantSkin extends AbstractParticipantSkin {
    private View container;
    /**
     * Non-null from the start of a highlight until the next bind ends and clears it.
     */
    private ValueAnimator highlightAnimator;
    private TextView ratingLabel;
    private TextView titleText;
    /**
     * Root of the inflated layout, so the highlight recolors the whole row background.
     */
    private View highlightView;
    private BelsatroRatingBar ratingBar;

    /**
     * Kept in a final field so the same instance given to addCallback can later be given to
     * removeCallback.
     */
    private final Handler.Callback messageCallback = msg -> handleMessage(msg);

    private void startHighlightAnimation() {
        // participant is inherited from the base class; while it is null, no highlight starts.
        if (participant == null) return;

        MyVotes myVotes = participant.getMy_votes();
        // A missing MyVotes counts as not voted, so participants without vote data are highlighted
        // too.
        if (myVotes == null || !myVotes.isVoted()) {
            ArgbEvaluator evaluator = new ArgbEvaluator();
            // Three color stops take the background from the toolbar color to the selected filter
            // color and back, so the animation ends on the color it started from.
            highlightAnimator = ValueAnimator.ofObject(evaluator, BelsatroSettings.getResourceColor(R.color.SEARCH_TOOLBAR_BACKGROUND_COLOR), BelsatroSettings.getResourceColor(R.color.ARTICLE_SEARCH_FILTER_BACKGROUND_COLOR_SELECTED), BelsatroSettings.getResourceColor(R.color.SEARCH_TOOLBAR_BACKGROUND_COLOR));
            highlightAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            // With the accelerate-decelerate interpolator over 2400 ms, the middle stop, and so
            // the strongest color, is reached at 1200 ms.
            highlightAnimator.setDuration(2400);
            highlightAnimator.addUpdateListener(animator -> onHighlightUpdate(animator));
            highlightAnimator.start();
        }
    }

    private void onHighlightUpdate(ValueAnimator animator) {
        // The ARGB evaluator produces an int color, so the animated value unboxes directly.
        int color = (int) animator.getAnimatedValue();
        if (highlightView != null) {
            highlightView.setBackgroundColor(color);
        }
    }

    /**
     * Returning false follows the Handler.Callback contract of not claiming the message, even for
     * 56, so other handling can still run.
     */
    private boolean handleMessage(Message msg) {
        if (msg.what == 56) {
            startHighlightAnimation();
        }
        return false;
    }


    private void applyRatedState(Boolean b) {
        // Boolean.TRUE.equals turns a null result into false, so null behaves like false.
        boolean hasVoted = Boolean.TRUE.equals(b);
        // A true result shows the average-rating label and disables the bar; false or null hides
        // the label and leaves rating enabled.
        ratingLabel.setVisibility(hasVoted ? View.VISIBLE : View.GONE);
        ratingBar.setRatingEnabled(!hasVoted);
    }

    @Override
    protected View createView(Context context) {
        // Registration here is undone only in onDestroy, so every created view must reach onDestroy or the
        // callback stays on the bus.
        EventBus.getInstance().addCallback(messageCallback);
        highlightView = LayoutInflater.from(context).inflate(R.layout.RESULT_RATING_PARTICIPANT_SKIN, null, false);

        container = highlightView.findViewById(R.id.CREATE_ACCOUNT_BUTTON);
        ratingBar = highlightView.findViewById(R.id.ARTICLE_OVERLAY_BACK_BUTTON);
        // The hollow color is set directly on the bar rather than through its binder.
        ratingBar.setHollowColor(BelsatroSettings.getResourceColor(R.color.ARTICLE_LINKLISTITEM_COLOR));
        addListener(new VideoIconBinder(highlightView.findViewById(R.id.CRM_ADDITION_BUTTON)));
        addListener(new ContestImageBinder(highlightView.findViewById(R.id.CRM_ADDITION_DESCRIPTION)));
        titleText = highlightView.findViewById(R.id.ARTICLE_TYPE_TEXT);
        addListener(new TitleBinder(titleText).setDefaultColor(context.getResources().getColor(R.color.ARTICLE_SHARE_HIGHLIGHT_BUTTON_COLOR)));
        addListener(new RatingBarBinder(ratingBar));
        addListener(new MyRatingBinder(highlightView.findViewById(R.id.CRM_ADDITION_TYPE_TEXT)));

        // ratingLabel is filled by AverageRatingBinder but its visibility is also toggled by bind
        // and applyRatedState.
        ratingLabel = highlightView.findViewById(R.id.ARTICLE_OVERLAY_FRAMELAYOUT);
        addListener(new AverageRatingBinder(ratingLabel));
        return highlightView;
    }

    @Override
    public void onDestroy(LifecycleOwner owner) {
        // The callback is removed before the base teardown runs, so no further message 56 reaches
        // this skin.
        EventBus.getInstance().removeCallback(messageCallback);
        super.onDestroy(owner);
    }

    @Override
    protected void bind(BelsatroContestParticipant participant, BelsatroContestData contestData) {
        //Title
        String runningNumber = getRunningNumber();
        if (TextUtils.isEmpty(runningNumber)) {
            runningNumber = participant.getNumber_string();
        }
        SpannableStringBuilder titleBuilder = new SpannableStringBuilder();
        // Whitespace-only numbers are skipped too; then the title starts directly with the
        // participant title. Example: "7" gives "7: Title", with "7:" bold at 1.5 times the size.
        if (!StringUtils.isNullOrEmpty(runningNumber) && !StringUtils.isBlank(runningNumber)) {
            SpannableString mainText = new SpannableString(runningNumber + ":");
            // SPAN_EXCLUSIVE_EXCLUSIVE keeps the size and bold style from spreading to the space
            // and title appended after this span.
            mainText.setSpan(new RelativeSizeSpan(1.5f), 0, mainText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            mainText.setSpan(new StyleSpan(Typeface.BOLD), 0, mainText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            titleBuilder.append(mainText);
            titleBuilder.append(" ");
        }
        titleBuilder.append(participant.getTitle());
        titleText.setText(titleBuilder);

        //On click
        BelsatroContentClickListener listener = new BelsatroContentClickListener().applyParticipant(participant).setShowResults(true);
        container.setOnClickListener(listener);

        //Rating
        RatingConfig ratingConfig = contestData.getRatingConfig();
        // Only when all ratings are required is the label hidden and the vote query made. The
        // callback may arrive after bind returns; it then sets the label and bar again.
        if (ratingConfig != null && ratingConfig.isIs_all_ratings_required()) {
            ratingLabel.setVisibility(View.GONE);
            VoteService.getInstance().queryCanVote(contestData, result -> applyRatedState(result));
        }

        //Highlight
        if (highlightAnimator != null) {
            // end() jumps to the final value, the toolbar color; the explicit white set next is
            // what the reused row then shows.
            highlightAnimator.end();
            highlightAnimator = null;
            highlightView.setBackgroundColor(Color.WHITE);
        }
    }
}
