/*
 * Shows one contest participant as a swipeable card and turns the user's drag into a vote, a star
 * vote or a nope. loadParticipant fetches the participant through a cached loader, setParticipant
 * or onLoadFailed store the result, and bindParticipant pushes it into the inflated child views.
 * While the card has the front role, onCardTouch moves and tilts the card with the finger, tints
 * an overlay and, on release, starts one of the exit animators, whose end actions run the
 * Runnables the host registered. Card movement goes through the one ViewPropertyAnimator from
 * animate(), which animatorListener tracks and resetCard cancels.
 */
package com.belsatro.sdk.activity.contest.vote;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.TooltipCompat;

import util.StringUtils;

import com.belsatro.sdk.db.realm.model.contest.BelsatroContestParticipant;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.view.contest.BelsatroVoteCountStar;
import com.belsatro.sdk.util.view.image.BelsatroModifiableImageView;

import app.log.Logger2;

import java.util.concurrent.TimeUnit;

import app.contest2.VoteService;

import app.resources2.CacheHelpers;
import com.belsatro.sdk.R;

import app.content.BelsatroContentClickListener;

/**
 * Card position and tilt live in the view's own translation and rotation; frontRole and
 * starVoteEnabled are plain flags read at bind time and touch time.
 */
public class SwipeVoteParticipantContainer extends FrameLayout {

    private static final String LOG_TAG = "SwipeVoteParticipantContainer";

    @Nullable
    private BelsatroContestParticipant participant;
    /**
     * Zero-based list position; bindParticipant shows position + 1 as the number when the
     * participant has no number string.
     */
    protected int position;

    /**
     * Each Runnable becomes the end action of its exit animator (vote, nope or star vote); null
     * just leaves that animation without an end action.
     */
    @Nullable
    private Runnable choiceListener;
    @Nullable
    private Runnable nopeListener;
    @Nullable
    private Runnable starVoteListener;

    // The layout that contains the BelsatroContestParticipant information, mostly text fields and such
    // This layout is hidden when the participant is not the front one and faded out on touch
    @Nullable
    private RelativeLayout contentLayout;

    // The colored overlay shown while swiping
    @Nullable
    private View overlayView;
    // The participant image
    @Nullable
    private BelsatroModifiableImageView photoImage;

    // Title
    @Nullable
    private TextView titleText;
    // Number
    @Nullable
    private TextView numberText;
    // Description / subtitle
    @Nullable
    private TextView descriptionText;
    // Vote count (in the content layout)
    @Nullable
    private TextView voteCountText;
    // Vote button
    @Nullable
    private ImageButton voteButton;
    // Story (in the content layout)
    @Nullable
    private TextView storyText;

    // The vote icon that is shown while swiping
    @Nullable
    private ImageView voteIcon;
    // The nope icon that is shown while swiping
    @Nullable
    private ImageView nopeIcon;

    // Free vote count
    @Nullable
    private BelsatroVoteCountStar freeVoteCountView;
    // Star vote count
    @Nullable
    private BelsatroVoteCountStar starVoteCountView;


    /**
     * Raw screen coordinates of the finger at ACTION_DOWN; raw values are used because the card
     * itself moves under the finger, which would shift view-relative coordinates.
     */
    private float touchStartX;
    private float touchStartY;
    /**
     * Set if the card is front
     */
    private boolean frontRole;
    /**
     * Set if star vote is enabled
     */
    private boolean starVoteEnabled;

    /**
     * Builds the child views at once, so every view field is set before any other method can run.
     */
    public SwipeVoteParticipantContainer(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.initViews();
    }

