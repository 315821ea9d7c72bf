/*
 * Renders a stored survey as a form of input fields and saves the user's answers. Loading reads
 * the survey for surveyKey from Realm asynchronously; bindSurvey then inflates one layout per
 * field and registers a FieldView per field id in fieldViews. Submitting collects each FieldView's
 * value and rejects the submit if a required field is empty. Otherwise it writes the answers to
 * Realm in an async transaction and then sends a SubmitSurveyRequest. Setting the key fires a
 * FetchSurveyRequest whose success and failure both reload from Realm, while closeOnSubmit and
 * submitted decide whether a submit closes the activity or only marks the button.
 */
package com.belsatro.sdk.util.view.survey;

import com.belsatro.sdk.R;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.BelsatroRealmString;
import com.belsatro.sdk.db.realm.model.survey.BelsatroSurveyData;
import com.belsatro.sdk.db.realm.model.survey.SurveyFieldAnswer;
import com.belsatro.sdk.db.realm.model.survey.SurveyFieldData;
import com.belsatro.sdk.service.analytics.BelsatroAnalytic;
import com.google.android.material.snackbar.Snackbar;

import io.realm.Realm;
import io.realm.RealmList;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import app.resources2.ResourceIds;
import app.resources2.StringRes;

import app.ui2.BaseActivity;

import app.request.ApiService;

import app.survey.request.FetchSurveyRequest;
import app.survey.request.SubmitSurveyRequest;

import app.log.Logger2;

import app.survey.binding.SurveyItemBinding;
import app.survey.binding.SurveyCheckboxFieldBinding;
import app.survey.binding.SurveyFieldBaseBinding;

import okhttp3.Response;

import util.StringUtils;

public class BelsatroSurveyView extends FrameLayout {

