/*
 * Spinner adapter whose rows show a choice's value text as HTML, then take the tint color and
 * gravity held by the base adapter.
 */
package app.survey;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.belsatro.sdk.db.realm.model.survey.SurveyFieldValueData;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import app.picker.SpinnerViewHolder;
import app.picker.TintedSpinnerAdapter;

/**
 * The choices of a single-choice survey field, shown by their value text in a spinner.
 */
public class SurveyFieldValueAdapter extends TintedSpinnerAdapter {

    public SurveyFieldValueAdapter(Context context) {
        super(context);
    }

    @Override
    public View bindItemView(int position, View view, ViewGroup parent) {
        SurveyFieldValueData value = (SurveyFieldValueData) getItem(position);
        // The row view must already carry a SpinnerViewHolder as its tag, or this cast fails.
        SpinnerViewHolder viewHolder = (SpinnerViewHolder) view.getTag();

        // A null item passes null text rather than dereferencing the item.
        BelsatroUtil.text(viewHolder.getLabel()).html(value != null ? value.getValue() : null);
        viewHolder.getLabel().setTextColor(itemTextColor);
        // Without a gravity the label keeps the gravity of its layout.
        if (gravity != null) {
            viewHolder.getLabel().setGravity(gravity);
        }

        return view;
    }
}
