/*
 * Supplies the pages of a BelsatroScreenActivity's pager: an optional closing page
 * (PrimaryPageFragment) at position 0, then the content fragment for the screen type. The content
 * fragment comes from a registered ContentActivityFactory when that yields one, and otherwise from
 * a fixed type switch. setScreenData stores the screen data, may replace a "screen" type with the
 * type of the default navigation link, then applies per-type UI settings and decides whether the
 * closing page is shown. That decision sets the page count. When no fragment can be built, getItem
 * can follow an error URL held in the arguments to another type.
 */
package com.belsatro.sdk.activity.content;

import com.belsatro.sdk.R;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import app.article.view.ArticleFragment;
import app.campaign.CampaignLinkFragment;
import app.campaign.CampaignTimerFragment;
import app.consent.ConsentFragment;
import app.contest.ContestFragment2;
import app.contest.detail.ContestDetailFragment;
import app.contest.ui.ContestParticipantEditFragment;
import app.content.ContestLoaderFragment;
import app.content.PrimaryPageFragment;
import convention.ConventionFragment;
import app.core.BelsatroSettings;
import app.factory.ContentActivityFactory;
import app.feed.FeedFragment;
import app.imagepicker.SelectImageFragment;
import purchases.PurchaseHistoryFragment;
import app.screens.BlankScreen;
import app.share.ShareFragment;
import app.shop2.ShopFragment;
import app.sup.SupFragment;
import app.survey.SurveyFragment;
import app.ui.image.ImageDetailFragment;
import upload.UploadImageActivity;

import com.belsatro.sdk.activity.video.VideoScreenFragment;
import com.belsatro.sdk.db.realm.model.app.BelsatroNavigationData;
import com.belsatro.sdk.db.realm.model.app.BelsatroScreenData;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.engine.LinkEngine;

import java.lang.ref.WeakReference;

/**
 * Pager adapter for handling custom fragments
 */
