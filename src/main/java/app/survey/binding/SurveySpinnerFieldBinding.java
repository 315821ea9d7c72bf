/*
 * Holds the three views of a survey spinner field layout and the SurveyFieldData they show; the
 * constructor passes component, root and local field count to ViewDataBinding and stores the
 * views, and a subclass supplies setFieldData.
 */
package app.survey.binding;

import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import com.belsatro.sdk.db.realm.model.survey.SurveyFieldData;

public abstract class SurveySpinnerFieldBinding extends ViewDataBinding {

    public final TextView bottomTextView;

    public final Spinner spinner;

    public final TextView topTextView;

    /**
     * Null until the subclass setter writes it.
     */
    protected SurveyFieldData fieldData;

    protected SurveySpinnerFieldBinding(Object _bindingComponent, View _root, int _localFieldCount,
                                        TextView bottomTextView, Spinner spinner, TextView topTextView) {
        super(_bindingComponent, _root, _localFieldCount);
        this.bottomTextView = bottomTextView;
        this.spinner = spinner;
        this.topTextView = topTextView;
    }

    public abstract void setFieldData(SurveyFieldData fieldData);
}
