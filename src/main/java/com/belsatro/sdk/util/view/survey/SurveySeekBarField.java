/*
 * Shows a numeric survey answer as a seek bar with a text label that mirrors the current progress.
 * The saved answer sets the initial progress, and getValue returns the progress as it stands.
 */
package com.belsatro.sdk.util.view.survey;

import com.belsatro.sdk.R;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;


import app.survey.binding.SurveySliderFieldBinding;

import com.belsatro.sdk.db.realm.model.survey.SurveyFieldAnswer;
import com.belsatro.sdk.db.realm.model.survey.SurveyFieldData;

class SurveySeekBarField extends FieldView {

    final TextView valueText;
    final SeekBar seekBar;

    SurveySeekBarField(View view, SurveyFieldData field) {
        super(view, field);

        SurveySliderFieldBinding sliderBinding = androidx.databinding.DataBindingUtil.bind(view);
        if (sliderBinding != null) {
            sliderBinding.setFieldData(field);
        }

        valueText = view.findViewById(R.id.surveySliderValue);
        seekBar = view.findViewById(R.id.surveySlider);
        seekBar.setOnSeekBarChangeListener(progressListener);
        // The label is set before any answer is applied, so it shows the layout's default progress
        // when no answer exists.
        valueText.setText(String.valueOf(seekBar.getProgress()));

        SurveyFieldAnswer answer = field.getAnswer();
        if (answer != null) {
            // The stored number is truncated to an int, so 7.9 becomes 7; if progress changes, the
            // listener updates the label.
            seekBar.setProgress((int) answer.getValueNumber());
        }
    }

    @Override
    Integer getValue() {
        return seekBar.getProgress();
    }

    private final SeekBar.OnSeekBarChangeListener progressListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Every progress change, whether from the user or from code, is written to the label.
            valueText.setText(String.valueOf(progress));
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

}
