package app.view;

import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.belsatro.sdk.db.realm.model.BelsatroImageData;
import com.belsatro.sdk.service.image.ImageLoader;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import java.util.Date;

/**
 * Binding adapters of the data-binding layouts: each puts one model value into a view.
 */
public final class ViewBindings {

    private ViewBindings() {
    }

    /**
     * The text as HTML. Null clears the view.
     */
    public static void setHtmlText(TextView view, String text) {
        BelsatroUtil.text(view).html(text);
    }

    /**
     * Tints the image with a hex color such as "#ff0000". An empty color removes the tint.
     */
    public static void applyHexColor(ImageView view, String hexColor) {
        if (TextUtils.isEmpty(hexColor)) {
            view.clearColorFilter();
        } else {
            view.setColorFilter(BelsatroUtil.color().hexToColor(hexColor));
        }
    }

    /**
     * Loads the image into the view. Without an image the view is emptied and a pending load for
     * it is stopped.
     */
    public static void loadImage(ImageView view, BelsatroImageData image) {
        if (image == null) {
            ImageLoader.cancel(view);
            view.setImageDrawable(null);
            return;
        }
        image.getImageChooser().loadInto(view);
    }

    /**
     * Sizes the view to the image's aspect ratio at the window's width (a parallax view scrolls by
     * half its height), then loads the image.
     */
    public static void loadParallaxImage(ImageView view, BelsatroImageData image) {
        if (image != null && image.getRatio() > 0) {
            BelsatroUtil.view(view).setupViewHeight(image.getRatio());
        }
        loadImage(view, image);
    }

    /**
     * The date with its time of day. Null clears the view.
     */
    public static void setDateTime(TextView view, Date date) {
        view.setText(BelsatroUtil.time().formatDateAndTime(date));
    }
}
