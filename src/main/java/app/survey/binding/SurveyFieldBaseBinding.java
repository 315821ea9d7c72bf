/*
 * Abstract data-binding base for a survey field row. Subclass constructors hand in the bottom and
 * top text views, the required marker, the toggle and the icon views, which stay public and final.
 * Subclasses implement setSurveyField to store the data in surveyField and schedule a rebind that
 * copies its values into those views.
 */
package app.survey.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.databinding.ViewDataBinding;

import com.belsatro.sdk.db.realm.model.survey.SurveyFieldData;

public abstract class SurveyFieldBaseBinding extends ViewDataBinding {
    // directly accessed fields
    public final TextView bottomTextView;
    public final ImageView requiredMarkerView;
    public final SwitchCompat toggleView;
    public final ImageView iconView;
    public final TextView topTextView;
    /**
     * Written by setSurveyField in subclasses and read when their bindings execute.
     */
    protected SurveyFieldData surveyField;

    protected SurveyFieldBaseBinding(Object _bindingComponent, View _root, int _localFieldCount,
                                     TextView bottomTextView,
                                     ImageView requiredMarkerView,
                                     SwitchCompat toggleView,
                                     ImageView iconView,
                                     TextView topTextView) {
        super(_bindingComponent, _root, _localFieldCount);
        this.bottomTextView = bottomTextView;
        this.requiredMarkerView = requiredMarkerView;
        this.toggleView = toggleView;
        this.iconView = iconView;
        this.topTextView = topTextView;
    }

    public abstract void setSurveyField(SurveyFieldData surveyField);
}
