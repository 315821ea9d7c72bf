/*
 * Binds a SurveyFieldValueData to an image row. The constructor maps the inflated views and
 * schedules a full bind, setFieldValue stores a new value and marks it dirty, and executeBindings
 * later copies the value's image, color and text into the icon and text views. Pending work is
 * tracked in the dirtyFlags bit mask under synchronized(this).
 */
package app.survey.binding;

import com.belsatro.sdk.R;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;

import com.belsatro.sdk.db.realm.model.BelsatroImageData;
import com.belsatro.sdk.db.realm.model.survey.SurveyFieldValueData;

import app.resources2.BindingVariables;
import app.view.ViewBindings;

/**
 * {@link SurveyFieldValueBaseBinding} for a survey field value shown with an image.
 */
public class SurveyFieldValueImageBinding extends SurveyFieldValueBaseBinding {
    private static final SparseIntArray viewIndexMap = new SparseIntArray();
    static {
        // mapBindings places the view with this id at index 3 of the bindings array, which the
        // constructor casts to frameView.
        viewIndexMap.put(R.id.field_value_frame, 3);
    }
    /**
     * Bit 0x1 means the field value changed and 0x2 means a full rebind was requested; -1 marks
     * everything dirty until invalidateAll in the constructor narrows it to 0x2.
     */
    private long dirtyFlags = -1L;
    // views
    private final RelativeLayout rootLayout;


    public SurveyFieldValueImageBinding(DataBindingComponent bindingComponent, View root) {
        // Four binding slots: 0 root layout, 1 icon, 2 value text, 3 frame.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, null, viewIndexMap));
    }

    private SurveyFieldValueImageBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0  ,
                (View) bindings[3]
                , (ImageView) bindings[1]
                , (TextView) bindings[2]
                );
        this.rootLayout = (RelativeLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.iconView.setTag(null);
        this.valueText.setTag(null);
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
    public void setFieldValue(SurveyFieldValueData fieldValue) {
        super.mFieldValue = fieldValue;
        synchronized(this) {
            // OR keeps a pending full rebind while adding 0x1, so 0x2 becomes 0x3.
            dirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BindingVariables.fieldValue);
        super.requestRebind();
    }

    @Override
    protected void executeBindings()  {
        long dirtyFlags;
        synchronized (this) {
            // Snapshot and reset under the lock, so a setter called after this point sets fresh
            // bits that are handled in a later pass.
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        SurveyFieldValueData fieldValue = this.mFieldValue;

        int iconVisibility = 0;
        BelsatroImageData image = null;
        String color = null;
        String value = null;

        // Both 0x1 and 0x2 lead to the same full refresh; with a null value the icon is set GONE
        // and null color, image and text are passed on.
        if((dirtyFlags & 0x3L) != 0) {
            if(fieldValue != null) {
                // read values to view
                image = fieldValue.getImage();
                color = fieldValue.getColor();
                value = fieldValue.getValue();
            }
            if ((dirtyFlags & 0x3L) != 0) {
                if (image != null) {
                    dirtyFlags |= 0x8L;
                } else {
                    dirtyFlags |= 0x4L;
                }
            }
            iconVisibility = image != null ? View.VISIBLE : View.GONE;
        }
        if ((dirtyFlags & 0x3L) != 0) {
            this.iconView.setVisibility(iconVisibility);
            ViewBindings.applyHexColor(this.iconView, color);
            ViewBindings.loadImage(this.iconView, image);
            ViewBindings.setHtmlText(this.valueText, value);
        }
    }
}
