/*
 * Hosts one ad inside a frame: given ad data it creates a child view from the data's type string
 * ("image" or "article"; "video" creates none), attaches it full-size and centred, and binds the
 * data to it. Static helpers take any view inside the container, walk up its parents to the
 * nearest BelsatroAdView, and report to that container's tracker. Listeners installed with
 * setClickTracking or setPlayClickTracking record this way before calling through. The tracker
 * holds the ad key set on each updateAd and a visibility flag set after the child's first global
 * layout. Video views register a listener through the displayer from getVideoAdDisplayer, and the
 * play-click path notifies it.
 */
package com.belsatro.sdk.util.view.ad;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.belsatro.sdk.db.realm.model.article.BelsatroAdData;
import com.belsatro.sdk.util.view.BelsatroLifecycleFrameLayout;

import app.core.BelsatroSettings;

import app.ads.AdAnalyticsTracker;

import video.VideoAdDisplayer;
import app.ads.VideoAdListener;

public class BelsatroAdView extends BelsatroLifecycleFrameLayout {

    /**
     * One tracker per container; the static track methods reach it through findAdView, and
     * updateAd sets its ad id.
     */
    private AdAnalyticsTracker adTracker = new AdAnalyticsTracker();
    /**
     * The child created by createAdView, or null when no ad view exists. While set, it carries
     * globalLayoutListener until that listener fires or removeAdView detaches it.
     */
    private View adView;
    // set once the ad view for the current data has been created
    private boolean adShown;

    /**
     * For sending video events
     */
    private VideoAdListener videoListener;

    /**
     * lets video views register their listener with this container
     */
    private VideoAdDisplayer videoDisplayer = this::setVideoListener;

    public BelsatroAdView(Context context) {
        super(context);
        initView();
    }

    public BelsatroAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    /**
     * Maps the type string to a new view; any other type, such as "video", returns null, and
     * setAdView treats null as clearing the current child. getType() must not be null, since a
     * switch on a null String throws NullPointerException.
     */
    private View createAdView(BelsatroAdData item) {
        View v = null;
        switch (item.getType()) {
            case "image":
                v = new BelsatroAdImageView(getContext());
                break;
            case "article":
                v = new BelsatroAdArticleView(getContext());
                break;
            case "video":
                // no view is created for video ads here
                break;

        }
        return v;
    }

    /**
     * climb up the tree to find the hosting ad container
     */
    private static BelsatroAdView findAdView(View taggedView) {
        // The view itself is checked first, then each parent in turn; a view outside any
        // container, for example a detached one, yields null and the track methods then do
        // nothing.
        if(taggedView instanceof BelsatroAdView) {
            return (BelsatroAdView) taggedView;
        }else {
            ViewParent parent = taggedView.getParent();

            while (parent != null) {
                if(parent instanceof BelsatroAdView) {
                    // the first ad container found is used
                    BelsatroAdView parentContainer = (BelsatroAdView)parent;
                    return parentContainer;
                }else {
                    parent = parent.getParent();
                }
            }
        }

        return null;
    }
    /**
     * Target of videoDisplayer; a later call replaces the earlier listener, and null clears it.
     */
    private void setVideoListener(VideoAdListener listener){
        this.videoListener = listener;
    }

    /**
     * A null view, or one outside any container, is ignored; otherwise the container's tracker
     * gets reportClick.
     */
    public static void trackImpression(View taggedView) {
        if(taggedView != null) {
            BelsatroAdView adTrackingContainer = findAdView(taggedView);
            if (adTrackingContainer != null) {
                adTrackingContainer.adTracker.reportClick();
            }
        }
    }

    /**
     * The registered video listener, if any, is told first, then the tracker gets reportClose.
     */
    public static void trackClick(View taggedView) {

        if(taggedView != null) {

            BelsatroAdView adTrackingContainer = findAdView(taggedView);
            if (adTrackingContainer != null) {

                VideoAdListener videoAdListener = adTrackingContainer.videoListener;
                if (videoAdListener != null) {
                    videoAdListener.onAdClicked();
                }

                adTrackingContainer.adTracker.reportClose();
            }
        }
    }

