/*
 * Base for survey field wrappers. It captures the field id and required flag from the field data,
 * and the title and description views from the inflated layout. Subclasses supply getValue.
 */
package com.belsatro.sdk.util.view.survey;

import com.belsatro.sdk.R;
import android.view.View;
import android.widget.TextView;

import com.belsatro.sdk.db.realm.model.survey.SurveyFieldData;


public abstract class FieldView {

    protected final String typeName = getClass().getSimpleName();
    final View view;
    final String fieldId;
    final boolean required;

    protected final TextView titleView;
    protected final TextView hintView;

    /**
     * BelsatroSurveyView stores a String, Boolean, Number or Collection of Strings; null counts as
     * missing for required fields.
     */
    abstract Object getValue();
    FieldView(View view, SurveyFieldData fieldData) {
        titleView = view.findViewById(R.id.surveyFieldTitle);
        hintView = view.findViewById(R.id.surveyFieldDescription);

        this.view = view;
        this.fieldId = fieldData.getField_id();
        this.required = fieldData.isIs_required();
    }

    public String getFieldId() {
        return fieldId;
    }
}
