/*
 * Holds the three views of a survey recycler field layout and the SurveyFieldData they show, with
 * setFieldData and the view updates left to a subclass; the constructor passes component, root and
 * local field count to ViewDataBinding, then stores the views.
 */
package app.survey.binding;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.db.realm.model.survey.SurveyFieldData;

public abstract class SurveyRecyclerFieldBinding extends ViewDataBinding {

    public final TextView bottomTextView;

    public final RecyclerView listView;

    public final TextView topTextView;

    /**
     * Null until the subclass setter writes it.
     */
    protected SurveyFieldData fieldData;

    protected SurveyRecyclerFieldBinding(Object _bindingComponent, View _root, int _localFieldCount,
                                         TextView bottomTextView, RecyclerView listView, TextView topTextView) {
        super(_bindingComponent, _root, _localFieldCount);
        this.bottomTextView = bottomTextView;
        this.listView = listView;
        this.topTextView = topTextView;
    }

    public abstract void setFieldData(SurveyFieldData fieldData);
}
