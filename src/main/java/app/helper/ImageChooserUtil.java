/*
 * Static shortcuts to the SDK's image service that return the image request it builds for a model,
 * one from the model alone and the other also passing an ImageSize.
 */
package app.helper;

import com.belsatro.sdk.db.realm.model.ImageIdentifierInterface;
import com.belsatro.sdk.service.image.ImageRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import app.media2.ImageSize;

public abstract class ImageChooserUtil {

    public static ImageRequest getImageChooser2(ImageIdentifierInterface model) {
        return BelsatroUtil.image().getImageChooser(model);
    }

    public static ImageRequest getImageChooserWithCallback(ImageIdentifierInterface model, ImageSize imageSize) {
        return BelsatroUtil.image().getImageChooser(model, imageSize);
    }
}
