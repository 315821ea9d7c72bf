/*
 * Shows a contest participant loaded from Realm as a card of edit fields and writes title and
 * story edits back. updateContent first saves the current participant, then stores the new key and
 * loads a detached copy asynchronously. showParticipant then fills the fields, or clears them when
 * no participant is found. saveEdits also runs on pause; it compares the texts with the stored
 * ones in a Realm transaction and sends a backend update only when something changed. The image
 * height is set from the image width, either directly or through ImageLayoutListener after layout.
 */
package app.contest.ui;

import com.belsatro.sdk.R;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.cardview.widget.CardView;

import app.resources2.ResourceIds;

import com.belsatro.sdk.activity.content.BaseContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestParticipant;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import contest.UpdateContestParticipantRequest;

import io.realm.Realm;

import util.StringUtils;

/**
 * Edits a participant's title and story. Edits are written back to Realm, and changed ones sent to
 * the backend, on pause and before another participant is loaded.
 */
public class ContestParticipantEditFragment extends BaseContentFragment {

    private CardView mCardView;
    private ImageView mImageView;
    private EditText mTitleInput;
    private EditText mStoryInput;
    private EditText mVideoUrlInput;

    /**
     * This is the key of the participant being shown. It is null when none is shown, and then
     * saveEdits does nothing.
     */
    private String mParticipantKey;

    /**
     * Lets ImageLayoutListener reach the image view so it can size it after layout.
     */
    ImageView getImageView() {
        return mImageView;
    }

    // Null and empty texts count as the same.
    private static boolean isSameText(String current, String other) {
        boolean currentEmpty = StringUtils.isNullOrEmpty(current);
        if (currentEmpty && StringUtils.isNullOrEmpty(other)) {
            return true;
        }

        // Otherwise the contents must be equal. For example, current null and other "x" give
        // false, because other is not empty and current is null.
        return current != null && current.equals(other);
    }

    /**
     * Runs inside the transaction. It returns false when no participant has the key; otherwise it
     * returns whether the title or story differed and was overwritten.
     */
    private static Boolean updateParticipant(String participantKey, String title, String story, Realm realm) {
        BelsatroContestParticipant participant = BelsatroContestParticipant.getContestParticipant(realm, participantKey);
        if (participant == null) {
            return false;
        }

        boolean dirty = false;
        if (!isSameText(title, participant.getTitle())) {
            participant.setTitle(title);
            dirty = true;
        }

        if (!isSameText(story, participant.getStory())) {
            participant.setStory(story);
            dirty = true;
        }

        // Local changes mark the participant as not synced.
        if (dirty) {
            participant.setSynced(false);
        }

        // The participant is written back even when nothing changed.
        realm.copyToRealmOrUpdate(participant);
        return dirty;
    }

    /** Changed texts go to the backend, as the upload screen sends a participant's edits. */
    private void onSaveSucceeded(String participantKey, String title, String story, Boolean dirty) {
        // dirty is a Boolean, so calling equals on TRUE also handles a null result.
        if (Boolean.TRUE.equals(dirty)) {
            dataManager.execute(new UpdateContestParticipantRequest(participantKey, title, story));
        }
        eventBus.sendWhat(45);
    }

    private BelsatroContestParticipant loadParticipantCopy(Realm realm) {
        BelsatroContestParticipant cachedParticipant = BelsatroContestParticipant.getContestParticipant(realm, mParticipantKey);
        // copyFromRealm gives an unmanaged copy whose fields stay readable outside the Realm that
        // loaded it. A missing key yields null.
        return cachedParticipant != null ? realm.copyFromRealm(cachedParticipant) : cachedParticipant;
    }

    private void showParticipant(BelsatroContestParticipant result) {
        // A key with no stored participant empties the form.
        if (result == null) {
            clearFields();
            return;
        }

        result.getImageChooser().loadInto(mImageView);
        if (result.getImage() != null) {
            int imageViewWidth = mImageView.getWidth();
            if (imageViewWidth == 0) {
                // Width is not known before layout, so size the view once it is laid out.
                mImageView.getViewTreeObserver().addOnGlobalLayoutListener(new ImageLayoutListener(this));
            } else {
                BelsatroUtil.image(mImageView).setupViewHeight(1.0, imageViewWidth, null);
            }
        }

        logVerbose("updating participant[%s]: %s", mParticipantKey, result.getTitle());
        mTitleInput.setText(result.getTitle());
        mStoryInput.setText(result.getStory());
        // Without a video the URL field is cleared, so a previous participant's URL does not stay
        // on screen.
        if (result.getVideo() != null) {
            mVideoUrlInput.setText(result.getVideo().getVideoUrl());
        } else {
            mVideoUrlInput.setText("");
        }

        mCardView.setVisibility(View.VISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.participantEditLayout, container, false);

        mCardView = (CardView) rootView.findViewById(R.id.participantCard);
        mImageView = (ImageView) rootView.findViewById(R.id.participantImage);
        mTitleInput = (EditText) rootView.findViewById(R.id.participantTitle);
        mStoryInput = (EditText) rootView.findViewById(R.id.participantStory);
        mVideoUrlInput = (EditText) rootView.findViewById(R.id.participantVideoUrl);

        notifyViewCreated();

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saving on pause keeps the edits when the screen leaves the foreground.
        saveEdits();
    }

    @Override
    protected void updateContent(BelsatroScreenActivity activity, Bundle arguments) {
        // Edits must be saved under the old key before mParticipantKey is replaced. Otherwise the
        // old texts would be written to the new participant.
        saveEdits();

        mParticipantKey = arguments.getString("intent_participant_key");

        // An empty key is stored as null, so later saves are skipped.
        if (TextUtils.isEmpty(mParticipantKey)) {
            mParticipantKey = null;
            clearFields();
            return;
        }

        BelsatroRealmHelper.read(this::loadParticipantCopy)
                .onResult(this::showParticipant)
                .runTransactionAsync();
    }

    public void clearFields() {
        mCardView.setVisibility(View.GONE);
        mImageView.setImageBitmap(null);

        mTitleInput.setText("");
        mStoryInput.setText("");
        mVideoUrlInput.setText("");
    }

    public void saveEdits() {
        // The key and texts are captured now, because the transaction and its result run
        // asynchronously, after the fields may have changed.
        String key = mParticipantKey;
        if (key == null) {
            return;
        }

        String title = mTitleInput.getText().toString();
        String story = mStoryInput.getText().toString();

        BelsatroRealmHelper.transaction(realm -> {
                    return updateParticipant(key, title, story, realm);
                })
                .onResult(dirty -> onSaveSucceeded(key, title, story, dirty))
                .runTransactionAsync();
    }


}
