/*
 * Binds one image field of an article to a modifiable image view. It sets margins, picks crop and
 * shape modifiers from the field style with fallbacks, sets a background, loads the image, caps
 * the height for thumbnails, and sets or clears a click handler.
 */
package com.belsatro.sdk.activity.content.article.viewholder;

import android.content.res.ColorStateList;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.core.view.ViewCompat;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.OnBelsatroContentClick;
import com.belsatro.sdk.activity.content.article.BelsatroArticleAdapter;
import com.belsatro.sdk.db.realm.model.article.ArticleFieldData;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import app.image.ImageCropParser;
import com.belsatro.sdk.util.view.image.BelsatroModifiableImageView;
import com.belsatro.sdk.service.image.ImageRequest;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.engine.BelsatroUtil;

public class ImageContentVH extends BelsatroArticleAdapter.ArticleFieldVH {

    private BelsatroModifiableImageView imageView;

    public ImageContentVH(View itemView) {
        super(itemView);
        imageView = itemView.findViewById(R.id.image_content);
    }

    @Override
    public View getCentralView() {
        return imageView;
    }

    @Override
    public void update(ArticleFieldData data) {
        final ImageRequest imageChooser = data.getImageChooser();
        BelsatroStyle style = data.getStyle();
        // Holders are recycled, so the image view's own margin is reset before the item margin is
        // applied from the style.
        BelsatroUtil.view(imageView).applyMargin(null);

        BelsatroUtil.view(itemView).applyMargin(style != null ? style.getMargin() : null);

        String cropType = null;
        String imageStyleType = null;
        // Stays 0, which is fully transparent, when the style has no background colour.
        @ColorInt int backgroundColor = 0;

        if (style != null) {
            imageStyleType = style.getImage_style();
            cropType = style.getImage_crop();
            if (style.getBackground_color() != null) {
                backgroundColor = BelsatroUtil.color().hexToColor(style.getBackground_color());
            }
        }
        // set default value
        if (TextUtils.isEmpty(cropType))
            cropType = "center_crop";
        // Fallbacks: an empty crop becomes center_crop, and an empty style with center_crop
        // becomes square_modifier. Example: crop "fit_center" with no style keeps the style empty,
        // so the else branch below runs.
        if (TextUtils.isEmpty(imageStyleType) && "center_crop".equalsIgnoreCase(cropType)) {
            imageStyleType = "square_modifier";
        }
        if (imageChooser.hasLottieJson()) {
            // Lottie content gets its height from the chooser's aspect ratio rather than from a
            // decoded bitmap.
            BelsatroUtil.view(imageView).setupViewHeight(imageChooser.getAspectRatio());
        }

        @DrawableRes int drawableRes = 0;
        if ("circle_modifier".equals(imageStyleType)) {
            imageView.setImageModifiers(1);
            drawableRes = R.drawable.circle_white_solid;
        } else if ("square_modifier".equals(imageStyleType)) {
            imageView.setImageModifiers(2);
        } else {
            imageView.setImageModifiers(0);
        }

        imageView.setScaleType(ImageCropParser.parseScaleType(cropType));

        // Only the circle style sets a drawable. It tints the white circle with the style colour,
        // and other styles get a rounded background from the style instead.
        if (drawableRes != 0) {
            imageView.setBackgroundResource(drawableRes);
            ViewCompat.setBackgroundTintList(imageView, ColorStateList.valueOf(backgroundColor));
        } else {
            BelsatroUtil.view(imageView).applyRadiusBackground(style);
        }

        imageChooser.to(imageView);

        if ( isThumbnail() ) {
            // Thumbnails are limited to twice the optimal content width
            imageView.setMaxHeight( 2 * BelsatroSettings.config().getOptimalMaxContentWidth() );
        } else {
            // Non-thumbnails get no height cap, which undoes a cap left on a recycled view.
            imageView.setMaxHeight( Integer.MAX_VALUE );
        }

        // A click listener is set only on non-thumbnail views that have an image; otherwise it is
        // cleared.
        if (!isThumbnail() && data.getImage() != null) {
            imageView.setOnClickListener(new OnBelsatroContentClick().setData(data.getImage()));
        } else {
            imageView.setOnClickListener(null);
            // On Android, setOnClickListener makes a view clickable even when given null, so
            // clickability is switched off afterwards.
            imageView.setClickable(false);
        }
    }

}
