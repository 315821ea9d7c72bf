/*
 * Wraps an ad that shows an article, inflating a container, an article view and a close button,
 * then binding each ad record onto them through setAdData. A missing ad or article resets the view
 * and returns. Otherwise setAdData applies the style and binds the article. It then picks either
 * container click navigation or a touch handler that tracks an impression, and places the
 * container according to the position string. The close button hides the whole wrapper as GONE,
 * and nothing in this class makes it visible again.
 */
package com.belsatro.sdk.util.view.ad;

import com.belsatro.sdk.R;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.annotation.Nullable;

import com.belsatro.sdk.db.realm.model.app.BelsatroNavigationData;
import com.belsatro.sdk.db.realm.model.article.BelsatroAdData;
import com.belsatro.sdk.db.realm.model.article.BelsatroArticleData;
import com.belsatro.sdk.db.realm.model.article.BelsatroRectangle;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.view.BelsatroLifecycleFrameLayout;
import com.belsatro.sdk.util.view.article.BelsatroArticleView;

import app.resources2.ResourceIds;

import app.content.BelsatroContentClickListener;

/**
 * View wrapper for ad article item
 */
public class BelsatroAdArticleView extends BelsatroLifecycleFrameLayout {

    /**
     * The inflated layout root, which receives gravity, size and the navigation click listener.
     */
    private ViewGroup container;
    private BelsatroArticleView articleView;
    private ImageButton closeButton;

    /**
     * True only while the ad carries a non-empty internal URL and the container handles clicks.
     */
    private boolean navigable;

    public BelsatroAdArticleView(Context context) {
        super(context);
        initViews();
    }

    /**
     * Starts from a transparent background, no padding or margin and a match-parent article view;
     * each style value overrides its default only when present, and width or height count only
     * when above zero, so a width of 0 keeps MATCH_PARENT while 100 becomes dpToPx(100).
     */
    private void applyStyle(@Nullable BelsatroStyle style) {
        int color = Color.TRANSPARENT;
        BelsatroRectangle padding = null;
        BelsatroRectangle margin = null;
        int width = LayoutParams.MATCH_PARENT;
        int height = LayoutParams.MATCH_PARENT;
        if (style != null) {
            if (!TextUtils.isEmpty(style.getBackground_color())) {
                color = BelsatroUtil.color().hexToColor(style.getBackground_color());
            }

            padding = style.getPadding();
            margin = style.getMargin();

            if (style.getWidth() > 0) {
                width = BelsatroUtil.view().dpToPx(style.getWidth());
            }
            if (style.getHeight() > 0) {
                height = BelsatroUtil.view().dpToPx(style.getHeight());
            }
        }
        // Padding and margin go on this wrapper, while width and height go on the inner article
        // view.
        BelsatroUtil.view(this)
                .applyPadding(padding)
                .applyMargin(margin);

        setBackgroundColor(color);

        articleView.getLayoutParams().height = height;
        articleView.getLayoutParams().width = width;
        // Setting the mutated params back on the view makes it request a new layout; changing the
        // fields alone would not.
        articleView.setLayoutParams(articleView.getLayoutParams());
    }

    private void initViews() {
        // Inflated with attachToRoot true, so the layout's views become children of this wrapper
        // and the findViewById calls below can find them.
        LayoutInflater.from(getContext()).inflate(R.layout.adArticleLayout, this, true);
        container = findViewById(R.id.adArticleContainer);
        articleView = findViewById(R.id.adArticleView);
        closeButton = findViewById(R.id.adArticleCloseButton);

        // Close clicks are routed through the play-click tracking helper, which receives
        // onCloseClicked as the action.
        BelsatroAdView.setPlayClickTracking(closeButton, this::onCloseClicked);

        articleView.setThumbnails(true);
    }

    private void onCloseClicked(View v) {
        setVisibility(GONE);
    }

    /**
     * Consumes every touch event, so the article view's own touch handling never runs; only on
     * ACTION_UP does it track an impression and then perform a click.
     */
    private boolean onArticleTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
             BelsatroAdView.trackImpression(articleView);
             v.performClick();
        }
        return true;
    }

    /**
     * Clears the background, navigation and touch handling, but leaves the bound article, size,
     * position and close button as they were.
     */
    private void reset() {
        setBackground(null);
        navigable = false;
        BelsatroAdView.setClickTracking(container, null);
        articleView.setOnTouchListener(null);
    }

    /**
     * Always centres horizontally and ORs in the vertical gravity, for example TOP becomes
     * TOP|CENTER_HORIZONTAL; gravity is set only for FrameLayout params, while width and height
     * change on any params type.
     */
    private void applyPosition(int gravity, boolean isCenter){
        ViewGroup.LayoutParams layoutParams = container.getLayoutParams();
        if(layoutParams instanceof FrameLayout.LayoutParams){
            ((FrameLayout.LayoutParams) layoutParams).gravity = gravity | Gravity.CENTER_HORIZONTAL;
        }
        if(isCenter) {
            layoutParams.width = LayoutParams.MATCH_PARENT;
            layoutParams.height = LayoutParams.MATCH_PARENT;
        } else {
            layoutParams.width = LayoutParams.MATCH_PARENT;
            layoutParams.height = LayoutParams.WRAP_CONTENT;
        }
    }

    public void setAdData(BelsatroAdData adData) {
        if (adData == null) {
            reset();
            return;
        }
        BelsatroArticleData article = adData.getArticle();
        if (article == null) {
            reset();
            return;
        }

        applyStyle(adData.getStyle());
        articleView.setArticleData(article);

        BelsatroNavigationData navigation = adData.getNavigation();
        // Without an internal URL, the container gets no click listener and the article view
        // tracks impressions itself on touch; with one, the container navigates and the touch
        // handler is removed.
        if (navigation == null || TextUtils.isEmpty(navigation.getInternal_url())) {
            navigable = false;
            BelsatroAdView.setClickTracking(container, null);
            articleView.setOnTouchListener(this::onArticleTouch);
        } else {
            navigable = true;
            BelsatroAdView.setClickTracking(container, new BelsatroContentClickListener().applyNavigation(navigation));
            articleView.setOnTouchListener(null);
        }

        // A null or unknown position falls to the last branch, which centres the container
        // vertically with wrap-content height and hides the close button; "top", "bottom" and
        // "over" all show it.
        String position = adData.getPosition();
        if("top".equals(position)){
            applyPosition(Gravity.TOP, false);
            closeButton.setVisibility(VISIBLE);
        } else if ("bottom".equals(position)){
            applyPosition(Gravity.BOTTOM, false);
            closeButton.setVisibility(VISIBLE);
        } else if ("over".equals(position)){
            applyPosition(Gravity.CENTER, true);
            closeButton.setVisibility(VISIBLE);
        } else {
            applyPosition(Gravity.CENTER_VERTICAL, false);
            closeButton.setVisibility(GONE);
        }
    }

}
