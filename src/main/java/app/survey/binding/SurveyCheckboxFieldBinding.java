/*
 * Holds the four views of a survey checkbox field layout together with the SurveyFieldData they
 * show, leaving setFieldData and the actual view updates to a subclass. The constructor passes
 * component, root and local field count on to ViewDataBinding, then stores each view reference it
 * was handed.
 */
package app.survey.binding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.databinding.ViewDataBinding;

import com.belsatro.sdk.db.realm.model.survey.SurveyFieldData;

public abstract class SurveyCheckboxFieldBinding extends ViewDataBinding {

    public final TextView bottomTextView;

    public final AppCompatCheckBox checkBox;

    public final LinearLayout container;

    public final TextView topTextView;

    /**
     * Protected so the subclass setter can write it and its binding pass can read it; it stays
     * null until setFieldData is first called.
     */
    protected SurveyFieldData fieldData;

    protected SurveyCheckboxFieldBinding(Object _bindingComponent, View _root, int _localFieldCount,
                                         TextView bottomTextView, AppCompatCheckBox checkBox, LinearLayout container, TextView topTextView) {
        super(_bindingComponent, _root, _localFieldCount);
        this.bottomTextView = bottomTextView;
        this.checkBox = checkBox;
        this.container = container;
        this.topTextView = topTextView;
    }

    public abstract void setFieldData(SurveyFieldData fieldData);
}
