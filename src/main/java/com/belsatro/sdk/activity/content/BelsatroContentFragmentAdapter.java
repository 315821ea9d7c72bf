/*
 * Supplies the pages of a BelsatroScreenActivity pager: one content page, preceded by a closing
 * page when swipe to close is on. setScreenData stores the screen settings and applies per-type
 * defaults to the host window, toolbar and buttons, and this also decides whether the closing page
 * exists. getCount depends on that decision, so setScreenData should run before the pager reads
 * pages. getItem builds the content fragment through the configured factory or the built-in type
 * switch. When neither fits, it retries once with a fallback URL from the arguments, then settles
 * on a fragment that closes the screen. The host is held weakly so the adapter does not keep a
 * finished activity alive.
 */
package com.belsatro.sdk.activity.content;

import static com.belsatro.sdk.activity.content.BelsatroContentType.*;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.article.BelsatroArticleFragment;
import com.belsatro.sdk.activity.content.factory.BelsatroContentFragmentFactory;
import com.belsatro.sdk.activity.content.image.BelsatroImageFragment;
import com.belsatro.sdk.activity.content.image.upload.SelectBelsatroImageFragment;
import com.belsatro.sdk.activity.content.share.ShareFragmentBelsatro;
import com.belsatro.sdk.activity.content.survey.BelsatroSurveyFragment;
import com.belsatro.sdk.activity.contest.BelsatroContestFragment;
import com.belsatro.sdk.activity.contest.create.EditContestParticipantFragment;
import com.belsatro.sdk.activity.contest.vote.controls.BelsatroParticipantFragment;
import com.belsatro.sdk.activity.feed.BelsatroFeedFragment;
import com.belsatro.sdk.activity.image.upload.BelsatroUploadImageFragment;
import com.belsatro.sdk.activity.purchase.BelsatroShopFragment;
import com.belsatro.sdk.activity.video.BelsatroVideoFragment;
import com.belsatro.sdk.db.realm.model.app.BelsatroScreenData;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.click.BelsatroCloseContentFragment;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.engine.LinkEngine;

import java.lang.ref.WeakReference;

public class BelsatroContentFragmentAdapter extends FragmentPagerAdapter {
    /**
     * One content page; getCount adds one more for the closing page.
     */
    private static final int COUNT = 1;
    @BelsatroContentType.Type
    private String type;
    private Bundle data;
    private final WeakReference<BelsatroScreenActivity> weakActivity;
    private BelsatroScreenData screenData;
    /**
     * Stays true until setScreenData decides otherwise, so a pager read before then shows two
     * pages.
     */
    private boolean hasSwipeToClose = true;

    public BelsatroContentFragmentAdapter(final BelsatroScreenActivity activity, FragmentManager fragmentManager, String type, Bundle savedInstanceState) {
        // Behavior 1 is FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, so only the
        // page on screen is resumed.
        super(fragmentManager, 1);
        this.weakActivity = new WeakReference<>(activity);
        // The saved instance state is reused as the argument Bundle for the content fragment.
        this.data = savedInstanceState;
        this.type = type;
    }

    private void applyTypeDefaultsToActivity() {
        if (type == null) return;
        BelsatroScreenActivity activity = weakActivity.get();
        if (activity == null) return;

        // null means the type sets no preference, and the screen data decides instead.
        Boolean swipeToClose = null;

        switch (type) {
            case UPLOAD_IMAGE:
                activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                swipeToClose = false;
                activity.setHasDoneButton(true);
                activity.setHasToolbar(true);
                break;
            case SELECT_IMAGE:
                activity.setHasDoneButton(true);
                break;
            case SHARE:
            case SELECT_LOCATION:
                activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                swipeToClose = true;
                activity.setFullScreen(true);
                activity.setHasTranslucentBackground(true);
                activity.setHasToolbar(false);
                break;
            // SURVEY has no break, so it continues into the next case and also gets a hidden
            // keyboard with resize. EDIT_CONTEST_PARTICIPANT leaves swipeToClose unset.
            case SURVEY:
                swipeToClose = false;
            case EDIT_CONTEST_PARTICIPANT:
                activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                break;
            case UPDATE:
                activity.setBackgroundColor(activity.getResources().getColor(R.color.belsatro_black_30));
                activity.setHasToolbar(false);
                break;
            case CONTEST:
                swipeToClose = false;
                activity.setHasToolbar(true);
                break;
            case VIDEO:
                swipeToClose = false;
                activity.setHasToolbar(false);
                activity.setFullScreen(true);
                break;
            case IMAGE:
            case PARTICIPANT:
                swipeToClose = false;
                activity.setHasToolbar(false);
                break;
        }

        // A type's own choice wins. Otherwise the screen data flag is used, and with no screen
        // data the answer is false. For example, FEED with isSwipe_to_close true and no bottom
        // navigation ends up true, so getCount returns 2. SHARE on a screen with bottom navigation
        // ends up false, so getCount returns 1.
        if (swipeToClose == null) {
            swipeToClose = screenData != null ? screenData.isSwipe_to_close() : false;
        }
        // Screens with bottom navigation get no swipe to close
        if (swipeToClose && screenData != null && screenData.getBottom_nav() != null) swipeToClose = false;
        setHasSwipeToClose(swipeToClose);
    }

