/*
 * Wraps an ad that shows a single image, inflating a container, an image view and a close button,
 * then binding ad records through setAdData. A missing ad or image resets the view. Otherwise the
 * style sets crop, background, spacing and size, and an ImageRequest built from the ad image loads
 * into the image view. The container gets a navigation click listener only for a non-empty
 * internal URL. The position string then sets the container's gravity, its size and whether the
 * close button shows, and closing hides the wrapper as GONE.
 */
package com.belsatro.sdk.util.view.ad;

import com.belsatro.sdk.R;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.belsatro.sdk.db.realm.model.app.BelsatroNavigationData;
import com.belsatro.sdk.db.realm.model.article.BelsatroAdData;
import com.belsatro.sdk.db.realm.model.article.BelsatroRectangle;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.service.image.ImageRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.view.BelsatroLifecycleFrameLayout;

import app.resources2.ResourceIds;

import app.content.BelsatroContentClickListener;

import app.image.ImageCropParser;
import app.image.ImageStyleHelper;

/**
 * View wrapper for ad image item
 */
public class BelsatroAdImageView extends BelsatroLifecycleFrameLayout {

    private ViewGroup container;

    private ImageView imageView;
    private ImageButton closeButton;

    public BelsatroAdImageView(Context context) {
        super(context);
        initViews();
    }

    /**
     * Unlike the article ad, the defaults here are a wrap-content image scaled with FIT_CENTER on
     * a transparent background; width or height above zero becomes dpToPx of that value, so 0
     * keeps WRAP_CONTENT.
     */
    private void applyStyle(@Nullable BelsatroStyle style) {
        int color = Color.TRANSPARENT;
        ImageView.ScaleType imageScaleType = ImageView.ScaleType.FIT_CENTER;
        BelsatroRectangle padding = null;
        BelsatroRectangle margin = null;
        int width = LayoutParams.WRAP_CONTENT;
        int height = LayoutParams.WRAP_CONTENT;
        if (style != null) {
            if (!TextUtils.isEmpty(style.getImage_crop())) {
                // The crop string is parsed only when non-empty; a null or empty crop keeps
                // FIT_CENTER.
                imageScaleType = ImageCropParser.parseScaleType(style.getImage_crop());
            }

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
        BelsatroUtil.view(this)
                .applyPadding(padding)
                .applyMargin(margin);

        imageView.setScaleType(imageScaleType);
        setBackgroundColor(color);

        imageView.getLayoutParams().height = height;
        imageView.getLayoutParams().width = width;
        // Setting the mutated params back on the image view makes it request a new layout with the
        // new size.
        imageView.setLayoutParams(imageView.getLayoutParams());
    }

    private void initViews() {
        // Attached to this wrapper on inflation, so the lookups below search its new children.
        LayoutInflater.from(getContext()).inflate(R.layout.adImageLayout, this, true);

        container = findViewById(R.id.adImageContainer);
        imageView = findViewById(R.id.adImageView);
        closeButton = findViewById(R.id.adImageCloseButton);
        // Close clicks pass through the play-click tracking helper, with onCloseClicked as the
        // action.
        BelsatroAdView.setPlayClickTracking(closeButton, this::onCloseClicked);

    }

    private void onCloseClicked(View v) {
        setVisibility(GONE);
    }

    /**
     * Clears the background, image and container click, but leaves size, scale type, position and
     * close button as they were.
     */
    private void reset() {
        setBackground(null);
        imageView.setImageDrawable(null);
        BelsatroAdView.setClickTracking(container, null);
    }

    /**
     * Combines the given vertical gravity with horizontal centring, but only when the container's
     * params are FrameLayout params; "over" fills the parent, and every other case is full width
     * with wrap-content height.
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

        // Checked separately because getImage() is dereferenced below to build the request.
        if (adData.getImage() == null) {
            reset();
            return;
        }

        applyStyle(adData.getStyle());

        ImageRequest imageChooser = adData.getImage().getImageChooser();
        // A null style leaves the request unmodified; otherwise the parsed image_style modifier is
        // applied before the request is shown.
        if (adData.getStyle() != null) {
            imageChooser.applyImageStyle(ImageStyleHelper.parseModifier(adData.getStyle().getImage_style()));
        }
        imageChooser.showIn(imageView);

        BelsatroNavigationData navigation = adData.getNavigation();
        // No touch handler is used here: without an internal URL the container simply has no click
        // listener.
        if (navigation != null && !TextUtils.isEmpty(navigation.getInternal_url())) {
            BelsatroAdView.setClickTracking(container, new BelsatroContentClickListener().applyNavigation(navigation));
        } else {
            BelsatroAdView.setClickTracking(container, null);
        }

        // Any position other than "top", "bottom" or "over", including null, centres the container
        // vertically and hides the close button.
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
