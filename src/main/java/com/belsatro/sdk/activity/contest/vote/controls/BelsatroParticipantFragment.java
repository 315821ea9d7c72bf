/*
 * Shows one contest's participants as swipeable pages with a top overlay, a bottom overlay and a
 * bottom sheet holding the participant's info fields, story and controls fragments. updateContent
 * builds a ContestDataLoader whose callback, onParticipantsLoaded, picks vote or rating controls
 * once, fills the pager adapter and restores the page for the remembered participant key. Pager
 * callbacks slide the overlays during a swipe and refresh the sheet for the page that is more than
 * half in view. Bottom sheet slides shift both overlays. The sizes these animations use come from
 * the bottom overlay's layout listener, so positions are only right once its first layout pass has
 * run.
 */
package com.belsatro.sdk.activity.contest.vote.controls;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.contest.vote.InfoFieldVH;
import com.belsatro.sdk.activity.contest.vote.participant.SingleParticipantAdapter;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestParticipant;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.web.request.contest.FetchContestParticipants;
import com.belsatro.sdk.util.adapter.ViewPagerOrientationPageChangeCallback;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.view.contest.skin.ContestDataLoader;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class BelsatroParticipantFragment extends BelsatroContentFragment {

    public static final String INTENT_SHOW_RESULTS = "intent_show_results";
    /**
     * Boolean argument; when true the bottom sheet starts expanded on the first layout instead of
     * collapsed.
     */
    public static final String INTENT_OPEN_SUB_RATING = "intent_open_sub_rating";

    private BottomSheetBehavior bottomSheetBehavior;
    private View bottomDrawer;
    private ViewGroup bottomOverlayLayout;

    /**
     * Pager height minus bottom overlay height, recomputed on every overlay layout change; it
     * stays 0 until that first pass.
     */
    private int maxBottomDrawerHeight;

    private ViewPager2 viewPager;
    private ViewGroup topOverlayLayout;
    private TextView voteControlStoryText;
    private ViewGroup infoLayout;
    private View voteControlContentLayout;

    private ViewGroup topControlsContainer;
    private ViewGroup bottomControlsContainer;
    private ViewGroup scrollControlsContainer;

    /**
     * Chosen on the first data load and then kept for the fragment's life, even if later data
     * changes the rating config.
     */
    private BelsatroParticipantControls controls;

    private SingleParticipantAdapter adapter;
    private ContestDataLoader contestDataLoader;
    /**
     * Key of the participant whose details fill the sheet. It is seeded from the
     * "intent_participant_key" argument, used to reselect that page after each reload, and used to
     * skip redundant refreshes while scrolling.
     */
    private String currentParticipantKey;

    /**
     * Last contest data passed to the loader callback, stored even when the callback then returns
     * early, so it may be null.
     */
    private BelsatroContestData contestData;

    /**
     * Whether the overlays are shown; flipped by taps on a page and checked by the scroll and
     * slide handlers, which leave hidden overlays alone.
     */
    private boolean controlsVisible = true;
    /**
     * Makes the initial sheet state from the arguments apply on the first layout only, not on
     * later relayouts.
     */
    private boolean firstLayout = true;

    /**
     * Derives all sheet sizes from the current pager and overlay heights: the collapsed sheet
     * peeks exactly the overlay's height, and the drawer is the pager height minus a fixed
     * dimension. For example, with a 1000 px pager and a 150 px overlay, maxBottomDrawerHeight is
     * 850 and the content's minimum height is 700.
     */
    private void onBottomOverlayLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        maxBottomDrawerHeight = viewPager.getHeight() - bottomOverlayLayout.getHeight();
        bottomSheetBehavior.setPeekHeight(bottomOverlayLayout.getHeight());
        BelsatroUtil.view(bottomDrawer).setViewHeight(viewPager.getHeight() - getResources().getDimensionPixelSize(R.dimen.vote_bottom_sheet_peek_height));
        voteControlContentLayout.setMinimumHeight(maxBottomDrawerHeight - bottomOverlayLayout.getHeight());

        if (firstLayout) {
            firstLayout = false;
            Bundle arguments = getArguments();
            boolean openRating = arguments != null && arguments.getBoolean(INTENT_OPEN_SUB_RATING, false);

            // The slide offset is applied directly so the overlays start in the matching position,
            // 1 for expanded and 0 for collapsed.
            if (openRating) {
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                bottomSheetSlide(1f);
            } else {
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                bottomSheetSlide(0f);
            }
        }
    }

    private final ViewPager2.OnPageChangeCallback onPageChangeCallback = new ViewPager2.OnPageChangeCallback() {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (controlsVisible) {
                // Any drag or settle of the pager folds an open sheet back down.
                if (viewPager.getScrollState() != ViewPager2.SCROLL_STATE_IDLE && bottomSheetBehavior.getState() != BottomSheetBehavior.STATE_COLLAPSED) {
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                }
                if (bottomSheetBehavior.getState() != BottomSheetBehavior.STATE_EXPANDED) {
                    // The scale is 0 when a page is at rest and peaks at 1 halfway through a
                    // swipe; at offset 0.25 it is (1 - 0.5)^2 = 0.25. Both overlays move by twice
                    // the bottom overlay height times that scale, e.g. 200 px at mid-swipe for a
                    // 100 px overlay, the bottom one down and the top one up.
                    float translationScale = (float) Math.pow(1f - Math.abs(positionOffset - 0.5f) * 2f, 2);
                    int bottomTranslation = (int) (2 * bottomOverlayLayout.getHeight() * translationScale);
                    if (Math.abs(bottomTranslation) == maxBottomDrawerHeight) {
                        bottomTranslation = 0;
                    }
                    bottomOverlayLayout.setTranslationY(bottomTranslation);
                    int topTranslation = (int) (2 * bottomOverlayLayout.getHeight() * translationScale);
                    topOverlayLayout.setTranslationY(-topTranslation);
                }

                // Picks the page that covers more of the screen: position 2 with offset 0.7
                // resolves to 3. The key check keeps the sheet from being rebuilt on every scroll
                // frame.
                int position2 = positionOffset < 0.5 ? position : position + 1;
                BelsatroContestParticipant participant = adapter.getItem(position2);
                if (participant != null && !TextUtils.equals(currentParticipantKey, participant.getParticipant_key())) {
                    updateVoteControls(position2);
                }
            }
        }

        @Override
        public void onPageSelected(int position) {
            // During a drag the scroll and idle callbacks already refresh the sheet, so this only
            // handles selections made while the pager is idle.
            if (viewPager.getScrollState() == ViewPager2.SCROLL_STATE_IDLE) {
                updateVoteControls(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Final sync once a swipe settles, for the page actually shown.
            if (state == ViewPager2.SCROLL_STATE_IDLE) {
                updateVoteControls(viewPager.getCurrentItem());
            }
        }
    };

    /**
     * Used as the adapter's page click listener; flips the flag before animating and returns the
     * new state.
     */
    private boolean toggleControlsVisibility() {
        toggleControls(controlsVisible = !controlsVisible);
        return controlsVisible;
    }

    /**
     * Both animators run from the shown state (no offset, full alpha) to the hidden one (top moved
     * up by its height and faded out, bottom moved down by its height). Showing plays them in
     * reverse over 200 ms and slides the drawer back up over 400 ms. Hiding collapses the sheet
     * first, plays them forward over 400 ms and pushes the drawer down by the bottom overlay
     * height over 200 ms.
     */
    public void toggleControls(boolean show) {
        ObjectAnimator topTranslation = ObjectAnimator.ofPropertyValuesHolder(topOverlayLayout,
                PropertyValuesHolder.ofFloat("translationY", 0.0f, -topOverlayLayout.getHeight()),
                PropertyValuesHolder.ofFloat("alpha", 1.0f, 0.0f)
        );
        topTranslation.setInterpolator(new AccelerateDecelerateInterpolator());

        ObjectAnimator bottomTranslation = ObjectAnimator.ofPropertyValuesHolder(bottomOverlayLayout,
                PropertyValuesHolder.ofFloat("translationY", 0.0f, bottomOverlayLayout.getHeight())
        );
        bottomTranslation.setInterpolator(new AccelerateDecelerateInterpolator());

        if (show) {
            topTranslation.setDuration(200L);
            topTranslation.reverse();
            bottomTranslation.setDuration(200L);
            bottomTranslation.reverse();

            ObjectAnimator bottomTranslation2 = ObjectAnimator.ofPropertyValuesHolder(bottomDrawer,
                    PropertyValuesHolder.ofFloat("translationY", bottomOverlayLayout.getHeight(), 0.0f)
            );
            bottomTranslation2.setInterpolator(new AccelerateDecelerateInterpolator());
            bottomTranslation2.setDuration(400L);
            bottomTranslation2.start();
        } else {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);

            topTranslation.setDuration(400L);
            topTranslation.start();
            bottomTranslation.setDuration(400L);
            bottomTranslation.start();

            ObjectAnimator bottomTranslation2 = ObjectAnimator.ofPropertyValuesHolder(bottomDrawer,
                    PropertyValuesHolder.ofFloat("translationY", 0.0f, bottomOverlayLayout.getHeight())
            );
            bottomTranslation2.setInterpolator(new AccelerateDecelerateInterpolator());
            bottomTranslation2.setDuration(200L);
            bottomTranslation2.start();
        }
    }

    /**
     * Any state other than collapsed, including dragging or settling, collapses; only a collapsed
     * sheet expands.
     */
    private void toggleBottomSheet(View view) {
        if (bottomSheetBehavior.getState() != BottomSheetBehavior.STATE_COLLAPSED) {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        } else {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    /**
     * Moves both overlays by (parentHeight - 2 * maxBottomDrawerHeight) * v. With a 1000 px root,
     * a 600 px max drawer height and v = 1, the result is -200, so both rise 200 px; at v = 0 they
     * return to 0. Hidden controls keep the offsets set by toggleControls.
     */
    private void bottomSheetSlide(float v) {
        if (controlsVisible && rootView != null) {
            int parentHeight = rootView.getHeight();
            int ownHeight = maxBottomDrawerHeight;
            int translationY = (int) -(ownHeight * v - (parentHeight - ownHeight) * v);

            bottomOverlayLayout.setTranslationY(translationY);
            topOverlayLayout.setTranslationY(translationY);
        }
    }

    /**
     * Data callback from the loader; it returns early without touching the pager when detached or
     * given null data.
     */
    private void onParticipantsLoaded(BelsatroContestData contestData, List<BelsatroContestParticipant> belsatroContestParticipants) {
        this.contestData = contestData;
        Context context = getContext();
        if (context == null || contestData == null || belsatroContestParticipants == null) {
            return;
        }

        // The control set is fixed on the first load: no rating config means vote controls,
        // otherwise rating controls. Each of the three containers is emptied and receives its
        // fragment with this fragment's own arguments; a null fragment leaves the container empty.
        if (controls == null) {
            if (contestData.getRatingConfig() == null) {
                controls = new BelsatroVoteControls();
            } else {
                controls = new BelsatroRatingControls();
            }

            Fragment topFragment = controls.attachTop();
            topControlsContainer.removeAllViews();
            if (topFragment != null) {
                topFragment.setArguments(getArguments());
                replaceFragment(topControlsContainer.getId(), topFragment, false);
            }

            Fragment bottomFragment = controls.attachBottom();
            bottomControlsContainer.removeAllViews();
            if (bottomFragment != null) {
                bottomFragment.setArguments(getArguments());
                replaceFragment(bottomControlsContainer.getId(), bottomFragment, false);
            }

            Fragment scrollFragment = controls.attachScroll();
            scrollControlsContainer.removeAllViews();
            if (scrollFragment != null) {
                scrollFragment.setArguments(getArguments());
                replaceFragment(scrollControlsContainer.getId(), scrollFragment, false);
            }
        }

        // The adapter is rebuilt from scratch on every load, keyed by the hash of each participant
        // key, which must not be null.
        adapter.clear();

        Integer pos = null;
        for (int i = 0; i < belsatroContestParticipants.size(); i++) {
            BelsatroContestParticipant p = belsatroContestParticipants.get(i);

            adapter.add(p.getParticipant_key().hashCode(), p);
            // If the key appears more than once, the last index wins. If it is absent, the current
            // page stays and the sheet is not refreshed here.
            if (currentParticipantKey != null && currentParticipantKey.equals(p.getParticipant_key())) {
                pos = i;
            }
        }

        if (pos != null) {
            // Jumps without animation and refreshes the sheet directly for the restored
            // participant.
            viewPager.setCurrentItem(pos, false);
            updateVoteControls(pos);
        }

        adapter.notifyDataSetChanged();
        setupFragmentFont();
    }

    /**
     * Skips refreshes when there is no contest key or the position is beyond the loaded items, for
     * instance before the first load while the adapter is empty.
     */
    private void updateVoteControls(int position) {
        if (!TextUtils.isEmpty(getContestKey()) && adapter.getRealItemCount() > position) {
            BelsatroContestParticipant participant = adapter.getItem(position);
            updateVoteControls(contestData, participant, position);
        }
    }

    /**
     * Replaces the sheet content for one participant and records its key; nothing happens while
     * detached or when either argument is null. The story view is hidden for a null or empty
     * story, but a non-null story is still rendered as HTML.
     */
    private void updateVoteControls(BelsatroContestData contest,
                                    BelsatroContestParticipant participant,
                                    int viewPagerPosition) {
        if (getContext() == null) { return; }

        if (participant != null && contest != null) {
            this.currentParticipantKey = participant.getParticipant_key();
            infoLayout.removeAllViews();
            List<InfoFieldVH> infoFieldVHS = InfoFieldVH.makeInfoFields(participant, infoLayout);
            String story = participant.getStory();
            voteControlStoryText.setVisibility(TextUtils.isEmpty(story) ? View.GONE : View.VISIBLE);
            if (story != null) {
                BelsatroUtil.text(voteControlStoryText).html(story);
            } else {
                voteControlStoryText.setText(null);
            }
            QLog.d("infotext", "infofieldholders added size: %d", infoFieldVHS.size());
            controls.updateControls(contest, participant, viewPagerPosition);
            setupFragmentFont();

            // For the first page only, asks the info layout to lay out again on a later pass of
            // the UI thread, after the new fields have been added.
            if (viewPagerPosition == 0) {
                infoLayout.postDelayed(this::relayoutInfoLayout, 1);
            }
        }
    }

    private void relayoutInfoLayout() {
        infoLayout.requestLayout();
    }

    /**
     * Returns null when the fragment has no arguments or the key is missing.
     */
    public String getContestKey() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            return bundle.getString("intent_contest_key");
        }
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.belsatro_participant_fragment, container, false);

        // Restores the remembered participant before any data arrives, so the first load can
        // reselect its page.
        Bundle bundle = getArguments();
        if (bundle != null) {
            currentParticipantKey = bundle.getString("intent_participant_key");
        }

        bottomOverlayLayout = rootView.findViewById(R.id.belsatro_participant_fragment_bottom_overlay);
        bottomDrawer = rootView.findViewById(R.id.belsatro_participant_fragment_bottom_scroll_view);
        viewPager = rootView.findViewById(R.id.belsatro_participant_fragment_view_pager);
        topOverlayLayout = rootView.findViewById(R.id.belsatro_participant_fragment_top_overlay);
        voteControlStoryText = rootView.findViewById(R.id.belsatro_participant_fragment_story_text);
        infoLayout = rootView.findViewById(R.id.belsatro_participant_fragment_info_layout);
        voteControlContentLayout = rootView.findViewById(R.id.belsatro_participant_fragment_bottom_scroll_content_layout);

        topControlsContainer = rootView.findViewById(R.id.belsatro_participant_fragment_top_controls_container);
        bottomControlsContainer = rootView.findViewById(R.id.belsatro_participant_fragment_bottom_controls_container);
        scrollControlsContainer = rootView.findViewById(R.id.belsatro_participant_fragment_scroll_controls_container);

        // The adapter reports page taps back through toggleControlsVisibility.
        adapter = new SingleParticipantAdapter();
        adapter.setControls(controlsVisible);
        adapter.setOnClickListener(this::toggleControlsVisibility);
        viewPager.setAdapter(adapter);
        ViewPagerOrientationPageChangeCallback.attach(viewPager);
        // Keeps three pages on each side of the current one alive.
        viewPager.setOffscreenPageLimit(3);
        // Unregistering first keeps the shared callback from being registered twice on the same
        // pager.
        viewPager.unregisterOnPageChangeCallback(onPageChangeCallback);
        viewPager.registerOnPageChangeCallback(onPageChangeCallback);

        bottomSheetBehavior = BottomSheetBehavior.from(bottomDrawer);
        // Only slide events matter here; they keep the overlays aligned with the sheet.
        bottomSheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View bottomSheet, int newState) {


            }

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
                bottomSheetSlide(slideOffset);
            }
        });
        // Tapping the touch area opens or closes the sheet.
        rootView.findViewById(R.id.belsatro_participant_fragment_bottom_touch_layout).setOnClickListener(this::toggleBottomSheet);

        // Only set this up after bottomSheetBehavior is initialized.
        bottomOverlayLayout.addOnLayoutChangeListener(this::onBottomOverlayLayoutChange);

        updateContent();
        setupFragmentFont();
        return rootView;
    }

    @Override
    public void onDestroy() {
        // The loader exists only once updateContent has run; its vote listener is released when
        // the fragment is destroyed.
        if (contestDataLoader != null) {
            contestDataLoader.disconnectVoteListener();
        }
        super.onDestroy();
    }

    /**
     * Loads participants in running-number order together with active contest data and a vote
     * listener, with an 8-hour data update interval; results arrive in onParticipantsLoaded. Each
     * call builds a new loader and replaces the field.
     */
    @Override
    protected void updateContent(BelsatroScreenActivity activity, Bundle savedInstanceState) {
        String contestKey = getContestKey();
        contestDataLoader = new ContestDataLoader.Builder()
                .setContestKey(contestKey)
                .setNeedsParticipantList()
                .setNeedsActiveData(true)
                .setDataUpdateInterval(TimeUnit.HOURS.toMillis(8))
                .setParticipantOrder(FetchContestParticipants.ParticipantOrder.RUNNING_NUMBER)
                .setNeedsVoteListener()
                .build()
                .setOnDataListener(this::onParticipantsLoaded)
                .connectVoteListener();
        contestDataLoader.load();
    }
}
