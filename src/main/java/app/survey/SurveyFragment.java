package app.survey;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belsatro.sdk.activity.content.BaseContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.util.view.survey.BelsatroSurveyView;

/**
 * The "survey" screen: shows the survey of intent_survey_id in a BelsatroSurveyView. A successful
 * submit closes the screen.
 */
public class SurveyFragment extends BaseContentFragment {

    private BelsatroSurveyView surveyView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        surveyView = new BelsatroSurveyView(inflater.getContext(), null);
        // The screen has its own close button, so the view's cancel button is not shown.
        surveyView.setCancelButtonVisible(false);
        surveyView.setSubmittingClosesActivity(true);
        rootView = surveyView;
        notifyViewCreated();
        return rootView;
    }

    @Override
    protected void updateContent(BelsatroScreenActivity activity, Bundle data) {
        surveyView.setSurveyKey(data.getString("intent_survey_id"));
        startContentPhase2();
    }
}
