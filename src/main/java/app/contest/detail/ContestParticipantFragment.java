/*
 * Shows one contest participant as a detail card with title, number, vote count, percentage, vote,
 * undo-vote, shop and share controls. onCreateView binds the views and click handlers, and
 * setParticipant stores the contest and participant; both call notifyViewCreated. updateContent
 * renders only once both data objects are set: it asks VoteService.checkCanVote and draws
 * everything in updateVoteViews with the answer. A shop click opens shop content and keeps a
 * ParticipantStarNotifier, which onResume shows once and then clears.
 */
package app.contest.detail;

import com.belsatro.sdk.R;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import app.content.BelsatroContentClickListener;
import app.contest2.VoteService;
import app.core.BelsatroSettings;
import app.resources2.ResourceIds;
import app.resources2.StringRes;
import app.shop2.ParticipantStarNotifier;

import com.belsatro.sdk.activity.content.BaseContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.db.realm.model.app.BelsatroNavigationData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestParticipant;
import com.belsatro.sdk.db.realm.model.contest.MyVotes;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.view.contest.BelsatroVoteButton;

import contest.request.FetchParticipantsRequest;

public class ContestParticipantFragment extends BaseContentFragment {

    /**
     * Shared VoteService instance, used here only by the undo-vote click.
     */
    private final VoteService voteHelper = VoteService.getInstance();

    private BelsatroContestData contestData;
    private BelsatroContestParticipant participant;
    /**
     * Zero-based list index; it only serves as the displayed number when the participant has no
     * number string.
     */
    private int position;
    private TextView titleText;
    private TextView numberText;
    private TextView voteCountText;
    private TextView percentageText;
    private View divider;
    private ImageView participantImage;
    private Button shopButton;
    private ImageButton shareButton;
    private BelsatroVoteButton voteButton;
    /**
     * Pending star notifier set by openShop and consumed by the next onResume; null when nothing
     * is pending.
     */
    private ParticipantStarNotifier shopRequest;
    private CardView removeVoteCard;
    private ImageButton removeVoteButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Also stored in the base class field rootView.
        View root = rootView = inflater.inflate(R.layout.fragment_participant_detail_item, container, false);
        voteButton = root.findViewById(R.id.fr_participants_item_votes_btn);
        removeVoteCard = root.findViewById(R.id.fr_participants_item_undo_vote_card);
        removeVoteButton = root.findViewById(R.id.fr_participants_item_undo_vote);
        numberText = root.findViewById(R.id.fr_participants_item_number);
        titleText = root.findViewById(R.id.fr_participants_item_title);
        percentageText = root.findViewById(R.id.fr_participants_item_percentage);
        divider = root.findViewById(R.id.fr_participants_item_divider);
        voteCountText = root.findViewById(R.id.fr_participants_item_votes_count);
        participantImage = root.findViewById(R.id.fr_participants_item_image);
        shopButton = root.findViewById(R.id.fr_participants_item_shop_btn);
        shareButton = root.findViewById(R.id.fr_participants_item_item_share_btn);

        removeVoteButton.setOnClickListener(this::onRemoveVoteClicked);
        // The vote button shows no count of its own because voteCountText shows it.
        voteButton.setVoteCountVisible(false);
        shopButton.setOnClickListener(this::onShopClicked);

