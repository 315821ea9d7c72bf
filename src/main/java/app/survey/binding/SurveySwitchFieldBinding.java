/*
 * Binds a SurveyFieldData to a row with a switch. setSurveyField stores the field in the base
 * class's surveyField and marks it dirty, and executeBindings later fills the bottom text,
 * required marker, tinted icon and top text views from it. The top text view shows the field's top
 * text when there is one and otherwise the field's hint. Pending work lives in dirtyFlags, which
 * is read and cleared under synchronized(this) at the start of each rebind.
 */
package app.survey.binding;

import com.belsatro.sdk.R;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.databinding.DataBindingComponent;

import com.belsatro.sdk.db.realm.model.BelsatroImageData;
import com.belsatro.sdk.db.realm.model.survey.SurveyFieldData;

import app.resources2.BindingVariables;
import app.view.ViewBindings;

/**
 * {@link SurveyFieldBaseBinding} for a {@link SurveyFieldData} shown with a switch.
 */
public class SurveySwitchFieldBinding extends SurveyFieldBaseBinding {
    private static final SparseIntArray viewIndexMap = new SparseIntArray();
    static {
        // The switch is found by id and stored at slot 5, where it becomes toggleView. It is the
        // only child view whose tag the constructor does not clear, and executeBindings never sets
        // anything on it.
        viewIndexMap.put(R.id.survey_switch, 5);
    }
    /**
     * 0x1 means a new surveyField and 0x2 a full rebind; other bits are set only in the local copy
     * during executeBindings.
     */
    private long dirtyFlags = -1L;
    // views
    private final LinearLayout rootLayout;


    public SurveySwitchFieldBinding(DataBindingComponent bindingComponent, View root) {
        // Six slots: 0 root, 1 icon, 2 required marker, 3 top text, 4 bottom text, 5 switch.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, null, viewIndexMap));
    }

    private SurveySwitchFieldBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0  ,
                (TextView) bindings[4]
                , (ImageView) bindings[2]
                , (SwitchCompat) bindings[5]
                , (ImageView) bindings[1]
                , (TextView) bindings[3]
                );
        this.rootLayout = (LinearLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.bottomTextView.setTag(null);
        this.requiredMarkerView.setTag(null);
        this.iconView.setTag(null);
        this.topTextView.setTag(null);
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
    public void setSurveyField(SurveyFieldData surveyField) {
        super.surveyField = surveyField;
        synchronized(this) {
            // ORed so that a pending full rebind survives; right after construction this yields
            // 0x3.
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
        SurveyFieldData surveyField = this.surveyField;

        boolean isRequired = false;
        int requiredMarkerVisibility = 0;
        String bottomText = null;
        int bottomVisibility = 0;
        int iconVisibility = 0;
        BelsatroImageData icon = null;
        String color = null;
        // Declared outside the first block because the later top-text visibility and hint steps
        // read it too.
        boolean hasTopText = false;
        String topText = null;

        if((dirtyFlags & 0x3L) != 0) {
            if(surveyField != null) {
                // read values to view
                isRequired = surveyField.isIs_required();
                bottomText = surveyField.getBottom_text();
                icon = surveyField.getIcon();
                topText = surveyField.getTop_text();
                color = surveyField.getColor();
            }
            if ((dirtyFlags & 0x3L) != 0) {
                if (isRequired) {
                    dirtyFlags |= 0x800L;
                } else {
                    dirtyFlags |= 0x400L;
                }
            }
            // A field that is not required, including a null surveyField, hides the marker with
            // GONE.
            requiredMarkerVisibility = isRequired ? View.VISIBLE : View.GONE;
            boolean hasBottomText = bottomText != null;
            boolean hasIcon = icon != null;
            hasTopText = topText != null;
            if ((dirtyFlags & 0x3L) != 0) {
                if (hasBottomText) {
                    dirtyFlags |= 0x200L;
                } else {
                    dirtyFlags |= 0x100L;
                }
            }
            if ((dirtyFlags & 0x3L) != 0) {
                if (hasIcon) {
                    dirtyFlags |= 0x80L;
                } else {
                    dirtyFlags |= 0x40L;
                }
            }
            if ((dirtyFlags & 0x3L) != 0) {
                if (hasTopText) {
                    dirtyFlags |= 0x8L;
                    // 0x2000 or 0x1000 records whether top text exists; 0x1000 is the only one of
                    // these bits read later, to decide whether to fetch the hint.
                    dirtyFlags |= 0x2000L;
                } else {
                    dirtyFlags |= 0x4L;
                    dirtyFlags |= 0x1000L;
                }
            }
            bottomVisibility = hasBottomText ? View.VISIBLE : View.GONE;
            iconVisibility = hasIcon ? View.VISIBLE : View.GONE;
        }

        int topTextVisibility = 0;
        if((dirtyFlags & 0x3L) != 0) {
            if ((dirtyFlags & 0x3L) != 0) {
                if (hasTopText) {
                    dirtyFlags |= 0x20L;
                } else {
                    dirtyFlags |= 0x10L;
                }
            }
            topTextVisibility = hasTopText ? View.VISIBLE : View.GONE;
        }
        // The hint is shown when there is no top text
        String hint = null;
        // Runs only when the top text is null, and the hint stays null if surveyField is null. For
        // example, a null top text with the hint "Choose" gives "Choose" as the text of
        // topTextView.
        if((dirtyFlags & 0x1000L) != 0) {
            if(surveyField != null) {
                hint = surveyField.getHint();
            }
        }
        if((dirtyFlags & 0x3L) != 0) {

            // Top text, when present, replaces the hint, so topTextView shows topText.
            if (hasTopText)
                hint = topText;
        }
        if ((dirtyFlags & 0x3L) != 0) {
            this.bottomTextView.setVisibility(bottomVisibility);
            ViewBindings.setHtmlText(this.bottomTextView, bottomText);
            this.requiredMarkerView.setVisibility(requiredMarkerVisibility);
            this.iconView.setVisibility(iconVisibility);
            ViewBindings.applyHexColor(this.iconView, color);
            ViewBindings.loadImage(this.iconView, icon);
            // With no top text the view is set GONE while the hint is still written into it.
            this.topTextView.setVisibility(topTextVisibility);
            ViewBindings.setHtmlText(this.topTextView, hint);
        }
    }
}
