/*
 * Shows a square vote button for one participant of one contest and keeps it in step with the
 * stored vote data. The contest and participant keys come from XML attributes or the setters, and
 * each setter detaches the VoteService listener before it calls refresh. refresh reads both
 * objects from Realm in an async transaction and hands them to bindContest. bindContest then
 * checks free-vote eligibility and calls applyVoteState, which re-registers the listener,
 * schedules the renew countdown through loadRenewTimer and updateTimer, and restyles the icon,
 * colours, cards and visibility. Later vote changes come back through voteChangeListener, which
 * either rebinds directly or triggers another refresh.
 */
package com.belsatro.sdk.util.view.contest;

import com.belsatro.sdk.R;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import util.VisibilityListener;
import app.log.Logger2;
import app.resources2.ResourceIds;
import app.resources2.StringRes;
import app.core.BelsatroSettings;
import skin.SkinFactory;
import ui.toast.ImageToast;
import app.contest2.ContestIntCallback;
import app.contest2.VoteService;
import events.WorkService;

import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.BelsatroImageData;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestParticipant;
import com.belsatro.sdk.db.realm.model.contest.BelsatroVoteButtonConfigData;
import com.belsatro.sdk.db.realm.model.contest.ContestConfig;
import com.belsatro.sdk.db.realm.model.contest.MyVotes;
import com.belsatro.sdk.db.realm.model.contest.RenewFreeVote;
import com.belsatro.sdk.util.view.image.BelsatroModifiableImageView;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.view.ViewLifecycle;
import com.belsatro.sdk.util.view.time.CircleTimer;

import io.realm.Realm;

import java.util.concurrent.TimeUnit;

/**
 * Vote button component
 *
 * @see BelsatroVoteCountStar
 */
public class BelsatroVoteButton extends FrameLayout {

    /**
     * Countdown to the next free vote, started by updateTimer; hideTimer removes it once it
     * finishes.
     */
    private CircleTimer timer;
    private BelsatroModifiableImageView iconView;
    private View voteButtonView;
    /**
     * outerCard holds the vote icon and innerCard holds the percentage result; in the "1vs1" skin
     * showVoteResult cross-fades between them.
     */
    private CardView outerCard, innerCard;
    private TextView voteCountText, voteLabel;
    private ViewGroup container;
    private String skinType;
    /**
     * Only overwritten when the contest has a config, so a contest without one keeps the value
     * from the previous bind.
     */
    private boolean voteRemovalAllowed = false;
    /**
     * Both keys must be non-empty before refresh reads anything; contestKey is also the key the
     * listener is registered under in VoteService.
     */
    private String contestKey, participantKey;

    /**
     * Copied from the participant in applyVoteState. It is shown as the count in the default skin,
     * and in "1vs1" a value above zero changes what a click does.
     */
    private long myTotalVotes = 0;

