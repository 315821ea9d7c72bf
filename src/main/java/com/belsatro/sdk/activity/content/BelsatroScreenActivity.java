/*
 * Hosts one configured content screen: it reads intent extras into a shared arguments bundle,
 * works out the content type, loads the screen data through a cache loader (reloaded on app
 * updates and Firebase changes), and applies toolbar, drawer, bottom navigation, ads and colours
 * from it. Navigation taps arrive through onNavigateToFrame and navigateTo, which swap a fragment
 * into the target frame and update the toolbar and right-hand actions. When a closing page is
 * configured, a pager keeps a closing page at index 0 and finishes the activity once the user
 * swipes to it. Ok, cancel, close and activity results are passed to registered ContentListeners.
 * onCreate must bind every view before loadScreenData runs, because applyScreenData and
 * refreshScreenContent use them without null checks.
 */
package com.belsatro.sdk.activity.content;

import com.belsatro.sdk.R;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import content.ActionAdapter;
import app.content.BelsatroContentClickListener;
import app.core.BelsatroSettings;
import app.notifications.NotificationPermissionHelper;
import app.resources2.CacheHelpers;
import app.resources2.StringRes;
import app.ui2.BaseActivity;
import app.ui2.BaseFragment;
import app.web.permissions.WebPermissionHandler;
import events.WorkService;
import util.StringUtils;
import util.VisibilityListener;

import com.belsatro.sdk.db.realm.model.app.BelsatroNavigationBlockData;
import com.belsatro.sdk.db.realm.model.app.BelsatroNavigationData;
import com.belsatro.sdk.db.realm.model.app.BelsatroScreenData;
import com.belsatro.sdk.db.realm.model.app.BelsatroToolbarData;
import com.belsatro.sdk.db.realm.model.article.BelsatroAdData;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.service.firebase.ScreenFirebaseConnection;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.engine.LinkEngine;
import com.belsatro.sdk.util.view.BelsatroViewPager;
import com.belsatro.sdk.util.view.ad.BelsatroAdView;
import com.belsatro.sdk.util.view.navigation.BelsatroNavigationLayout;
import com.belsatro.sdk.util.view.navigation.NavigationButtonConfig;
import com.belsatro.sdk.util.view.navigation.OnFrameNavigationListener;
import com.belsatro.sdk.util.view.toolbar.BelsatroToolbar;

import java.util.ArrayList;
import java.util.List;

/**
 * Also serves as the drawer listener, so a navigation started from an open drawer runs only after
 * it has closed, and as the navigation listener for the drawer and bottom bars.
 */
public class BelsatroScreenActivity extends BaseActivity implements DrawerLayout.DrawerListener, OnFrameNavigationListener {

    /**
     * Full-screen loading view; it is shown and hidden only by startLoadingPhase3 and
     * startContentPhase3.
     */
    private View loadingView;
    /**
     * Its alpha follows the pager offset while page 0 is in view. With a closing page it cancels
     * the screen when tapped.
     */
    private View backdropView;
    /**
     * Parent for views added through addOverlay and removed through removeOverlay.
     */
    private ViewGroup overlayContainer;
    /**
     * reloadContent calls requestPermission on it with this activity.
     */
    private NotificationPermissionHelper contentLoader;
    /**
     * Created once in applyScreenData with the content type known at that moment. Later screen
     * data only updates it.
     */
    private ContentPagerAdapter screenPagerAdapter;
    private View backgroundView;
    private ViewGroup topAdContainer;
    private ViewGroup bottomAdContainer;
    private ViewGroup overAdContainer;
    /**
     * Latest data from the screen loader. It stays null until the first delivery, and the methods
     * that read it return early until then.
     */
    private BelsatroScreenData screenData;
    private DrawerLayout drawerLayout;
    private BelsatroToolbar toolbar;
    /**
     * Views shifted sideways together with the pager while page 0 is in view, including decor
     * views the pager reports.
     */
    private final List slidingViews = new ArrayList<>();
    /**
     * Null until setToolbarEnabled first runs. It then makes every later call to that method a
     * no-op.
     */
    private Boolean toolbarInitialized;
    private BelsatroNavigationLayout drawerNavigation;
    private View dimView;
    /**
     * Used only when both it and exitAnimation are non-null, in onCreate and finish.
     */
    private Integer enterAnimation;
    private Integer exitAnimation;
    private WebPermissionHandler webHandler;
    /**
     * Tri-state: null means not configured yet. setHasClosingPage accepts only the first value,
     * and hasClosingPageEnabled reads null as false.
     */
    private Boolean hasClosingPage = null;
    /**
     * Created in onCreate and used only to post and cancel the delayed finishRunnable.
     */
    private Handler handler;
    /**
     * Shared arguments for the whole screen. setArguments replaces it with a new bundle, while
     * navigateTo and getScreenKey write keys into it, so fragments built later see those changes.
     */
    private Bundle arguments = new Bundle();
    /**
     * Raw list of ContentListener objects. Every add, remove and iteration synchronizes on the
     * list itself.
     */
    private final List listeners = new ArrayList<>();
    /**
     * Null means the initial toolbar state is unknown, and animateToolbar does nothing until
     * setToolbarEnabled or onScreenTypeChanged sets it.
     */
    protected Boolean toolbarShown = null;
    private BelsatroNavigationLayout bottomNavigation;
    private CardView bottomNavCard;
    /**
     * 0 before any phase, 1 while loading, 2 once content is shown.
     */
    protected int contentPhase = 0;
    /**
     * When true, onOkClick ends with onBackPressed. setCloseOnOk changes it.
     */
    private boolean closeOnOk = true;
    /**
     * When true, onCancelClick ends with onBackPressed.
     */
    private boolean closeOnCancel = true;
    private View closeButton;
    private String contentType;

    /**
     * Attached to the MORE toolbar button that setRightButton creates once two or more actions
     * exist.
     */
    private final View.OnClickListener moreClickListener = view -> toggleOverlay(view);
    private final View.OnClickListener closeClickListener = view -> onCloseOverlayClick(view);
    /**
     * Navigation deferred until the drawer has closed. onDrawerClosed runs it, and
     * openPendingNavigation clears it so it runs only once.
     */
    private Runnable pendingDrawerAction = null;

    /**
     * Used for the overlay hide animation and for the popup slide-in.
     */
    private static final int OVERLAY_ANIMATION_DURATION_MS = 200;
    /**
     * Used for the dimmer fade-in and for both directions of the toolbar margin animation.
     */
    private static final int OVERLAY_SHOW_ANIMATION_DURATION_MS = 400;
    /**
     * Wait after the pager settles on the closing page before finishing, which gives the user time
     * to drag back.
     */
    private static final int BACK_PRESS_DESTROY_FRAGMENT_DELAY_MS = 800;

