/*
 * Wraps a toggle or checkbox survey field as a boolean value. The constructor picks the compound
 * button by input type and pre-checks it from a stored answer. getValue reports false when no
 * button was found, including for any other input type.
 */
package com.belsatro.sdk.util.view.survey;

import com.belsatro.sdk.R;
import android.view.View;
import android.widget.CompoundButton;

import com.belsatro.sdk.db.realm.model.survey.SurveyFieldAnswer;
import com.belsatro.sdk.db.realm.model.survey.SurveyFieldData;


class CheckFieldView extends FieldView {

    CompoundButton toggle;

    CheckFieldView(View view, SurveyFieldData fieldData) {
        super(view, fieldData);
        switch (fieldData.getInput_type()) {
            case "toggle":
                toggle = view.findViewById(R.id.surveyFieldToggle);
                break;
            case "checkbox":
                toggle = view.findViewById(R.id.surveyFieldCheckbox);
                break;
        }
        SurveyFieldAnswer answer = fieldData.getAnswer();
        if (answer != null && toggle != null) {
            toggle.setChecked(answer.isValueBoolean());
        }
    }

    @Override
    Boolean getValue() {
        return toggle != null && toggle.isChecked();
    }
}
