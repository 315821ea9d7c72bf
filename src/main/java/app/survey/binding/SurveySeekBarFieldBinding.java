/*
 * Binds a SurveyFieldData to a slider row with a SeekBar. The superclass holds the view references
 * and the fieldData variable, and setFieldData stores new data and marks it dirty. executeBindings
 * later reads the field's max value, required flag, texts, icon and color and pushes them to the
 * views. Each rebind snapshots and clears dirtyFlags under synchronized(this), so only changes
 * made before the snapshot are applied in that pass.
 */
package app.survey.binding;

import com.belsatro.sdk.R;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;

import com.belsatro.sdk.db.realm.model.BelsatroImageData;
import com.belsatro.sdk.db.realm.model.survey.SurveyFieldData;

import app.resources2.BindingVariables;
import app.view.ViewBindings;

/**
 * Data binding for a {@link SurveyFieldData} shown with a {@link SeekBar}.
 */
public class SurveySeekBarFieldBinding extends SurveySliderFieldBinding {
    private static final SparseIntArray viewIndexMap = new SparseIntArray();
    static {
        // The view with id seek_bar_text is placed at index 6 of the bindings array and passed as
        // the third view argument of the superclass constructor.
        viewIndexMap.put(R.id.seek_bar_text, 6);
    }
    /**
     * 0x1 marks new field data and 0x2 a full rebind; the value stays -1 until invalidateAll in
     * the constructor sets 0x2.
     */
    private long dirtyFlags = -1L;
    // views
    private final LinearLayout rootLayout;


    public SurveySeekBarFieldBinding(DataBindingComponent bindingComponent, View root) {
        // Seven slots: index 0 is the root layout, and 1 to 6 are the child views passed to the
        // superclass.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 7, null, viewIndexMap));
    }

    private SurveySeekBarFieldBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0  ,
                (TextView) bindings[5]
                , (ImageView) bindings[2]
                , (TextView) bindings[6]
                , (SeekBar) bindings[4]
                , (ImageView) bindings[1]
                , (TextView) bindings[3]
                );
        this.rootLayout = (LinearLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.titleView.setTag(null);
        this.startIconView.setTag(null);
        this.seekBar.setTag(null);
        this.endIconView.setTag(null);
        this.valueView.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    public void invalidateAll() {
        // Ignore previous invalidations.
        synchronized (this) {
            dirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void setFieldData(SurveyFieldData fieldData) {
        super.fieldData = fieldData;
        synchronized(this) {
            // Added to any pending 0x2, so both bits may be set when the rebind runs.
            dirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BindingVariables.surveyField);
        super.requestRebind();
    }

    @Override
    protected void executeBindings()  {
        long dirtyFlags;
        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        SurveyFieldData fieldData = this.fieldData;

        boolean isRequired = false;
        // Defaults used when fieldData is null: max 0, not required, no texts and no icon, so the
        // marker, text and icon views are set GONE.
        int sliderMax = 0;
        int requiredMarkerVisibility = 0;
        int bottomTextVisibility = 0;
        String bottomText = null;
        int iconVisibility = 0;
        BelsatroImageData endIcon = null;
        String iconColor = null;
        int titleVisibility = 0;
        String topText = null;

        if((dirtyFlags & 0x3L) != 0) {
            if(fieldData != null) {
                // read values to view
                sliderMax = fieldData.getMax_value();
                isRequired = fieldData.isIs_required();
                bottomText = fieldData.getBottom_text();
                endIcon = fieldData.getIcon();
                topText = fieldData.getTop_text();
                iconColor = fieldData.getColor();
            }
            if ((dirtyFlags & 0x3L) != 0) {
                if (isRequired) {
                    // These branch bits, from 0x4 to 0x200, are set only in the local snapshot and
                    // are not read later in this method.
                    dirtyFlags |= 0x200L;
                } else {
                    dirtyFlags |= 0x100L;
                }
            }
            // For example, is_required true gives VISIBLE on startIconView and false gives GONE.
            requiredMarkerVisibility = isRequired ? View.VISIBLE : View.GONE;
            boolean hasBottomText = bottomText != null;
            boolean hasIcon = endIcon != null;
            boolean hasTopText = topText != null;
            if ((dirtyFlags & 0x3L) != 0) {
                if (hasBottomText) {
                    dirtyFlags |= 0x80L;
                } else {
                    dirtyFlags |= 0x40L;
                }
            }
            if ((dirtyFlags & 0x3L) != 0) {
                if (hasIcon) {
                    dirtyFlags |= 0x20L;
                } else {
                    dirtyFlags |= 0x10L;
                }
            }
            if ((dirtyFlags & 0x3L) != 0) {
                if (hasTopText) {
                    dirtyFlags |= 0x8L;
                } else {
                    dirtyFlags |= 0x4L;
                }
            }
            bottomTextVisibility = hasBottomText ? View.VISIBLE : View.GONE;
            iconVisibility = hasIcon ? View.VISIBLE : View.GONE;
            titleVisibility = hasTopText ? View.VISIBLE : View.GONE;
        }
        if ((dirtyFlags & 0x3L) != 0) {
            // titleView receives the bottom text and its visibility, while valueView receives the
            // top text and its visibility.
            this.titleView.setVisibility(bottomTextVisibility);
            ViewBindings.setHtmlText(this.titleView, bottomText);
            this.startIconView.setVisibility(requiredMarkerVisibility);
            // With null fieldData the seek bar maximum becomes 0.
            this.seekBar.setMax(sliderMax);
            this.endIconView.setVisibility(iconVisibility);
            ViewBindings.applyHexColor(this.endIconView, iconColor);
            // The color is applied to endIconView before the image is loaded into it.
            ViewBindings.loadImage(this.endIconView, endIcon);
            this.valueView.setVisibility(titleVisibility);
            ViewBindings.setHtmlText(this.valueView, topText);
        }
    }
}