        // Called here and in setParticipant, so rendering can happen whichever of views or data
        // arrives last.
        notifyViewCreated();
        return root;
    }

    /**
     * Does nothing until setParticipant has supplied both objects; the undo goes through castVote
     * with the contest and participant keys.
     */
    private void onRemoveVoteClicked(View v) {
        if (contestData != null && participant != null) {
            voteHelper.castVote(contestData.getContest_key(), participant.getParticipant_key());
        }
    }

    private void onShopClicked(View view) {
        openShop();
    }

    /**
     * A null share hides the button and leaves its old listener in place. Otherwise it uses the
     * share's listener, and its icon when present or the default share drawable when not.
     */
    private void showShareButton(BelsatroNavigationData share) {
        shareButton.setVisibility(share != null ? View.VISIBLE : View.GONE);
        if (share == null) return;

        shareButton.setOnClickListener(share.getOnBelsatroClickListener());
        if (share.getIcon() == null)
            shareButton.setImageResource(R.drawable.ic_share);
        else
            share.getIcon().getImageChooser().loadInto(shareButton);
    }

    /**
     * canVote may be null, which counts as false: the vote button becomes INVISIBLE, so it still
     * takes its layout space.
     */
    private void updateVoteViews(Boolean canVote) {
        MyVotes myVotes = participant.getMy_votes();
        int freeCount = 0, starCount = 0;
        if (myVotes != null) {
            freeCount = myVotes.getFree_count();
            starCount = myVotes.getStar_count();
        }

        int maxStarVotesPerParticipant = contestData.getMaxStarVotesPerParticipant();
        int maxStarVotesInContest = contestData.getMaxStarVotesInContest();

        // A positive contest-wide cap takes precedence. For example, a cap of 10 with 7 used
        // leaves 3. With a cap of 0 or less, the per-participant cap minus this participant's star
        // votes is used, so 5 minus 5 leaves 0.
        int remainingStarVotes;
        if (maxStarVotesInContest > 0) {
            remainingStarVotes = maxStarVotesInContest - contestData.getMyUsedStarVoteCount();
        } else {
            remainingStarVotes = maxStarVotesPerParticipant - starCount;
        }
        boolean hideVotes = contestData.isVotesHidden();

        //Vote image
        VoteService.setDefaultVoteIcon(participantImage, participant);
        // With hidden votes the vote image is GONE while the percentage and divider are INVISIBLE,
        // so only the last two keep their space.
        if (hideVotes) {
            participantImage.setVisibility(View.GONE);
        } else {
            participantImage.setVisibility(View.VISIBLE);
        }

        //Vote button
        voteButton.setContestKey(contestData.getContest_key());
        voteButton.setParticipantKey(participant.getParticipant_key());
        voteButton.setVisibility(canVote != null && canVote ? View.VISIBLE : View.INVISIBLE);

        //Vote count
        long voteCount = participant.getVote_count();
        BelsatroUtil.text(voteCountText).formatNumber(voteCount);
        voteCountText.setVisibility(hideVotes ? View.GONE : View.VISIBLE);

        // percentage
        int voteCountPercentage = BelsatroUtil.text().getPercentage(voteCount, contestData.getTotal_vote_count());
        percentageText.setText(percentageText.getContext().getString(R.string.percentage_format, voteCountPercentage));
        percentageText.setVisibility(hideVotes ? View.INVISIBLE : View.VISIBLE);
        divider.setVisibility(hideVotes ? View.INVISIBLE : View.VISIBLE);

        //Title
        String title = participant.getTitle();
        if (title != null) {
            BelsatroUtil.text(titleText).html(title);
        } else {
            titleText.setText(null);
        }

        //Number
        String number = participant.getNumber_string();
        // Empty or null number strings fall back to the one-based position, so position 0 shows
        // "1".
        if (TextUtils.isEmpty(number)) number = String.valueOf(position + 1);

        // The number is hidden only when votes are hidden and participants are ordered by
        // MOST_VOTED; in every other case it is shown.
        if (hideVotes) {
            if (FetchParticipantsRequest.SortOrder.MOST_VOTED.value.equals(contestData.getContest_config().getParticipant_order())) {
                numberText.setVisibility(View.GONE);
                numberText.setText(null);
            } else {
                numberText.setText(number);
                numberText.setVisibility(View.VISIBLE);
            }
        } else {
            numberText.setText(number);
            numberText.setVisibility(View.VISIBLE);
        }

        //Undo vote button and card
        if (contestData.isRemoveVoteAllowed() && freeCount+starCount > 0 && contestData.isRunning()) {
            removeVoteCard.setVisibility(View.VISIBLE);
            BelsatroUtil.view(removeVoteCard).changeViewElevation(BelsatroSettings.getContext().getResources().getDimensionPixelSize(R.dimen.undo_vote_elevation));
            removeVoteButton.setEnabled(true);
        } else {
            removeVoteCard.setVisibility(View.INVISIBLE);
            BelsatroUtil.view(removeVoteCard).changeViewElevation(0f);
            removeVoteButton.setEnabled(false);
        }

        //Shop button, visibility and gray
        if (contestData.isStarVoteAllowed() && contestData.isRunning() && !TextUtils.isEmpty(contestData.getShop_key())) {
            shopButton.setEnabled(true);
            // The button stays enabled but is dimmed to 0.2 alpha when no star votes remain and
            // the per-participant cap is non-negative. For example, 0 remaining with a cap of 3
            // dims it, while a cap of -1 keeps it at full alpha.
            float alpha = (remainingStarVotes <= 0 && maxStarVotesPerParticipant >= 0) ? 0.2f : 1f;
            BelsatroUtil.view(shopButton).setVisibility(View.VISIBLE)
                    .changeViewAlpha(alpha);
        } else {
            BelsatroUtil.view(shopButton).setVisibility(View.INVISIBLE);
            shopButton.setEnabled(false);
        }

        //Share button
        loadShareButton(participant);
    }

    /**
     * The notifier is kept so onResume can show the star snackbar afterwards. Only one is pending at a
     * time, and a later click replaces it.
     */
    private void openShop() {
        // Without a shop key this is a no-op and no notifier is stored.
        if (contestData != null && participant != null && !TextUtils.isEmpty(contestData.getShop_key())) {
            shopRequest = ParticipantStarNotifier.fromId(participant.getParticipant_key());
            new BelsatroContentClickListener()
                    .setContentType("shop")
                    .setShopKey(contestData.getShop_key())
                    .setContestKey(contestData.getContest_key())
                    .setParticipantKey(participant.getParticipant_key())
                    .openContent();
        }
    }

    @Override
    protected void updateContent(BelsatroScreenActivity activity, Bundle extras) {
        // The vote check answers through updateVoteViews, so all rendering depends on that
        // callback arriving.
        if (participant != null && contestData != null) {
            VoteService.checkCanVote(contestData, participant, this::updateVoteViews);
        }
    }

    private void loadShareButton(BelsatroContestParticipant participant) {
        // Guards calls made before onCreateView bound the views.
        if (shareButton == null) {
            return;
        }
        Context context = BelsatroSettings.getContext();
        // A resource boolean switches sharing on or off. When on, the share data arrives
        // asynchronously and is cast to BelsatroNavigationData.
        boolean visible = context.getResources().getBoolean(R.bool.participant_share_enabled);
        if (visible) {
            BelsatroUtil.share().getShare(participant, navigationData ->
                    showShareButton((BelsatroNavigationData) navigationData));
        } else {
            logVerbose("Participant share disabled");
            shareButton.setVisibility(View.GONE);
        }
    }

    /**
     * Callers that also set the position should do so first, because this call can trigger
     * rendering of the number.
     */
    public void setParticipant(BelsatroContestData contestData, BelsatroContestParticipant participant) {
        this.contestData = contestData;
        this.participant = participant;
        notifyViewCreated();
    }

    public void setPosition(int position) {
        this.position = position;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The snackbar shows at most once per shop visit because the notifier is cleared right
        // after.
        if (shopRequest != null) {
            shopRequest.showStarSnackbar(getActivity());
        }
        shopRequest = null;
    }
}
