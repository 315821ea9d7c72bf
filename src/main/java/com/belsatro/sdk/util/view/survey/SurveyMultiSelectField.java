/*
 * Shows a multiple-choice survey field as a horizontal list and restores and reports the selected
 * option ids. Each option is stored in the adapter under the hash of its id, and saved answer
 * values are reselected through that same hash key. getValue maps the adapter's selected options
 * back to their string ids.
 */
package com.belsatro.sdk.util.view.survey;

import com.belsatro.sdk.R;
import android.app.Activity;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;


import app.survey.SurveyFieldValueListAdapter;

import app.survey.binding.SurveyRecyclerFieldBinding;

import com.belsatro.sdk.db.realm.model.BelsatroRealmString;
import com.belsatro.sdk.db.realm.model.survey.SurveyFieldAnswer;
import com.belsatro.sdk.db.realm.model.survey.SurveyFieldData;
import com.belsatro.sdk.db.realm.model.survey.SurveyFieldValueData;

import java.util.HashSet;
import java.util.Set;

class SurveyMultiSelectField extends FieldView {

    private final SurveyFieldValueListAdapter adapter;

    SurveyMultiSelectField(Activity activity, View view, SurveyFieldData field) {
        super(view, field);

        SurveyRecyclerFieldBinding multiSelectBinding = androidx.databinding.DataBindingUtil.bind(view);
        if (multiSelectBinding != null) {
            multiSelectBinding.setFieldData(field);
        }

        adapter = new SurveyFieldValueListAdapter(activity);
        for (SurveyFieldValueData valueData : field.getValues()) {
            // The key is the id's hashCode; restoring the answer below depends on using the same
            // key.
            adapter.appendData(valueData.getId().hashCode(), valueData);
        }
        // A non-negative max_value becomes the selection limit; a negative one passes null to the
        // adapter instead of a number.
        if (field.getMax_value() >= 0) {
            adapter.setMaxSelection(field.getMax_value());
        } else {
            adapter.setMaxSelection(null);
        }

        RecyclerView recyclerView = view.findViewById(R.id.surveyValueList);
        LinearLayoutManager layoutManager = new LinearLayoutManager(view.getContext(), LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        SurveyFieldAnswer answer = field.getAnswer();
        if (answer != null) {
            // An answer value with no matching option hash selects nothing, because that key has
            // no entry in the adapter.
            for (BelsatroRealmString value : answer.getValues()) {
                adapter.onSelectionChange(true, value.getValue().hashCode());
            }
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    Set getValue() {
        Set<String> selected = new HashSet<>();
        // Returns the option ids as a set, so the order in which options were selected is not
        // kept.
        for (SurveyFieldValueData choice : (Set<SurveyFieldValueData>) adapter.getSelectedData()) {
            selected.add(choice.getId());
        }
        return selected;
    }
}
