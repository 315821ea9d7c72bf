/*
 * Binds a SurveyFieldData to the list field layout. setFieldData stores the value, raises dirty
 * bit 0x1 and requests a rebind. executeBindings copies and clears the flags under the object
 * lock, reads icon, required flag, top and bottom text and color, and sets visibility, color,
 * image and HTML text on the views. Unlike the checkbox binding, the top text view is also hidden
 * when its text is null. The RecyclerView, iconView and container are only looked up here and get
 * no values.
 */
package app.survey.binding;

import com.belsatro.sdk.R;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.databinding.DataBindingComponent;
import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.db.realm.model.BelsatroImageData;
import com.belsatro.sdk.db.realm.model.survey.SurveyFieldData;

import app.resources2.BindingVariables;
import app.view.ViewBindings;

public class SurveyListFieldBindingImpl extends SurveyListFieldBinding {

    /**
     * Views without binding expressions are located by id into slots 5, 6 and 7 for container,
     * iconView and listView, after the tagged slots 0 to 4.
     */
    private static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.list_container, 5);
        sViewsWithIds.put(R.id.list_icon_view, 6);
        sViewsWithIds.put(R.id.list_view, 7);
    }
    // views
    private final LinearLayout mboundView0;
    private final ImageView mboundView1;
    private final ImageView mboundView2;

    public SurveyListFieldBindingImpl(DataBindingComponent bindingComponent, View root) {
        // mapBindings builds an 8-slot array, indexes 0 to 7, which the private constructor
        // unpacks by position.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 8, null, sViewsWithIds));
    }
    private SurveyListFieldBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Slots 4, 6, 5, 7 and 3 become bottomTextView, iconView, container, listView and
        // topTextView; the local field count is 0, as no observable fields are tracked.
        super(bindingComponent, root, 0
            , (TextView) bindings[4]
            , (AppCompatImageView) bindings[6]
            , (LinearLayout) bindings[5]
            , (RecyclerView) bindings[7]
            , (TextView) bindings[3]
            );
        this.mboundView0 = (LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        // The icon image and color go to mboundView1 from slot 1, not to iconView from slot 6;
        // mboundView2 in slot 2 is the view that follows the required flag.
        this.mboundView1 = (ImageView) bindings[1];
        this.mboundView1.setTag(null);
        this.mboundView2 = (ImageView) bindings[2];
        this.mboundView2.setTag(null);
        this.bottomTextView.setTag(null);
        this.topTextView.setTag(null);
        setRootTag(root);
        // A first pass is queued while fieldData is still null, so icon, required marker and both
        // texts start GONE.
        markAllDirty();
    }

    /**
     * Replaces the flags with 0x2 rather than OR-ing; executeBindings treats that bit the same as
     * a data change through its 0x3 mask.
     */
    public void markAllDirty() {
        synchronized(this) {
            mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void setFieldData(SurveyFieldData fieldData) {
        this.fieldData = fieldData;
        synchronized(this) {
            // Trigger the flag for binding usage.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BindingVariables.fieldData);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // The flags are copied and zeroed in one locked step so that a setter racing with this
            // pass sets a new bit for a later pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        int bottomTextViewVisibility = 0;
        SurveyFieldData fieldData = this.fieldData;
        int requiredVisible = 0;
        String fieldDataTopText = null;
        String fieldDataColor = null;
        String fieldDataBottomText = null;
        int mboundView1AndroidVisibleViewVISIBLEViewGONE = 0;
        int topTextViewVisibility = 0;
        BelsatroImageData fieldDataIcon = null;

        if ((dirtyFlags & 0x3L) != 0) {

            boolean fieldDataIs_required = false;
            // A null fieldData keeps all values at their defaults, null or false, so every
            // visibility below becomes GONE.
            if (fieldData != null) {
                // read fieldData.icon
                fieldDataIcon = fieldData.getIcon();
                // read fieldData.is_required
                fieldDataIs_required = fieldData.isIs_required();
                // read fieldData.top_text
                fieldDataTopText = fieldData.getTop_text();
                // read fieldData.bottom_text
                fieldDataBottomText = fieldData.getBottom_text();
                // read fieldData.color
                fieldDataColor = fieldData.getColor();
            }
            if((dirtyFlags & 0x3L) != 0) {
                if(fieldDataIs_required) {
                        dirtyFlags |= 0x8L;
                }
                else {
                        dirtyFlags |= 0x4L;
                }
            }

                // read fieldData.is_required ? View.VISIBLE : View.GONE
                requiredVisible = (fieldDataIs_required) ? (View.VISIBLE) : (View.GONE);

            // read fieldData.icon != null
            boolean fieldDataIconJavaLangObjectNull = (fieldDataIcon) != (null);
            // read fieldData.bottom_text != null
            boolean fieldDataBottomTextJavaLangObjectNull = (fieldDataBottomText) != (null);
            // read fieldData.top_text != null
            boolean fieldDataTopTextJavaLangObjectNull = (fieldDataTopText) != (null);
            if((dirtyFlags & 0x3L) != 0) {
                if(fieldDataIconJavaLangObjectNull) {
                        dirtyFlags |= 0x80L;
                }
                else {
                        dirtyFlags |= 0x40L;
                }
            }
            if((dirtyFlags & 0x3L) != 0) {
                if(fieldDataTopTextJavaLangObjectNull) {
                        dirtyFlags |= 0x20L;
                }
                else {
                        dirtyFlags |= 0x10L;
                }
            }
            if((dirtyFlags & 0x3L) != 0) {
                if(fieldDataBottomTextJavaLangObjectNull) {
                        dirtyFlags |= 0x200L;
                }
                else {
                        dirtyFlags |= 0x100L;
                }
            }

                // read fieldData.icon != null ? View.VISIBLE : View.GONE
                mboundView1AndroidVisibleViewVISIBLEViewGONE = (fieldDataIconJavaLangObjectNull) ? (View.VISIBLE) : (View.GONE);
                // read fieldData.top_text != null ? View.VISIBLE : View.GONE
                topTextViewVisibility = (fieldDataTopTextJavaLangObjectNull) ? (View.VISIBLE) : (View.GONE);
                // read fieldData.bottom_text != null ? View.VISIBLE : View.GONE
                bottomTextViewVisibility = (fieldDataBottomTextJavaLangObjectNull) ? (View.VISIBLE) : (View.GONE);
        }

        if ((dirtyFlags & 0x3L) != 0) {

            // Example: a field with top_text set, bottom_text null, no icon and is_required true
            // shows topTextView and mboundView2 and hides mboundView1 and bottomTextView.
            this.mboundView1.setVisibility(mboundView1AndroidVisibleViewVISIBLEViewGONE);
            // Color and image are applied even while the view is GONE; the raw values, null
            // included, go to ViewBindings.
            ViewBindings.applyHexColor(this.mboundView1, fieldDataColor);
            ViewBindings.loadImage(this.mboundView1, fieldDataIcon);
            this.mboundView2.setVisibility(requiredVisible);
            this.bottomTextView.setVisibility(bottomTextViewVisibility);
            ViewBindings.setHtmlText(this.bottomTextView, fieldDataBottomText);
            // Each text view gets its visibility first and then its text from the same value, so a
            // null text is paired with GONE.
            this.topTextView.setVisibility(topTextViewVisibility);
            ViewBindings.setHtmlText(this.topTextView, fieldDataTopText);
        }
    }
    // dirty flags: 0x1 = field data changed, 0x2 = full rebind requested
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
