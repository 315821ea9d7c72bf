/*
 * Binds a participant's image into a modifiable image view and styles it with a crop mode, a shape
 * modifier and an optional icon tint. bind records whether the image is an icon, and applyStyle
 * reads that flag, so the tint follows whichever participant was bound last before applyStyle ran.
 */
package app.contest.binding;

import android.text.TextUtils;
import android.widget.ImageView;

import com.belsatro.sdk.db.realm.model.BelsatroImageData;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestParticipant;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.view.image.BelsatroModifiableImageView;

import util.StringUtils;

public class ContestImageBinder implements ContestBinder {
    private final BelsatroModifiableImageView view;

    /**
     * Set by bind from the image data. It keeps its last value when a participant has no image.
     */
    private boolean tagIcon = false;
    private ImageView.ScaleType scaleType = ImageView.ScaleType.CENTER_CROP;
    /**
     * Zero means no explicit modifier, which lets applyStyle fall back to the square modifier.
     */
    private int modifiers = 0;

    public ContestImageBinder(BelsatroModifiableImageView view) {
        this.view = view;
    }

    public ContestImageBinder setModifiers(int modifiers) {
        this.modifiers = modifiers;
        return this;
    }

    @Override
    public void applyStyle(BelsatroStyle style) {
        // A non-empty image_crop in the style overrides the configured scale type. Otherwise the
        // field's value is used, which is CENTER_CROP by default.
        ImageView.ScaleType scaleType = this.scaleType;
        if (style != null){
            String image_crop = style.getImage_crop();
            if(!TextUtils.isEmpty(image_crop)){
                scaleType = BelsatroUtil.image().getScaleType(image_crop);
            }
        }
        view.setScaleType(scaleType);

        String imageStyle = null;
        if (style != null) {
            imageStyle = style.getImage_style();
        }

        // Default case: no modifiers, no image_style and center crop pick the square modifier. For
        // example, a null style with default settings ends in setImageModifiers(2).
        if(modifiers == 0 && TextUtils.isEmpty(imageStyle) && ImageView.ScaleType.CENTER_CROP.equals(scaleType)) {
            imageStyle = "square_modifier";
        }

        if ("circle_modifier".equals(imageStyle)) {
            view.setImageModifiers(1);
        } else if ("square_modifier".equals(imageStyle)) {
            view.setImageModifiers(2);
        } else {
            // Any other image_style value falls back to the modifiers set through setModifiers.
            view.setImageModifiers(modifiers);
        }

        String icon_tint = null;
        if (style != null) {
            icon_tint = style.getIcon_tint();
        }

        // The tint applies only to icon images that have a non-empty hex tint. Otherwise the
        // filter is cleared, so a reused view keeps no earlier tint.
        if (tagIcon && !StringUtils.isNullOrEmpty(icon_tint)) {
            view.setColorFilter(BelsatroUtil.color().hexToColor(icon_tint));
        } else {
            view.setColorFilter(null);
        }
    }

    @Override
    public void bind(BelsatroContestParticipant participant, BelsatroContestData contestData) {
        BelsatroImageData image = participant.getImage();
        if (image != null) {
            tagIcon = image.is_icon();
        }
        participant.getImageChooser().loadInto(view);
        // The view's tag carries the image id of the participant bound here.
        view.setTag(participant.getImage_id());
    }

    public ContestImageBinder setScaleType(ImageView.ScaleType scaleType) {
        this.scaleType = scaleType;
        return this;
    }
}