    /**
     * A single shared instance, so removeCallbacks in the pager listener, finish and onDestroy can
     * cancel the exact runnable that was posted.
     */
    private final Runnable finishRunnable = this::finish;

    /**
     * Holds the right-hand actions. With one item that button goes straight into the toolbar; with
     * more, they are listed in popupCard behind a MORE button.
     */
    private final ActionAdapter actionAdapter = new ActionAdapter();
    private CardView popupCard;
    private RecyclerView actionsRecyclerView;
    /**
     * Target state of the popup and dimmer. setOverlayVisible checks it so repeated calls do not
     * restart the animations.
     */
    private boolean overlayShown = false;

    private BelsatroViewPager viewPager;

    /**
     * Registered only in setHasClosingPage when a closing page is enabled; page 0 is the closing
     * page and page 1 holds the content.
     */
    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(int position, float offset, int offsetPixels) {
            // The closing-page checks run only when the feature is enabled. The backdrop fade
            // below runs in every case.
            if (hasClosingPageEnabled()) {
                // Position 0 with no pixel offset means the closing page fills the screen, so the
                // activity finishes at once.
                if (viewPager.getCurrentItem() == 0 && position <= 0 && offsetPixels <= 0) {
                    // Close the screen activity
                    finish();
                }
                if (!slidingViews.isEmpty()) {
                    for (Object o : slidingViews) {
                        View v = (View) o;
                        if (position == 0) {
                            // With position 0 the offset grows toward the screen width as page 1
                            // comes in. For example, width 1080 and offset 270 give a translation
                            // of 810, and offset 1080 gives 0, so these views follow the content
                            // page.
                            v.setTranslationX(screenWidth - offsetPixels);
                        } else {
                            v.setTranslationX(0);
                        }
                    }
                }
            }
            if (position == 0) {
                // Offset is 1 with the content page fully shown and falls to 0 at the closing
                // page, so the backdrop fades out as the user swipes to close.
                backdropView.setAlpha(offset);
            } else {
                backdropView.setAlpha(1.0f);
            }
        }

