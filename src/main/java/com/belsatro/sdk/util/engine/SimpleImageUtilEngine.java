/*
 * Builds image requests and image URLs for model objects and bare image ids, and also looks up
 * drawables by resource name and crops bitmaps to a circle. getImageChooser picks a placeholder
 * from the model's type, or from a drawable bundled under the image id. For sizes other than SMALL
 * it adds a thumbnail request. It then builds the main request from the URL that getImageUrl
 * assembles from the cached API host and string resources. When the model carries animation data,
 * that data is copied onto the request.
 */
package com.belsatro.sdk.util.engine;

import com.belsatro.sdk.R;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.belsatro.sdk.db.realm.model.BelsatroImageData;
import com.belsatro.sdk.db.realm.model.ImageIdentifierInterface;
import com.belsatro.sdk.db.realm.model.app.BelsatroAnimationData;
import com.belsatro.sdk.db.realm.model.brand.BelsatroBrandData;
import com.belsatro.sdk.db.realm.model.user.BelsatroMyProfile;
import com.belsatro.sdk.db.realm.model.user.BelsatroUserData;
import com.belsatro.sdk.service.image.ImageLoader;
import com.belsatro.sdk.service.image.ImageRequest;

import app.media2.ImageSize;

import app.core.BelsatroSettings;

import app.resources2.StringRes;

import app.log.Logger2;

import app.image.ImageCropParser;

/**
 * Simple image related utility methods
 */
public class SimpleImageUtilEngine {

    private static final String TAG = "SimpleImageUtilEngine";

    SimpleImageUtilEngine() {}

    /**
     * Resolves a drawable by its resource name in the app package. getIdentifier yields 0 for an
     * unknown name, and ContextCompat.getDrawable then throws, so the catch turns an unknown name
     * into null.
     */
    public Drawable getDrawableFromResourceString(String drawable) {
        Drawable image;
        Context appContext = BelsatroSettings.getContext();
        try {
            int resource = appContext.getResources().getIdentifier(drawable, "drawable", appContext.getPackageName());
            image = ContextCompat.getDrawable(appContext, resource);
        } catch (Exception ex) {
            Logger2.logInfoThrowable(ex, TAG, "Error getting drawable from string name[%s]",drawable);
            image = null;
        }
        return image;
    }

    /**
     * With no image data, the thumbnail is the SMALL-size URL for the id, which is itself null
     * when the id is empty. With image data, it uses the model's mini data as the thumbnail
     * instead of a network URL.
     */
    private ImageRequest getBestImageThumbnail(String imageId, BelsatroImageData imageData) {
        if(imageData == null) return new ImageRequest(getImageUrl(imageId, ImageSize.SMALL, false));
        return new ImageRequest(null).setThumbnailUrl(imageData.getMini_data()).setCacheMode(3);
    }

