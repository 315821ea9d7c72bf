/*
 * Shows a free-text or date survey field and returns the entry as a string, a number or a Unix
 * timestamp. Date types ("birthday" and "date") make the input a click target that opens a date
 * picker, preset from a saved answer or the profile birthday. Other types check the regex and the
 * required rule as the user types. When there is no answer, a text field can be filled
 * asynchronously from the profile. getValue checks the input again and sets the error on the view,
 * returning null when the input is rejected.
 */
package com.belsatro.sdk.util.view.survey;

import com.belsatro.sdk.R;
import android.app.DatePickerDialog;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;

import app.core.BelsatroSettings;

import app.log.Logger2;

import app.resources2.StringRes;

import app.survey.binding.SurveyTextFieldBinding;

import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.survey.SurveyFieldAnswer;
import com.belsatro.sdk.db.realm.model.survey.SurveyFieldData;
import com.belsatro.sdk.db.realm.model.user.BelsatroMyProfile;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import io.realm.Realm;

import java.util.Calendar;
import java.util.Date;

import util.ProfileConstants;
import util.StringUtils;

class SurveyTextField extends FieldView {

    final EditText editText;
    /**
     * An empty regex from the field is stored as null, so checks can test for null first.
     */
    final String regex;
    final String regexError;
    /**
     * The fallback date for the picker: it is created as now and changed to the profile birthday
     * if one loads.
     */
    private final Calendar calendar = Calendar.getInstance();
    /**
     * Stays null until a date is picked or restored; while it is non-null, getValue returns a
     * timestamp and ignores the text.
     */
    private Calendar selectedDate;

    SurveyTextField(View view, SurveyFieldData field) {
        super(view, field);
        Logger2.logDebug(typeName, "field[%s] isIs_required[%s] type[%s]", field.getField_id(), field.isIs_required(), field.getInput_type());

        SurveyTextFieldBinding fieldData = androidx.databinding.DataBindingUtil.bind(view);
        if (fieldData != null) {
            fieldData.setFieldData(field);
        }

        editText = view.findViewById(R.id.surveyTextInput);
        if (!TextUtils.isEmpty(field.getRegex())) {
            regex = field.getRegex();
        } else {
            regex = null;
        }
        regexError = field.getRegex_error_text();

        String inputType = field.getInput_type();
        SurveyFieldAnswer answer = field.getAnswer();
        if (isDateType(inputType)) {
            editText.setOnClickListener(this::showDatePicker);
            // Making the field non-focusable stops keyboard entry, so dates can only come from the
            // picker.
            editText.setFocusable(false);
            editText.setClickable(true);
            //Only preset the date picker from the profile birthday when there is no answered value
            if (answer == null || StringUtils.isNullOrEmpty(answer.getValueString())) {
                loadBirthday();
            }
        } else {
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // A regex mismatch takes priority over the required check, so only one error
                    // shows at a time.
                    if (regex != null && !TextUtils.isEmpty(regex) && !BelsatroUtil.text().isRegexValid(regex, s.toString())) {
                        editText.setError(regexError);
                    } else {
                        if (required && TextUtils.isEmpty(s)) {
                            editText.setError(editText.getResources().getString(R.string.surveyFieldRequired));
                        } else {
                            editText.setError(null);
                        }
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        }

        if (answer != null) {
            String value = answer.getValueString();
            double valueNumber = answer.getValueNumber();
            // A date answer is restored only when its stored number is positive; the text then
            // shows the formatted date and not the stored string.
            if (isDateType(inputType) && valueNumber > 0) {
                Date date = BelsatroUtil.time().parseUnixTimestamp(valueNumber);
                selectedDate = Calendar.getInstance();
                selectedDate.setTime(date);
                value = BelsatroUtil.time().formatUiBirthday(date);
            }

            editText.setText(value);
        } else if (!TextUtils.isEmpty(field.getAutoFillProfileField())) {
            BelsatroRealmHelper.read(SurveyTextField::readAutoFillProfile)
                    .onResult(profile -> fillFromProfile(field, profile))
                    .runTransactionAsync();
        }
    }

    private void loadBirthday() {
        BelsatroRealmHelper.read(SurveyTextField::readMyProfile)
                .onResult(this::applyBirthday)
                .runTransactionAsync();
    }

    private boolean isDateType(String inputType) {
        return "birthday".equals(inputType) || "date".equals(inputType);
    }

    private static BelsatroMyProfile readMyProfile(Realm realm) {
        return BelsatroSettings.getDataStore().loadMyProfile(realm);
    }

    /**
     * Only the picker's fallback calendar is changed; the visible text is left empty until the
     * user picks a date.
     */
    private void applyBirthday(BelsatroMyProfile myProfile) {
        if (myProfile == null) {
            return;
        }

        Date birthDay = myProfile.getBirthDay();
        if (birthDay != null) {
            calendar.setTime(birthDay);
        }
    }

    private static BelsatroMyProfile readAutoFillProfile(Realm realm) {
        return BelsatroSettings.getDataStore().loadMyProfile(realm);
    }

    private void fillFromProfile(SurveyFieldData field, BelsatroMyProfile myProfile) {
        if (myProfile == null) {
            return;
        }

        String autoField = field.getAutoFillProfileField();
        switch (autoField) {
            case "phone":
                String phone_prefix = myProfile.getPhonePrefix();
                String phone_number = myProfile.getPhoneNumber();
                // The phone is filled only when both parts are present; prefix "+44" and number
                // "7000" give "+447000".
                if (!TextUtils.isEmpty(phone_prefix) && !TextUtils.isEmpty(phone_number)) {
                    editText.setText(String.format("%s%s", phone_prefix, phone_number));
                }
                break;
            case "full_name":
                editText.setText(myProfile.getFullName());
                break;
            case "gender":
                ProfileConstants.Gender gender = ProfileConstants.Gender.fromValue(myProfile.getGender());
                if (gender != null) {
                    // The text is set from a string resource id, not from the raw gender value.
                    editText.setText(gender.labelRes);
                }
                break;
            // Autofill keys other than these four cases leave the field empty.
            case "email":
                editText.setText(myProfile.getEmail());
                break;
        }
    }

    private void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        selectedDate = Calendar.getInstance();
        // DatePicker months are zero-based, matching Calendar; the current time of day from
        // getInstance is kept on the picked date.
        selectedDate.set(year, monthOfYear, dayOfMonth);
        editText.setText(BelsatroUtil.time().formatUiBirthday(selectedDate.getTime()));
    }