        @Override
        public void onPageSelected(int position) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (hasClosingPageEnabled()) {
                // Finish shortly after the pager has settled
                if (state == BelsatroViewPager.SCROLL_STATE_IDLE && viewPager.getCurrentItem() == 0) {
                    // Settling on the closing page schedules the finish. Any other state cancels
                    // it, so dragging back within the delay keeps the screen open.
                    handler.postDelayed(finishRunnable, BACK_PRESS_DESTROY_FRAGMENT_DELAY_MS);
                } else {
                    handler.removeCallbacks(finishRunnable);
                }
            }
        }
    };

    /**
     * Shows or hides the toolbar for the given navigation item.
     * Web content may hide the toolbar depending on the resource configuration.
     */
    private void updateToolbarForNavigation(BelsatroNavigationData navData) {
        // Starts from the item's own hidden flag. The resource flag can only add hiding; it never
        // forces the toolbar to show.
        boolean hideToolbar = navData.isIs_toolbar_hidden();
        if (!hideToolbar && getResources().getBoolean(R.bool.hide_web_toolbar)) {
            // Only applies when the internal url contains "web", e.g. an internal web link is
            // hidden when hide_web_toolbar is true.
            if (navData.getInternal_url() != null && navData.getInternal_url().contains("web")) {
                hideToolbar = true;
            }
        }
        animateToolbar(!hideToolbar);
    }

    private void resolveScreenType() {
        // A type passed in the intent wins. The lookup below runs only when none was given.
        if (StringUtils.isNullOrEmpty(contentType)) {
            LinkEngine helper = BelsatroUtil.link(arguments);
            contentType = helper.getType();
            // A null or "screen" type is a container, so the real type comes from the default
            // navigation item or else the first bottom navigation item.
            if (contentType == null || contentType.equals("screen")) {
                if (screenData != null) {
                    // Use the default navigation item to find the screen type
                    BelsatroNavigationData navData = screenData.getDefault_nav_item();
                    if (navData != null) {
                        String url = navData.getInternal_url();
                        helper = BelsatroUtil.link(url);
                        contentType = helper.getType();
                        // updateDataFromUrl adds the url's data to the arguments. The result
                        // replaces the shared bundle unless it is null.
                        setArguments(helper.updateDataFromUrl(arguments));
                    } else if (screenData.getBottom_nav() != null && screenData.getBottom_nav().getNav_list().size() > 0) {
                        BelsatroNavigationData firstItem = screenData.getBottom_nav().getNav_list().first();
                        if (firstItem != null) {
                            helper = BelsatroUtil.link(firstItem.getInternal_url());
                            contentType = helper.getType();
                            setArguments(helper.updateDataFromUrl(arguments));
                        } else {
                            // A null first bottom item leaves no type, which makes the screen
                            // close below.
                            contentType = null;
                        }
                    } else {
                        contentType = null;
                    }
                }
            }
        }
        // Reached also when the lookup ran before screenData arrived. Any screen that still has no
        // type is closed.
        if (TextUtils.isEmpty(contentType)) {
            logInfo("Closing screen[%s] without type", getScreenKey());
            finish();
        }
    }

    @Nullable
    private BelsatroAdView createAdView(@Nullable BelsatroAdData ad) {
        // No ad configured means no view, so the container stays empty.
        if (ad == null) {
            return null;
        }
        BelsatroAdView adView = new BelsatroAdView(this);
        adView.updateAd(ad, -1);
        return adView;
    }

    @Nullable
    private BelsatroNavigationData getTopRightButton() {
        if (screenData == null) {
            return null;
        }
        // The top-right button is left out when this screen was opened for one specific profile
        // url.
        String userProfileUrl = arguments.getString("intent_internal_url");
        if ("belsatro://studio/profile".equals(userProfileUrl)) {
            return null;
        }
        return screenData.getTop_right_button();
    }

    private boolean isBottomNavShown() {
        // Depends on updateBottomNav setting height 0 when hidden and WRAP_CONTENT (non-zero) when
        // shown.
        return bottomNavCard.getLayoutParams().height != 0;
    }

    private boolean isToolbarAllowed() {
        if (contentType == null) {
            return false;
        }
        // These three content types run without the toolbar and skip the rest of
        // refreshScreenContent.
        switch (contentType) {
            case "select_image":
            case "upload_image":
            case "edit_contest_participant":
                return false;
            default :
                return true;
        }
    }

    /**
     * Shows/hides the overlay view with a color dimmer on top of the content.
     */
    private void toggleOverlay(View view) {
        // Each tap on MORE flips the popup between shown and hidden.
        setOverlayVisible(!overlayShown);
    }

    private void onCloseOverlayClick(View view) {
        // A tap on the dimmer closes the popup.
        setOverlayVisible(false);
    }

    private void onActionItemClick(View view) {
        // Choosing an action also closes the popup.
        setOverlayVisible(false);
    }

    private void reloadContent() {
        // Reloading is done through the helper's requestPermission call with this activity.
        contentLoader.requestPermission(this);
    }

    private void onScreenRefresh(String screenType) {
        // Reloads only when the start settings value matches this screen's key. The 600 ms delay
        // runs the reload later on the main thread.
        if (!StringUtils.isNullOrEmpty(screenType) && screenType.equals(getScreenKey())) {
            WorkService.postMainDelayed(() -> reloadContent(), 600);
        }
    }

    private void openPendingNavigation(String navName, BelsatroNavigationData navData) {
        // Cleared before navigating so a later drawer close does not run the same navigation
        // again.
        pendingDrawerAction = null;
        navigateTo(navName, navData);
    }

    private void applyScreenData(BelsatroScreenData screenData) {
        // Stored before the null check, so a null delivery also clears the previous data.
        this.screenData = screenData;
        if (this.screenData != null) {
            // Resolved before the adapter is built, because the adapter is given contentType once
            // at creation.
            resolveScreenType();
            if (screenPagerAdapter == null) {
                screenPagerAdapter = new ContentPagerAdapter(this, getSupportFragmentManager(), contentType, arguments);
            }
            // A swipe-to-close flag from the intent overrides the value in each new delivery of
            // screen data.
            if (arguments.containsKey("intent_is_swipe_to_close")) {
                this.screenData.setSwipe_to_close(arguments.getBoolean("intent_is_swipe_to_close"));
            }
            screenPagerAdapter.setScreenData(this.screenData);

            refreshScreenContent();
        }
    }

    private void toggleDrawer(View view) {
        // The same gravity constant is used for every drawer open, close and check in this class.
        if (drawerLayout.isDrawerOpen(3)) {
            drawerLayout.closeDrawer(3);
        } else {
            drawerLayout.openDrawer(3);
        }
    }

    private void updateHomeAffordance(String screenType, String defaultScreenType) {
        boolean isDefaultScreen = TextUtils.equals(screenType, defaultScreenType);
        ActionBar supportBar = getSupportActionBar();
        // No up button on the task root or on the default screen
        if (supportBar != null && (isTaskRoot() || isDefaultScreen)) {
            supportBar.setDisplayHomeAsUpEnabled(false);
        }
    }

    private void onToolbarHideFrame(ViewGroup.MarginLayoutParams layoutParams, ValueAnimator animator) {
        // Each frame writes the animated value into topMargin, and requestLayout makes the new
        // margin take effect.
        int margin = (int) animator.getAnimatedValue();
        layoutParams.topMargin = margin;
        toolbar.requestLayout();
    }

    private void onToolbarShowFrame(ViewGroup.MarginLayoutParams layoutParams, ValueAnimator animator) {
        // Same per-frame margin update as the hide path; the two differ only in the ranges
        // animateToolbar gives them.
        int margin = (int) animator.getAnimatedValue();
        layoutParams.topMargin = margin;
        toolbar.requestLayout();
    }

    //--------------------------------------------------------------------------------------
    // Navigation
    //--------------------------------------------------------------------------------------

    private void navigateTo(String navName, BelsatroNavigationData navData) {
        if (navData == null) {
            return;
        }
        // With a closing page, the item opens as separate content instead of replacing a frame
        // here.
        if (hasClosingPage != null && hasClosingPage) {
            // Open the content outside of this screen
            new BelsatroContentClickListener().applyNavigation(navData).openContent();
            return;
        }
        // First, show/hide the toolbar accordingly
        updateToolbarForNavigation(navData);
        // Figure out the target frame from the nav data
        int targetFrameId = BelsatroNavigationData.getTargetFrameID(navName);
        String url = navData.getInternal_url();
        Fragment frame = findFragmentById(targetFrameId);
        if (frame != null) {
            // The shared bundle is replaced by the frame's current fragment arguments, unless they
            // are null, so its url can be compared with the target.
            setArguments(frame.getArguments());
            String currentUrl = arguments.getString("intent_internal_url", null);
            // Selecting the item that is already shown does nothing. Without a url on the current
            // frame the frame is rebuilt.
            if (!TextUtils.isEmpty(currentUrl) && TextUtils.equals(currentUrl, url)) {
                return; // Navigation is already set!
            }
        }
        // Clears the previous content's actions and popup, leaving only the screen's own top-right
        // button.
        resetScreenState();

        View frameContainer = findViewById(targetFrameId);
        // Restores a frame that fadeOutFrame dimmed while the drawer was closing, over 133 ms.
        if (frameContainer != null && (BelsatroUtil.view().isAnimating(frameContainer) || frameContainer.getAlpha() < 1.0f)) {
            frameContainer.animate().alpha(1.0f).setDuration(133).start();
        }

        // These keys are written into the shared bundle before getTargetFrame, which picks the
        // fragment type from it.
        arguments.putString("intent_internal_url", url);
        arguments.putString("intent_error_internal_url", navData.getError_internal_url());
        arguments.putBoolean("intent_in_screen_fragment", true);

        // Now create the correct type of fragment for this url type
        BaseContentFragment fragment;
        fragment = BelsatroNavigationData.getTargetFrame(this, arguments);
        if (fragment != null) {
            // The fragment gets the same bundle that chose its type.
            fragment.applyArguments(arguments);
        }

        // Change the target frame
        BelsatroNavigationData.analyticsInternalUrl(url, null, "click");
        // The fragment is shown even when getTargetFrame returned null.
        showFragment(targetFrameId, fragment);

        // Clear the selection of navigations that don't contain this item
        if (!bottomNavigation.containsNavigation(navData)) {
            bottomNavigation.setSelectedNavigation(null);
        }
        if (!drawerNavigation.containsNavigation(navData)) {
            drawerNavigation.setSelectedNavigation(null);
        }
    }

    private void setupDrawer() {
        if (toolbar != null) {
            // Runs only when a toolbar exists. Its navigation icon then opens and closes the
            // drawer through toggleDrawer.
            ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, 0, 0);
            toolbar.setDrawerToggle(drawerToggle);
            toolbar.setNavigationOnClickListener(this::toggleDrawer);
        }
        ActionBar supportBar = getSupportActionBar();
        if (supportBar != null) {
            supportBar.setDisplayHomeAsUpEnabled(true);
        }

        if (toolbar != null && toolbar.getDrawerToggle() != null) {
            if (drawerLayout != null) {
                // onCreate locks the drawer closed, so a screen has a swipeable drawer only after
                // a drawer menu arrives.
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                // The toggle listener animates the toolbar icon. The activity listener makes
                // onDrawerClosed run pending navigation.
                drawerLayout.addDrawerListener(toolbar.getDrawerToggle());
                // Listen to the drawer events in this activity
                drawerLayout.addDrawerListener(this);
            }
            // Matches the icon to the drawer's current open state.
            toolbar.getDrawerToggle().syncState();
        }
    }

    private void refreshScreenContent() {
        if (screenData == null) {
            return;
        }
        // For content types with no toolbar, only the status bar colour is set; navigation, ads
        // and the bottom bar stay as they were.
        if (!isToolbarAllowed()) {
            // Change the default status bar color if necessary
            if (toolbar != null) {
                // Produces a status bar colour from white darkened by factor 0.8.
                toolbar.setStatusBarColor(BelsatroUtil.color().getDarkerColor(Color.WHITE, 0.8f));
            }
            return;
        }
        String screenKey = getScreenKey();

        if (screenData == null) {
            logInfo("Screen data is null for key: %s", screenKey);
            return;
        }

        // Load navigation and other screen data
        BelsatroNavigationBlockData drawerMenu = screenData.getMenu_nav();
        if (drawerMenu != null) {
            setupDrawerMenu(drawerMenu);
        } else {
            // Update home affordance
            BelsatroSettings.getStartSettings().whenReady(startData -> updateHomeAffordance(screenKey, (String) startData));
        }
        applyStyle(screenData.getStyle());
        // Keeps the keyboard closed on entry and resizes the layout when it opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // Removes a stale toolbar button when no actions are left.
        if (actionAdapter.getItemCount() <= 0) {
            toolbar.setRightButton(null);
            actionAdapter.clear();
        }
        BelsatroNavigationData navData = getTopRightButton();
        if ((toolbar != null) && (navData != null)) {
            // setRightButton ignores configs the adapter refuses, so repeated screen data
            // deliveries do not add the same button again.
            setRightButton(NavigationButtonConfig.create(screenData.getScreen_key()).setNavigationData(navData));
        }

        BelsatroToolbarData toolbarData = screenData.getToolbar();
        if (toolbar != null) {
            // Content is pushed below the toolbar only when toolbar data exists. For example, with
            // no toolbar block the margin is 0.
            int toolbarHeight = (toolbarData != null) ? getResources().getDimensionPixelSize(R.dimen.toolbar_height) : 0;
            BelsatroUtil.view(drawerLayout).setMarginTop(toolbarHeight);

            toolbar.setupToolbar(toolbarData);
            BelsatroSettings.getComponents().refresh();
            // setToolbarEnabled applies only on its first call, so later deliveries cannot show or
            // hide the toolbar again.
            setToolbarEnabled(toolbarData != null);
        }

        // Containers are emptied on each refresh so ads from earlier deliveries do not pile up.
        topAdContainer.removeAllViews();
        bottomAdContainer.removeAllViews();
        overAdContainer.removeAllViews();
        BelsatroAdView topAd = createAdView(screenData.getAd_top());
        BelsatroAdView bottomAd = createAdView(screenData.getAd_bottom());
        BelsatroAdView overAd = createAdView(screenData.getAd_over());
        if (topAd != null) {
            // -1 is MATCH_PARENT, so each ad fills its container.
            topAdContainer.addView(topAd, new FrameLayout.LayoutParams(-1, -1));
        }
        if (bottomAd != null) {
            bottomAdContainer.addView(bottomAd, new FrameLayout.LayoutParams(-1, -1));
        }
        if (overAd != null) {
            overAdContainer.addView(overAd, new FrameLayout.LayoutParams(-1, -1));
        }

        // Runs last so the bottom bar reflects the same screen data.
        updateBottomNav(screenData);
    }

    private void applyStyle(BelsatroStyle style) {
        // Default colors
        int primaryColor = ContextCompat.getColor(this, R.color.primary);
        int bgColor = Color.WHITE;
        // The fallback background is the current colour, so a style without a background colour
        // keeps the present one.
        if (backgroundView.getBackground() instanceof ColorDrawable) {
            bgColor = ((ColorDrawable) backgroundView.getBackground()).getColor();
        }

        // Get colors
        if (style != null) {
            // An empty primary colour string keeps the app's primary colour resource.
            if (!TextUtils.isEmpty(style.getPrimary_color())) {
                primaryColor = BelsatroUtil.color().hexToColor(style.getPrimary_color());
            }
            // Unlike the primary colour, only null is skipped here.
            if (style.getBackground_color() != null) {
                bgColor = BelsatroUtil.color().hexToColor(style.getBackground_color());
            }
        }
        // Set colors
        setStatusBarColor(primaryColor);
        setBackgroundColors(bgColor);
    }

    //--------------------------------------------------------------------------------------
    // Toolbar / Content animation
    //--------------------------------------------------------------------------------------

    private void animateToolbar(final boolean show) {
        // A toolbar hidden by setToolbarEnabled(false) is never animated back in.
        if (toolbar.getVisibility() == View.GONE) {
            return;
        }
        // Only animate once the initial toolbar state is known and it changes
        if (toolbarShown == null || show == toolbarShown) {
            return;
        }
        // Recorded before the animation starts, so a second call with the same value during the
        // animation is ignored.
        toolbarShown = show;
        final ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) toolbar.getLayoutParams();
        toolbar.clearAnimation();
        // Animate the toolbar
        ValueAnimator animator;
        if (show) {
            // Starts from the lower of the current margin and the hide offset. For example, with a
            // 56 px offset and margin -56 it animates from -56 to 0.
            animator = ValueAnimator.ofInt(Math.min(layoutParams.topMargin, -getResources().getDimensionPixelSize(R.dimen.toolbar_hide_offset)), 0);
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            animator.setDuration(OVERLAY_SHOW_ANIMATION_DURATION_MS);
            animator.addUpdateListener(animation -> onToolbarShowFrame(layoutParams, animation));
        } else {
            // Hiding slides the toolbar up from margin 0 to minus the hide offset.
            animator = ValueAnimator.ofInt(0, -getResources().getDimensionPixelSize(R.dimen.toolbar_hide_offset));
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            animator.setDuration(OVERLAY_SHOW_ANIMATION_DURATION_MS);
            animator.addUpdateListener(animation -> onToolbarHideFrame(layoutParams, animation));
        }
        animator.start();
    }

    private void setOverlayVisible(boolean show) {
        // Repeated calls for the same state do nothing, so hide is safe to call when the popup is
        // already hidden.
        if (overlayShown == show) {
            return;
        }
        overlayShown = show;

        // Used as the slide distance in both directions.
        int height = popupCard.getHeight();

        if (show) {
            // Show
            dimView.setVisibility(View.VISIBLE);
            dimView.animate()
                .alpha(1f)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .setDuration(OVERLAY_SHOW_ANIMATION_DURATION_MS)
                .setListener(null)
                .start();

            // A popup that has not been laid out yet measures 0 or 1, so a third of the window is
            // used instead. For example, a 1920 px window gives 640.
            if (height <= 1) {
                height = BelsatroUtil.view().getWindowHeight(this) / 3;
            }
            popupCard.setVisibility(View.VISIBLE);
            // Placed above its final spot by its own height, then slid down to 0.
            popupCard.setTranslationY(-height);
            popupCard.animate()
                .translationY(0f)
                .setDuration(OVERLAY_ANIMATION_DURATION_MS)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .setListener(null)
                .start();
        } else {
            // Hide
            dimView.animate()
                .alpha(0f)
                .setDuration(OVERLAY_ANIMATION_DURATION_MS)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .setListener(new VisibilityListener(dimView, View.GONE))
                .start();

            // Slides up by the same height, and the VisibilityListener sets GONE afterwards, so
            // the next show starts from a hidden card.
            popupCard.animate()
                .translationY(-height)
                .setDuration(OVERLAY_ANIMATION_DURATION_MS)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .setListener(new VisibilityListener(popupCard, View.GONE))
                .start();
        }
    }

    //--------------------------------------------------------------------------------------
    // Bottom navigation
    //--------------------------------------------------------------------------------------

    private void updateBottomNav(BelsatroScreenData screenData) {
        BelsatroNavigationBlockData navBlock = screenData.getBottom_nav();
        // Show the bottom navigation only when there are items in the list
        boolean isVisible = (navBlock != null && !navBlock.getNav_list().isEmpty());
        ViewGroup.LayoutParams layoutParams = bottomNavCard.getLayoutParams();
        int height = isVisible ? ViewGroup.LayoutParams.WRAP_CONTENT : 0;
        if (layoutParams.height != height) {
            layoutParams.height = height;
        }
        // A block with an empty list is still handed to the bar below; only a missing block stops
        // here.
        if (navBlock == null) {
            return;
        }
        // Populate and select the navigation
        bottomNavigation.setNavigationBlock(navBlock);
        BelsatroNavigationData selectedData = screenData.getDefault_nav_item();
        int cachedNavIndex = bottomNavigation.getCachedSelectedIndex();
        // Order of choice: the cached index if it is in range, then the default item, then the
        // first item. For example, cached index 2 with 4 items keeps the third tab after a reload.
        if (cachedNavIndex >= 0 && cachedNavIndex < bottomNavigation.getNavItemCount()) {
            bottomNavigation.setSelectedNavigationIndex(cachedNavIndex);
        } else if (selectedData != null) {
            bottomNavigation.setSelectedNavigation(selectedData);
        } else if (bottomNavigation.getNavItemCount() > 0) {
            bottomNavigation.setSelectedNavigationIndex(0);
        }
    }

    //--------------------------------------------------------------------------------------
    // Arguments
    //--------------------------------------------------------------------------------------

    private void setArguments(@Nullable Bundle arguments) {
        // A null bundle is ignored, so arguments is never null.
        if (arguments != null) {
            this.arguments = arguments;
        }
    }

    //--------------------------------------------------------------------------------------
    // Content preparation
    //--------------------------------------------------------------------------------------

    public void onScreenTypeChanged(String screenType) {
        // Without the hide-web resource flag, any type change brings the toolbar back.
        if (!getResources().getBoolean(R.bool.hide_web_toolbar)) {
            animateToolbar(true);
            return;
        }
        if ("web".equalsIgnoreCase(screenType)) {
            // An unknown state is treated as shown, so the hide animation below is not skipped by
            // animateToolbar's null check.
            if (toolbarShown == null) {
                toolbarShown = true;
            }
            animateToolbar(false);
        }
    }

    @Override
    public void onDrawerStateChanged(int newState) {
    }

    /**
     * Resets the state and actions of the screen.
     */
    public void resetScreenState() {
        // Hide any active overlays
        setOverlayVisible(false);

        // Remove old buttons
        actionAdapter.clear();
        // Called by navigateTo before every frame change.
        toolbar.setRightButton(null);
        // Add screen data buttons
        BelsatroScreenData screenData = this.screenData;
        if (screenData != null) {
            // Reads the button directly from the screen data, so the profile-url exclusion in
            // getTopRightButton does not apply here.
            BelsatroNavigationData navData = screenData.getTop_right_button();
            if ((toolbar != null) && (navData != null)) {
                setRightButton(NavigationButtonConfig.create(this.screenData.getScreen_key()).setNavigationData(navData));
            }
        }
    }

    /**
     * Starts the closing animation if {@link #hasClosingPageEnabled()}
     * is true.
     */
    void closeWithAnimation() {
        // With a closing page, scrolling to page 0 lets the pager listener finish the activity
        // after its animation.
        if (hasClosingPageEnabled()) {
            try {
                viewPager.setCurrentItem(0, true);
            } catch (IllegalArgumentException | IllegalStateException e) {
                // If the pager rejects the scroll, the activity finishes at once.
                logDebugThrowable(e, "Problem with closing page closeActivity()");
                super.finish();
            }
            return;
        }
        super.finish();
    }

    public void closeDrawer() {
        // Does nothing when there is no drawer or it is already closed.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(3)) {
            drawerLayout.closeDrawer(3);
        }
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
    }

    @Nullable
    public String getScreenKey() {
        String screenType;
        // A missing or empty key falls back to the cached default. That key is written into the
        // arguments, so later calls return the same key.
        if (arguments.containsKey("screen_key")) {
            screenType = arguments.getString("screen_key");
        } else {
            screenType = null;
        }
        if (StringUtils.isNullOrEmpty(screenType)) {
            screenType = BelsatroSettings.getCache().getDefaultScreenKey();
            arguments.putString("screen_key", screenType);
        }
        return screenType;
    }

    public boolean handleWebFileChooser(String url, ValueCallback callback, WebChromeClient.FileChooserParams fileChooserParams) {
        logVerbose("handleWebFileChooser: %s", url);
        // Returns true in every case, reporting the chooser as handled by webHandler.
        webHandler.openFileChooser(callback, fileChooserParams);
        return true;
    }

    public void handleWebGpsPermission(String origin, GeolocationPermissions.Callback callback) {
        logVerbose("handleWebGpsPermission: %s", origin);
        webHandler.requestGpsPermission(origin, callback);
    }

    public void handleWebPermissionRequest(String origin, PermissionRequest request) {
        logVerbose("handleWebPermissionRequest: %s", origin);
        webHandler.handleWebPermissionRequest(request);
    }

    /**
     * @return boolean If the screen has a 'closing page'.
     */
    public boolean hasClosingPageEnabled() {
        // Null, meaning not yet configured, counts as disabled.
        return hasClosingPage != null ? hasClosingPage : false;
    }

    /**
     * Hides a frame with certain target tag.
     * Useful for animated transitions between different frames.
     *
     * @param navName The logical name of the frame
     */
    public void fadeOutFrame(String navName) {
        int targetFrameId = BelsatroNavigationData.getTargetFrameID(navName);
        View frame = findViewById(targetFrameId);
        // navigateTo later restores the alpha when it shows the new frame in the same container.
        frame.animate().alpha(0f).setDuration(200).start();
    }

    public void addOverlay(View overlay) {
        // A view already in the container is not added twice.
        if (overlayContainer.indexOfChild(overlay) < 0) {
            // Check if the overlayContainer already contains a view with the same ID
            View existingView = overlayContainer.findViewById(overlay.getId());
            if (existingView != null && overlayContainer.indexOfChild(existingView) >= 0) {
                return; // Don't add a duplicate!
            }
            overlayContainer.addView(overlay);
            // Raised in drawing order and also in translation Z.
            overlay.bringToFront();

            // Keep the overlay above all other views
            ViewCompat.setTranslationZ(overlay, 2.1474836E9f);
        }
    }

    boolean redirectToOrientationActivity() {
        logVerbose("openOrientationResettingContentActivity()");
        Intent intent = new Intent(this, BelsatroOrientationResettingContentActivity.class);
        PackageManager pm = getPackageManager();
        // Returns false inside the orientation activity itself, which avoids a redirect loop, and
        // when the system cannot resolve that activity.
        if ((this instanceof BelsatroOrientationResettingContentActivity) || intent.resolveActivity(pm) == null) {
            return false;
        } else {
            // The current arguments are nested under the popup key. The target's onCreate unwraps
            // them, and the content type is passed alongside.
            intent.putExtra("intent_popup_bundle", arguments);
            intent.putExtra("intent_belsatro_content_type", contentType);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            // This instance finishes so only the redirected screen remains.
            finish();
            return true;
        }
    }

    public void loadScreenData() {
        // Each refresh delivers the loaded data to applyScreenData. It is called from onCreate,
        // after app updates and on Firebase changes.
        CacheHelpers.screenLoader(getScreenKey())
            .setDataListener(screenData -> applyScreenData((BelsatroScreenData) screenData))
            .refresh();
    }

    public void removeContentListener(ContentListener listener) {
        synchronized (listeners) {
            // Synchronized like every other access to listeners, so removal does not interfere
            // with a notification loop.
            listeners.remove(listener);
        }
    }

    public void setCloseOnOk(boolean closeOnOk) {
        this.closeOnOk = closeOnOk;
    }

    @Override
    public void finish() {
        logWarn("finish()");
        // Cancels a delayed finish from the pager, so it cannot run after this call.
        handler.removeCallbacks(finishRunnable);
        super.finish();
        // A closing-page swipe is already visible as the exit, so the system transition is turned
        // off.
        if (hasClosingPageEnabled()) {
            overridePendingTransition(0, 0);
            return;
        }
        if (enterAnimation != null && exitAnimation != null) {
            overridePendingTransition(enterAnimation, exitAnimation);
        }
    }

    public void setBackgroundColors(int bgColor) {
        // Both views get the colour so the area behind the sliding content matches.
        backgroundView.setBackgroundColor(bgColor);
        backdropView.setBackgroundColor(bgColor);
    }

    public void setDoneButton(String title) {
        // The DONE button runs onOkClick, which notifies listeners and may close the screen.
        NavigationButtonConfig config = NavigationButtonConfig.create("DONE")
            .setTitle(title)
            .setClickListener(this::onOkClick);
        toolbar.setRightButton(config);
    }

    // ----------------------------------------------------------------------------------------
    // Base activity interface
    // ----------------------------------------------------------------------------------------

    @Override
    public boolean handleMessage(Message msg) {
        // Content update
        if (msg.what == 49) {
            // Remove the old fragment before reloading the screen
            Fragment fragment = findFragmentById(BelsatroNavigationData.getTargetFrameID(null));
            if (fragment != null) {
                removeFragment(fragment);
            }
            logVerbose("App update");
            loadScreenData();
            return true;
        }
        // Close current
        if (msg.what == 55) {
            // Closes only while resumed. Otherwise the message goes to the base handler.
            if (resumed) {
                logVerbose("handle-msg: CLOSE_CURRENT");
                finish();
                return true;
            }
        }
        return super.handleMessage(msg);
    }

    public void setHasClosingPage(boolean hasClosingPage) {
        // First call wins; later values are only logged.
        if (this.hasClosingPage != null) {
            logInfo("Already has closing page configured [%s / %s]", this.hasClosingPage, hasClosingPage);
            return;
        }
        this.hasClosingPage = hasClosingPage;
        logVerbose("setHasClosingPage: %s", this.hasClosingPage);

        // The close button is hidden when swiping to close is available.
        closeButton.setVisibility(hasClosingPage ? View.GONE : View.VISIBLE);
        if (!hasClosingPage) {
            // Without a closing page, the adapter's first item goes straight into the content
            // frame if no fragment is shown yet.
            if (currentFragment == null) {
                final BaseFragment fragment = (BaseFragment) this.screenPagerAdapter.getItemAt(0);
                showFragment(R.id.content_frame, fragment);
            }
        }
        // Swiping is possible only with a closing page.
        viewPager.setEnabled(hasClosingPage);
        if (hasClosingPage) {
            // Tapping the backdrop around the content cancels like a cancel button.
            backdropView.setOnClickListener(this::onCancelClick);
        } else {
            backdropView.setOnClickListener(null);
        }
        // The adapter and listener are attached once. Item 1 is selected so the closing page at 0
        // sits to the left, ready to be swiped to.
        if (hasClosingPage && viewPager.getAdapter() == null) {
            viewPager.setAdapter(screenPagerAdapter);
            viewPager.setCurrentItem(1, false);
            viewPager.addOnPageChangeListener(pageChangeListener);
        }
        // The adapter is refreshed whether or not the pager uses it.
        screenPagerAdapter.refresh();
    }

    public void setDoneButtonEnabled(boolean enabled) {
        if (enabled) {
            setDoneButton(BelsatroSettings.getResourceString(R.string.done));
        } else if (toolbar != null) {
            toolbar.setRightButton(null);
        }
    }

    public void setToolbarEnabled(boolean enabled) {
        logVerbose("setHasToolbar: %s", enabled);
        // Only the first call counts; refreshScreenContent calls this on every delivery.
        if (toolbarInitialized != null) {
            return;
        }
        toolbarInitialized = enabled;

        if (toolbar != null) {
            // Sets the known toolbar state, which allows animateToolbar to run from now on.
            toolbarShown = enabled;
            toolbar.setVisibility(enabled ? View.VISIBLE : View.GONE);
            // Pushes content below the toolbar when it is enabled and removes the gap when it is
            // not.
            BelsatroUtil.view(drawerLayout).setMarginTop(enabled ? getResources().getDimensionPixelSize(R.dimen.toolbar_height) : 0);
        }
        if (enabled) {
            // Turning the toolbar on also clears any right-hand toolbar button.
            setDoneButtonEnabled(false);
        }
    }

    public void setTransparentBackground(boolean isTransparent) {
        if (isTransparent) {
            setBackgroundColors(getResources().getColor(R.color.transparent_background));
            // After both colours are set, the backdrop is made fully transparent.
            backdropView.setBackgroundColor(0);
        } else {
            setBackgroundColors(getResources().getColor(R.color.default_background));
        }
    }

    public void setupDrawerMenu(BelsatroNavigationBlockData navBlock) {
        if (navBlock == null) {
            return;
        }
        // Called before the block is set, so the drawer is unlocked and the toggle is in place
        // when items appear.
        setupDrawer();
        drawerNavigation.setNavigationBlock(navBlock);
        // Drawer taps come back through onNavigateToFrame, which defers them until the drawer
        // closes.
        drawerNavigation.setOnNavigationDataListener(this);
        invalidateOptionsMenu();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        synchronized (listeners) {
            // Each listener gets the result while the list is locked.
            for (Object object : listeners) {
                ContentListener listener = (ContentListener) object;
                listener.onResult2(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The base class goes first; a true result stops everything else.
        if (handleBackPressed()) {
            return;
        }
        if (drawerLayout.isDrawerOpen(3)) {
            drawerLayout.closeDrawers();
            return;
        }
        // Back first returns the bottom bar to its first item. For example, on the third tab the
        // first back shows tab one and the next back closes the screen.
        if (isBottomNavShown() && bottomNavigation.getCachedSelectedIndex() != 0) {
            bottomNavigation.setSelectedNavigationIndex(0);
            return;
        }
        // With a closing page this animates to page 0 instead of finishing at once.
        closeWithAnimation();
    }

    @Override
    public void onCancelClick(View view) {
        synchronized (listeners) {
            // Listeners hear about the cancel before the screen may close.
            for (Object object : listeners) {
                ContentListener listener = (ContentListener) object;
                listener.onCancel();
            }
        }
        if (closeOnCancel) {
            onBackPressed();
        }
    }

    public void onCloseClick(View view) {
        synchronized (listeners) {
            for (Object object : listeners) {
                ContentListener listener = (ContentListener) object;
                listener.onClose();
            }
        }
        // Unlike ok and cancel, close always leads to onBackPressed.
        onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggle
        if (toolbar.getDrawerToggle() != null) {
            toolbar.getDrawerToggle().onConfigurationChanged(newConfig);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These helpers and the handler are created before any view work, as later steps use them.
        contentLoader = new NotificationPermissionHelper(this);
        webHandler = new WebPermissionHandler(this);
        handler = new Handler();

        // The layout must be set before the lookups below.
        setContentView(R.layout.screen_activity);
        overlayContainer = findViewById(R.id.overlay_container);

        closeButton = findViewById(R.id.content_frame);

        loadingView = findViewById(R.id.loading_view);
        ProgressBar spinner = findViewById(R.id.loading_spinner);
        BelsatroUtil.color().setupSpinnerColorResource(spinner, R.color.spinner);

        drawerLayout = findViewById(R.id.drawer_layout);
        // Kept locked until setupDrawer unlocks it for a screen with a drawer menu.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        toolbar = findViewById(R.id.toolbar);
        viewPager = findViewById(R.id.view_pager);
        backdropView = findViewById(R.id.backdrop);

        drawerNavigation = findViewById(R.id.drawer_navigation);
        drawerNavigation.setOrientation(LinearLayout.VERTICAL);

        bottomNavCard = findViewById(R.id.bottom_navigation_card);
        // The bottom bar starts hidden until updateBottomNav decides from the screen data.
        bottomNavCard.getLayoutParams().height = 0;
        bottomNavigation = findViewById(R.id.bottom_navigation);
        bottomNavigation.setOnNavigationDataListener(this);

        backgroundView = findViewById(R.id.background);
        topAdContainer = findViewById(R.id.ad_top_container);
        bottomAdContainer = findViewById(R.id.ad_bottom_container);
        overAdContainer = findViewById(R.id.ad_over_container);

        Animation fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        backdropView.startAnimation(fadeInAnimation);

        dimView = findViewById(R.id.dim_view);
        dimView.setOnClickListener(closeClickListener);
        // Dimmer and popup start hidden, matching overlayShown being false.
        dimView.setAlpha(0f);
        popupCard = findViewById(R.id.popup_card);
        popupCard.setVisibility(View.GONE);
        actionsRecyclerView = findViewById(R.id.actions_recycler_view);
        actionsRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        actionsRecyclerView.setAdapter(actionAdapter);
        actionAdapter.setOnItemClickListener(this::onActionItemClick);

        Intent intent = getIntent();
        if (intent != null) {
            // May be null; resolveScreenType then works the type out from the screen data.
            contentType = intent.getStringExtra("intent_belsatro_content_type");

            setArguments(intent.getExtras());
            // A bundle nested under the popup key replaces the extras. The intent's data uri is
            // kept as a string in it.
            if (arguments.containsKey("intent_popup_bundle")) {
                setArguments(arguments.getBundle("intent_popup_bundle"));
                Uri imageUri = intent.getData();
                if (imageUri != null) {
                    arguments.putString("intent_image_uri_data", imageUri.toString());
                }
            }
            // A missing flag counts as true. Only an explicit false sends the screen to the
            // orientation activity.
            if (!arguments.getBoolean("intent_retain_content_trough_orientation_change", true)) {

                boolean redirected = redirectToOrientationActivity();
                if (redirected) {
                    // After a redirect this instance has already finished, so setup stops here.
                    return;
                }
            }

            logVerbose("New screen[%s] open", getScreenKey());
            viewPager.setOnDecorViewAddedListener(new BelsatroViewPager.DecorViewListener() {
                @Override
                public void onDecorViewAdded(View decorView) {
                    addSlidingView(decorView);
                }

                @Override
                public void onDecorViewRemoved(View decorView) {
                    slidingViews.remove(decorView);
                }
            });

            addSlidingView(backgroundView);
            addSlidingView(toolbar);
            addSlidingView(topAdContainer);
            addSlidingView(bottomAdContainer);
            addSlidingView(overAdContainer);

            if (enterAnimation != null && exitAnimation != null) {
                overridePendingTransition(enterAnimation, exitAnimation);
            }

            title = arguments.getString("intent_title");
            subTitle = arguments.getString("intent_sub_title");
            // With no title given, the two image content types get a default title.
            if (StringUtils.isNullOrEmpty(title)) {
                if ("select_image".equals(contentType)) {
                    title = BelsatroSettings.getResourceString(R.string.select_image_title);
                } else if ("upload_image".equals(contentType)) {
                    title = BelsatroSettings.getResourceString(R.string.upload_image_title);
                }
            }
            if (!TextUtils.isEmpty(title)) {
                setTitle(title);
            }
            if (!TextUtils.isEmpty(subTitle)) {
                toolbar.setSubtitle(subTitle);
            }
            // Must follow all view setup, because delivered data writes into those views.
            loadScreenData();

            BelsatroSettings.getStartSettings().whenReady(data ->
                onScreenRefresh((String) data));
            // The connection reloads the screen data whenever the listener is triggered for this
            // screen key.
            ScreenFirebaseConnection.create(getScreenKey())
                .setListener(this::loadScreenData)
                .startConnection2(this);
        } else {
            // Without an intent there is nothing to show, so the screen closes.
            finish();
        }
    }

    @Override
    public void onDestroy() {
        if (handler != null) {
            // Removes a still-pending delayed finish from the handler before the activity is
            // destroyed.
            handler.removeCallbacks(finishRunnable);
        }
        super.onDestroy();
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        if (pendingDrawerAction != null) {
            // Runs navigation that onNavigateToFrame deferred; openPendingNavigation clears it
            // before navigating.
            pendingDrawerAction.run();
        }
    }

    @Override
    public void onOkClick(View view) {
        // The base class handles ok first, then listeners, then closing if closeOnOk allows.
        super.onOkClick(view);
        synchronized (listeners) {
            for (Object object : listeners) {
                ContentListener listener = (ContentListener) object;
                listener.onOk();
            }
        }
        if (closeOnOk) {
            onBackPressed();
        }
    }

    //--------------------------------------------------------------------------------------
    // Options menu
    //--------------------------------------------------------------------------------------

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_done) {
            // No return here, so the drawer toggle and base handling still see the same item.
            onOkClick(null);
        }
        // The toggle consumes the home button tap when a drawer is set up.
        if (toolbar.getDrawerToggle() != null && toolbar.getDrawerToggle().onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        if (toolbar.getDrawerToggle() != null) {
            // Matches the drawer icon to a drawer state restored after recreation.
            toolbar.getDrawerToggle().syncState();
        }
    }

    //-----------------------------------------------------------------------------------------
    // Content phases
    //-----------------------------------------------------------------------------------------

    /**
     * Hides the loading view and moves the screen to the content phase.
     */
    public final void startContentPhase3() {
        // Runs only on a real change of phase, e.g. from 1 to 2 hides the loading view once; a
        // second call does nothing.
        if (loadingView != null && contentPhase != 2) {
            logVerbose("startContentPhase() from[%s] to[%s]", contentPhase, 2);
            contentPhase = 2;
            loadingView.setVisibility(View.GONE);
        }
    }

    /**
     * Starts the content phase after the given delay.
     *
     * @param delay Time in ms to delay the content start phase
     */
    public final void startContentPhaseDelayed(long delay) {
        // Posts on the main thread, so the phase changes after the delay whatever thread calls
        // this.
        WorkService.postMainDelayed(this::startContentPhase3, delay);
    }

    public void removeOverlay(View overlay) {
        overlayContainer.removeView(overlay);
    }

    public final void startLoadingPhase3() {
        // Shows the loading view only when not already in phase 1.
        if (loadingView != null && contentPhase != 1) {
            logVerbose("startLoadingPhase() from[%s] to[%s]", contentPhase, 1);
            contentPhase = 1;
            loadingView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onNavigateToFrame(String navName, BelsatroNavigationData navData) {
        // Hide the drawer and perform the navigation after it's closed
        if (drawerLayout != null && drawerLayout.isDrawerOpen(3)) {
            // The navigation is stored and the current frame fades out while the drawer closes;
            // onDrawerClosed then runs it.
            pendingDrawerAction = () -> openPendingNavigation(navName, navData);
            drawerLayout.closeDrawer(3);
            fadeOutFrame(navName); // Animate the current content
        } else {
            // With the drawer closed or missing, navigation runs at once.
            navigateTo(navName, navData);
        }
    }

    // ----------------------------------------------------------------------------------------------------
    // Content-listener
    // ----------------------------------------------------------------------------------------------------

    /**
     * Adds a content listener that receives the cancel, close, ok and activity result events.
     *
     * @see #removeContentListener(com.belsatro.sdk.activity.content.BelsatroScreenActivity.ContentListener)
     */
    public void addContentListener(ContentListener listener) {
        synchronized (listeners) {
            // Synchronized on the list like every notification loop.
            listeners.add(listener);
        }
    }

    protected void addSlidingView(View sldingView) {
        // Null views are ignored, so the pager listener can cast every entry without null checks.
        if (sldingView == null) {
            return;
        }
        slidingViews.add(sldingView);
    }

    public void setRightButton(NavigationButtonConfig config) {
        // Nothing changes when the adapter does not accept the config.
        if (actionAdapter.addItem(config)) {
            // Update the actions
            actionAdapter.notifyDataSetChanged();
            // A single action goes straight into the toolbar.
            if (actionAdapter.getItemCount() == 1) {
                toolbar.setRightButton(actionAdapter.getItem(0));
            } else {
                // Show a more button in the toolbar
                int primaryColor = toolbar.getBackgroundColor();
                // Two or more actions are replaced by a MORE button whose text and icon contrast
                // with the toolbar colour, and which opens the popup list.
                NavigationButtonConfig moreButton = NavigationButtonConfig.create("MORE")
                    .setTitle("")
                    .setTextColor(BelsatroUtil.color().getContrastColor(primaryColor))
                    .setImageResource(R.drawable.ic_more)
                    .setClickListener(moreClickListener)
                    .setIconTint(BelsatroUtil.color().getContrastColor(primaryColor));
                toolbar.setRightButton(moreButton);
            }
        }
    }

    @Override
    public void onDrawerOpened(View drawerView) {
    }

    //--------------------------------------------------------------------------------------
    // Content framework
    //--------------------------------------------------------------------------------------

    /**
     * Listener for the cancel, close, ok and activity result events of the screen.
     *
     * @see com.belsatro.sdk.activity.content.BelsatroScreenActivity#addContentListener(BelsatroScreenActivity.ContentListener)
     * @see com.belsatro.sdk.activity.content.BelsatroScreenActivity#removeContentListener(BelsatroScreenActivity.ContentListener)
     */
    public interface ContentListener {

        /**
         * Called from onCancelClick before the screen may close.
         */
        void onCancel();

        /**
         * Called from onCloseClick before onBackPressed.
         */
        void onClose();

        /**
         * Called from onOkClick after the base class has handled the ok.
         */
        void onOk();

        /**
         * Receives each activity result passed to this screen, with the original request and
         * result codes.
         */
        void onResult2(int requestCode, int resultCode, Intent data);
    }
}
