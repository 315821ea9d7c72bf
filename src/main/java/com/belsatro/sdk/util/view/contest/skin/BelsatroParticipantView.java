/*
 * Hosts one participant skin inside an inflated layout that holds a loading spinner and a skin
 * container, and picks or reuses the skin by its string id. Data arrives either complete through
 * bindContest or as a bare participant through bindParticipant, which shows the spinner and lets
 * the ContestParticipantHolder fetch the contest before applySkin runs. isUnchanged guards both
 * entry points, so a repeated bind with the same keys and vote counts does no work. Style and
 * running number are kept here and pushed into the current skin both when they are set and on
 * every applySkin. An optional aspect ratio forces an exact size in a second measure pass.
 */
package com.belsatro.sdk.util.view.contest.skin;

import com.belsatro.sdk.R;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import app.resources2.ResourceIds;

import com.belsatro.sdk.activity.video.BelsatroVideoView;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestParticipant;
import com.belsatro.sdk.db.realm.model.contest.MyVotes;
import com.belsatro.sdk.util.view.contest.skin.button.OnlyButtonParticipantSkin;
import com.belsatro.sdk.util.view.contest.skin.button.OnlyButtonRatingParticipantSkin;
import com.belsatro.sdk.util.view.contest.skin.mini.MiniVoteParticipantSkin;
import com.belsatro.sdk.util.view.contest.skin.mini.MiniVoteRatingParticipantSkin;
import com.belsatro.sdk.util.view.contest.skin.normal.DefaultParticipantSkin;
import com.belsatro.sdk.util.view.contest.skin.normal.DefaultRatingParticipantSkin;
import com.belsatro.sdk.util.view.contest.skin.normal.NoButtonParticipantSkin;
import com.belsatro.sdk.util.view.contest.skin.poll.PollParticipantSkin;
import com.belsatro.sdk.util.view.contest.skin.poll.PollRatingParticipantSkin;
import com.belsatro.sdk.util.view.contest.skin.poll.TextPollParticipantSkin;
import com.belsatro.sdk.util.view.contest.skin.reaction.ReactionParticipantSkin;
import com.belsatro.sdk.util.view.contest.skin.result.ResultParticipantSkin;
import com.belsatro.sdk.util.view.contest.skin.result.ResultRatingParticipantSkin;
import com.belsatro.sdk.util.view.contest.skin.rounded.RoundedParticipantSkin;
import com.belsatro.sdk.util.view.contest.skin.rounded.RoundedRatingParticipantSkin;

import skins.ParticipantSkin;
import skins.ParticipantSkinFactory;

import util.StringUtils;

public class BelsatroParticipantView extends FrameLayout {
    private FrameLayout skinContainer;
    private ParticipantSkin skin;
    /**
     * Width-to-height ratio passed to BelsatroVideoView.measureSize; zero (the default) or any
     * negative value keeps the natural measured size.
     */
    private float aspectRatio;
    /**
     * Keeps the participant and contest shown now; isUnchanged compares against it and applySkin
     * reads from it.
     */
    private final ContestParticipantHolder holder = new ContestParticipantHolder();
    private boolean loadingSpinnerEnabled = true;
    private ProgressBar loadingSpinner;
    /**
     * Id of the skin now attached, which applySkin compares to decide whether the skin must be
     * rebuilt.
     */
    private String skinType;
    private BelsatroStyle style;
    private String runningNumber;
    public BelsatroParticipantView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public BelsatroParticipantView(Context context) {
        super(context);
        initViews();
    }

