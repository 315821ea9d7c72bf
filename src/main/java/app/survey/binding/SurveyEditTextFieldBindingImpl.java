/*
 * Binds one survey text field's data into a layout holding a title text, an input and a
 * description text. setFieldData stores the data, sets a dirty flag and asks for a rebind.
 * executeBindings later takes and clears the flags under the object's lock, then writes the top
 * text, hint and bottom text into the views. markAllDirty runs from the constructor, so the first
 * pass writes every view even before any data is set.
 */
package app.survey.binding;

import com.belsatro.sdk.R;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;

import com.belsatro.sdk.db.realm.model.survey.SurveyFieldData;

import app.resources2.BindingVariables;
import app.view.ViewBindings;

/**
 * Shows a text field: the top text as title, the input with the field's hint, and the bottom text
 * as description, hidden when there is none.
 */
public class SurveyEditTextFieldBindingImpl extends SurveyTextFieldBinding {

    private static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        // Slot 3 is the input, found by id.
        sViewsWithIds.put(R.id.surveyTextInput, 3);
    }
    // views
    private final LinearLayout mboundView0;

    public SurveyEditTextFieldBindingImpl(DataBindingComponent bindingComponent, View root) {
        // Four slots, 0 to 3.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, null, sViewsWithIds));
    }
    private SurveyEditTextFieldBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The slot order is fixed: 1 title, 3 input, 2 description.
        super(bindingComponent, root, 0
            , (TextView) bindings[1]
            , (EditText) bindings[3]
            , (TextView) bindings[2]
            );
        this.mboundView0 = (LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.titleView.setTag(null);
        this.descriptionView.setTag(null);
        setRootTag(root);
        // Replaces the all-ones start value of mDirtyFlags with 0x2, so the first pass clears the
        // views when fieldData is still null.
        markAllDirty();
    }

    public void markAllDirty() {
        synchronized(this) {
            // Assigns rather than ORs, which can drop a pending 0x1. Either flag passes the 0x3
            // mask, so the pass is the same.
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
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BindingVariables.fieldData);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Taking and zeroing the flags in one locked step means a setFieldData arriving
            // mid-pass sets 0x1 again for the next pass instead of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        SurveyFieldData fieldData = this.fieldData;
        String fieldDataTopText = null;
        String fieldDataBottomText = null;
        String fieldDataHint = null;
        int descriptionViewVisibility = 0;

        // Both flags pass the mask: flags 0x1 gives 0x1 & 0x3 = 1, so the views are written; flags
        // 0 writes nothing.
        if ((dirtyFlags & 0x3L) != 0) {
            if (fieldData != null) {
                // read fieldData.top_text
                fieldDataTopText = fieldData.getTop_text();
                // read fieldData.bottom_text
                fieldDataBottomText = fieldData.getBottom_text();
                // read fieldData.hint
                fieldDataHint = fieldData.getHint();
            }
            // read fieldData.bottom_text != null ? View.VISIBLE : View.GONE
            descriptionViewVisibility = (fieldDataBottomText != null) ? (View.VISIBLE) : (View.GONE);
        }

        if ((dirtyFlags & 0x3L) != 0) {
            ViewBindings.setHtmlText(this.titleView, fieldDataTopText);
            this.inputField.setHint(fieldDataHint);
            this.descriptionView.setVisibility(descriptionViewVisibility);
            ViewBindings.setHtmlText(this.descriptionView, fieldDataBottomText);
        }
    }
    // dirty flags: 0x1 = field data changed, 0x2 = full rebind requested
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