    /**
     * A null bitmap gives null. The output is a square whose side is the shorter side of the
     * input, so a 200x100 bitmap gives 100x100.
     */
    public Bitmap getCircularBitmap(Bitmap bitmap) {
        if(bitmap == null) return null;
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, ImageLoader.bitmapConfig);
        Canvas canvas = new Canvas(output);
        final Paint paint = new Paint();
        final Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final float radius = (float) size / 2f;
        paint.setAntiAlias(true);
        // Clears the new bitmap to transparent so pixels outside the circle stay clear.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(Color.BLACK);
        canvas.drawCircle(radius, radius, radius, paint);
        // SRC_IN keeps the source bitmap only where the black circle was drawn, which is how the
        // corners are cut away.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // Source and destination rects are equal, so the bitmap is drawn unscaled from its
        // top-left corner and anything beyond the square falls off the canvas. For a 200x100
        // bitmap, only the left 100 columns show.
        canvas.drawBitmap(bitmap, src, src, paint);
        return output;
    }

    /**
     * Returns null for a null or empty id. Icons use the icon path and ignore the size. Other
     * images start from the normal path and switch to the small or large path for SMALL or LARGE.
     */
    private String getImageUrl(String imageId, ImageSize imageSize, boolean icon) {
        if(TextUtils.isEmpty(imageId)) return null;
        String imageUrl;
        if(icon) {
            String apiVersion = BelsatroSettings.getCache().getApiHost();
            String resource = BelsatroSettings.getResourceString(R.string.api_image_resource);
            String path = BelsatroSettings.getResourceString(R.string.api_icon_path, imageId);
            imageUrl = BelsatroUtil.api().makeUrl(resource, apiVersion, path, null);
        }
        else {
            String apiVersion = BelsatroSettings.getCache().getApiHost();
            String resource = BelsatroSettings.getResourceString(R.string.api_image_resource);
            String path = BelsatroSettings.getResourceString(R.string.api_image_path, imageId);
            switch (imageSize) {
                case SMALL:
                    path = BelsatroSettings.getResourceString(R.string.api_image_small, imageId);
                    break;
                case NORMAL:
                    break;
                case LARGE:
                    path = BelsatroSettings.getResourceString(R.string.api_image_large, imageId);
                    break;
            }
            imageUrl = BelsatroUtil.api().makeUrl(resource, apiVersion, path, null);
        }
        return imageUrl;
    }

    public ImageRequest getImageChooser(ImageIdentifierInterface imageIdentifier) {
        return getImageChooser(imageIdentifier, ImageSize.NORMAL);
    }

    public ImageRequest getImageChooserForId(String imageId) {
        return getImageChooserForId(imageId, ImageSize.NORMAL);
    }

    public ImageView.ScaleType getScaleType(String align) {
        return ImageCropParser.parseScaleType(align);
    }

    /**
     * The result uses the same placeholder while loading and on error.
     */
    public ImageRequest getImageChooser(ImageIdentifierInterface imageIdentifier, ImageSize size) {
        int placeholder;
        // A null model, and any type other than brand, user or own profile, falls back to the
        // plain placeholder color.
        if(imageIdentifier == null) placeholder = R.color.image_placeholder;
        else if(imageIdentifier instanceof BelsatroBrandData) placeholder = R.drawable.brand_placeholder;
        else if(imageIdentifier instanceof BelsatroUserData || imageIdentifier instanceof BelsatroMyProfile) placeholder = R.drawable.user_placeholder;
        else placeholder = R.color.image_placeholder;

        Context context = BelsatroSettings.getContext();
        if(imageIdentifier != null && !TextUtils.isEmpty(imageIdentifier.getImage_id())) {
            String image_id = imageIdentifier.getImage_id();
            // Prefer an image bundled with the app as placeholder
            int resourceId = context.getResources().getIdentifier("bundled_image_" + image_id.replace('-', '_'),"drawable", context.getPackageName());

            if(resourceId != 0) {
                placeholder = resourceId;
            }
        }

        String image_id = null;
        BelsatroImageData imageData = null;
        if(imageIdentifier != null) {
            image_id = imageIdentifier.getImage_id();
            imageData = imageIdentifier.getImage();
        }
        ImageRequest request = null;

        // A SMALL request gets no thumbnail; every other size gets one. The thumbnail is built
        // before the id check, so even an id-less request carries it.
        if (size != ImageSize.SMALL) {
            request = getBestImageThumbnail(image_id, imageData);
        }

        // Without an id no URL can be built, so the request has a null URL and relies on the
        // placeholder and thumbnail.
        if(imageIdentifier == null || TextUtils.isEmpty(imageIdentifier.getImage_id())) {
            return new ImageRequest(null).setImageId(image_id).setPlaceholder(placeholder).setErrorPlaceholder(placeholder).setThumbnail(request);
        }
        // The aspect ratio stays -1 when the model holds no image data.
        double aspectRatio = -1;
        boolean isIcon = false;
        BelsatroAnimationData animation = null;
        if(imageData != null) {
            aspectRatio = imageData.getRatio();
            isIcon = imageData.is_icon();
            animation = imageData.getAnimation();
        }
        String url = getImageUrl(image_id, size, isIcon);
        // The repeat count starts at 0, and only the animation data below changes it.
        request = new ImageRequest(url)
                .setImageId(image_id)
                .setPlaceholder(placeholder)
                .setErrorPlaceholder(placeholder)
                .setThumbnail(request)
                .setAspectRatio(aspectRatio)
                .setRepeatCount(0);

        // Animation fields override the defaults set above, including the repeat count.
        if(animation != null) {
            request.setLottieJson(animation.getLottie_animation())
                    .setRepeatCount(animation.getRepeat_count())
                    .setMinFrame(animation.getMin_frame())
                    .setMaxFrame(animation.getMax_frame())
                    .setAutoPlay(animation.isAuto_play())
                    .setCanPause(animation.isPause())
                    .setBackground(animation.isBackground());
        }
        return request;
    }

    /**
     * Unlike getImageChooser, this sets no placeholder or animation and treats the id as a
     * non-icon. A null or empty id gives a request with a null URL.
     */
    public ImageRequest getImageChooserForId(String imageId, ImageSize size) {
        String url = getImageUrl(imageId, size, false);
        ImageRequest request = new ImageRequest(url);

        if (size != ImageSize.SMALL) {
            ImageRequest minRequest = getBestImageThumbnail(imageId, null);
            request.setThumbnail(minRequest);
        }
        return request;
    }

}