public class ContentPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * A weak reference keeps the adapter from holding the activity alive. Each get is cast and
     * checked for null; getItem, for example, returns a BlankScreen once the activity is gone.
     */
    private final WeakReference activityRef;

    private Bundle arguments;
    private String screenType;
    private BelsatroScreenData screenData;
    /**
     * Starts as true, so getCount is 2 until setScreenData decides otherwise.
     */
    private boolean hasClosingPage = true;

    public ContentPagerAdapter(BelsatroScreenActivity activity, FragmentManager fragmentManager, String type, Bundle data) {
        // 1 is BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, so only the page in view is resumed.
        super(fragmentManager, 1);
        activityRef = new WeakReference(activity);
        // The Bundle reference is kept as it is: getItem later writes into it and may replace it.
        arguments = data;
        screenType = type;
    }

    /**
     * Per screen type, this sets toolbar, window and keyboard options. It also decides whether the
     * extra closing page is shown. swipeToClose stays null when the type does not decide it; the
     * screen data's swipe-to-close flag is then used, and false when there is no screen data.
     */
    private void applyScreenTypeUi() {
        // With a null type, the closing page keeps its current setting and onScreenTypeChanged is
        // not called.
        if (screenType == null) {
            return;
        }
        final BelsatroScreenActivity activity = (BelsatroScreenActivity) activityRef.get();
        if (activity == null) {
            return;
        }

        Boolean swipeToClose = null;
        switch (screenType) {
            case "pending_purchase":
            case "contest":
                swipeToClose = false;
                activity.setToolbarEnabled(true);
                break;
            case "consent":
                swipeToClose = false;
                activity.setToolbarEnabled(false);
                activity.setBackgroundColors(activity.getResources().getColor(R.color.backgroundColor));
                break;
            // "update" leaves swipeToClose null, so the screen data decides whether the closing
            // page is shown.
            case "update":
                activity.setBackgroundColors(activity.getResources().getColor(R.color.backgroundColor));
                activity.setToolbarEnabled(false);
                break;
            // "survey" turns the closing page off and then falls through to take the same keyboard
            // mode as "edit_contest_participant".
            case "survey":
                swipeToClose = false;
            case "edit_contest_participant":
                activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                break;
            case "video":
                swipeToClose = false;
                activity.setToolbarEnabled(false);
                activity.setFullscreen(true);
                break;
            case "upload_image":
                activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                swipeToClose = false;
                // The toolbar first: its first set-up takes the Done button away.
                activity.setToolbarEnabled(true);
                activity.setDoneButtonEnabled(true);
                break;
            // These two only enable the Done button; the closing page is left to the screen data.
            case "sup":
            case "select_image":
                activity.setDoneButtonEnabled(true);
                break;
            case "participant":
            case "image":
                swipeToClose = false;
                activity.setToolbarEnabled(false);
                break;
            // These two are the only types that force the closing page on, but the
            // bottom-navigation check below can still turn it off.
            case "select_location":
            case "share":
                activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                swipeToClose = true;
                activity.setFullscreen(true);
                activity.setTransparentBackground(true);
                activity.setToolbarEnabled(false);
                break;
        }
        // For example, "article" has no case here. With screen data whose swipe-to-close flag is
        // true and no bottom navigation, swipeToClose becomes true and getCount returns 2.
        if (swipeToClose == null) {
            swipeToClose = screenData != null ? screenData.isSwipe_to_close() : false;
        }
        // A bottom navigation item always removes the closing page. For example, "share" sets true
        // above, and with a bottom navigation item it ends up false.
        if (swipeToClose && screenData != null && screenData.getBottom_nav() != null) {
            swipeToClose = false;
        }
        setHasClosingPage(swipeToClose);

        // Runs last, after the final closing-page state has reached the activity.
        activity.onScreenTypeChanged(screenType);
    }

    /**
     * The factory receives the args and may return null. The fallback gets no args; getItem
     * attaches them later.
     */
    public static BaseContentFragment createFragment(
            Context context,
            String screenType,
            Bundle args
    ) {
        if (screenType == null) {
            return null;
        }
        BaseContentFragment fragment = null;

        ContentActivityFactory factory = BelsatroSettings.getComponents().getContentActivityFactory();
        if (factory != null) {
            fragment = factory.createContentActivity(context, screenType, args);
        }

        return fragment == null ? createFragmentForType(screenType) : fragment;
    }

    public static BaseContentFragment createFragmentForType(String screenType) {
        if (screenType == null) {
            return null;
        }

        switch (screenType) {
            case "survey":
                return new SurveyFragment();
            case "article":
                return new ArticleFragment();
            case "select_location":
                return new BelsatroCitySearchFragment();
            case "edit_contest_participant":
                return new ContestParticipantEditFragment();
            case "select_image":
                return new SelectImageFragment();
            case "upload_image":
                return new UploadImageActivity();
            // Without a shop manager in the cache, "shop" breaks out of the switch and yields
            // null. StudioApplication stores one during onCreate.
            case "shop":
                // ShopManager is initialized
                if (BelsatroSettings.getCache().getShopManager() != null) {
                    return new ShopFragment();
                }
                break;
            case "contest":
                return new ContestFragment2();
            case "contest_loader":
                return new ContestLoaderFragment();
            case "participant":
                return new ContestDetailFragment();
            case "image":
                return new ImageDetailFragment();
            case "video":
                return new VideoScreenFragment();
            case "local-campaign":
                return new CampaignTimerFragment();
            case "share":
                return new ShareFragment();
            case "pending_purchase":
                return new PurchaseHistoryFragment();
            case "consent":
                return new ConsentFragment();
            case "campaign":
                return new CampaignLinkFragment();
            case "sup":
                return new SupFragment();
            case "web":
                return new BelsatroWebFragment();
            case "feed":
                return new FeedFragment();
            case "convention":
                return new ConventionFragment();
            case "update":
                return new BelsatroUpdateFragment();
        }

        // Unknown types end here, and so does "screen" when setScreenData could not resolve it.
        // getItem then shows a BlankScreen unless the arguments carry an error URL.
        return null;
    }

    /**
     * Keeps the adapter's count and the activity's state in step. The pager itself is not told
     * here; refresh does that.
     */
    private void setHasClosingPage(boolean hasClosingPage) {
        this.hasClosingPage = hasClosingPage;
        BelsatroScreenActivity activity = (BelsatroScreenActivity) activityRef.get();
        if (activity != null) {
            activity.setHasClosingPage(hasClosingPage);
        }
    }

    /* ViewPager adapter overrides */

    @Override
    public int getCount() {
        // One page, or two when the closing page is shown. For example, with hasClosingPage set,
        // the count is 1 + 1 = 2 and position 0 is the PrimaryPageFragment.
        return 1 + (hasClosingPage ? 1 : 0);
    }

    @Override
    public Fragment getItem(int position) {
        final BelsatroScreenActivity activity = (BelsatroScreenActivity) activityRef.get();
        if (activity == null) {
            return new BlankScreen();
        }
        BaseContentFragment fragment;
        // Position 0 is the closing page only while it is enabled. Otherwise every position builds
        // the content fragment.
        if (hasClosingPage && position == 0) {
            fragment = new PrimaryPageFragment();
        } else {
            // The Bundle is created on first need and stored, so the factory and setArguments get
            // a Bundle, and later calls reuse the same one.
            if (arguments == null) {
                arguments = new Bundle();
            }
            fragment = createFragment(activity, screenType, arguments);
        }
        if (fragment == null) {
            // For example, an unknown type with intent_error_internal_url set to a link: the key
            // is cleared, the link moves to intent_internal_url, screenType becomes the link's
            // type and getItem runs again. Because the key is cleared first, a second failure
            // finds an empty href and falls through to a BlankScreen instead of repeating.
            String href = arguments != null ? arguments.getString("intent_error_internal_url", null) : null;
            if (!TextUtils.isEmpty(href)) {
                arguments.putString("intent_error_internal_url", null);
                arguments.putString("intent_internal_url", href);
                LinkEngine linkEngine = BelsatroUtil.link(href);
                screenType = linkEngine.getType();
                arguments = linkEngine.updateDataFromUrl(arguments);
                return getItem(position);
            }
        }
        activity.addContentListener(fragment);
        // Arguments are attached only when getArguments() returns null, so an existing argument Bundle is not
        // replaced.
        if (arguments != null && fragment != null && fragment.getArguments() == null) {
            fragment.setArguments(arguments);
        }

        // A null fragment becomes a BlankScreen, so the pager always gets a page.
        return fragment == null ? new BlankScreen() : fragment;
    }

    /**
     * The page at the position, for a screen that shows it without the pager.
     */
    public Fragment getItemAt(int position) {
        // Builds a new fragment through getItem, with the same side effects: a listener is
        // registered and the screen type may change.
        return getItem(position);
    }

    /**
     * The page count follows hasClosingPage, so the pager is told after it changes.
     */
    public void refresh() {
        notifyDataSetChanged();
    }

    public void setScreenData(BelsatroScreenData screenData) {
        this.screenData = screenData;
        // The match ignores case, so "Screen" also qualifies. After the swap the type is no longer
        // "screen", so a later call does not resolve it again.
        if ("screen".equalsIgnoreCase(screenType)) {
            if (screenData != null) {
                // changes current screen type to default nav link type
                BelsatroNavigationData defaultNav = screenData.getDefault_nav_item();
                if (defaultNav != null) {
                    LinkEngine linkEngine = BelsatroUtil.link(defaultNav.getInternal_url());
                    screenType = linkEngine.getType();
                }
            }
        }

        // Runs after the type swap, so the UI settings and the closing page follow the resolved
        // type.
        applyScreenTypeUi();
    }
}
