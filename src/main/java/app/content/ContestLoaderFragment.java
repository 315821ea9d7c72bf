package app.content;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.net.HttpURLConnection;

import app.resources2.CacheHelpers;

import com.belsatro.sdk.activity.content.BaseContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestParticipant;

/**
 * Opens a participant known only by its key (participant links carry no contest key): loads the
 * participant, then opens its participant screen with the contest key and closes itself.
 */
public class ContestLoaderFragment extends BaseContentFragment {

    private boolean opened = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = new View(inflater.getContext());
        notifyViewCreated();
        return rootView;
    }

    @Override
    protected void updateContent(BelsatroScreenActivity activity, Bundle data) {
        startLoadingPhase2();

        String participantKey = data.getString("intent_participant_key");
        CacheHelpers.participantLoader(participantKey)
                .setDataListener(result -> onParticipantLoaded((BelsatroContestParticipant) result))
                .setErrorListener((errorCode, message) -> onLoadError(errorCode))
                .refresh();
    }

    private void onParticipantLoaded(BelsatroContestParticipant participant) {
        Activity activity = getActivity();
        // A late result after the screen closed is ignored, and the participant is opened once.
        if (activity == null || opened) {
            return;
        }
        if (participant == null) {
            onLoadError(HttpURLConnection.HTTP_NOT_FOUND);
            return;
        }
        opened = true;

        new BelsatroContentClickListener()
                .setActivity(activity)
                .applyParticipant(participant)
                .openContent();

        finishHost();
    }

    private void onLoadError(int errorCode) {
        if (getContext() == null) {
            return;
        }
        checkConnectionAndRetry(errorCode);
    }
}