    private void showDatePicker(View v) {
        // The picker opens on the chosen date if there is one, otherwise on the birthday or today.
        Calendar cal = calendar;
        if (selectedDate != null) {
            cal = selectedDate;
        }

        DatePickerDialog datePickerDialog = new DatePickerDialog(v.getContext(), (datePicker, i, i1, i2) -> this.onDateSet(datePicker, i, i1, i2), cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        // The maximum is now, so dates in the future cannot be picked.
        datePickerDialog.getDatePicker().setMaxDate(BelsatroUtil.time().getMsNow());
        datePickerDialog.show();
    }

    @Override
    Object getValue() {
        if (selectedDate != null) {
            return BelsatroUtil.time().getUnixTimestamp(selectedDate.getTime());
        } else {
            String text = editText.getText().toString();
            // Validation runs only for required fields, so a non-required field returns its text
            // even when it does not match the regex.
            if (required) {
                if (regex != null && !TextUtils.isEmpty(regex) && !BelsatroUtil.text().isRegexValid(regex, text)) {
                    editText.setError(regexError);
                    return null;
                } else if (TextUtils.isEmpty(text)) {
                    editText.setError(editText.getResources().getString(R.string.surveyFieldRequired));
                    return null;
                }
            }
            editText.setError(null);
            // Only an input type exactly equal to TYPE_CLASS_NUMBER returns a number; types with
            // other flags fall through to text.
            if (editText.getInputType() == InputType.TYPE_CLASS_NUMBER) {
                double number = 0;
                try {
                    // Unparsable or empty text is logged and returns 0.0, so a number field never
                    // returns null here.
                    number = Double.parseDouble(text);
                } catch (NumberFormatException e) {
                    Logger2.logInfoThrowable(e, typeName, "Error getting number value from survey answer");
                }
                return number;
            }
            return text;
        }
    }
}
