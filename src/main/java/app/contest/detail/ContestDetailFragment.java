/*
 * Shows a contest's participants in a horizontal pager, with a bottom sheet that holds the details
 * of the selected participant; the sheet and the info header move in step with sheet drags and
 * page swipes. updateContent builds a cached, realtime loader whose callback, onContestLoaded,
 * refills the adapter, picks the ContestTabs set once, and selects the participant named by
 * currentParticipantKey or by the "intent_participant_key" argument. Selection then runs through
 * selectParticipantAt and showParticipantAt, which rebuild the card, story and tabs only when the
 * key changes. Sizes are worked out in updateLayoutHeights after delayed posts and on each layout
 * change of the sheet container, and the first of these calls schedules the initial sheet state.
 * The adapter's selection checker calls toggleSheetEnabled, which hides or shows the sheet with
 * animation.
 */
package app.contest.detail;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import util.BackHandler;
import util.BackHandlers;
import util.StringUtils;

import com.belsatro.sdk.activity.content.BaseContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestParticipant;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.scroll.BelsatroNestedScrollView;
import com.belsatro.sdk.util.view.contest.skin.ContestDataLoader;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import app.contest.ui2.ParticipantInfoHolder;
import app.core.BelsatroSettings;
import com.belsatro.sdk.R;
import app.contest2.VoteService;

import contest.ParticipantAdapter;
import contest.request.FetchParticipantsRequest;

import events.WorkService;

