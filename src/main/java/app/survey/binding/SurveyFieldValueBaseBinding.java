/*
 * Abstract data-binding base for one survey field value row: subclasses pass in a frame view, an
 * icon view and a text view, kept as public finals, and implement setFieldValue to store the value
 * in mFieldValue and trigger a rebind.
 */
package app.survey.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import com.belsatro.sdk.db.realm.model.survey.SurveyFieldValueData;

/**
 * Base class for survey field value binding.
 */
public abstract class SurveyFieldValueBaseBinding extends ViewDataBinding {
    public final View frameView;
    public final ImageView iconView;
    public final TextView valueText;
    /**
     * Filled by setFieldValue in subclasses and read when their bindings execute.
     */
    protected SurveyFieldValueData mFieldValue;

    protected SurveyFieldValueBaseBinding(Object _bindingComponent, View _root, int _localFieldCount,
                                          View frameView, ImageView iconView, TextView valueText) {
        super(_bindingComponent, _root, _localFieldCount);
        this.frameView = frameView;
        this.iconView = iconView;
        this.valueText = valueText;
    }

    public abstract void setFieldValue(SurveyFieldValueData fieldValue);
}
