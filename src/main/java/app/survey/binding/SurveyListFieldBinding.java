/*
 * Holds the five views of a survey list field layout, a RecyclerView and an icon among them, plus
 * the SurveyFieldData they show; setFieldData and the view updates are left to a subclass. The
 * constructor passes component, root and local field count to ViewDataBinding and stores each view
 * it receives.
 */
package app.survey.binding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.db.realm.model.survey.SurveyFieldData;

public abstract class SurveyListFieldBinding extends ViewDataBinding {

    public final TextView bottomTextView;

    public final AppCompatImageView iconView;

    public final LinearLayout container;

    public final RecyclerView listView;

    public final TextView topTextView;

    /**
     * Null until the subclass setter writes it; read by that subclass on each rebind.
     */
    protected SurveyFieldData fieldData;

    protected SurveyListFieldBinding(Object _bindingComponent, View _root, int _localFieldCount,
                                     TextView bottomTextView, AppCompatImageView iconView, LinearLayout container, RecyclerView listView, TextView topTextView) {
        super(_bindingComponent, _root, _localFieldCount);
        this.bottomTextView = bottomTextView;
        this.iconView = iconView;
        this.container = container;
        this.listView = listView;
        this.topTextView = topTextView;
    }

    public abstract void setFieldData(SurveyFieldData fieldData);
}