import app.ui.ViewPagerConfigurer;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class ContestDetailFragment extends BaseContentFragment implements BackHandler {

    /**
     * Null until the first successful load. It is then set once to RatingPagerHolder when the
     * contest has a rating config, or to ParticipantFragmentFactory otherwise, and later loads
     * keep it.
     */
    private ContestTabs tabs;

    private BelsatroNestedScrollView scrollView;
    private BottomSheetBehavior bottomSheet;

    private View spacer;
    private ViewGroup sheetContainer;
    private ViewGroup infoContainer;
    private ViewGroup participantCard;
    private ViewGroup topContainer;
    private ViewGroup middleContainer;
    private ViewGroup bottomContainer;

    private ViewPager2 pager;
    private TextView storyText;

    /**
     * Pager height minus sheet container height, recomputed by updateLayoutHeights. It is the
     * distance used by applySlideOffset and the value that onPageScrolled compares translations
     * against.
     */
    private int sheetOffset;
    /**
     * While false, neither sheet slides nor page swipes change the container translations. It is
     * flipped by toggleSheetEnabled.
     */
    private boolean sheetEnabled = true;
    /**
     * Cleared only when applyInitialSheetState runs, so each updateLayoutHeights call made before
     * then posts one more initial-state run.
     */
    private boolean initialPositionPending = true;

    private ParticipantAdapter adapter;
    private BelsatroContestData contestData;
    /**
     * Key of the participant whose details are shown, null until the first one is shown. Matching
     * keys let showParticipantAt skip a rebuild, and let a reload keep the same participant.
     */
    private String currentParticipantKey;

    private ContestDataLoader skinController;

    /**
     * Moves the sheet and info containers together by slideOffset times (height minus 2 times
     * sheetOffset). For example, h=1000, offset=300 and slideOffset=0.5 give -(150 - 350) = 200 px
     * down. At slideOffset 0 the translation is 0.
     */
    private void applySlideOffset(float slideOffset) {
        if (sheetEnabled && rootView != null) {
            int h = rootView.getHeight();
            int offset = sheetOffset;

            int translation = (int) -(offset * slideOffset - (h - offset) * slideOffset);
            sheetContainer.setTranslationY(translation);
            infoContainer.setTranslationY(translation);
        }
    }

    /**
     * With a pager of 1000 px and a container of 200 px, sheetOffset becomes 800 and the peek
     * height 200, so the collapsed sheet shows exactly the container, and the spacer gets a
     * minimum of 600. The scroll view gets the pager height minus the sheet_top_gap dimension.
     */
    private void updateLayoutHeights() {
        sheetOffset = pager.getHeight() - sheetContainer.getHeight();
        bottomSheet.setPeekHeight(sheetContainer.getHeight());
        int height = pager.getHeight() - BelsatroSettings.getContext()
                .getResources()
                .getDimensionPixelSize(R.dimen.sheet_top_gap);
        BelsatroUtil.view(scrollView).setViewHeight(height);
        spacer.setMinimumHeight(sheetOffset - sheetContainer.getHeight());
        if (initialPositionPending) {
            WorkService.postMainDelayed(this::applyInitialSheetState, 300L);
        }
    }

    /**
     * Expands only when rating tabs are in use and the contest has sub-ratings, otherwise
     * collapses. The matching slide translation is then applied directly.
     */
    private void applyInitialSheetState() {
        initialPositionPending = false;
        // Before the first load tabs is null, so this is false and the sheet collapses.
        boolean hasTabs = tabs instanceof RatingPagerHolder;
        boolean hasSubRatings = contestData != null
                && contestData.getRatingConfig() != null
                && contestData.getRatingConfig().hasSubRatings();

        if (hasSubRatings && hasTabs) {
            bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
            applySlideOffset(1f);
        } else {
            bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
            applySlideOffset(0f);
        }
    }

    /**
     * Returns the new state to the adapter's selection checker, after starting the hide or show
     * animation.
     */
    private boolean toggleSheetEnabled() {
        boolean enabled = !sheetEnabled;
        sheetEnabled = enabled;
        animateSheet(enabled);
        return sheetEnabled;
    }

    /**
     * Any state other than collapsed, including dragging or settling, counts as open and
     * collapses.
     */
    private void toggleSheet(View v) {
        if (bottomSheet.getState() != BottomSheetBehavior.STATE_COLLAPSED) {
            bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
        } else {
            bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    private void onContainerLayoutChange(
            View v,
            int left, int top, int right, int bottom,
            int oldLeft, int oldTop, int oldRight, int oldBottom
    ) {
        updateLayoutHeights();
    }

    /**
     * contestData is stored before the guard, so a null contest also clears it. The list is raw,
     * and each element is cast to BelsatroContestParticipant.
     */
    private void onContestLoaded(Bundle arguments, BelsatroContestData contest, List participants) {
        contestData = contest;

        if (getContext() == null || contest == null || participants == null) {
            return;
        }

        // Only the first load with a context builds the three child fragments. Realtime reloads
        // reuse them and only push new participant data.
        if (tabs == null) {
            ContestTabs t = contest.getRatingConfig() == null
                    ? new ParticipantFragmentFactory()
                    : new RatingPagerHolder();

            tabs = t;

            Fragment topFragment = t.createTopFragment();
            // Each container is emptied first, and a null fragment from the tabs leaves it empty.
            // Every child fragment gets this fragment's arguments.
            topContainer.removeAllViews();
            if (topFragment != null) {
                topFragment.setArguments(getArguments());
                showFragment(topContainer.getId(), topFragment, false);
            }

            Fragment middleFragment = t.createMiddleFragment();
            middleContainer.removeAllViews();
            if (middleFragment != null) {
                middleFragment.setArguments(getArguments());
                showFragment(middleContainer.getId(), middleFragment, false);
            }

            Fragment bottomFragment = t.createBottomFragment();
            bottomContainer.removeAllViews();
            if (bottomFragment != null) {
                bottomFragment.setArguments(getArguments());
                showFragment(bottomContainer.getId(), bottomFragment, false);
            }
        }

        // The adapter is rebuilt from scratch on each load, after VoteService.sortParticipants is
        // called on the list, so pager positions follow the order walked below.
        adapter.clearData();
        VoteService.sortParticipants(contest, participants, 0);

        // The key already on screen wins over the argument, so a reload keeps the current
        // participant instead of jumping back to the one that was first opened.
        String partKey = currentParticipantKey;
        if (partKey == null) {
            partKey = arguments.getString("intent_participant_key");
        }

        Integer selected = null;
        BelsatroContestParticipant participantData = null;

        // Each entry's adapter id is its key's hashCode. If several entries share the key, the
        // last match is the one selected.
        for (int index = 0, size = participants.size(); index < size; index++) {
            BelsatroContestParticipant p = (BelsatroContestParticipant) participants.get(index);
            adapter.appendData(p.getParticipant_key().hashCode(), p);

            if (StringUtils.equalsNullSafe(partKey, p.getParticipant_key())) {
                selected = index;
                participantData = p;
            }
        }

        // With no match, nothing is shown until a page change selects a participant. If the same
        // participant is matched again, showParticipantAt skips the rebuild, and the tabs get its
        // reloaded data (counts after a vote).
        if (selected != null) {
            logVerbose("setCurrentPosition: %s", selected);
            pager.setCurrentItem(selected, false);
            if (StringUtils.equalsNullSafe(currentParticipantKey, participantData.getParticipant_key())) {
                tabs.showParticipant(contest, participantData, selected);
            }
            showParticipantAt(contest, participantData, selected);
        }

        // Loading ends even when no participant matched.
        adapter.setLoading(false);
        applyFragmentFont();
    }

    private void updateHeaderVisibility() {
        participantCard.requestLayout();
        // INVISIBLE rather than GONE keeps the card's space while it has no children.
        participantCard.setVisibility(participantCard.getChildCount() > 0 ? View.VISIBLE : View.INVISIBLE);
    }

    private void selectParticipantAt(int position) {
        // Ignores selection before a contest key exists, and for positions past the loaded
        // entries, e.g. position 5 with 5 entries.
        if (StringUtils.isNullOrEmpty(getContestKey()) || adapter.getEntryCount() <= position) {
            return;
        }

        BelsatroContestParticipant participant = (BelsatroContestParticipant) adapter.getDataAt(position);
        showParticipantAt(contestData, participant, position);
    }

    private void showParticipantAt(BelsatroContestData contest, BelsatroContestParticipant participant, int position) {
        if (getContext() == null || participant == null || contest == null) {
            return;
        }

        // Page callbacks fire repeatedly during a swipe, so an unchanged key returns here without
        // rebuilding the card and tabs.
        if (StringUtils.equalsNullSafe(currentParticipantKey, participant.getParticipant_key())) {
            return;
        }

        logVerbose("setCurrentPosition: %s participant: %s", position, participant.getParticipant_key());
        currentParticipantKey = participant.getParticipant_key();

        participantCard.removeAllViews();
        ParticipantInfoHolder.createFieldHolders(participant, participantCard);

        String story = participant.getStory();
        // A null or empty story hides the view. Only null clears the text, so an empty story is
        // still passed to html.
        storyText.setVisibility(StringUtils.isNullOrEmpty(story) ? View.GONE : View.VISIBLE);

        if (story != null) {
            BelsatroUtil.text(storyText).html(story);
        } else {
            storyText.setText(null);
        }

        tabs.showParticipant(contest, participant, position);
        applyFragmentFont();

        // The card's visibility is decided 100 ms later on a post, not right after the holders are
        // added.
        participantCard.postDelayed(this::updateHeaderVisibility, 100L);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.participant_detail, container, false);

        sheetContainer = (ViewGroup) findViewById2(R.id.sheet_container);
        scrollView = (BelsatroNestedScrollView) findViewById2(R.id.scroll_view);

        pager = (ViewPager2) findViewById2(R.id.pager);
        infoContainer = (ViewGroup) findViewById2(R.id.info_container);
        storyText = (TextView) findViewById2(R.id.story_text);
        participantCard = (ViewGroup) findViewById2(R.id.participant_card);
        spacer = findViewById2(R.id.spacer);

        topContainer = (ViewGroup) findViewById2(R.id.top_container);
        bottomContainer = (ViewGroup) findViewById2(R.id.bottom_container);
        middleContainer = (ViewGroup) findViewById2(R.id.middle_container);

        adapter = new ParticipantAdapter();
        adapter.setOverlayVisible(sheetEnabled);
        adapter.setSelectionChecker(this::toggleSheetEnabled);

        pager.setAdapter(adapter);
        ViewPagerConfigurer.configure(pager);

        // Keeps up to 3 pages on each side of the current page attached. Unregistering first keeps
        // the single callback field from being registered twice on this pager.
        pager.setOffscreenPageLimit(3);
        pager.unregisterOnPageChangeCallback(pageChangeListener);
        pager.registerOnPageChangeCallback(pageChangeListener);

        // BottomSheetBehavior.from throws unless scrollView's layout params carry a
        // BottomSheetBehavior.
        bottomSheet = BottomSheetBehavior.from(scrollView);
        bottomSheet.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
                applySlideOffset(slideOffset);
            }

            @Override
            public void onStateChanged(View bottomSheet, int newState) {}
        });

        findViewById2(R.id.sheet_toggle).setOnClickListener(this::toggleSheet);
        // Every relayout of the sheet container recomputes the sizes and peek height.
        sheetContainer.addOnLayoutChangeListener(this::onContainerLayoutChange);

        notifyViewCreated();
        applyFragmentFont();
        // Delayed so the pager and sheet container have been measured. Heights read as 0 before
        // layout.
        WorkService.postMainDelayed(this::updateLayoutHeights, 200L);
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Stops the realtime loader so onContestLoaded is no longer called after destruction.
        if (skinController != null) {
            skinController.unsubscribe();
        }
        super.onDestroy();
    }

    @Override
    protected void updateContent(BelsatroScreenActivity activity, Bundle args) {
        // The loader caches for 8 hours, sorts by running number and stays realtime. Its callback
        // can therefore fire many times, each time running onContestLoaded with these args.
        String contestKey = getContestKey();

        skinController = new ContestDataLoader.Builder()
                .setContestKey(contestKey)
                .loadParticipants()
                .setCacheable(true)
                .setCacheTime(TimeUnit.HOURS.toMillis(8L))
                .setResultHandler(FetchParticipantsRequest.SortOrder.RUNNING_NUMBER)
                .realtime()
                .build()
                .setCallback((contest, participants) -> onContestLoaded(args, contest, participants))
                .subscribe();

        skinController.load();
    }

    @Override
    public void onResume() {
        super.onResume();
        WorkService.postMainDelayed(this::updateLayoutHeights, 300L);
    }

    @Override
    public boolean canHandleBack() {
        return BackHandlers.defaultHandle(this);
    }

    @Override
    public boolean handleBack() {
        // Back is consumed only to collapse an open sheet. When the sheet is already collapsed it
        // returns false and the back press is not consumed here.
        if (bottomSheet.getState() != BottomSheetBehavior.STATE_COLLAPSED) {
            bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
            return true;
        }
        return false;
    }

    public String getContestKey() {
        Bundle args = getArguments();
        if (args == null) {
            return null;
        }
        return args.getString("intent_contest_key");
    }

    /**
     * Hiding collapses the sheet, slides the info container up by its height while fading it (400
     * ms), moves the sheet container down by its height (400 ms), and moves the scroll view down
     * by the container height (200 ms). Showing reverses the first two over 200 ms, since reverse
     * on a fresh animator plays from end to start, and returns the scroll view over 400 ms.
     */
    public void animateSheet(boolean show) {
        final ObjectAnimator animator1 = ObjectAnimator.ofPropertyValuesHolder(infoContainer,
                PropertyValuesHolder.ofFloat("translationY", 0.0F, -infoContainer.getHeight()),
                PropertyValuesHolder.ofFloat("alpha", 1.0F, 0.0F)
        );
        animator1.setInterpolator(new AccelerateDecelerateInterpolator());

        final ObjectAnimator animator2 = ObjectAnimator.ofPropertyValuesHolder(sheetContainer,
                PropertyValuesHolder.ofFloat("translationY", 0.0F, sheetContainer.getHeight()));
        animator2.setInterpolator(new AccelerateDecelerateInterpolator());

        if (show) {
            animator1.setDuration(200L);
            animator1.reverse();

            animator2.setDuration(200L);
            animator2.reverse();

            ObjectAnimator animator3 = ObjectAnimator.ofPropertyValuesHolder(scrollView,
                    PropertyValuesHolder.ofFloat(
                            "translationY",
                            sheetContainer.getHeight(),
                            0.0F
                    )
            );
            animator3.setInterpolator(new AccelerateDecelerateInterpolator());
            animator3.setDuration(400L);
            animator3.start();
        } else {
            bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);

            animator1.setDuration(400L);
            animator1.start();

            animator2.setDuration(400L);
            animator2.start();

            ObjectAnimator animator3 = ObjectAnimator.ofPropertyValuesHolder(scrollView,
                    PropertyValuesHolder.ofFloat(
                            "translationY",
                            0.0F,
                            sheetContainer.getHeight()
                    )
            );
            animator3.setInterpolator(new AccelerateDecelerateInterpolator());
            animator3.setDuration(200L);
            animator3.start();
        }
    }

    private final ViewPager2.OnPageChangeCallback pageChangeListener = new ViewPager2.OnPageChangeCallback() {
        @Override
        public void onPageScrollStateChanged(int state) {
            // 0 is ViewPager2.SCROLL_STATE_IDLE, so a participant is selected once a swipe
            // settles.
            if (state == 0) {
                selectParticipantAt(pager.getCurrentItem());
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (sheetEnabled) {
                // Once a drag or settle starts, an open sheet collapses so the swipe animation
                // applies.
                if (pager.getScrollState() != 0 && bottomSheet.getState() != BottomSheetBehavior.STATE_COLLAPSED) {
                    bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
                }
                if (bottomSheet.getState() != BottomSheetBehavior.STATE_EXPANDED) {
                    // Pushes the sheet and info out of view the most halfway through a swipe
                    float progress = (float) Math.pow(1.0F - Math.abs(positionOffset - 0.5F) * 2.0F, 2.0);
                    // Example with a 200 px container: offset 0.25 gives progress 0.25 and 100 px,
                    // offset 0.5 gives 400 px, and offset 0 gives 0.
                    int sheetTranslation = (int) (sheetContainer.getHeight() * 2 * progress);
                    // A translation exactly equal to sheetOffset is replaced by 0.
                    int appliedTranslation = Math.abs(sheetTranslation) == sheetOffset ? 0 : sheetTranslation;
                    sheetContainer.setTranslationY(appliedTranslation);
                    int infoTranslation = (int) (sheetContainer.getHeight() * 2 * progress);
                    infoContainer.setTranslationY(-infoTranslation);
                }
                // Past halfway the next page's participant is used, e.g. position 2 at offset 0.6
                // selects entry 3, so details switch mid-swipe.
                if (!(positionOffset < 0.5F)) {
                    position++;
                }
                BelsatroContestParticipant participant = (BelsatroContestParticipant) adapter.getDataAt(position);
                if (participant != null
                        && !StringUtils.equalsNullSafe(currentParticipantKey, participant.getParticipant_key())) {
                    selectParticipantAt(position);
                }
            }
        }

        @Override
        public void onPageSelected(int position) {
            // Acts only when the pager is idle, as after setCurrentItem without smooth scroll.
            // During swipes selection comes from onPageScrolled and the idle state.
            if (pager.getScrollState() == 0) {
                selectParticipantAt(position);
            }
        }
    };
}
