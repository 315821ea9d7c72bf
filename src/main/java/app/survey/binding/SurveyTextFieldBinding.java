/*
 * Holds the three views of a survey text field layout, a title, an input field and a description,
 * plus the SurveyFieldData they show; the constructor passes component, root and local field count
 * to ViewDataBinding and stores the views, leaving setFieldData to a subclass.
 */
package app.survey.binding;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import com.belsatro.sdk.db.realm.model.survey.SurveyFieldData;

public abstract class SurveyTextFieldBinding extends ViewDataBinding {

    public final TextView titleView;

    public final EditText inputField;

    public final TextView descriptionView;

    protected SurveyFieldData fieldData;

    protected SurveyTextFieldBinding(Object _bindingComponent, View _root, int _localFieldCount,
                                     TextView titleView, EditText inputField, TextView descriptionView) {
        super(_bindingComponent, _root, _localFieldCount);
        this.titleView = titleView;
        this.inputField = inputField;
        this.descriptionView = descriptionView;
    }

    public abstract void setFieldData(SurveyFieldData fieldData);
}