    /**
     * Maps a skin id to a skin, and for ids that have two variants, vertical picks the rating one.
     * For example "poll" with vertical true gives PollRatingParticipantSkin, while "poll_text"
     * ignores vertical. A null or unknown id yields ParticipantSkinFactory.empty(), so callers
     * never get null.
     */
    private static ParticipantSkin createSkin(final String skinId, final boolean vertical) {
        final ParticipantSkin skin;
        if (skinId != null) {
            switch (skinId) {
                case "result":
                    skin = vertical ? new ResultRatingParticipantSkin() : new ResultParticipantSkin();
                    break;
                case "poll_text":
                    skin = new TextPollParticipantSkin();
                    break;
                case "poll":
                    skin = vertical ? new PollRatingParticipantSkin() : new PollParticipantSkin();
                    break;
                case "no_button":
                    skin = new NoButtonParticipantSkin();
                    break;
                case "reaction_style":
                    skin = new ReactionParticipantSkin();
                    break;
                case "rounded":
                    skin = vertical ? new RoundedRatingParticipantSkin() : new RoundedParticipantSkin();
                    break;
                case "mini_vote":
                    skin = vertical ? new MiniVoteRatingParticipantSkin() : new MiniVoteParticipantSkin();
                    break;
                case "default":
                    skin = vertical ? new DefaultRatingParticipantSkin() : new DefaultParticipantSkin();
                    break;
                case "only_button":
                    skin = vertical ? new OnlyButtonRatingParticipantSkin() : new OnlyButtonParticipantSkin();
                    break;
                default:
                    skin = null;
                    break;
            }
        } else skin = null;

        if (skin != null) return skin;
        return ParticipantSkinFactory.empty();
    }

    private void initViews() {
        // Inflates straight into this FrameLayout, so the spinner and container become its
        // children and can be found below.
        LayoutInflater.from(getContext()).inflate(R.layout.participantView, this, true);
        // Lets skin views draw outside this view's bounds.
        setClipChildren(false);
        loadingSpinner = findViewById(R.id.loadingSpinner);
        skinContainer = findViewById(R.id.skinContainer);
    }

    /**
     * Reports a change only when both participants exist and their free or star vote counts
     * differ; a null on either side reports no change.
     */
    private boolean hasVoteCountChanged(BelsatroContestParticipant current, BelsatroContestParticipant updated) {
        if (current != null && updated != null) {
            return (current.getMy_free_vote_count() != updated.getMy_free_vote_count()
                    || current.getMy_star_vote_count() != updated.getMy_star_vote_count());
        }
        return false;
    }

    /**
     * Decides whether a bind can be skipped. It returns false whenever the new or the held
     * participant is null, or their participant or contest keys differ. When the new participant
     * carries my_votes, the answer rests on total counts alone: unchanged only if the old one also
     * has my_votes with the same total. Otherwise the keys, skin id, free and star counts and
     * vote_count must all match. For example, the same keys and skin with vote_count 10 against 11
     * gives false, and the skin is rebound.
     */
    private boolean isUnchanged(BelsatroContestData key, BelsatroContestParticipant participant, String skin) {
        if (participant != null && holder.getParticipant() != null) {
            final boolean valid = StringUtils.equalsNullSafe(participant.getParticipant_key(), holder.getParticipant().getParticipant_key())
                    && StringUtils.equalsNullSafe(participant.getContest_key(), holder.getParticipant().getContest_key());
            if (!valid) return false;
            MyVotes newVotes = participant.getMy_votes();
            MyVotes oldVotes = holder.getParticipant().getMy_votes();
            if (newVotes != null) {
                if (oldVotes == null) return false;
                else
                    return newVotes.getTotal_count() == oldVotes.getTotal_count();
            }
            return TextUtils.equals(holder.getParticipant().getParticipant_key(), participant.getParticipant_key()) &&
                    TextUtils.equals(skinType, skin) &&
                    !hasVoteCountChanged(holder.getParticipant(), participant) &&
                    (holder.getParticipant().getVote_count() == participant.getVote_count());
        }
        return false;
    }

