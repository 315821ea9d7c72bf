/*
 * Binds a SurveyFieldData to the checkbox field layout. setFieldData stores the value, raises
 * dirty bit 0x1 and asks for a rebind. executeBindings later copies and clears the dirty flags
 * under the object lock, reads icon, required flag, top and bottom text and color, and pushes
 * visibilities, color, image and HTML text into the views. The dirty flags are the state shared
 * between setters and the binding pass, so each read and write of them in these methods sits
 * inside synchronized(this).
 */
package app.survey.binding;

import com.belsatro.sdk.R;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.databinding.DataBindingComponent;

import com.belsatro.sdk.db.realm.model.BelsatroImageData;
import com.belsatro.sdk.db.realm.model.survey.SurveyFieldData;

import app.resources2.BindingVariables;
import app.view.ViewBindings;

public class SurveyCheckboxFieldBindingImpl extends SurveyCheckboxFieldBinding {

    /**
     * Views with no binding expression are found by layout id instead of by tag and go after the
     * tagged slots 0 to 4: the container lands in slot 5 and the checkbox in slot 6.
     */
    private static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.checkbox_container, 5);
        sViewsWithIds.put(R.id.checkBox, 6);
    }
    // views
    private final LinearLayout mboundView0;
    private final ImageView mboundView1;
    private final ImageView mboundView3;

    public SurveyCheckboxFieldBindingImpl(DataBindingComponent bindingComponent, View root) {
        // mapBindings fills a 7-slot array, one entry per index 0 to 6, which the private
        // constructor then unpacks by position.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 7, null, sViewsWithIds));
    }
    private SurveyCheckboxFieldBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // A local field count of 0 means no observable fields are tracked; slots 4, 6, 5 and 2
        // become bottomTextView, checkBox, container and topTextView.
        super(bindingComponent, root, 0
            , (TextView) bindings[4]
            , (AppCompatCheckBox) bindings[6]
            , (LinearLayout) bindings[5]
            , (TextView) bindings[2]
            );
        this.mboundView0 = (LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView1 = (ImageView) bindings[1];
        this.mboundView1.setTag(null);
        this.mboundView3 = (ImageView) bindings[3];
        this.mboundView3.setTag(null);
        this.bottomTextView.setTag(null);
        this.topTextView.setTag(null);
        // setRootTag links the root view to this binding, and markAllDirty queues a first pass,
        // which with fieldData still null hides the icon, required marker and bottom text.
        setRootTag(root);
        markAllDirty();
    }

    /**
     * Overwrites any pending flags with 0x2 instead of OR-ing it in; because executeBindings tests
     * the mask 0x3, this single bit is enough to refresh every bound view.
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
            // Copy and reset happen in one locked step, so a setter running during this pass
            // raises a new bit and triggers another pass instead of being lost.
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
        BelsatroImageData fieldDataIcon = null;

        if ((dirtyFlags & 0x3L) != 0) {

            boolean fieldDataIs_required = false;
            // With a null fieldData every local keeps its default: null icon, texts and color and
            // a false required flag.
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

            // read fieldData.bottom_text != null
            boolean fieldDataBottomTextJavaLangObjectNull = (fieldDataBottomText) != (null);
            // read fieldData.icon != null
            boolean fieldDataIconJavaLangObjectNull = (fieldDataIcon) != (null);
            if((dirtyFlags & 0x3L) != 0) {
                if(fieldDataIconJavaLangObjectNull) {
                        dirtyFlags |= 0x20L;
                }
                else {
                        dirtyFlags |= 0x10L;
                }
            }
            if((dirtyFlags & 0x3L) != 0) {
                if(fieldDataBottomTextJavaLangObjectNull) {
                        dirtyFlags |= 0x80L;
                }
                else {
                        dirtyFlags |= 0x40L;
                }
            }

                // read fieldData.bottom_text != null ? View.VISIBLE : View.GONE
                bottomTextViewVisibility = (fieldDataBottomTextJavaLangObjectNull) ? (View.VISIBLE) : (View.GONE);
                // read fieldData.icon != null ? View.VISIBLE : View.GONE
                mboundView1AndroidVisibleViewVISIBLEViewGONE = (fieldDataIconJavaLangObjectNull) ? (View.VISIBLE) : (View.GONE);
        }

        if ((dirtyFlags & 0x3L) != 0) {

            // Example: an icon present, is_required false and bottom_text null shows mboundView1
            // but hides mboundView3 and bottomTextView; topTextView has no visibility rule here
            // and gets top_text even when it is null.
            this.mboundView1.setVisibility(mboundView1AndroidVisibleViewVISIBLEViewGONE);
            ViewBindings.applyHexColor(this.mboundView1, fieldDataColor);
            ViewBindings.loadImage(this.mboundView1, fieldDataIcon);
            this.mboundView3.setVisibility(requiredVisible);
            this.bottomTextView.setVisibility(bottomTextViewVisibility);
            ViewBindings.setHtmlText(this.bottomTextView, fieldDataBottomText);
            ViewBindings.setHtmlText(this.topTextView, fieldDataTopText);
        }
    }
    // dirty flags: 0x1 = field data changed, 0x2 = full rebind requested
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