    /**
     * Views are inflated before the attributes are applied because the setters called from
     * applyAttributes start refresh, whose async result writes into container and the cards.
     */
    public BelsatroVoteButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
        applyAttributes(context, attrs);
    }

    private void applyAttributes(Context context, AttributeSet attrs) {
        // Without attributes both keys stay null and the view does nothing until the setters are
        // called.
        if(attrs == null) {
            return;
        }
        TypedArray ta = null;
        try {
            ta = context.obtainStyledAttributes(attrs, R.styleable.BelsatroVoteButton, 0, 0);
            // Only attributes set in XML are visited. Each one triggers its own refresh, so if
            // contestId is read first, that refresh returns early because participantKey is still
            // empty; the second setter's refresh does the real load.
            for (int i = 0; i < ta.getIndexCount(); i++) {
                int attr = ta.getIndex(i);
                if (attr == R.styleable.BelsatroVoteButton_contestId) {
                    setContestID(ta.getString(attr));
                } else if (attr == R.styleable.BelsatroVoteButton_participantKey) {
                    setParticipantKey(ta.getString(attr));
                }
            }
        } finally {
            if (ta != null) {
                ta.recycle();
            }
        }
    }

    private final ContestIntCallback voteChangeListener = new ContestIntCallback() {
        @Override
        public void onParticipantInt(BelsatroContestData contest, BelsatroContestParticipant participant, int diff) {
            // Events for a different participant, or with no participant, lead to a full re-read
            // from Realm instead of a bind from the event data.
            if (participant == null || !participant.getParticipant_key().equals(participantKey)) {
                refresh();
                return;
            }
            Logger2.logDebug("BelsatroVoteButton", "onVoteChange: %s", participant.getTitle());
            // Binds the objects carried by the event directly, without a Realm read.
            bindContest(contest, participant);
            // The toast only appears when the diff is positive. imageId is captured first and the
            // toast is posted to the main thread through WorkService.
            if (diff > 0) {
                final String imageId = participant.getImage_id();
                WorkService.runOnMain(() -> showToast(imageId));
            }
        }

        private void showToast(String imageId) {
            ImageToast.create(getContext())
                    .withText(BelsatroSettings.getResourceString(R.string.voteToastTitle))
                    .withImageId(imageId)
                    .show();
        }
    };

    /**
     * With an empty key nothing could have been registered, so there is nothing to remove.
     */
    private void unregisterContestListener() {
        if (TextUtils.isEmpty(contestKey)) {
            return;
        }
        VoteService.getInstance().removeListener(contestKey, voteChangeListener);
    }

    private void registerContestListener() {
        // Removing first prevents the same listener from being added twice for one contest;
        // registration happens only while the view is attached to a window.
        unregisterContestListener();
        if (!isAttachedToWindow() || TextUtils.isEmpty(contestKey)) {
            return;
        }
        VoteService.getInstance().addListener(contestKey, voteChangeListener);
    }

    /**
     * A single Runnable instance is used so that removeCallbacks in applyVoteState matches the
     * delayed refresh posted by updateTimer; a fresh method reference would not match.
     */
    private final Runnable refreshRunnable = this::refresh;

    private void initViews() {
        // Attaching registers the listener and refreshes the data, while detaching only
        // unregisters it.
        ViewLifecycle.forView(this)
                     .setOnAttach(this::onWindowAttached)
                     .setOnDetach(this::unregisterContestListener)
                     .setLifecycleEnabled(false);

        // Inflated without attaching and then added, so container is the one child whose
        // visibility applyVoteState toggles.
        container = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.voteButtonLayout, this, false);
        addView(container);
        final int elevation = getResources().getDimensionPixelSize(R.dimen.raisedElevation);
        // Padding equal to the raised elevation, with clipping off on both container and this
        // view, leaves room for card shadows and the scale animations to draw past the card
        // bounds.
        container.setPadding(elevation, elevation, elevation, elevation);
        container.setClipChildren(false);
        container.setClipToPadding(false);
        this.setClipChildren(false);
        this.setClipToPadding(false);

        timer = findViewById(R.id.voteTimer);
        timer.setOnTimerFinishesListener(this::hideTimer);

        outerCard = findViewById(R.id.outerCard);

        iconView = findViewById(R.id.voteIcon);

        voteButtonView = findViewById(R.id.voteButton);
        // The button and the result label share one click handler; the label's handler is removed
        // or restored per skin in applyVoteState.
        voteButtonView.setOnClickListener(this::onVoteClicked);
        voteCountText = findViewById(R.id.voteCount);

        innerCard = findViewById(R.id.resultCard);
        voteLabel = findViewById(R.id.resultLabel);
        voteLabel.setOnClickListener(this::onVoteClicked);
    }

    private void onWindowAttached() {
        registerContestListener();
        refresh();
    }

    private void hideTimer() {
        timer.setVisibility(View.GONE);
    }

    private void scheduleRenewTimer(String contestKey, String participantKey) {
        // loadRenewTimer runs inside the async transaction and posts its own result to the main
        // thread, so no onResult step is chained here.
        BelsatroRealmHelper.read(realm -> { loadRenewTimer(contestKey, participantKey, realm); })
                           .runTransactionAsync();
    }

    private void onVoteClicked(View view) {
        // VoteService.castVote is called only for the "1vs1" skin with vote removal allowed and at
        // least one vote of one's own; every other case submits a new VoteRequest.
        if ("1vs1".equals(skinType) && voteRemovalAllowed && myTotalVotes > 0) {
            VoteService.getInstance().castVote(contestKey, participantKey);
        } else {
            VoteService.getInstance().submitVote(new VoteService.VoteRequest(contestKey, participantKey));
        }
    }

    /**
     * Runs inside the Realm transaction. copyFromRealm gives unmanaged copies that can be used
     * after the transaction ends, and missing objects are passed on as null.
     */
    private Pair<BelsatroContestData, BelsatroContestParticipant> queryContestPair(Realm realm) {
        BelsatroContestData contestData = BelsatroContestData.getContest(realm, contestKey);
        contestData = contestData != null ? realm.copyFromRealm(contestData) : contestData;
        BelsatroContestParticipant participant = BelsatroContestParticipant.getContestParticipant(realm, participantKey);
        participant = participant != null ? realm.copyFromRealm(participant) : participant;
        return new Pair<>(contestData, participant);
    }

    private void applyContestPair(Pair<BelsatroContestData, BelsatroContestParticipant> contestPair) {
        // A null pair is ignored. Null members are still passed on, and bindContest then ends by
        // hiding the container.
        if (contestPair != null) {
            bindContest(contestPair.first, contestPair.second);
        }
    }

    /**
     * This will refresh view to make sure it's up-to-date with latest vote count data
     */
    public void refresh() {
        if (TextUtils.isEmpty(contestKey) || TextUtils.isEmpty(participantKey)) {
            return;
        }
        // Reads on a background transaction; applyContestPair receives the result, which then
        // starts a second async read in bindContest.
        BelsatroRealmHelper.read(this::queryContestPair).onResult(this::applyContestPair).runTransactionAsync();
    }

    private static Boolean queryVoteResult(BelsatroContestData contest, BelsatroContestParticipant participant, Realm realm) {
        return VoteService.canVoteFree(contest, participant, realm);
    }

    private void setContainerVisible(Boolean visible) {
        // A null result counts as not allowed, which hides the container.
        container.setVisibility(visible != null && visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Used to bind contest related data to this view
     * @param contest bind this contest
     * @param participant participant of the given contest
     */
    public void bindContest(BelsatroContestData contest, BelsatroContestParticipant participant) {
        // Free-vote eligibility needs a Realm, so it is read asynchronously and the result is
        // applied by applyVoteState.
        BelsatroRealmHelper.read(realm -> queryVoteResult(contest, participant, realm))
                            .onResult(canVote -> applyVoteState(contest, participant, canVote))
                            .runTransactionAsync();
    }

    private void applyVoteState(BelsatroContestData contest, BelsatroContestParticipant participant, Boolean eligibleForFreeVote) {
        // A null eligibility result is treated as no free vote.
        final boolean canFreeVote = eligibleForFreeVote != null && eligibleForFreeVote;
        // Cancels any pending delayed refresh and drops the listener before the keys may change
        // below.
        container.removeCallbacks(refreshRunnable);
        unregisterContestListener();
        // With missing data the view is hidden and the listener stays unregistered.
        if(contest == null || participant == null) {
            container.setVisibility(View.GONE);
            return;
        }
        // The keys are taken from the bound objects, so a direct bindContest call retargets this
        // view to that contest and participant.
        contestKey = contest.getContest_key();
        participantKey = participant.getParticipant_key();
        // The countdown is read asynchronously. The listener is re-registered under the new
        // contest key, but only if the view is attached.
        scheduleRenewTimer(contestKey, participantKey);
        registerContestListener();

        skinType = contest.getSkin_type();
        ContestConfig config = contest.getContest_config();
        if(config != null) {
            voteRemovalAllowed = config.isIs_vote_removal_allowed();
        }
        myTotalVotes = participant.getMyTotalVotes();
        SkinFactory skinFactory = BelsatroSettings.getComponents().getSkinFactory();
        // A skin style from the SkinFactory takes priority. In that branch only the icon is
        // swapped and its tint cleared; the cards, colours and count are left as they were.
        SkinFactory.Style skinStyle = skinFactory != null ? skinFactory.getStyle(skinType) : null;
        if(skinStyle != null) {
            final int iconRes;
            // The star icon is chosen when the contest is running, no free vote is available and
            // star votes are allowed; otherwise the normal skin icon is used.
            if(contest.isRunning() && !canFreeVote && contest.isStarVoteAllowed()) {
                iconRes = skinStyle.getStarIconRes();
            } else {
                iconRes = skinStyle.getIconRes();
            }
            iconView.setImageResource(iconRes);
            // Remove the default tint from the skin icon
            iconView.setImageTintList(null);
        } else {
            // With no skin type the default binding runs without touching innerCard or the label's
            // click handler.
            if(skinType == null) {
                bindDefaultVoteButton(contest, participant, canFreeVote);
            } else {
                // Any skin value other than "1vs1", including "inline" and "normal", takes the
                // default branch, which hides the result card and detaches the label's click.
                switch (skinType) {
                    case "inline":
                    case "normal":
                    default:
                        innerCard.setVisibility(View.GONE);
                        voteLabel.setOnClickListener(null);
                        bindDefaultVoteButton(contest, participant, canFreeVote);
                        break;
                    case "1vs1":
                        innerCard.setVisibility(View.VISIBLE);
                        voteLabel.setOnClickListener(this::onVoteClicked);
                        bindStyledVoteButton(contest, participant, canFreeVote);
                        break;
                }
            }
        }

        // A contest that is not running is always hidden. For a running one,
        // VoteService.checkCanVote decides visibility through setContainerVisible.
        if(!contest.isRunning()) {
            container.setVisibility(View.GONE);
        } else {
            VoteService.checkCanVote(contest, participant, this::setContainerVisible);
        }
    }

    private void bindStyledVoteButton(BelsatroContestData contest, BelsatroContestParticipant participant, boolean canVote) {
        voteLabel.setTextColor(Color.WHITE);
        Integer colorHex;
        Integer textColorHex;
        BelsatroStyle styleConfig;

        BelsatroImageData icon = null;
        final Context context = getContext();

        final boolean hasVoted = participant.hasVoted();
        final boolean running = contest.isRunning();

        // With a server config the voted icon and primary colour are used after voting, and the
        // plain icon and secondary colour before.
        BelsatroVoteButtonConfigData voteButtonConfig = contest.getVote_button();
        if(voteButtonConfig != null) {
            icon = hasVoted ? voteButtonConfig.getVoted_icon() : voteButtonConfig.getIcon();
            styleConfig = voteButtonConfig.getStyle();
            colorHex = null;
            textColorHex = null;
            if (styleConfig != null) {
                if (hasVoted) {
                    colorHex = BelsatroUtil.color().hexToColor(styleConfig.getPrimary_color());
                } else {
                    colorHex = BelsatroUtil.color().hexToColor(styleConfig.getSecondary_color());
                }
                textColorHex = BelsatroUtil.color().hexToColor(styleConfig.getText_color());
            }
        } else {
            // Without a server config the background colour resolves to voteDefault and the text
            // colour is left for the contrast fallback below.
            colorHex = null;
            textColorHex = null;
            if(canVote && running) {
                colorHex = ContextCompat.getColor(context, R.color.voteDefault);
            } else if(hasVoted) {
                colorHex = ContextCompat.getColor(context, R.color.voteDefault);
            } else {
                colorHex = ContextCompat.getColor(context, R.color.voteDefault);
            }
        }
        if(icon != null) {
            icon.getImageChooser().loadInto(iconView);
        } else {
            iconView.setImageResource(hasVoted ? R.drawable.votedIcon : R.drawable.voteIcon);
        }
        if(colorHex == null) {
            colorHex = ContextCompat.getColor(context, R.color.voteDefault);
        }
        if (textColorHex == null) {
            // When no text colour is configured, it is derived as a contrast to the background
            // colour.
            textColorHex = BelsatroUtil.color().getContrastColor(colorHex);
        }
        MyVotes myVoteModel = contest.getMy_votes();
        boolean isShown;
        // The result is shown only when votes are not hidden and either votes exist or the contest
        // has ended. A running contest with no vote from this participant and a my_votes total of
        // 0 keeps the outer vote card.
        boolean hasVotes = hasVoted || (myVoteModel != null && contest.getMy_votes().getTotal_count() > 0);
        isShown = !contest.isVotesHidden() && (hasVotes || !contest.isRunning());
        showVoteResult(isShown, contest, participant);

        BelsatroUtil.image(this.iconView).changeIconTint(colorHex);
        // This skin always hides the count text, whatever setVoteCountVisible set earlier.
        BelsatroUtil.text(this.voteCountText).textColor(textColorHex).setVisibility(View.GONE);
    }

    /**
     * Same icon and colour lookup as the styled variant. It also shows myTotalVotes and enables or
     * dims the button.
     */
    private void bindDefaultVoteButton(BelsatroContestData contest, BelsatroContestParticipant participant, boolean canVote) {
        BelsatroImageData icon;
        Integer colorHex, textColorHex;
        BelsatroStyle styleConfig;
        final Context context = getContext();
        final boolean hasVoted = participant.hasVoted();
        BelsatroVoteButtonConfigData voteButtonConfig = contest.getVote_button();
        if (voteButtonConfig != null) {
            icon = hasVoted ? voteButtonConfig.getVoted_icon() : voteButtonConfig.getIcon();
            styleConfig = voteButtonConfig.getStyle();
            colorHex = null;
            textColorHex = null;
            if (styleConfig != null) {
                if (hasVoted) {
                    colorHex = BelsatroUtil.color().hexToColor(styleConfig.getPrimary_color());
                } else {
                    colorHex = BelsatroUtil.color().hexToColor(styleConfig.getSecondary_color());
                }
                textColorHex = BelsatroUtil.color().hexToColor(styleConfig.getText_color());
            }
        } else {
            icon = null;
            colorHex = null;
            textColorHex = null;
        }
        if (icon != null) {
            icon.getImageChooser().loadInto(iconView);
        } else {
            iconView.setImageResource(hasVoted ? R.drawable.votedIcon : R.drawable.voteIcon);
        }
        if (colorHex == null) {
            // Without a configured colour, the star colour applies under the same condition that
            // picks the star icon in applyVoteState.
            final boolean isStarVoteArea = contest.isRunning() && !canVote && contest.isStarVoteAllowed();
            final int colorRes = isStarVoteArea ? R.color.starVote : R.color.voteDefault;
            colorHex = ContextCompat.getColor(context, colorRes);
        }
        if (textColorHex == null) {
            textColorHex = BelsatroUtil.color().getContrastColor(colorHex);
        }
        BelsatroUtil.image(this.iconView).changeIconTint(colorHex);
        BelsatroUtil.text(this.voteCountText).textColor(textColorHex).formatNumber(myTotalVotes);

        final boolean hasFreeVote = VoteService.hasFreeVote(contest, participant);

        // The button stays active if either a vote or a free vote is possible; otherwise the icon
        // is dimmed to 20% opacity and clicks are disabled.
        if (canVote || hasFreeVote) {
            BelsatroUtil.view(iconView).changeViewAlpha(1.0f);
            voteButtonView.setEnabled(true);
        } else {
            BelsatroUtil.view(iconView).changeViewAlpha(0.2f);
            voteButtonView.setEnabled(false);
        }
        voteCountText.postInvalidate();
    }

    private void showVoteResult(boolean isShown, BelsatroContestData contest, BelsatroContestParticipant participant) {
        if (isShown) {
            if (participant.hasVoted()) {
                innerCard.setCardBackgroundColor(outerCard.getResources().getColor(R.color.votedResult));
            } else {
                innerCard.setCardBackgroundColor(outerCard.getResources().getColor(R.color.unvotedResult));
            }
            // The percentage is the participant's share of the contest total; for example, 50
            // votes out of 200 gives 25.
            final int percentage = BelsatroUtil.text().getPercentage(participant.getVote_count(), contest.getTotal_vote_count());
            voteLabel.setText(voteLabel.getContext().getString(R.string.votePercentage, percentage));
        } else {
            // When the result is hidden, both cards are reset to white.
            outerCard.setCardBackgroundColor(Color.WHITE);
            innerCard.setCardBackgroundColor(Color.WHITE);
        }

        // Skip when the card that should be hidden is already fading out
        if ((isShown && outerCard.getAlpha() < 1.0f) || (!isShown && innerCard.getAlpha() < 1.0f)) {
            return;
        }
        // The card coming in starts fully transparent at zero scale. animateCardIn waits 300 ms,
        // so it grows only after the 300 ms fade-out of the other card has finished.
        if(isShown) {
            innerCard.setAlpha(0);
            innerCard.setScaleX(0);
            innerCard.setScaleY(0);
            animateCardOut(outerCard);
            animateCardIn(innerCard);
        } else {
            outerCard.setAlpha(0);
            outerCard.setScaleX(0);
            outerCard.setScaleY(0);
            animateCardOut(innerCard);
            animateCardIn(outerCard);
        }
    }

    private static void animateCardIn(View view) {
        // Raises the incoming card's elevation. setListener(null) clears any listener left on this
        // view's animator by an earlier animateCardOut.
        view.setElevation(view.getContext().getResources().getDimensionPixelSize(R.dimen.raisedElevation));
        view.setVisibility(View.VISIBLE);
        view.animate()
            .alpha(1)
            .scaleX(1)
            .scaleY(1)
            .setDuration(300)
            .setStartDelay(300)
            .setListener(null)
            .start();
    }

    private static void animateCardOut(View view) {
        // Lowers the elevation and fades and shrinks the card to nothing over 300 ms, with a
        // VisibilityListener attached to the animation.
        view.setElevation(view.getContext().getResources().getDimensionPixelSize(R.dimen.loweredElevation));
        view.animate()
            .alpha(0)
            .scaleX(0)
            .scaleY(0)
            .setDuration(300)
            .setListener(new VisibilityListener(view))
            .start();
    }

    /**
     * Runs on the main thread with values that loadRenewTimer computed inside its transaction.
     */
    private void updateTimer(long now, long freeVoteTimer, boolean canVote, BelsatroContestData contest) {
        // Refresh again once the free vote timer has passed
        if (now < freeVoteTimer) {
            // For example, with now at 1000 and freeVoteTimer at 61000, refresh runs 60000 ms
            // later to rebind once the free vote is back.
            container.postDelayed(refreshRunnable, freeVoteTimer - now);
        }
        long timerMillis;
        // The countdown length is the renew cooldown, or, if that is missing or not positive,
        // days_between whole days; for example, 1 day gives 86400000 ms.
        if (!canVote) {
            RenewFreeVote renewVote = contest.getRenew_free_vote();
            timerMillis = renewVote != null ? renewVote.getCooldown() : 0;
            if(timerMillis <= 0L) {
                timerMillis = TimeUnit.DAYS.toMillis(contest.getRenew_free_vote().getDays_between());
            }
            // A negative next-free-vote time hides the countdown.
            if (freeVoteTimer >= 0) {
                timer.startTimer(freeVoteTimer, timerMillis);
                timer.setVisibility(View.VISIBLE);
            } else {
                timer.setVisibility(View.GONE);
            }
        } else {
            timer.setVisibility(View.GONE);
        }
    }

    /**
     * Runs inside the async transaction. Only the contest is copied; the participant stays a
     * managed object and is used only inside this transaction.
     */
    private void loadRenewTimer(String contestKey, String participantKey, Realm realm) {
        BelsatroContestData contest = BelsatroContestData.getContest(realm, contestKey);
        contest = contest != null ? realm.copyFromRealm(contest) : contest;
        BelsatroContestParticipant participant = BelsatroContestParticipant.getContestParticipant(realm, participantKey);
        // A missing contest, or one without renewal, leaves the timer and any pending refresh as
        // they are.
        if (contest == null || !contest.isRenewEnabled()) {
            return;
        }
        boolean canVote = VoteService.canVoteFree(contest, participant, realm);
        long freeVoteTimer = VoteService.getNextFreeVoteTime(realm, contestKey, participantKey);
        // now is captured together with freeVoteTimer so that updateTimer computes its delay from
        // values taken at the same moment.
        final long now = System.currentTimeMillis();
        final BelsatroContestData finalContest = contest;
        WorkService.runOnMain(() -> updateTimer(now, freeVoteTimer, canVote, finalContest));
    }

    /**
     * Set card elevation (shadow)
     *
     * @param elevation amount of elevation
     */
    public void setCardElevation(float elevation) {
        // Null checks guard against calls made before the cards are found.
        if (outerCard != null) {
            outerCard.setCardElevation(elevation);
        }
        if (innerCard != null) {
            innerCard.setCardElevation(elevation);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The first pass measures normally. The larger non-zero side is then used; for example,
        // 120 by 80 gives 120, and 0 by 80 gives 80.
        int originalWidth = getMeasuredWidth();
        int originalHeight = getMeasuredHeight();
        // Keep the button square using the larger measured side
        int width = originalWidth != 0 ? (originalHeight != 0 ? Math.max(originalWidth, originalHeight) : originalWidth) : originalHeight;

        // The corner radius is half the side minus twice the bottom padding, which makes the cards
        // circular; for example, width 120 with padding 10 gives 50.
        outerCard.setRadius(((width - getPaddingBottom() * 2) / 2f));
        innerCard.setRadius(((width - getPaddingBottom() * 2) / 2f));

        // A second pass forces an exact square of that side on the view and its children.
        super.onMeasure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY));

    }


    /**
     * Same as {@link #setContestKey(String)}
     *
     * @param contestKey contest's (event) key
     */
    public void setContestID(String contestKey) {
        // Behaves the same as setContestKey: it unregisters under the old key, stores the new key,
        // then refreshes.
        unregisterContestListener();
        this.contestKey = contestKey;
        refresh();
    }

    /**
     * Set the contest key (event) that this view is attached to
     *
     * @param contestKey contest's (event) key
     */
    public void setContestKey(String contestKey) {
        unregisterContestListener();
        this.contestKey = contestKey;
        refresh();
    }

    /**
     * Set the participant key that this vote button is for.
     *
     * @param participantKey participant's key
     */
    public void setParticipantKey(String participantKey) {
        // The listener is removed under the current contest key. The refresh that follows
        // re-registers it through applyVoteState if both keys are set.
        unregisterContestListener();
        this.participantKey = participantKey;
        refresh();
    }

    /**
     * Change if vote count label is shown or hidden
     *
     * @param isShow show if is true, hide otherwise
     */
    public void setVoteCountVisible(boolean isShow) {
        // INVISIBLE keeps the label's space in the layout. Later binds may still change the
        // label's visibility; the "1vs1" skin sets it to GONE.
        voteCountText.setVisibility(isShow ? View.VISIBLE : View.INVISIBLE);
    }
}
