/*
 * Binds a SurveyFieldData to the spinner field layout. setFieldData stores the value, raises dirty
 * bit 0x1 and requests a rebind. executeBindings copies and clears the flags under the object
 * lock, reads only the required flag and the top and bottom text, and sets the required marker and
 * bottom text visibility plus both HTML texts. The Spinner is only located by id and gets no value
 * here.
 */
package app.survey.binding;

import com.belsatro.sdk.R;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;

import com.belsatro.sdk.db.realm.model.survey.SurveyFieldData;

import app.resources2.BindingVariables;
import app.view.ViewBindings;

public class SurveySpinnerFieldBindingImpl extends SurveySpinnerFieldBinding {

    /**
     * The Spinner is the only view without a binding expression, so it is found by id and placed
     * in slot 4 after tagged slots 0 to 3.
     */
    private static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.spinner, 4);
    }
    // views
    private final LinearLayout mboundView0;
    private final ImageView mboundView2;

    public SurveySpinnerFieldBindingImpl(DataBindingComponent bindingComponent, View root) {
        // The array has 5 slots, indexes 0 to 4.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, null, sViewsWithIds));
    }
    private SurveySpinnerFieldBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Slots 3, 4 and 2 become bottomTextView, spinner and topTextView.
        super(bindingComponent, root, 0
            , (TextView) bindings[3]
            , (Spinner) bindings[4]
            , (TextView) bindings[2]
            );
        this.mboundView0 = (LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        // mboundView2 is read from slot 1, not slot 2; it is the view that follows the required
        // flag.
        this.mboundView2 = (ImageView) bindings[1];
        this.mboundView2.setTag(null);
        this.bottomTextView.setTag(null);
        this.topTextView.setTag(null);
        setRootTag(root);
        // The first pass runs with fieldData null, hiding mboundView2 and bottomTextView.
        markAllDirty();
    }

    /**
     * Overwrites the flags with 0x2; the 0x3 mask in executeBindings makes this refresh every
     * bound view.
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
            // Copying and clearing under one lock lets a setter that runs mid-pass raise a new bit
            // for another pass instead of being wiped.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        int bottomTextViewVisibility = 0;
        SurveyFieldData fieldData = this.fieldData;
        int requiredVisible = 0;
        String fieldDataTopText = null;
        String fieldDataBottomText = null;

        if ((dirtyFlags & 0x3L) != 0) {

            boolean fieldDataIs_required = false;
            if (fieldData != null) {
                // read fieldData.is_required
                fieldDataIs_required = fieldData.isIs_required();
                // read fieldData.top_text
                fieldDataTopText = fieldData.getTop_text();
                // read fieldData.bottom_text
                fieldDataBottomText = fieldData.getBottom_text();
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
            if((dirtyFlags & 0x3L) != 0) {
                if(fieldDataBottomTextJavaLangObjectNull) {
                        dirtyFlags |= 0x20L;
                }
                else {
                        dirtyFlags |= 0x10L;
                }
            }

                // read fieldData.bottom_text != null ? View.VISIBLE : View.GONE
                bottomTextViewVisibility = (fieldDataBottomTextJavaLangObjectNull) ? (View.VISIBLE) : (View.GONE);
        }

        if ((dirtyFlags & 0x3L) != 0) {

            // Example: is_required true and bottom_text null show mboundView2 and hide
            // bottomTextView; topTextView has no visibility rule and gets top_text even when null.
            this.mboundView2.setVisibility(requiredVisible);
            this.bottomTextView.setVisibility(bottomTextViewVisibility);
            ViewBindings.setHtmlText(this.bottomTextView, fieldDataBottomText);
            ViewBindings.setHtmlText(this.topTextView, fieldDataTopText);
        }
    }
    // dirty flags: 0x1 = field data changed, 0x2 = full rebind requested
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
