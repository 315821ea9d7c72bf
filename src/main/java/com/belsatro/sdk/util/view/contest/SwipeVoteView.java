/*
 * Shows one contest participant at a time as a card, with the next participant loaded on a card
 * behind it, and lets the user vote, star-vote or skip. updateContent loads the contest.
 * updateView then chooses between the voting area and the empty area and loads the participant
 * list when it is null. showCurrentParticipant fills both cards for currentIndex. Each button
 * plays a two-stage animation on the front card, and the second stage ends in a shared Runnable:
 * vote and skip move currentIndex forward, while a star vote looks the participant up in Realm and
 * keeps a watcher whose snackbar is shown when the lifecycle owner is destroyed.
 */
package com.belsatro.sdk.util.view.contest;

import android.animation.Animator;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.lifecycle.LifecycleOwner;

import com.belsatro.sdk.activity.contest.vote.SwipeVoteParticipantContainer;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestParticipant;
import com.belsatro.sdk.util.view.BelsatroLifecycleFrameLayout;

import app.content.BelsatroContentClickListener;
import app.core.BelsatroSettings;
import events.WorkService;
import app.log.Logger2;
import app.resources2.CacheHelpers;
import com.belsatro.sdk.R;
import app.resources2.StringRes;
import app.shop2.ParticipantStarNotifier;
import ui.toast.ImageToast;
import app.contest2.VoteService;

import io.realm.Realm;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Contest participant voting view layout.
 */
public class SwipeVoteView extends BelsatroLifecycleFrameLayout {

    /**
     * The front card shows the participant at currentIndex, and the back card shows the one at
     * currentIndex + 1.
     */
    private SwipeVoteParticipantContainer frontContainer;
    private SwipeVoteParticipantContainer backContainer;
    private TextView voteCountText;
    private ImageButton voteButton;
    private ImageButton starVoteButton;
    private ViewGroup emptyContainer;
    private ViewGroup votingContainer;
    private TextView statusText;
    private TextView counterText;
    private View starVoteIndicator;
    private View votedIndicator;
    private ImageButton refreshButton;
    private ProgressBar loadingBar;

    private BelsatroContestData contestData;
    /**
     * Raw list whose elements are cast to BelsatroContestParticipant; it is null until the loader
     * delivers it and is set back to null on a load error.
     */
    private List participants;

    /**
     * Starts at 0, rises by 1 after each vote or skip, and returns to 0 on refresh; it may pass
     * the end of the list, which makes showCurrentParticipant show the refresh button.
     */
    private int currentIndex;

    /**
     * Set in showCurrentParticipant; the vote call and the star-vote Realm lookup read it.
     */
    private String currentParticipantKey;
    /**
     * Only findParticipant sets this, after a star vote; onLifecycleDestroyed uses it once and
     * then clears it.
     */
    private ParticipantStarNotifier participantWatcher;

    public SwipeVoteView(Context context) {
        super(context);
        initViews();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Re-reads the voted indicator from Realm each time the window becomes visible.
        if (visibility == View.VISIBLE) {
            loadVoteState();
        }
    }

    private void loadVoteState() {
        // The bounds check stops the lookup when the index has run past the end, for example after
        // the last card has been skipped.
        if (participants != null && currentIndex >= 0 && currentIndex < participants.size()) {
            BelsatroContestParticipant participant = (BelsatroContestParticipant) participants.get(currentIndex);
            if (participant == null) return;
            // The Realm read runs asynchronously, and its Boolean result is handed to
            // applyVoteState.
            BelsatroRealmHelper.read(realm -> queryVoteState(participant, realm))
                    .onResult(this::applyVoteState)
                    .runTransactionAsync();
        }
    }