    /**
     * Handles submit taps. A survey already submitted in this view only shows the toast again,
     * unless submits close the activity.
     */
    private final View.OnClickListener submitListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (submitted && !closeOnSubmit) {
                showToast();
                return;
            }
            // True means the answers passed validation and the save was queued; the Realm write
            // may not have finished yet.
            boolean result = getSurveyResults();
            if (result && closeOnSubmit) {
                BelsatroAnalytic.create("survey").addTags("save").send();
                showToast();
                // Closing requires the context to be a BaseActivity. The back press ends the flow
                // and skips the button update below.
                BaseActivity context = (BaseActivity) getContext();
                if (context != null) {
                    context.onBackPressed();
                    return;
                }
            }
            // When the form stays open, the button switches to the submitted text and color, and
            // later taps take the toast-only path above.
            if (result) {
                submitButton.setText(R.string.surveySubmitted);
                submitButton.setBackgroundResource(R.color.surveySubmittedBackground);
                submitted = true;
            }
        }
    };

    private LinearLayout container;
    private Button cancelButton;
    private Button submitButton;
    private String surveyKey;
    /**
     * closeOnSubmit comes from setSubmittingClosesActivity; submitted becomes true after the first
     * successful submit that doesn't close the activity.
     */
    private boolean closeOnSubmit, submitted;
    /**
     * Keyed by field id and rebuilt on each bindSurvey; fields with unsupported input types never
     * enter it.
     */
    private final Map<String, FieldView> fieldViews = new HashMap<>();
    private View contentView;

    public BelsatroSurveyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflation comes before readAttributes, so the buttons and container exist when a
        // surveyKey attribute triggers setSurveyKey.
        inflateLayout(context);
        readAttributes(context, attrs);
    }

    private void showToast() {
        // Uses the application context, so the toast isn't tied to the activity that onBackPressed
        // may close right after.
        Toast.makeText(
                getContext().getApplicationContext(),
                R.string.surveySubmitted,
                Toast.LENGTH_SHORT
        ).show();
    }

    private boolean getSurveyResults() {
        // With no bound fields there is nothing to save, and the submit fails without a message.
        if (fieldViews.isEmpty()) {
            return false;
        }
        final Map<String, SurveyFieldAnswer> answers = new HashMap<>();
        // HashMap order is unspecified, so when several required fields are empty, which one
        // triggers the snackbar varies. In that case nothing is saved.
        for (String fieldId : fieldViews.keySet()) {
            FieldView fieldView = fieldViews.get(fieldId);
            if (fieldView == null) {
                continue;
            }
            Object value = fieldView.getValue();
            // Required means non-null and, for collections, non-empty; an empty string or false
            // still passes.
            if (fieldView.required && (value == null || value instanceof Collection && ((Collection) value).isEmpty())) {
                Snackbar.make(
                        BelsatroSurveyView.this,
                        getResources().getText(R.string.surveyRequiredFieldMissing),
                        Snackbar.LENGTH_LONG
                ).show();
                return false;
            }
            SurveyFieldAnswer answer = new SurveyFieldAnswer();
            answer.setFieldID(fieldId);
            // The value's runtime type picks the answer slot: String, Boolean, Number (stored as a
            // double) or Collection (each element cast to String). Any other type leaves only the
            // field id set.
            if (value instanceof String) {
                answer.setValueString((String) value);
            }
            else if (value instanceof Boolean) {
                answer.setValueBoolean((Boolean) value);
            }
            else if (value instanceof Number) {
                answer.setValueNumber(((Number) value).doubleValue());
            }
            else if (value instanceof Collection) {
                RealmList<BelsatroRealmString> values = new RealmList<>();
                for (Object string : (Collection) value) {
                    BelsatroRealmString realmString = new BelsatroRealmString();
                    realmString.setValue((String) string);
                    values.add(realmString);
                }
                answer.setValues(values);
            }
            answers.put(fieldId, answer);
            Logger2.logDebug("BelsatroSurveyView", "%s: %s", fieldView.getFieldId(), value);
        }
        // Saving runs as an async transaction. The submit event is sent only after the transaction
        // succeeds, so a failed write sends nothing.
        BelsatroRealmHelper.transaction(
                realm -> { saveAnswers(answers, realm); }
        ).onSuccess(
                this::sendSurveyEvent
        ).runTransactionAsync();
        return true;
    }

    private void inflateLayout(Context context) {
        LayoutInflater.from(context).inflate(R.layout.surveyView, this, true);
        contentView = findViewById(R.id.surveyContent);
        container = findViewById(R.id.surveyFieldContainer);
        cancelButton = findViewById(R.id.surveyCancelButton);
        submitButton = findViewById(R.id.surveySubmitButton);
        submitButton.setOnClickListener(submitListener);
        // Loading starts during construction. The result arrives asynchronously and is bound only
        // if a survey is stored for the key at read time.
        loadSurvey();
    }

    /// ------ Load survey ------

    private void loadSurvey() {
        BelsatroRealmHelper.read(
                this::readSurvey
        ).onResult(
                this::bindSurvey
        ).runTransactionAsync();
    }

    private void onSurveyBound(BelsatroSurveyData survey) {

    }

    /// ------ Save survey ------

    private void registerUploadListener(String surveyKey) {
        if (StringUtils.isNullOrEmpty(surveyKey)) {
            return;
        }
        // Both outcomes of this fetch reload from Realm, success through onUploadSucceeded and
        // error directly, so the form shows whatever is stored after the request.
        FetchSurveyRequest request = new FetchSurveyRequest(surveyKey) {

            @Override
            public void onSuccess2(int statusCode, Response response) {
                super.onSuccess2(statusCode, response);
                onUploadSucceeded();
            }

            @Override
            public void onError(int statusCode, Response response) {
                super.onError(statusCode, response);
                loadSurvey();
            }
        };
        ApiService.getInstance().execute(request);
    }

    private void saveAnswers(Map<String, SurveyFieldAnswer> answers, Realm realm) {
        // Runs inside the transaction opened by getSurveyResults; without a stored survey the
        // answers are dropped.
        BelsatroSurveyData survey = BelsatroSurveyData.getSurvey(realm, surveyKey);
        if (survey == null) {
            return;
        }
        RealmList<SurveyFieldData> fields = survey.getSurvey_fields();
        // Answers are matched to the survey's fields by id; answers whose id matches no field are
        // ignored.
        for (SurveyFieldData field : fields) {
            SurveyFieldAnswer answer = answers.get(field.getField_id());
            if (answer == null) {
                continue;
            }
            // copyToRealm makes the answer managed so it can be linked to the managed field.
            answer = realm.copyToRealm(answer);
            field.setAnswer(answer);
        }
        // bindSurvey uses this answer date to show the answered marker.
        survey.setMy_answer_date(new Date());
        realm.copyToRealmOrUpdate(survey);
    }

    private void sendSurveyEvent() {
        ApiService.getInstance().execute(new SubmitSurveyRequest(surveyKey));
    }

    private void onUploadSucceeded() {
        loadSurvey();
    }

    /// ------ Model manipulation ------

    private BelsatroSurveyData readSurvey(Realm realm) {
        BelsatroSurveyData survey = BelsatroSurveyData.getSurvey(realm, surveyKey);
        // copyFromRealm returns a detached copy, so the survey stays usable in the result callback
        // after the read closes.
        if (survey != null) {
            survey = realm.copyFromRealm(survey);
        }
        return survey;
    }

    /// ------ Field setup ------

    private void bindSurvey(BelsatroSurveyData survey) {
        if (survey == null) {
            return;
        }
        onSurveyBound(survey);
        // Binds the survey data to the content layout; if the binding is null, no fields are
        // built.
        SurveyItemBinding binding = (SurveyItemBinding) androidx.databinding.DataBindingUtil.bind(contentView);
        if (binding == null) {
            return;
        }
        binding.setSurveyData(survey);
        if (survey.getMy_answer_date() != null) {
            findViewById(R.id.surveyAnswered).setVisibility(VISIBLE);
        }

        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Clearing both the child views and fieldViews makes a reload replace the whole form
        // rather than append to it.
        container.removeAllViews();
        fieldViews.clear();

        for (SurveyFieldData field : survey.getSurvey_fields()) {
            View fieldView;
            // Five text-like input types share one layout; unknown types fall to default and
            // produce no view.
            switch (field.getInput_type()) {
                case "name":
                case "number":
                case "email":
                case "phone_number":
                case "text":
                    fieldView = inflater.inflate(R.layout.surveyFieldText, container, false);
                    container.addView(fieldView);
                    fieldViews.put(field.getField_id(), new SurveyTextField(fieldView, field));
                    break;
                case "select_multiple":
                    // A select_multiple with a max value of 1 becomes a single-choice spinner. Any
                    // other max uses the multi-select view, which casts the context to Activity.
                    if (field.getMax_value() == 1) {
                        fieldView = inflater.inflate(R.layout.surveyFieldSingleSelect, container, false);
                        container.addView(fieldView);
                        fieldViews.put(field.getField_id(), new SurveySpinnerField(fieldView, field));
                    } else {
                        fieldView = inflater.inflate(R.layout.surveyFieldMultiSelect, container, false);
                        container.addView(fieldView);
                        fieldViews.put(field.getField_id(), new SurveyMultiSelectField((Activity) getContext(), fieldView, field));
                    }
                    break;
                case "images":
                    fieldView = inflater.inflate(R.layout.surveyFieldImages, container, false);
                    container.addView(fieldView);
                    fieldViews.put(field.getField_id(), new SurveyImageField((Activity) getContext(), fieldView, field));
                    break;
                case "slider":
                    fieldView = inflater.inflate(R.layout.surveyFieldSlider, container, false);
                    container.addView(fieldView);
                    fieldViews.put(field.getField_id(), new SurveySeekBarField(fieldView, field));
                    break;
                case "toggle":
                    fieldView = inflater.inflate(R.layout.surveyFieldToggle, container, false);
                    // Toggle and checkbox layouts receive the field data through data binding;
                    // CheckFieldView then restores the saved answer.
                    SurveyFieldBaseBinding itemBinding = (SurveyFieldBaseBinding) androidx.databinding.DataBindingUtil.bind(fieldView);
                    if (itemBinding != null) {
                        itemBinding.setSurveyField(field);
                    }
                    container.addView(fieldView);
                    fieldViews.put(field.getField_id(), new CheckFieldView(fieldView, field));
                    break;
                case "checkbox":
                    fieldView = inflater.inflate(R.layout.surveyFieldCheckbox, container, false);
                    final CheckBox checkBox = fieldView.findViewById(R.id.surveyFieldCheckbox);
                    // The whole row toggles the checkbox, not just the box itself.
                    fieldView.findViewById(R.id.surveyFieldCheckboxRow).setOnClickListener(button -> toggleCheckbox(checkBox, button));
                    SurveyCheckboxFieldBinding checkBinding = (SurveyCheckboxFieldBinding) androidx.databinding.DataBindingUtil.bind(fieldView);
                    if (checkBinding != null) {
                        checkBinding.setFieldData(field);
                    }
                    container.addView(fieldView);
                    fieldViews.put(field.getField_id(), new CheckFieldView(fieldView, field));
                    break;
                default:
                    break;
            }
        }
    }

    private static void toggleCheckbox(CheckBox checkBox, View parent) {
        checkBox.setChecked(!checkBox.isChecked());
    }

    /// ------ Setter/getter ------

    public void setCancelButtonVisible(boolean visible) {
        cancelButton.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setSubmittingClosesActivity(boolean enabled) {
        closeOnSubmit = enabled;
    }

    public void setSurveyKey(String surveyKey) {
        // The key is stored before the listener is registered, so the reload triggered by the
        // fetch reads the new key.
        this.surveyKey = surveyKey;
        registerUploadListener(surveyKey);
    }

    public String getSurveyKey() {
        return surveyKey;
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        if (attrs == null) {
            return;
        }
        TypedArray styleArray = null;
        try {
            // Only the surveyKey attribute is read. The finally block recycles the TypedArray even
            // on the early return.
            styleArray = context.obtainStyledAttributes(attrs, R.styleable.surveyView);
            if (styleArray == null) {
                return;
            }
            int attrsLength = styleArray.getIndexCount();
            for (int attrIndex = 0; attrIndex < attrsLength; attrIndex++) {
                int attrId = styleArray.getIndex(attrIndex);
                if (attrId == R.styleable.surveyView_surveyKey) {
                    setSurveyKey(styleArray.getString(attrId));
                }
            }
        }
        finally {
            if (styleArray != null) {
                styleArray.recycle();
            }
        }
    }
}
