/*
 * Binds a BelsatroSurveyData to the survey item layout. setSurveyData stores the value, raises
 * dirty bit 0x1 and requests a rebind. executeBindings copies and clears the flags under the
 * object lock, reads image, title, answer date and text, and shows each related view only when its
 * value is non-null before passing the value to a ViewBindings or TextBindingAdapter helper.
 * Header, content layout and both buttons are only located by id and get no values from this
 * class.
 */
package app.survey.binding;

import com.belsatro.sdk.R;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;

import com.belsatro.sdk.db.realm.model.BelsatroImageData;
import com.belsatro.sdk.db.realm.model.survey.BelsatroSurveyData;

import java.util.Date;

import app.databinding.adapter.TextBindingAdapter;
import app.resources2.BindingVariables;
import app.view.ViewBindings;

public class SurveyItemBindingImpl extends SurveyItemBinding {

    /**
     * Tagged views fill slots 0 to 5; views with no binding expression are found by id and placed
     * after them, header in 6, content layout in 7 and the two buttons in 8 and 9.
     */
    private static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.header_view, 6);
        sViewsWithIds.put(R.id.content_layout, 7);
        sViewsWithIds.put(R.id.first_button, 8);
        sViewsWithIds.put(R.id.second_button, 9);
    }
    // views
    private final LinearLayout mboundView0;
    private final LinearLayout mboundView1;

    public SurveyItemBindingImpl(DataBindingComponent bindingComponent, View root) {
        // The 10-slot array covers indexes 0 to 9, the highest one the private constructor reads.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 10, null, sViewsWithIds));
    }
    private SurveyItemBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Slots do not follow field order: dateView comes from 3, headerView 6, textView 5,
        // contentLayout 7, the buttons 8 and 9, imageView 1 and titleView 4.
        super(bindingComponent, root, 0
            , (TextView) bindings[3]
            , (TextView) bindings[6]
            , (TextView) bindings[5]
            , (LinearLayout) bindings[7]
            , (Button) bindings[8]
            , (Button) bindings[9]
            , (ImageView) bindings[1]
            , (TextView) bindings[4]
            );
        this.mboundView0 = (LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        // mboundView1 is taken from slot 2, not slot 1; it is the view whose visibility follows
        // the answer date, while dateView itself is never shown or hidden here.
        this.mboundView1 = (LinearLayout) bindings[2];
        this.mboundView1.setTag(null);
        this.dateView.setTag(null);
        this.textView.setTag(null);
        this.imageView.setTag(null);
        this.titleView.setTag(null);
        setRootTag(root);
        // The first pass runs with surveyData null, so the image, title and text views and
        // mboundView1 start out GONE.
        markAllDirty();
    }

    /**
     * Sets the flags to exactly 0x2, dropping others, then requests a rebind; the 0x3 mask in
     * executeBindings treats this bit like a data change.
     */
    public void markAllDirty() {
        synchronized(this) {
            mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        // True from any setter or markAllDirty call until the next executeBindings clears the
        // flags.
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void setSurveyData(BelsatroSurveyData surveyData) {
        this.surveyData = surveyData;
        synchronized(this) {
            // Trigger the flag for binding usage.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BindingVariables.surveyData);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Taking and zeroing the flags under one lock lets a concurrent setSurveyData raise a
            // fresh bit for a later pass rather than have it wiped.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        BelsatroImageData surveyDataImage = null;
        Date surveyDataMy_answer_date = null;
        String surveyDataTitle = null;
        BelsatroSurveyData surveyData = this.surveyData;
        String surveyDataText = null;
        int dateViewVisibility = 0;
        int textViewVisibility = 0;
        int imageViewVisibility = 0;
        int titleViewVisibility = 0;

        if ((dirtyFlags & 0x3L) != 0) {

            // A null surveyData leaves all four values null, which makes each visibility below
            // GONE.
            if (surveyData != null) {
                // read surveyData.image
                surveyDataImage = surveyData.getImage();
                // read surveyData.title
                surveyDataTitle = surveyData.getTitle();
                // read surveyData.my_answer_date
                surveyDataMy_answer_date = surveyData.getMy_answer_date();
                // read surveyData.text
                surveyDataText = surveyData.getText();
            }

            // read surveyData.image != null
            boolean surveyDataImageJavaLangObjectNull = (surveyDataImage) != (null);
            // read surveyData.title != null
            boolean surveyDataTitleJavaLangObjectNull = (surveyDataTitle) != (null);
            // read surveyData.my_answer_date != null
            boolean surveyDataMy_answer_dateJavaLangObjectNull = (surveyDataMy_answer_date) != (null);
            // read surveyData.text != null
            boolean surveyDataTextJavaLangObjectNull = (surveyDataText) != (null);
            if((dirtyFlags & 0x3L) != 0) {
                if(surveyDataImageJavaLangObjectNull) {
                        dirtyFlags |= 0x80L;
                }
                else {
                        dirtyFlags |= 0x40L;
                }
            }
            if((dirtyFlags & 0x3L) != 0) {
                if(surveyDataTitleJavaLangObjectNull) {
                        dirtyFlags |= 0x20L;
                }
                else {
                        dirtyFlags |= 0x10L;
                }
            }
            if((dirtyFlags & 0x3L) != 0) {
                if(surveyDataMy_answer_dateJavaLangObjectNull) {
                        dirtyFlags |= 0x200L;
                }
                else {
                        dirtyFlags |= 0x100L;
                }
            }
            if((dirtyFlags & 0x3L) != 0) {
                if(surveyDataTextJavaLangObjectNull) {
                        dirtyFlags |= 0x8L;
                }
                else {
                        dirtyFlags |= 0x4L;
                }
            }

                // read surveyData.image != null ? View.VISIBLE : View.GONE
                imageViewVisibility = (surveyDataImageJavaLangObjectNull) ? (View.VISIBLE) : (View.GONE);
                // read surveyData.title != null ? View.VISIBLE : View.GONE
                titleViewVisibility = (surveyDataTitleJavaLangObjectNull) ? (View.VISIBLE) : (View.GONE);
                // read surveyData.my_answer_date != null ? View.VISIBLE : View.GONE
                dateViewVisibility = (surveyDataMy_answer_dateJavaLangObjectNull) ? (View.VISIBLE) : (View.GONE);
                // read surveyData.text != null ? View.VISIBLE : View.GONE
                textViewVisibility = (surveyDataTextJavaLangObjectNull) ? (View.VISIBLE) : (View.GONE);
        }

        if ((dirtyFlags & 0x3L) != 0) {

            // Example: a survey with title and text but no my_answer_date and no image hides
            // mboundView1 and imageView and shows titleView and textView; the date value goes to
            // dateView, its visibility to mboundView1.
            this.mboundView1.setVisibility(dateViewVisibility);
            ViewBindings.setDateTime(this.dateView, surveyDataMy_answer_date);
            this.textView.setVisibility(textViewVisibility);
            ViewBindings.setHtmlText(this.textView, surveyDataText);
            this.imageView.setVisibility(imageViewVisibility);
            ViewBindings.loadParallaxImage(this.imageView, surveyDataImage);
            // Here the title is set before its visibility, the reverse of the other views; each
            // helper gets the raw value, null included.
            TextBindingAdapter.setTitle(this.titleView, surveyDataTitle);
            this.titleView.setVisibility(titleViewVisibility);
        }
    }
    // dirty flags: 0x1 = survey data changed, 0x2 = full rebind requested
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