    /**
     * Inflating with attachToRoot true adds the layout's children directly to this FrameLayout,
     * which is why findViewById on this finds them.
     */
    public void initViews() {
        LayoutInflater.from(this.getContext()).inflate(R.layout.view_contest_swipe_participant, this, true);
        this.contentLayout = this.findViewById(R.id.participant_container_layout);
        this.overlayView = this.findViewById(R.id.participant_overlay);
        this.photoImage = this.findViewById(R.id.participant_photo_image);
        this.titleText = this.findViewById(R.id.participant_title);
        this.numberText = this.findViewById(R.id.participant_number);
        this.descriptionText = this.findViewById(R.id.participant_description);
        this.voteCountText = this.findViewById(R.id.participant_vote_count);
        this.voteButton = this.findViewById(R.id.participant_vote_button);
        this.storyText = this.findViewById(R.id.participant_story_button);
        this.voteIcon = this.findViewById(R.id.participant_vote_icon);
        this.nopeIcon = this.findViewById(R.id.participant_nope_icon);
        this.freeVoteCountView = this.findViewById(R.id.participant_free_vote_count_star);
        this.starVoteCountView = this.findViewById(R.id.participant_star_vote_count_star);

        // Re-applies the image's own outline provider and turns on clipping, so the photo is drawn
        // cut to that outline.
        this.photoImage.setOutlineProvider(this.photoImage.getOutlineProvider());
        this.photoImage.setClipToOutline(true);
        this.photoImage.setImageModifiers(2);

        // Registered once on the shared ViewPropertyAnimator, so it sees every vote, nope and
        // star-vote animation the getters start later.
        this.animate().setListener(this.animatorListener);

        // Call bind here to set the default visibilities etc.
        this.bindParticipant();
    }

    /**
     * Centres the pivot so setRotation tilts the card about its middle; it is recomputed on each
     * touch because the size is only known after layout.
     */
    private void updatePivot() {
        this.setPivotX(this.getWidth() / 2f);
        this.setPivotY(this.getHeight() / 2f);
    }

    /**
     * A new Animator is inflated on each call, and the given duration overrides the resource's
     * own; the load time is logged in milliseconds.
     */
    private Animator loadFadeOutAnimator(Object target, long duration) {
        long st = System.currentTimeMillis();
        Animator fadeOutAnimator = AnimatorInflater.loadAnimator(this.getContext(), R.animator.fade_out);
        long et = System.currentTimeMillis() - st;
        Logger2.logDebug(LOG_TAG, "Time it took to load fade out animator from resources: " + et);
        fadeOutAnimator.setTarget(target);
        fadeOutAnimator.setDuration(duration);
        return fadeOutAnimator;
    }
    /**
     * Set the shown participant
     *
     * @param participant the participant to show
     */
    private void setParticipant(BelsatroContestParticipant participant) {
        // Binding right away lets a loader result replace whatever the card showed before.
        this.participant = participant;
        this.bindParticipant();
    }

    /**
     * The error code and message are not used; clearing the participant makes bindParticipant hide
     * the whole card.
     */
    private void onLoadFailed(int errorCode, String errorMessage) {
        this.participant = null;
        this.bindParticipant();
    }

    /**
     * Start action of the nope animator: switches the overlay to the nope colour and fades overlay
     * and nope icon to full alpha over the same 300 ms as the card's exit.
     */
    private void showNopeState(ViewPropertyAnimator animator) {
        this.overlayView.setBackgroundResource(R.color.participant_nope_overlay);

        // Hide the vote icon
        this.voteIcon.setAlpha(0f);

        this.overlayView.animate().alpha(1f)
                .setDuration(animator.getDuration())
                .start();

        this.nopeIcon.animate().alpha(1f)
                .setDuration(animator.getDuration())
                .start();
    }
    /**
     * Start action of the star-vote animator; both icons are hidden at once and only the overlay
     * fades in, over the animator's 600 ms.
     */
    private void showStarVoteState(ViewPropertyAnimator animator) {
        this.overlayView.setBackgroundResource(R.color.participant_star_vote_overlay);

        this.nopeIcon.setAlpha(0f);
        this.voteIcon.setAlpha(0f);

        this.overlayView.animate().alpha(1f)
                .setDuration(animator.getDuration())
                .start();
    }
    /**
     * Start action of the vote animator, the mirror of showNopeState with the vote colour and vote
     * icon.
     */
    private void showVoteState(ViewPropertyAnimator animator) {
        this.overlayView.setBackgroundResource(R.color.participant_vote_overlay);

        this.nopeIcon.setAlpha(0f);

        this.overlayView.animate().alpha(1f)
                .setDuration(animator.getDuration())
                .start();

        this.voteIcon.animate().alpha(1f)
                .setDuration(animator.getDuration())
                .start();
    }
    /**
     * End action of the content fade in fadeOutContent, so the content leaves layout only after it
     * is fully transparent.
     */
    private void hideContent() {
        this.contentLayout.setVisibility(View.GONE);
    }

