/*
 * Shows a single-choice survey field as a spinner of option values. A saved answer is restored by
 * finding the option whose id equals the only stored value. getValue wraps the selected option's
 * id in a one-element set, or returns null when nothing is selected.
 */
package com.belsatro.sdk.util.view.survey;

import com.belsatro.sdk.R;
import android.view.View;
import android.widget.Spinner;


import app.survey.SurveyFieldValueAdapter;

import app.survey.binding.SurveySpinnerFieldBinding;

import com.belsatro.sdk.db.realm.model.BelsatroRealmString;
import com.belsatro.sdk.db.realm.model.survey.SurveyFieldAnswer;
import com.belsatro.sdk.db.realm.model.survey.SurveyFieldData;
import com.belsatro.sdk.db.realm.model.survey.SurveyFieldValueData;

import io.realm.RealmList;

import java.util.HashSet;
import java.util.Set;

class SurveySpinnerField extends FieldView {

    final Spinner spinner;
    final SurveyFieldValueAdapter adapter;

    SurveySpinnerField(View view, SurveyFieldData field) {
        super(view, field);

        spinner = view.findViewById(R.id.surveySpinner);
        adapter = new SurveyFieldValueAdapter(view.getContext());
        adapter.addAll(field.getValues());
        spinner.setAdapter(adapter);

        // Binding happens after the adapter is set, so the binding sees a spinner that is already
        // filled.
        SurveySpinnerFieldBinding spinnerBinding = androidx.databinding.DataBindingUtil.bind(view);
        if (spinnerBinding != null) {
            spinnerBinding.setFieldData(field);
        }

        SurveyFieldAnswer answer = field.getAnswer();
        if (answer != null) {
            RealmList<BelsatroRealmString> answerValues = answer.getValues();
            // Only an answer with exactly one value can be restored; zero or several values leave
            // the spinner's default selection.
            if (answerValues.size() != 1) {
                return;
            }
            BelsatroRealmString answerValue = answerValues.get(0);
            if (answerValue == null) {
                return;
            }
            String answerId = answerValue.getValue();
            // This is a linear search by id that stops at the first match; if no option matches,
            // the default selection stays.
            for (int i = 0; i < adapter.getCount(); i++) {
                SurveyFieldValueData item = (SurveyFieldValueData) adapter.getItem(i);
                if (item != null && item.getId().equals(answerId)) {
                    spinner.setSelection(i);
                    return;
                }
            }
        }
    }

    @Override
    Set getValue() {
        // With no selection, null is returned rather than an empty set.
        SurveyFieldValueData selectedItem = (SurveyFieldValueData) spinner.getSelectedItem();
        if (selectedItem == null) {
            return null;
        } else {
            Set<String> selected = new HashSet<>();
            selected.add(selectedItem.getId());
            return selected;
        }
    }
}