    private void initViews() {
        // The base class runs this when the lifecycle owner is destroyed.
        setDestroyCallback(this::onLifecycleDestroyed);
        // Inflating with attachToRoot true puts the layout inside this view, so the findViewById
        // calls below can find its children.
        LayoutInflater.from(getContext()).inflate(R.layout.swipe_vote_layout, this, true);
        loadingBar = findViewById(R.id.progress_bar);
        votingContainer = findViewById(R.id.content_container);
        emptyContainer = findViewById(R.id.empty_container);
        statusText = findViewById(R.id.status_text);
        refreshButton = findViewById(R.id.refresh_button);
        counterText = findViewById(R.id.counter_text);
        starVoteIndicator = findViewById(R.id.star_vote_indicator);
        votedIndicator = findViewById(R.id.voted_indicator);
        starVoteButton = findViewById(R.id.star_vote_button);
        voteButton = findViewById(R.id.vote_button);
        voteCountText = findViewById(R.id.vote_count_text);
        frontContainer = findViewById(R.id.front_participant_container);
        backContainer = findViewById(R.id.back_participant_container);
        // The skip button is wired here, but the vote and star buttons get their listeners only in
        // showCurrentParticipant, once a participant is shown.
        findViewById(R.id.nope_button).setOnClickListener(onNopeClick);
        refreshButton.setOnClickListener(onRefreshClick);
        frontContainer.setFrontRole(true);
        backContainer.setFrontRole(false);
        // The front container gets the same Runnables that the button animations end with, so both
        // paths share the vote, skip and star handling.
        frontContainer.setOnChoiceListener(onChoice);
        frontContainer.setOnNopeListener(onNope);
        frontContainer.setOnStarVoteListener(onStarVote);
    }

    private Boolean queryVoteState(BelsatroContestParticipant participant, Realm realm) {
        return VoteService.canVoteFree(contestData, participant, realm);
    }

    private void applyVoteState(Boolean hasVotes) {
        // Only Boolean.TRUE shows the indicator; false or null makes it INVISIBLE, which keeps its
        // layout space.
        if (hasVotes != null && hasVotes) votedIndicator.setVisibility(View.VISIBLE);
        else votedIndicator.setVisibility(View.INVISIBLE);
    }

    private void onRefreshTapped(View view) {
        // The participant list is kept, so updateView shows the first card again without reloading
        // the list.
        resetIndex();
    }

    private void showMessage(String imageId) {
        ImageToast.create(getContext())
                .withText(BelsatroSettings.getResourceString(R.string.vote_success))
                .withImageId(imageId)
                .show();
    }

    private void animateNopeAndAdvance(View view) {
        frontContainer.endAnimations();
        // Pending animations are ended first; if the card still reports that it is animating, the
        // tap is ignored.
        if (frontContainer.isAnimating()) return;
        ViewPropertyAnimator nopeAnimator = frontContainer.getNopeAnimator();
        // Doubles the animator's current duration, so an animator set to 300 ms runs for 600 ms.
        nopeAnimator.setDuration(nopeAnimator.getDuration() * 2);
        // Moves the card left by half its width and down by a quarter of its height; with an 800 ×
        // 400 card that is x −400 and y +100.
        nopeAnimator
                .translationX(-frontContainer.getWidth() / 2f)
                .translationY(frontContainer.getHeight() / 4f)
                .rotation(-7.5f)
                .withEndAction(() -> animateNopeReturn());
        nopeAnimator.start();
    }

    private void animateStarReturn() {
        ViewPropertyAnimator starVoteAnimator = frontContainer.getStarVoteAnimator();
        // The second stage waits 100 ms and then ends in onStarVote.
        starVoteAnimator.setStartDelay(100);
        starVoteAnimator
                .withEndAction(onStarVote);
        starVoteAnimator.start();
    }

    private void animateStarVote(View view) {
        frontContainer.endAnimations();
        if (frontContainer.isAnimating()) return;
        ViewPropertyAnimator starVoteAnimator = frontContainer.getStarVoteAnimator();
        starVoteAnimator.setDuration(starVoteAnimator.getDuration() * 2);
        starVoteAnimator
                .translationX(0)
                .translationY(-frontContainer.getHeight() - (frontContainer.getHeight() / 2f))
                .rotation(0)
                .withEndAction(() -> animateStarReturn());
        starVoteAnimator.start();
    }

    /**
     * Only a positive vote change shows the toast. It is posted to the main thread because
     * it touches the UI.
     */
    private void showVoteToast(BelsatroContestData contest, BelsatroContestParticipant participant, int voteChange) {
        if (voteChange > 0 && participant != null) {
            String imageId = participant.getImage_id();
            WorkService.runOnMain(() -> showMessage(imageId));
        }
    }