    public static BelsatroContentFragment makeContentFragment(Context context, String type, Bundle args) {
        if (type == null) return null;
        BelsatroContentFragment fragment = null;

        // The configured factory is asked first. The built-in switch is used only when the factory
        // is absent or returns null.
        BelsatroContentFragmentFactory factory = BelsatroSettings.factory().getContentFactory();
        if (factory != null) {
            fragment = factory.makeContentFragment(context, type, args);
        }
        if (fragment == null) {
            fragment = makeContentFragment(type);
        }
        return fragment;
    }

    /**
     * Types without a case here, such as URL, UPDATE or BROWSER, produce null, as does SHOP when
     * no shop manager is configured.
     */
    public static BelsatroContentFragment makeContentFragment(@BelsatroContentType.Type String type) {
        if (type == null) return null;
        BelsatroContentFragment fragment = null;
        switch (type) {
            case SELECT_LOCATION:
                fragment = new BelsatroCitySearchFragment();
                break;
            case UPLOAD_IMAGE:
                fragment = new BelsatroUploadImageFragment();
                break;
            case SELECT_IMAGE:
                fragment = new SelectBelsatroImageFragment();
                break;
            case IMAGE:
                fragment = new BelsatroImageFragment();
                break;
            case EDIT_CONTEST_PARTICIPANT:
                fragment = new EditContestParticipantFragment();
                break;
            case PARTICIPANT:
                fragment = new BelsatroParticipantFragment();
                break;
            case CONTEST:
                fragment = new BelsatroContestFragment();
                break;
            case SURVEY:
                fragment = new BelsatroSurveyFragment();
                break;
            case ARTICLE:
                fragment = new BelsatroArticleFragment();
                break;
            case FEED:
                fragment = new BelsatroFeedFragment();
                break;
            case VIDEO:
                fragment = new BelsatroVideoFragment();
                break;
            case SHARE:
                fragment = new ShareFragmentBelsatro();
                break;
            case WEB:
                fragment = new BelsatroWebFragment();
                break;
            case SHOP:
                if (BelsatroSettings.config().getShopManager() != null) {
                    fragment = new BelsatroShopFragment();
                }
                break;
        }
        return fragment;
    }

    /**
     * Returns false when the host is gone or is already a
     * BelsatroOrientationResettingContentActivity, so that activity never opens another of its own
     * kind. Otherwise it returns the host's result.
     */
    private boolean openOrientationResettingContentActivity() {
        BelsatroScreenActivity activity = weakActivity.get();
        if (activity == null || activity instanceof BelsatroOrientationResettingContentActivity) {
            return false;
        }
        return activity.openOrientationResettingContentActivity();
    }

    @Override
    public int getCount() {
        return COUNT + (hasSwipeToClose ? 1 : 0);
    }

    @Override
    public Fragment getItem(int position) {
        // When the weakly held host has been collected, a closing fragment is returned instead of
        // building content.
        BelsatroScreenActivity activity = weakActivity.get();
        if (activity == null) {
            return new BelsatroCloseContentFragment();
        }

        BelsatroContentFragment fragment;

        // With swipe to close on, page 0 is the closing page and page 1 holds the content.
        if (hasSwipeToClose && position == 0) {
            fragment = new CloseFragmentBelsatro();
        } else {
            if (data == null) {
                data = new Bundle();
            }
            fragment = makeContentFragment(activity, type, data);
        }

        // Retry path: the fallback URL is moved to intent_internal_url and its old key is cleared.
        // The type and Bundle are then taken from that link, and getItem runs again. Because the
        // key is cleared, the next call finds it empty, so the recursion happens at most once.
        if (fragment == null && data != null) {
            String saveUrl = data.getString("intent_error_internal_url");
            if (!TextUtils.isEmpty(saveUrl)) {
                data.putString("intent_error_internal_url", null);
                data.putString("intent_internal_url", saveUrl);
                LinkEngine link = BelsatroUtil.link(saveUrl);
                type = link.getType();
                data = link.updateDataFromUrl(data);
                return getItem(position);
            }
        }

        activity.addContentListener(fragment);

        // Arguments are set only when the fragment has none, so arguments chosen by the factory
        // are kept. The same Bundle goes to whichever page is built.
        if (data != null && fragment != null && fragment.getArguments() == null) {
            fragment.setArguments(data);
        }
        // A null fragment becomes a BelsatroCloseContentFragment, so the pager never receives
        // null.
        return fragment != null ? fragment : new BelsatroCloseContentFragment();
    }

    public void setScreenData(BelsatroScreenData data) {
        this.screenData = data;
        applyTypeDefaultsToActivity();
    }

    /**
     * The host is told about the closing page as well, which keeps it in step with getCount.
     */
    private void setHasSwipeToClose(boolean canSwipeToClose) {
        this.hasSwipeToClose = canSwipeToClose;
        BelsatroScreenActivity activity = weakActivity.get();

        if (activity != null) {
            activity.setHasClosingPage(canSwipeToClose);
        }
    }

}
