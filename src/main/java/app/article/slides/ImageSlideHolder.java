/*
 * Binds one image field into a slide's modifiable image view. bind resolves the crop and shape
 * style from the field's style, with defaults, and picks the modifier code and background. It then
 * loads the image through the field's image request. The max height depends on whether the holder
 * is active, and in the non-active case an image click listener is attached once.
 */
package app.article.slides;

import com.belsatro.sdk.R;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;

import androidx.core.view.ViewCompat;

import app.article.view.ArticleFieldAdapter;
import app.content.BelsatroContentClickListener;
import app.core.BelsatroSettings;
import app.image.ImageCropParser;

import com.belsatro.sdk.db.realm.model.article.ArticleFieldData;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.util.view.image.BelsatroModifiableImageView;
import com.belsatro.sdk.service.image.ImageRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.engine.ViewUtilEngine;

public class ImageSlideHolder extends ArticleFieldAdapter.FieldViewHolder {
    private final BelsatroModifiableImageView imageView;
    public ImageSlideHolder(View itemView) {
        super(itemView);
        imageView = itemView.findViewById(R.id.slideImage);
    }

    @Override
    public View getContentView() {
        return imageView;
    }

    @Override
    public void bind(ArticleFieldData fieldData) {
        ImageRequest imageSet = fieldData.getImageChooser();
        BelsatroStyle style = fieldData.getStyle();

        ViewUtilEngine viewUtil = BelsatroUtil.view(imageView);
        // The image view's own margin is cleared, and the field's margin goes on the item view
        // instead, so it is not applied twice.
        viewUtil.applyMargin(null);

        BelsatroUtil.view(itemView).applyMargin(style != null ? style.getMargin() : null);

        String imageStyle = null;
        String imageCrop = null;
        int bgColor = Color.TRANSPARENT;
        int bgDrawable = 0;

        if (style != null) {
            imageStyle = style.getImage_style();
            imageCrop = style.getImage_crop();
            bgColor = style.getBackground_color() != null ? BelsatroUtil.color().hexToColor(style.getBackground_color()) : Color.TRANSPARENT;
        }

        // An empty or "auto" crop becomes "center_crop", for example when the style is null.
        if (TextUtils.isEmpty(imageCrop) || "auto".equals(imageCrop)) {
            imageCrop = "center_crop";
        }

        // With no style and the default crop, "center_crop" leads to "square_modifier" and so to
        // modifier code 2.
        if (TextUtils.isEmpty(imageStyle) && "center_crop".equalsIgnoreCase(imageCrop)) {
            imageStyle = "square_modifier";
        }

        // Only Lottie content gets a height fixed from the aspect ratio here.
        if (imageSet.hasLottieJson()){
            BelsatroUtil.view(imageView).setupViewHeight(imageSet.getAspectRatio());
        }

        // Modifier codes are 1 for circle, 2 for square and 0 otherwise, and only the circle also
        // gets a background drawable.
        if ("circle_modifier".equals(imageStyle)) {
            imageView.setImageModifiers(1);
            bgDrawable = R.drawable.circleBackground;
        } else if ("square_modifier".equals(imageStyle)) {
            imageView.setImageModifiers(2);
        } else {
            imageView.setImageModifiers(0);
        }

        imageView.setScaleType(ImageCropParser.parseScaleType(imageCrop));

        // The background color tints only the circle drawable. Other styles get a radius
        // background built from the style, which may be null.
        if (bgDrawable != 0) {
            imageView.setBackgroundResource(bgDrawable);
            // Apply color to the drawable
            ViewCompat.setBackgroundTintList(imageView, ColorStateList.valueOf(bgColor));
        } else {
            BelsatroUtil.view(imageView).applyRadiusBackground(style);
        }

        imageSet.showIn(imageView);

        // When active, the image is capped at twice the window height, and otherwise it is left
        // unbounded.
        if (isActive()) {
            imageView.setMaxHeight(BelsatroUtil.view().getWindowHeight(BelsatroSettings.getContext()) * 2);
        } else {
            imageView.setMaxHeight(Integer.MAX_VALUE);
        }

        // The hasOnClickListeners check keeps a rebind from replacing an existing listener, so the
        // click listener is set at most once per view.
        if (!isActive() && !imageView.hasOnClickListeners() && fieldData.getImage() != null) {
            imageView.setOnClickListener(new BelsatroContentClickListener().applyImage(fieldData.getImage()));
        }
    }
}
