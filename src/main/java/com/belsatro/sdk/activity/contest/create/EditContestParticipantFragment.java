/*
 * Shows a stored contest participant's image, title, story and video URL in a card and writes
 * edited title and story back to Realm. The participant key held in participantKey ties the steps
 * together: updateContent first saves pending edits under the old key, then reads the new key from
 * params and either clears the views or binds the record on the UI thread. saveChanges compares
 * the edit fields with the stored record in an async transaction, clears the synced flag when
 * something changed and dispatches event 45 on success. onDestroy also saves, so edits left in the
 * fields are written when the fragment is destroyed.
 */
package com.belsatro.sdk.activity.contest.create;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.cardview.widget.CardView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestParticipant;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import io.realm.Realm;

/**
 * A BelsatroScreen fragment component that allows editing existing contest participants.
 * This should only be included in an Activity implementing BelsatroScreenActivity and should disappear
 * when participant key is empty or cleared.
 */
public class EditContestParticipantFragment extends BelsatroContentFragment {

    private CardView cardView;
    private ImageView imageView;

    private EditText participantNameEdit;
    private EditText participantStoryEdit;
    private EditText participantVideoURLEdit;

    private String participantKey;

    /**
     * Treats null and "" as equal and otherwise uses equals, so isSame(null, "") is true while
     * isSame("a", null) is false.
     */
    private static boolean isSame(String s1, String s2) {
        // Consider null and empty() equal strings
        if (TextUtils.isEmpty(s1) && TextUtils.isEmpty(s2)) {
            return true;
        }

        return s1 != null && s1.equals(s2);
    }

    /**
     * Dispatched through eb only from the success callback of the transaction in saveChanges.
     */
    private void dispatchSaveDone() {
        eb.dispatchEvent(45);
    }

    /**
     * Binds the stored participant's data to the views, or hides them if it is missing.
     * @param realm
     */
    private void bindParticipant(Realm realm) {
        // A missing record leaves the key set but hides the card; a later saveChanges then finds
        // no record and writes nothing.
        BelsatroContestParticipant contestParticipant = BelsatroContestParticipant.getContestParticipant(realm, participantKey);
        if (contestParticipant == null) {
            hideAndClear();
            return;
        }

        // Update image preview with Participant data, handle images properly
        contestParticipant.getImageChooser().to(imageView);
        // The view height is adjusted only when the participant has an image.
        if (contestParticipant.getImage() != null) {
            // Update imageView height
            int width = imageView.getWidth();

            // A width of 0 means the view has not been laid out yet, so sizing waits for the first
            // global layout.
            if (width == 0) {
                imageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Removing the listener first makes the resize run once rather than on
                        // every later layout pass.
                        imageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        BelsatroUtil.image(imageView).setupViewHeight(1.0, imageView.getWidth(), null);
                    }
                });
            } else {
                BelsatroUtil.image(imageView).setupViewHeight(1.0, width, null);
            }
        }

        d("saving participant[%s]: %s", participantKey, contestParticipant.getTitle());

        participantNameEdit.setText(contestParticipant.getTitle());
        participantStoryEdit.setText(contestParticipant.getStory());

        // A participant with no video gets an empty field, so a URL from a previous participant
        // does not remain.
        if (contestParticipant.getVideo() != null) {
            participantVideoURLEdit.setText(contestParticipant.getVideo().getVideoUrl());
        } else {
            participantVideoURLEdit.setText("");
        }

        // The card is made visible only after every field has been filled.
        cardView.setVisibility(View.VISIBLE);
    }

    public String getParticipantKey() {
        return participantKey;
    }

    /**
     * Resets the views only; participantKey is left unchanged.
     */
    public void hideAndClear() {
        cardView.setVisibility(View.GONE);
        imageView.setImageBitmap(null);
        participantNameEdit.setText("");
        participantStoryEdit.setText("");
        participantVideoURLEdit.setText("");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.edit_contest_participant_fragment, container, false);

        cardView = view.findViewById(R.id.edit_contest_participant_card);
        imageView = view.findViewById(R.id.edit_contest_participant_image);

        participantNameEdit = view.findViewById(R.id.edit_contest_participant_title);
        participantStoryEdit = view.findViewById(R.id.edit_contest_participant_story);
        participantVideoURLEdit = view.findViewById(R.id.edit_contest_participant_video_url);

        updateContent();
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The views still hold the user's text at this point, so the last edits are captured
        // before the fragment goes away.
        saveChanges();
    }

    public void saveChanges() {
        // Capture the key now, the field may change before the async transaction runs
        String participantKey = this.participantKey;
        // A null key means no participant is bound, so there is nothing to save.
        if (participantKey == null) return;

        // Text is read from the views on the calling thread, before the transaction, and captured
        // as plain strings for the async lambda.
        String name = participantNameEdit.getText().toString();
        String story = participantStoryEdit.getText().toString();

        BelsatroRealmHelper
            .transaction(realm -> {
                BelsatroContestParticipant contestParticipant = BelsatroContestParticipant.getContestParticipant(realm, participantKey);
                if (contestParticipant == null) return;

                boolean isChanged = false;

                // Example: stored title null and edited name "" gives isSame true, so no write and
                // no change flag.
                if (!isSame(name, contestParticipant.getTitle())) {
                    contestParticipant.setTitle(name);
                    isChanged = true;
                }

                if (!isSame(story, contestParticipant.getStory())) {
                    contestParticipant.setStory(story);
                    isChanged = true;
                }

                // The synced flag becomes false when the title or story changed, and is left
                // as it was otherwise.
                if (isChanged) contestParticipant.setSynced(false);
                // Writes the possibly modified record back, whether or not anything changed.
                realm.copyToRealmOrUpdate(contestParticipant);
            })
            .onSuccess(() -> dispatchSaveDone())
            .runTransactionAsync();
    }

    /**
     * The order matters: saveChanges must run before participantKey is replaced, or pending edits
     * would be written to the new participant.
     */
    @Override
    protected void updateContent(BelsatroScreenActivity activity, Bundle params) {
        // Cache participant key and save any unstored changes
        saveChanges();

        participantKey = params.getString("intent_participant_key");

        if (TextUtils.isEmpty(participantKey)) {
            // Storing null rather than "" makes saveChanges skip saving until a real key arrives.
            participantKey = null; //make sure empty strings match
            hideAndClear();
        } else {
            // Binding runs on the UI thread because bindParticipant touches views.
            BelsatroRealmHelper
                .transaction(realm -> { bindParticipant(realm); })
                .runOnUiThread();
        }
    }
}