    private void onVoteConfirmed() {
        if (contestData == null) return;
        // The vote is sent with the contest key and currentParticipantKey; the toast depends only
        // on the listener's voteChange.
        VoteService.getInstance()
                .castStarVoteWithListener(contestData.getContest_key(), currentParticipantKey, (contestData, participant, voteChange) -> showVoteToast(contestData, participant, voteChange));
        // The index advances straight after the call is made, without waiting for the vote result.
        advanceIndex();
    }

    private BelsatroContestParticipant findParticipant(Realm realm) {
        BelsatroContestParticipant participant = BelsatroContestParticipant.getContestParticipant(realm, currentParticipantKey);
        if (participant != null) {
            // copyFromRealm gives a detached object that can still be used after the Realm
            // transaction has ended.
            participant = realm.copyFromRealm(participant);
            participantWatcher = ParticipantStarNotifier.of(participant);
            return participant;
        }
        return null;
    }

    private void logParticipantAction(BelsatroContestParticipant participant) {
        if (participant == null) return;
        // Opens the participant as content of type "shop", under the contest and shop keys.
        new BelsatroContentClickListener()
                .applyParticipant(participant)
                .setContestKey(contestData.getContest_key())
                .setShopKey(contestData.getShop_key())
                .setContentType("shop")
                .openContent();
    }

    private void onStarVoteConfirmed() {
        // No context means the Realm lookup and the return animation are both skipped.
        if (getContext() == null) return;
        BelsatroRealmHelper.read(this::findParticipant)
                .onResult(this::logParticipantAction)
                .runTransactionAsync();
        Animator returnAnimator = frontContainer.getReturnAnimator();
        // The return animator may be null, and it is started only when one exists.
        if (returnAnimator != null) returnAnimator.start();
    }

    private void animateVoteReturn() {
        ViewPropertyAnimator voteAnimator = frontContainer.getVoteAnimator();
        voteAnimator.setStartDelay(100);
        voteAnimator.withEndAction(onChoice);
        voteAnimator.start();
    }

    private void animateVote(View view) {
        frontContainer.endAnimations();
        if (frontContainer.isAnimating()) return;
        ViewPropertyAnimator voteAnimator = frontContainer.getVoteAnimator();
        voteAnimator.setDuration(voteAnimator.getDuration() * 2);
        // Mirrors the skip animation to the right: plus half the width, plus a quarter of the
        // height, and a rotation of 7.5 degrees.
        voteAnimator
                .translationX(frontContainer.getWidth() / 2f)
                .translationY(frontContainer.getHeight() / 4f)
                .rotation(7.5f)
                .withEndAction(() -> animateVoteReturn());
        voteAnimator.start();
    }

    private void animateNopeReturn() {
        ViewPropertyAnimator nopeAnimator = frontContainer.getNopeAnimator();
        nopeAnimator.setStartDelay(100);
        // After a 100 ms delay, onNope moves to the next participant without casting a vote.
        nopeAnimator.withEndAction(onNope);
        nopeAnimator.start();
    }

    /**
     * Update participant content for participant voting view.
     *
     * @param contestKey Key of contest to load.
     */
    public void updateContent(String contestKey) {
        Logger2.logDebug("SwipeVoteView", "updateContent: %s", contestKey);
        // Each contest the loader delivers goes through setContestData, which reruns updateView.
        CacheHelpers.contestLoader(contestKey)
                .setDataListener(contest -> setContestData((BelsatroContestData) contest))
                .refresh();
    }

    private void setContestData(BelsatroContestData contestData) {
        this.contestData = contestData;
        updateView();
    }

    private void setParticipants(List participants) {
        this.participants = participants;
        showCurrentParticipant();
    }

    private void onParticipantsError(int code, String error) {
        // With participants null, showCurrentParticipant returns at once and the screen is left as
        // it is; the next updateView starts a new load.
        this.participants = null;
        showCurrentParticipant();
    }

    private void advanceIndex() {
        currentIndex += 1;
        updateView();
    }

    private void resetIndex() {
        currentIndex = 0;
        updateView();
    }

