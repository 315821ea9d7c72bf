/*
 * Holds the eight views of a survey list item layout together with the BelsatroSurveyData they
 * show; a subclass implements setSurveyData and the view updates. The constructor hands component,
 * root and local field count to ViewDataBinding and then stores each view reference in the order
 * received.
 */
package app.survey.binding;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import com.belsatro.sdk.db.realm.model.survey.BelsatroSurveyData;

public abstract class SurveyItemBinding extends ViewDataBinding {

    public final TextView dateView;

    public final TextView headerView;

    public final TextView textView;

    public final LinearLayout contentLayout;

    public final Button firstButton;

    public final Button secondButton;

    public final ImageView imageView;

    public final TextView titleView;

    /**
     * Stays null until the subclass setter writes it; the subclass binding pass reads it on each
     * rebind.
     */
    protected BelsatroSurveyData surveyData;

    protected SurveyItemBinding(Object _bindingComponent, View _root, int _localFieldCount,
                                   TextView dateView, TextView headerView, TextView textView, LinearLayout contentLayout, Button firstButton, Button secondButton, ImageView imageView, TextView titleView) {
        super(_bindingComponent, _root, _localFieldCount);
        this.dateView = dateView;
        this.headerView = headerView;
        this.textView = textView;
        this.contentLayout = contentLayout;
        this.firstButton = firstButton;
        this.secondButton = secondButton;
        this.imageView = imageView;
        this.titleView = titleView;
    }

    public abstract void setSurveyData(BelsatroSurveyData surveyData);
}