    /**
     * The container takes no clicks or focus itself; clicks are handled by listeners on the child
     * views.
     */
    private void initView() {
        this.setClickable(false);
        this.setFocusable(false);
    }

    private void removeAdView() {
        if (this.adView != null) {
            // The layout listener is detached before the view goes, so it cannot fire later and
            // read adView after it is nulled.
            this.adView.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
            this.removeView(this.adView);
            this.adView = null;
        }
    }

    /**
     * @param callback onclick callback wanted to hook click tracking to
     */
    public static void setClickTracking(View dialogToTrack, final View.OnClickListener callback) {
        // This replaces any listener already on the view; callback may be null, in which case only
        // tracking happens.
        dialogToTrack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackClickThenListen(dialogToTrack, callback, v);
            }
        });
    }

    public static void setPlayClickTracking(View dialogToTrack, final View.OnClickListener callback) {
        dialogToTrack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackPlayClickThenListen(dialogToTrack, callback, v);
            }
        });
    }

    /**
     * Tracking runs before the caller's listener, so it is recorded even if that listener throws.
     */
    private static void trackClickThenListen(View dialogToTrack, View.OnClickListener listener, View v) {
        BelsatroAdView.trackImpression(dialogToTrack);
        if (listener != null) {
            listener.onClick(v);
        }
    }

    private static void trackPlayClickThenListen(View dialogToTrack, View.OnClickListener listener, View v) {
        BelsatroAdView.trackClick(dialogToTrack);
        if (listener != null) {
            listener.onClick(v);
        }
    }

    /**
     * Binding happens only when the current child matches the type, so a child of another type is
     * left unbound; video data binds nothing.
     */
    private void bindAdData(BelsatroAdData adData) {
        switch (adData.getType()) {
            case "image":
                if (this.adView instanceof BelsatroAdImageView) {
                    ((BelsatroAdImageView) this.adView).setAdData(adData);
                }
                break;
            case "article":
                if (this.adView instanceof BelsatroAdArticleView) {
                    ((BelsatroAdArticleView) this.adView).setAdData(adData);
                }
                break;
            case "video":

                break;
        }
    }

    private void setAdView(View adView) {
        // The child is kept only when both views exist and share the same non-default id; a NO_ID
        // view is always treated as different. When kept, the passed view is not attached.
        if (adView == null || this.adView == null || adView.getId() == View.NO_ID || adView.getId() != this.adView.getId()) {
            removeAdView();

            if (adView != null) {
                // MATCH_PARENT in both directions fills the container; the listener added next
                // reports visibility after the first layout pass.
                this.addView(adView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
                this.adView = adView;
                this.adView.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
            }
        }
    }

    /**
     * Null removes the child. Otherwise a fresh child is created on every call and handed to
     * setAdView.
     */
    public void setAdData(BelsatroAdData adData) {
        if (adData == null) {
            removeAdView();
            return;
        }

        BelsatroSettings.getComponents().prepareAds();
        adShown = false;

        View v = createAdView(adData);
        adShown = true;
        setAdView(v);
    }

    public void setAd(BelsatroAdData adData) {
        updateAd(adData, -1);
    }

    /**
     * A child is created only when none exists; later calls reuse it and rebind, so an existing
     * image child is not replaced by article data here. The tracker id is set before the null
     * check, so null data leaves it null.
     */
    public void updateAd(BelsatroAdData adData, int dataPosition) {

        if (adView == null) {
            setAdData(adData);
        }

        String adId = adData != null ? adData.getAd_key() : null;
        adTracker.setAdId(adId);

        if (adData == null) {
            return;
        }

        BelsatroSettings.getComponents().prepareAds();

        if (this.adView != null && adShown == true) {
            bindAdData(adData);
        }
    }

    /**
     * Fires once per registration: reads the child's window visibility on the first global layout,
     * stores it in the tracker, then unregisters itself; setAdView registers it again for each new
     * child.
     */
    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            int visibility = adView.getWindowVisibility();
            adTracker.setVisible(visibility == View.VISIBLE);
            adView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
    };

    public VideoAdDisplayer getVideoAdDisplayer() {
        return videoDisplayer;
    }
}
