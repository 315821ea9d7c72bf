/*
 * Shows one contest as a vertical list: a header card with image, title, HTML description and
 * voter count, followed by one row per participant. onCreateView builds the header and a reusable
 * progress bar and installs both in ContestParticipantAdapter. It also opens a realtime connection
 * when the arguments carry a contest key. updateContent shows the progress row and starts a
 * ContestDataLoader; its callback repaints the header and refills the participant rows, while its
 * error listener only hides the progress row. The adapter must exist before updateContent or
 * either callback runs, because each of them uses it directly.
 */
package app.contest3;

import com.belsatro.sdk.R;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.activity.content.BaseContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestParticipant;
import com.belsatro.sdk.service.firebase.ContestFirebaseConnection;
import com.belsatro.sdk.service.image.ImageLoader;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.view.contest.skin.ContestDataLoader;
import com.belsatro.sdk.util.view.image.BelsatroModifiableImageView;

import java.util.List;
import java.util.concurrent.TimeUnit;

import contest.request.FetchParticipantsRequest;

import app.resources2.ResourceIds;

import util.StringUtils;

public class ContestFragment extends BaseContentFragment {

    private BelsatroModifiableImageView imageView;
    private TextView titleView;
    private TextView descriptionView;
    private View votesContainer;
    private TextView voterCountView;
    private AppCompatImageView shareIcon;

    private ProgressBar progressBar;
    private CardView cardView;

    private ContestParticipantAdapter participantAdapter;

    private void resetContent() {

    }

    /**
     * Returns null when the fragment has no arguments bundle. onCreateView treats null and empty
     * alike, while updateContent passes the value to the loader as it is.
     */
    private String getContestKey() {
        Bundle args = getArguments();
        if (args == null) {
            return null;
        }
        return args.getString("intent_contest_key");
    }

    /**
     * The error code and message are not shown. Failure only removes the progress row and
     * refreshes the list, so the header and rows from any earlier load stay on screen.
     */
    private void onLoadError(int errorResId, String message) {
        // Failed to load the contest
        setLoading(false);
        participantAdapter.notifyDataSetChanged();
        onLoadFinished();
    }

    /**
     * Participant rows are cleared and rebuilt on every delivery. The contest is handed to the
     * adapter before rows are appended, so every row binds against the current contest.
     */
    private void onContestLoaded(BelsatroContestData contest, List<BelsatroContestParticipant> participants) {
        resetContent();

        bindContest(contest);

        participantAdapter.clearData();
        participantAdapter.setContest(contest);

        if (participants != null) {
            for (int i = 0; i < participants.size(); i++) {
                BelsatroContestParticipant participant = participants.get(i);
                if (participant == null) {
                    continue;
                }
                // Each row is identified by the hashCode of its participant key; null entries in
                // the list are skipped just above.
                participantAdapter.appendData(participant.getParticipant_key().hashCode(), participant);
            }
        }
        logVerbose("Participants updated");

        // The progress row is dropped only after the new rows are in place, and one notify then
        // redraws the whole list.
        setLoading(false);
        participantAdapter.notifyDataSetChanged();
    }

    private void bindContest(BelsatroContestData contest) {
        Context context = getContext();
        if (context == null || contest == null) {
            return;
        }

        // The card background falls back to the contestPrimary resource when the contest has no
        // primary colour string. The text colour then comes from the style's text_color if it is
        // set, otherwise from a contrast colour computed against that background, so header text
        // is tinted to match whatever card colour was chosen.
        int primaryColor = ContextCompat.getColor(context, R.color.contestPrimary);
        if (!TextUtils.isEmpty(contest.getPrimary_color())) {
            primaryColor = BelsatroUtil.color().hexToColor(contest.getPrimary_color());
        }
        cardView.setCardBackgroundColor(primaryColor);
        BelsatroStyle style = contest.getStyle();
        Integer textColor = style == null ? null :
        StringUtils.isNullOrEmpty(style.getText_color()) ? null : BelsatroUtil.color().hexToColor( style.getText_color());
        if (textColor == null) {
            textColor = BelsatroUtil.color().getContrastColor(primaryColor);
        }

        // Without an image, any pending load into the view is cancelled and its bitmap cleared
        // before it is hidden.
        if(contest.getImage() != null){
            imageView.setVisibility(View.VISIBLE);
            contest.getImageChooser().loadInto(imageView);
        } else {
            ImageLoader.cancel(imageView);
            imageView.setImageBitmap(null);
            imageView.setVisibility(View.GONE);
        }


        // An empty or null description hides the description view entirely instead of leaving a
        // blank gap.
        String contestText = contest.getText();
        boolean hasText = !TextUtils.isEmpty(contestText);
        BelsatroUtil.text(descriptionView)
                .html(contestText)
                .textColor(textColor)
                .setVisibility(hasText ? View.VISIBLE : View.GONE);

        BelsatroUtil.text(voterCountView).textColor(textColor);
        BelsatroUtil.image(shareIcon).changeIconTint(textColor);
        BelsatroUtil.text(titleView).html(contest.getTitle()).textColor(textColor);
        // The title, voter count and share icon all take the same computed text colour; the whole
        // votes block is hidden when the contest says votes are hidden.
        votesContainer.setVisibility(contest.isVotesHidden() ? View.GONE : View.VISIBLE);
        // The count is cast to int only to choose the plural form, so for example 1 and 5 voters
        // can get different words from the voters plurals resource.
        voterCountView.setText( contest.getUnique_voter_count() + " " + context.getResources().getQuantityString(R.plurals.voters,(int)contest.getUnique_voter_count()));
    }
    private void onLoadFinished() {
        // No-op
    }