    private void applySkin(String skinId) {
        // Without both contest and participant there is nothing to show, so the holder is emptied
        // and the current skin, container and spinner are left as they are.
        if (holder.getContestData() == null || holder.getParticipant() == null) {
            holder.clear();
            return;
        }
        // The skin is rebuilt only when none exists or the id changed; otherwise the attached skin
        // is reused and only receives new data.
        if (skin == null || !TextUtils.equals(skinId, skinType)) {
            skinContainer.removeAllViews();
            // A contest with a rating config selects the rating variant in createSkin.
            skin = createSkin(skinId, holder.getContestData().getRatingConfig() != null);
            skin.attach(skinContainer);
        }
        skinType = skinId;
        // Running number and style go in before setData, because for skins built on
        // AbstractParticipantSkin, setData refreshes the binders with the stored style.
        skin.setRunningNumber(runningNumber);
        skin.setStyle(style);
        skin.setData(holder.getParticipant(), holder.getContestData());
        // Undoes the hidden container and visible spinner set by bindParticipant.
        skinContainer.setVisibility(VISIBLE);
        loadingSpinner.setVisibility(View.GONE);
    }


    /**
     * For callers that already hold the contest: stores both objects and applies the skin at once,
     * with no loading state.
     */
    public void bindContest(final BelsatroContestData contestData, final BelsatroContestParticipant participant, final String skinId) {
        if (isUnchanged(contestData, participant, skinId)) return;
        holder.set(contestData, participant);
        applySkin(skinId);
    }

    /**
     * For callers with only a participant: hides the container, shows the spinner if it is
     * enabled, then loads the contest and this participant. Success and error both end in
     * applySkin; after an error the holder is empty, so applySkin only clears it.
     */
    public void bindParticipant(final BelsatroContestParticipant participant, final String skinId) {
        if (isUnchanged(null, participant, skinId)) return;
        skinContainer.setVisibility(INVISIBLE);
        if (loadingSpinnerEnabled) loadingSpinner.setVisibility(VISIBLE);
        // With no participant to load, the skin is applied from whatever the holder already has.
        if (participant == null) {
            applySkin(skinId);
        } else {
            holder.load(participant, new ContestParticipantHolder.ParticipantListener() {
                @Override
                public void onLoaded(BelsatroContestData contest, BelsatroContestParticipant participant) {
                    applySkin(skinId);
                }

                @Override
                public void onError() {
                    applySkin(skinId);
                }
            });
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The first pass sets the natural size. With a ratio set, the size from
        // BelsatroVideoView.measureSize is applied as an exact second pass.
        if (aspectRatio > 0) {
            // dimens holds the width at index 0 and the height at index 1.
            final int dimens[] = BelsatroVideoView.measureSize(
                    this,
                    widthMeasureSpec,
                    heightMeasureSpec,
                    aspectRatio
            );
            super.onMeasure(
                    MeasureSpec.makeMeasureSpec(dimens[0], MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(dimens[1], MeasureSpec.EXACTLY)
            );
        }
        // No need to measure again, super call was already done in the beginning
    }


    /**
     * If set to {@code true} spinner will be visible while loading the contest or participant layout.
     * Default is {@code true}
     *
     * @param enabled spinner
     */
    public void setLoadingSpinnerEnabled(boolean enabled) {
        this.loadingSpinnerEnabled = enabled;
        // Disabling hides the spinner at once; enabling does not show it until the next
        // bindParticipant.
        if (!loadingSpinnerEnabled && loadingSpinner != null) {
            loadingSpinner.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the running number string for skins
     *
     * @param running string to be set
     */
    public void setRunningNumber(String running) {
        this.runningNumber = running;
        // Changes the skin
        if (skin != null) skin.setRunningNumber(running);
    }

    /**
     * Sets the style for skins
     *
     * @param style style object
     */
    public void setStyle(BelsatroStyle style) {
        this.style = style;
        // Changes the skin style
        if (skin != null) skin.setStyle(style);
    }

    /**
     * requestLayout makes onMeasure run again with the new ratio.
     */
    public void setAspectRatio(final float aspectRatio) {
        this.aspectRatio = aspectRatio;
        requestLayout();
    }
}
