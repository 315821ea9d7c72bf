/*
 * Holds the six views of a survey slider field layout, a SeekBar flanked by a start and end icon
 * together with title, label and value text, plus the SurveyFieldData they show. The constructor
 * passes component, root and local field count to ViewDataBinding and stores each view;
 * setFieldData is left to a subclass.
 */
package app.survey.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import com.belsatro.sdk.db.realm.model.survey.SurveyFieldData;

public abstract class SurveySliderFieldBinding extends ViewDataBinding {

    public final TextView titleView;

    public final ImageView startIconView;

    public final TextView labelView;

    public final SeekBar seekBar;

    public final ImageView endIconView;

    public final TextView valueView;

    /**
     * Null until a subclass setter writes it.
     */
    protected SurveyFieldData fieldData;

    protected SurveySliderFieldBinding(Object _bindingComponent, View _root, int _localFieldCount,
                                       TextView titleView, ImageView startIconView, TextView labelView, SeekBar seekBar, ImageView endIconView, TextView valueView) {
        super(_bindingComponent, _root, _localFieldCount);
        this.titleView = titleView;
        this.startIconView = startIconView;
        this.labelView = labelView;
        this.seekBar = seekBar;
        this.endIconView = endIconView;
        this.valueView = valueView;
    }

    public abstract void setFieldData(SurveyFieldData fieldData);
}