    /**
     * The progress bar is always removed first, so repeated calls never add a second copy. When
     * loading, it is re-added at the current entry count, after the header and any rows present.
     */
    private void setLoading(boolean loading) {
        participantAdapter.removeView(progressBar);
        if (loading) {
            final int progressPosition = participantAdapter.getEntryCount();
            participantAdapter.insertFullWidthViewAt(progressPosition, progressBar);
            progressBar.setVisibility(View.VISIBLE);
        }
        participantAdapter.notifyDataSetChanged();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The header is inflated without a parent because it becomes a full-width row inside the
        // RecyclerView, not part of the fragment layout.
        rootView = inflater.inflate(R.layout.fragmentContest, container, false);
        View headerView = inflater.inflate(R.layout.contestFragmentHeader, null, false);
        this.cardView = headerView.findViewById(R.id.contestHeaderCard);
        this.imageView = headerView.findViewById(R.id.contestHeaderImage);
        this.titleView = headerView.findViewById(R.id.contestHeaderTitle);
        this.descriptionView = headerView.findViewById(R.id.contestHeaderDescription);
        this.votesContainer = headerView.findViewById(R.id.contestHeaderVotes);
        this.shareIcon = headerView.findViewById(R.id.contestHeaderIcon);
        this.voterCountView = headerView.findViewById(R.id.contestHeaderVoterCount);


        this.imageView.setImageModifiers(2);
        // The progress bar is created once and reused; setLoading moves it in and out of the
        // adapter. It fills the width at 100 dp high with 16 dp padding.
        this.progressBar = new ProgressBar(getContext());
        int paddingPx = BelsatroUtil.view().dpToPx(16f);
        BelsatroUtil.view(progressBar).setPadding(paddingPx);
        RecyclerView.LayoutParams layoutParams =
                new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, BelsatroUtil.view().dpToPx(100f));
        progressBar.setLayoutParams(layoutParams);

        RecyclerView recyclerView = (RecyclerView) findViewById2(R.id.contestRecyclerView);

        // The header is appended before any participant is added, so it stays at the top of the
        // list.
        participantAdapter = new ContestParticipantAdapter();
        participantAdapter.appendFullWidthView(headerView);

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(participantAdapter);

        notifyViewCreated();

        // The realtime connection starts only for a non-empty contest key.
        String contestKey = getContestKey();
        if (!StringUtils.isNullOrEmpty(contestKey)) {
            ContestFirebaseConnection.create(contestKey).startConnection2(this);
        }

        return rootView;
    }

    @Override
    protected void updateContent(BelsatroScreenActivity screenActivity, Bundle bundle) {
        // The progress row is shown before the load starts; both the success callback and the
        // error listener remove it again.
        setLoading(true);

        String contestKey = getContestKey();
        // Results may be cached for four hours (4 × 3,600,000 = 14,400,000 ms), and participants
        // are ordered by running number.
        new ContestDataLoader.Builder()
                .setContestKey(contestKey)
                .setCacheTime(TimeUnit.HOURS.toMillis(4))
                .setResultHandler(FetchParticipantsRequest.SortOrder.RUNNING_NUMBER)
                .realtime()
                .setCacheable(true)
                .loadParticipants()
                .build()
                .setCallback((c, p) -> onContestLoaded(c, p))
                .setErrorListener((e, m) -> onLoadError(e, m))
                .load();
    }
}