    private void updateView() {
        // Running contest: the voting area is shown before the participants exist, and the star
        // indicator and the front card's star option follow isStarVoteAllowed.
        if (contestData != null && contestData.isRunning()) {
            setVotingActive(true);
            if (contestData.isStarVoteAllowed()) {
                starVoteIndicator.setVisibility(View.VISIBLE);
            } else {
                starVoteIndicator.setVisibility(View.INVISIBLE);
            }
            frontContainer.setStarVoteEnabled(contestData.isStarVoteAllowed());
            if (participants == null) {
                // The list is requested only while participants is null, with an 8-hour update
                // interval; later updateView calls reuse the list that is already held.
                CacheHelpers.mostVotedParticipantsLoader(contestData.getContest_key(), null)
                        .setUpdateInterval(TimeUnit.HOURS.toMillis(8))
                        .setDataListener(given -> setParticipants((List) given))
                        .setErrorListener((code, error) -> onParticipantsError(code, error))
                        .refresh();
            } else {
                showCurrentParticipant();
            }
        } else if (contestData != null && !contestData.isRunning()) {
            // Contest not running: the empty area shows the not-running text and no refresh
            // button.
            refreshButton.setVisibility(View.GONE);
            statusText.setText(R.string.contest_not_running);
            setVotingActive(false);
            loadingBar.setVisibility(View.GONE);
        } else {
            // With no contest data, only the empty area is shown.
            setVotingActive(false);
            loadingBar.setVisibility(View.GONE);
        }
    }

    private void showCurrentParticipant() {
        if (contestData == null || participants == null) return;

        BelsatroContestParticipant current;
        // Reads at an index past the end give null instead of throwing, for both the current and
        // the next participant.
        if (participants.size() > currentIndex) current = (BelsatroContestParticipant) participants.get(currentIndex);
        else current = null;

        BelsatroContestParticipant next;
        if (participants.size() > currentIndex + 1) next = (BelsatroContestParticipant) participants.get(currentIndex + 1);
        else next = null;

        // An empty list shows the no-participants text; an index past the end clears the text and
        // offers refresh; a null entry inside the range only hides the voting area.
        if (current == null) {
            if (participants.isEmpty()) {
                statusText.setText(R.string.no_participants);
                refreshButton.setVisibility(View.GONE);
            } else if (participants.size() <= currentIndex) {
                statusText.setText("");
                refreshButton.setVisibility(View.VISIBLE);
            }
            setVotingActive(false);
            return;
        }

        currentParticipantKey = current.getParticipant_key();
        frontContainer.loadParticipant(contestData.getContest_key(), current.getParticipant_key(), currentIndex);

        if (next != null) {
            backContainer.loadParticipant(contestData.getContest_key(), next.getParticipant_key(), currentIndex + 1);
        } else {
            // When there is no next participant, the back card gets a null key and index -1.
            backContainer.loadParticipant(contestData.getContest_key(), null, -1);
        }

        // The counter is 1-based: with index 2 in a list of 5 it receives "3" and "5".
        counterText.setText(BelsatroSettings.getResourceString(R.string.participant_counter,
                String.valueOf(currentIndex + 1),
                String.valueOf(participants.size())));

        VoteService.bindVoteView(votedIndicator, voteButton, voteCountText, contestData, current);
        // The voted state is read again for the new current participant.
        loadVoteState();

        voteButton.setOnClickListener(onVoteClick);
        starVoteButton.setOnClickListener(onStarClick);
        loadingBar.setVisibility(View.GONE);
    }

    /**
     * Field initializers run before the constructor body, so these listeners already exist when
     * initViews wires them.
     */
    private final OnClickListener onRefreshClick = this::onRefreshTapped;

    private final Runnable onChoice = this::onVoteConfirmed;
    private final Runnable onNope = this::advanceIndex;
    private final Runnable onStarVote = this::onStarVoteConfirmed;

    private final OnClickListener onVoteClick = this::animateVote;
    private final OnClickListener onNopeClick = this::animateNopeAndAdvance;
    private final OnClickListener onStarClick = this::animateStarVote;

    private void onLifecycleDestroyed() {

        if (participantWatcher != null) {
            // Shows the snackbar only if a star vote set the watcher while this view was alive.
            participantWatcher.showStarSnackbar(getContext());
        }
        participantWatcher = null;
    }

    /**
     * Update voting container visibility.
     *
     * @param active Is voting container shown.
     */
    public void setVotingActive(boolean active) {
        // The voting and empty containers are always in opposite states, so exactly one of them is
        // visible.
        votingContainer.setVisibility(active ? View.VISIBLE : View.GONE);
        emptyContainer.setVisibility(active ? View.GONE : View.VISIBLE);
    }
}