    /**
     * Returns true to consume the gesture while the card is front; the click path returns the
     * result of callOnClick instead.
     */
    private boolean onCardTouch(View view, MotionEvent event) {
        // Don't allow parent layout to intercept the touch event
        view.getParent().requestDisallowInterceptTouchEvent(true);

        // Early exit if frontRole is off
        if (!this.frontRole) {
            // setFrontRole does not rebind, so a card that lost the front role can still have this
            // listener until the next bindParticipant; this check stops it moving.
            return false;
        }

        // Update the pivot point
        this.updatePivot();

        // The center X position
        float centerX = this.getWidth() / 2f;
        // The center Y position
        float centerY = this.getHeight() / 2f;
        // A quarter of the layout width
        float reducedWidth = this.getWidth() / 4f;
        // A quarter of the layout height
        float reducedHeight = this.getHeight() / 4f;

        // Thresholds, with width 400 and height 600: vote when the centre passes x 300
        // (translationX above 100), nope below x 100 (translationX under -100), star vote when
        // star voting is on and the centre rises above y 150 (translationY under -150).
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                Logger2.logDebug(LOG_TAG, "Action down " + this.frontRole);

                // Fade out content
                this.fadeOutContent();

                // Store the touch positions
                this.touchStartX = event.getRawX();
                this.touchStartY = event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                Logger2.logDebug(LOG_TAG, "Action move " + this.frontRole);

                // Move the card along with the finger
                this.setTranslationX(event.getRawX() - this.touchStartX);
                // The card follows the finger by the offset from the down point, not by the
                // absolute finger position.
                this.setTranslationY(event.getRawY() - this.touchStartY);

                // The current center x position
                float currentCenterX = centerX + this.getTranslationX();
                // The current center y position
                float currentCenterY = centerY + this.getTranslationY();
                // The percent swiped to the right and left side of the screen
                float horizontalSwipePercent = this.getTranslationX() / (this.getWidth() / 2f);
                // The percent swiped to the top and bottom of the screen
                float verticalSwipePercent = this.getTranslationY() / (this.getHeight() / 2f);
                // The card rotation, up to 15 degrees to left and right
                float cardRotation = horizontalSwipePercent * 15f;

                // Adjust the vote, star vote and nope icons and overlay when the X position changes
                if (this.starVoteEnabled && currentCenterY < reducedHeight) {
                    // The upward star zone is checked first, so a drag that is both far up and far
                    // sideways shows the star state, not vote or nope.
                    this.voteIcon.setAlpha(0f);
                    this.nopeIcon.setAlpha(0f);

                    this.overlayView.setBackgroundResource(R.color.participant_star_vote_overlay);
                    // Example: height 600 and translationY -200 give verticalSwipePercent -0.667,
                    // so the overlay alpha is 0.667.
                    this.overlayView.setAlpha(-verticalSwipePercent);

                    // Clamps the tilt to 0..15 degrees on the right and -15..0 on the left; with
                    // width 400, translationX 300 gives 1.5 × 15 = 22.5, capped to 15.
                    if (currentCenterX > centerX) {
                        // Swiped to right
                        if (cardRotation > 15f) {
                            cardRotation = 15f;
                        }
                        else if (cardRotation < 0f) {
                            cardRotation = 0f;
                        }
                    }
                    else {
                        // Swiped to left
                        if (cardRotation > 0f) {
                            cardRotation = 0f;
                        }
                        else if (cardRotation < -15f) {
                            cardRotation = -15f;
                        }
                    }
                }
                else {
                    // When the centre is exactly in the middle neither branch runs, so icons and
                    // overlay keep their last alpha and rotation stays 0.
                    if (currentCenterX > centerX) {
                        // Alpha grows with the share of half the width dragged, e.g. translationX
                        // 100 on a 400 wide card gives 0.5.
                        this.voteIcon.setAlpha(horizontalSwipePercent);
                        this.nopeIcon.setAlpha(0f);

                        // The overlay colour is reset on every move, so crossing from one side to
                        // the other swaps it at once.
                        this.overlayView.setAlpha(horizontalSwipePercent);
                        this.overlayView.setBackgroundResource(R.color.participant_vote_overlay);

                        // Swiped to right
                        if (cardRotation > 15f) {
                            cardRotation = 15f;
                        }
                        else if (cardRotation < 0f) {
                            cardRotation = 0f;
                        }
                    }
                    else if (currentCenterX < centerX) {
                        // translationX is negative on this side, so negating it gives a positive
                        // alpha.
                        this.nopeIcon.setAlpha(-horizontalSwipePercent);
                        this.voteIcon.setAlpha(0f);

                        this.overlayView.setAlpha(-horizontalSwipePercent);
                        this.overlayView.setBackgroundResource(R.color.participant_nope_overlay);

                        // Swiped to left
                        if (cardRotation > 0f) {
                            cardRotation = 0f;
                        }
                        else if (cardRotation < -15f) {
                            cardRotation = -15f;
                        }
                    }
                }

                // Rotation is applied once after all branches, so only the clamped value is ever
                // shown.
                this.setRotation(cardRotation);
                break;
            case MotionEvent.ACTION_CANCEL:
                Logger2.logDebug(LOG_TAG, "Action cancel " + this.frontRole);

                // A cancelled gesture snaps the card back with no animation and no listener call.
                this.resetCard();
                break;
            case MotionEvent.ACTION_UP:
                Logger2.logDebug(LOG_TAG, "Action up " + this.frontRole);

                // The current center x position
                currentCenterX = centerX + this.getTranslationX();
                // The current center y position
                currentCenterY = centerY + this.getTranslationY();

                // Same order as during the move: the star zone wins over the vote and nope zones.
                if (this.starVoteEnabled && currentCenterY < reducedHeight) {
                    // Vote star
                    this.getStarVoteAnimator().start();
                }
                else if (currentCenterX > reducedWidth * 3) {
                    // Vote
                    this.getVoteAnimator().start();
                }
                else if (currentCenterX < reducedWidth) {
                    // Nope
                    this.getNopeAnimator().start();
                }
                else {
                    // Didn't swipe anywhere, return the card, call click for card if at middle
                    if (Math.abs(currentCenterX - this.getWidth() / 2f) < 10 && Math.abs(currentCenterY - this.getHeight() / 2f) < 10) {
                        // A release within 10 px of the start on both axes counts as a tap: the
                        // card is put back straight before the click runs.
                        this.setTranslationX(0f);
                        this.setTranslationY(0f);
                        this.setRotation(0f);
                        this.overlayView.setAlpha(0f);
                        this.voteIcon.setAlpha(0f);
                        this.nopeIcon.setAlpha(0f);

                        // Disabled until the window regains focus
                        this.setEnabled(false);

                        // The card stays disabled until onWindowFocusChanged sees focus again, so
                        // further taps are ignored while the click's result has the window's
                        // focus.
                        return this.callOnClick();
                    }

                    // Any release between the zones animates the card back; the return animator is
                    // null only when there is no Context.
                    Animator swipeAnimator = this.getReturnAnimator();

                    // Skipping the start when it is null leaves the card where it was dropped.
                    if (swipeAnimator != null) {
                        swipeAnimator.start();
                    }
                }
                break;
            default:
                break;
        }

        return true;
    }

    /**
     * Bind the participant
     */
    protected void bindParticipant() {
        // Resetting before the null check clears any swipe offset even when the card is about to
        // be hidden.
        if (this.frontRole) {
            this.resetCard();
        }
        // With no participant the card is hidden, so the initial bind in initViews leaves the view
        // GONE until a participant arrives.
        if (this.participant == null) {
            this.setVisibility(View.GONE);
            return;
        }
        // Only reached with a non-null participant; every later step reads it.
        this.setVisibility(View.VISIBLE);

        // Load the participant image
        this.participant.getImageChooser().createLoader(null, null)
                .setAnimated(false)
                .into(this.photoImage);


        // The free vote count
        int freeVoteCount = this.participant.getMy_free_vote_count();
        // The star vote count (paid)
        int starVoteCount = this.participant.getMy_star_vote_count();

        // The free vote count as text
        String freeVoteCountText = BelsatroUtil.text().formatNumber(freeVoteCount);
        // The star vote count as text
        String starVoteCountText = BelsatroUtil.text().formatNumber(starVoteCount);

        // Update the vote count texts with animation, if needed
        VoteService.animateVoteView(this.freeVoteCountView, freeVoteCountText.equals(this.freeVoteCountView.getText()));
        // Each call is passed whether the new formatted count equals the text already shown,
        // compared before setText below replaces it.
        VoteService.animateVoteView(this.starVoteCountView, starVoteCountText.equals(this.starVoteCountView.getText()));

        // Update free vote count text
        this.freeVoteCountView.setVisibility(freeVoteCount > 0 ? View.VISIBLE : View.GONE);
        // Counts of zero or less hide the star badge; the text is still set so the next comparison
        // sees the current value.
        this.freeVoteCountView.setText(freeVoteCountText);
        // Update star vote count text
        this.starVoteCountView.setVisibility(starVoteCount > 0 ? View.VISIBLE : View.GONE);
        this.starVoteCountView.setText(starVoteCountText);

        // Disable the layout by default
        this.setFocusable(this.frontRole);
        // Front and back cards both get their focus and click state set again in the branches
        // below.
        this.setClickable(this.frontRole);

        // Only the front card gets the touch listener, the click listener and visible content;
        // back cards lose them.
        if (this.frontRole) {
            // Enable the touch layout
            this.setFocusable(true);
            this.setClickable(true);

            // Swipe and click handling
            this.setOnTouchListener(this.touchListener);
            // A new click listener is built for this participant on every bind.
            this.setOnClickListener(new BelsatroContentClickListener().applyParticipant(this.participant));

            // Show the content layout
            this.contentLayout.animate().cancel();
            // Cancels a running content fade from fadeOutContent and restores full alpha, so the
            // content is fully shown after a rebind.
            this.contentLayout.setAlpha(1f);
            this.contentLayout.setVisibility(View.VISIBLE);
        }
        else {
            // Disable the touch layout
            this.setOnTouchListener(null);
            this.setOnClickListener(null);
            this.setFocusable(false);
            this.setClickable(false);

            // Hide the content layout
            this.contentLayout.setVisibility(View.GONE);
        }

        // Set title
        this.titleText.setText(this.participant.getTitle());
        // Get the participant list number, use the list position if number string empty
        String participantListNumber = this.participant.getNumber_string();
        // Example: position 0 with no number string shows "1".
        if (StringUtils.isNullOrEmpty(participantListNumber)) {
            // Fallback number, list position
            participantListNumber = String.valueOf(this.position + 1);
        }
        // Set number
        this.numberText.setText(participantListNumber);
        // Set description
        this.descriptionText.setText(this.participant.getText());
        // Set vote count
        this.voteCountText.setText(String.valueOf(this.participant.getVote_count()));

        // Set the default vote icon
        VoteService.setDefaultVoteIcon(this.voteButton, participant);

        // Show participant.hasVoted
        if (this.participant.hasVoted()) {
            // The vote button background tells whether the participant has been voted for.
            this.voteButton.setBackgroundResource(R.drawable.button_participant_vote_selected);
        }
        else {
            this.voteButton.setBackgroundResource(R.drawable.button_participant_vote);
        }

        // Set the participant story
        TooltipCompat.setTooltipText(this.storyText, this.participant.getStory());
    }

    /**
     * Example with width 400 and height 600: the card goes to (-700, 900), down-left beyond its
     * own size, tilted -15 degrees over 300 ms.
     */
    public ViewPropertyAnimator getNopeAnimator() {
        ViewPropertyAnimator nopeAnimator = this.animate()
                .translationX(-this.getWidth() - this.getHeight() / 2f)
                .translationY(this.getHeight() + this.getHeight() / 2f)
                .rotation(-15f)
                .setDuration(300)
                .withStartAction(null)
                .withEndAction(this.nopeListener);

        // animate() returns the same object on every call, so the start action is cleared above
        // and then set to a lambda that needs this animator's duration.
        nopeAnimator.withStartAction(() -> this.showNopeState(nopeAnimator));

        return nopeAnimator;
    }

    /**
     * Unlike the exit animators this is a separate Animator, so animatorListener and the animating
     * flag do not see it.
     */
    @Nullable
    public Animator getReturnAnimator() {
        // Inflating the resource needs a Context; callers treat null as "no return animation".
        if (this.getContext() == null) {
            return null;
        }

        long st = System.currentTimeMillis();
        // The 200 ms set here replaces the resource's own duration and is passed on to the three
        // fade-outs.
        Animator swipeAnimator = AnimatorInflater.loadAnimator(this.getContext(), R.animator.swipe_return).setDuration(200);
        long et = System.currentTimeMillis() - st;
        Logger2.logDebug(LOG_TAG, "Time it took to load swipe animator from resources: " + et);

        // Only the start callback does anything: it fades overlay and both icons together with the
        // card's return.
        swipeAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(@NonNull Animator animation) {
                // Each fade-out is its own freshly loaded Animator, since loadFadeOutAnimator
                // inflates a new one per call.
                SwipeVoteParticipantContainer.this.loadFadeOutAnimator(SwipeVoteParticipantContainer.this.overlayView, animation.getDuration()).start();
                SwipeVoteParticipantContainer.this.loadFadeOutAnimator(SwipeVoteParticipantContainer.this.voteIcon, animation.getDuration()).start();
                SwipeVoteParticipantContainer.this.loadFadeOutAnimator(SwipeVoteParticipantContainer.this.nopeIcon, animation.getDuration()).start();
            }

            @Override
            public void onAnimationEnd(@NonNull Animator animation) {

            }

            @Override
            public void onAnimationCancel(@NonNull Animator animation) {

            }

            @Override
            public void onAnimationRepeat(@NonNull Animator animation) {

            }
        });
        // Binds the inflated animator to this card so its properties are animated on the card
        // itself.
        swipeAnimator.setTarget(SwipeVoteParticipantContainer.this);

        return swipeAnimator;
    }

    /**
     * Example with height 600: the card moves straight up by 750 px with no tilt, over 600 ms,
     * twice the side exits.
     */
    public ViewPropertyAnimator getStarVoteAnimator() {
        ViewPropertyAnimator starVoteAnimator = this.animate()
                .translationX(0f)
                .translationY(-this.getHeight() - this.getHeight() / 4f)
                .rotation(0f)
                .setDuration(600)
                .withStartAction(null)
                .withEndAction(this.starVoteListener);

        // Same shared-animator reuse as getNopeAnimator, so any earlier start action is replaced.
        starVoteAnimator.withStartAction(() -> this.showStarVoteState(starVoteAnimator));

        return starVoteAnimator;
    }
    /**
     * Mirror of the nope exit: with width 400 and height 600 the card goes to (700, -900), tilted
     * 15 degrees.
     */
    public ViewPropertyAnimator getVoteAnimator() {
        ViewPropertyAnimator voteAnimator = this.animate()
                .translationX(this.getWidth() + this.getHeight() / 2f)
                .translationY(-this.getHeight() - this.getHeight() / 2f)
                .rotation(15f)
                .setDuration(300)
                .withStartAction(null)
                .withEndAction(this.choiceListener);

        // The start action paints the vote state only when the animation actually starts.
        voteAnimator.withStartAction(() -> this.showVoteState(voteAnimator));


        return voteAnimator;
    }

    /**
     * Touch listener that handles swiping the card
     */
    private final View.OnTouchListener touchListener = (view, event) -> this.onCardTouch(view, event);

    /**
     * Is the participant card animating
     */
    private boolean animating;

    /**
     * Listener for card animation start and end states
     */
    private final Animator.AnimatorListener animatorListener = new Animator.AnimatorListener() {
        // animating is true from start until end or cancel of any animation run through animate().
        @Override
        public void onAnimationStart(@NonNull Animator animator) {
            SwipeVoteParticipantContainer.this.animating = true;
        }

        @Override
        public void onAnimationEnd(@NonNull Animator animator) {
            SwipeVoteParticipantContainer.this.animating = false;
        }

        @Override
        public void onAnimationCancel(@NonNull Animator animator) {
            SwipeVoteParticipantContainer.this.animating = false;
        }

        @Override
        public void onAnimationRepeat(@NonNull Animator animator) {
            SwipeVoteParticipantContainer.this.animating = true;
        }
    };

    /**
     * The position is stored first so a later bind can use it as the fallback number.
     */
    public void loadParticipant(String contestKey, String participantKey, int position) {
        this.position = position;

        // Either key missing clears and hides the card without starting a load.
        if (StringUtils.isNullOrEmpty(contestKey) || StringUtils.isNullOrEmpty(participantKey)) {
            this.participant = null;
            this.bindParticipant();
            return;
        }

        // Cached data is kept for up to one hour (3,600,000 ms); results go to setParticipant,
        // failures to onLoadFailed.
        CacheHelpers.participantLoader(participantKey)
                .setUpdateInterval(TimeUnit.HOURS.toMillis(1))
                .setDataListener(result -> this.setParticipant((BelsatroContestParticipant) result))
                .setErrorListener(this::onLoadFailed)
                .refresh();
    }

    /**
     * Counterpart of the tap path in onCardTouch, which disables the card before calling its click
     * listener.
     */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);

        // Only gaining focus re-enables the card; losing focus leaves the enabled state as it is.
        if (hasWindowFocus) {
            // Enable the view again in case disabled by the return click callOnclick
            this.setEnabled(true);
        }
    }

    /**
     * Reflects only animations run through animate(); the return animator from getReturnAnimator
     * does not change it.
     */
    public boolean isAnimating() {
        return this.animating;
    }

    /**
     * Drops a card animation that still waits to start. One that is running is left to finish, so
     * isAnimating stays true until it ends.
     */
    public void endAnimations() {
        // Cancelling the shared animator also drops its pending end action, so no choice, nope or
        // star-vote Runnable runs for it.
        if (!this.animating) {
            this.animate().cancel();
        }
    }

    /**
     * Stores the flag only; binding, touch handling and content visibility follow it after the
     * next bindParticipant.
     */
    public void setFrontRole(boolean frontRole) {
        this.frontRole = frontRole;
    }
    /**
     * Takes effect for vote animators built after this call, since getVoteAnimator reads the field
     * then.
     */
    public void setOnChoiceListener(@Nullable Runnable action) {
        this.choiceListener = action;
    }
    public void setOnNopeListener(@Nullable Runnable action) {
        this.nopeListener = action;
    }
    public void setOnStarVoteListener(@Nullable Runnable action) {
        this.starVoteListener = action;
    }
    /**
     * Read on each touch move and release, so it takes effect on the next gesture event.
     */
    public void setStarVoteEnabled(boolean starVoteEnabled) {
        this.starVoteEnabled = starVoteEnabled;
    }

    /**
     * Started from ACTION_DOWN so the text does not cover the card during a swipe; an already
     * hidden layout is left alone.
     */
    public void fadeOutContent() {
        // Skipping a GONE layout avoids queuing a fade and hide on content that is already gone.
        if (this.contentLayout.getVisibility() == View.GONE) {
            return;
        }

        // Fade out the content layout
        this.contentLayout.animate().alpha(0)
                .setDuration(200)
                .withEndAction(() -> this.hideContent());
    }

    /**
     * Puts the card back at rest at once, with no animation.
     */
    public void resetCard() {
        // Cancelling first stops running exit animations and drops their end actions, so no
        // listener fires for a swipe that was reset.
        this.animate().cancel();
        this.overlayView.animate().cancel();
        this.voteIcon.animate().cancel();
        this.nopeIcon.animate().cancel();

        // Content visibility is not touched here; bindParticipant restores it separately for the
        // front card.
        this.setTranslationX(0f);
        this.setTranslationY(0f);
        this.setRotation(0f);
        this.overlayView.setAlpha(0f);
        this.voteIcon.setAlpha(0f);
        this.nopeIcon.setAlpha(0f);
    }
}
