/*
 * Adapter for the contest participant list, built on PagedGridAdapter. The base class holds the
 * entries, while this class inflates the participant item layout and binds each participant
 * through BelsatroParticipantView together with the contest passed to setContest. Call setContest
 * before rows bind, because every bind passes along whichever contest is currently stored.
 */
package app.contest3;

import com.belsatro.sdk.R;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestParticipant;
import com.belsatro.sdk.util.adapter.PagedGridAdapter;
import com.belsatro.sdk.util.view.contest.skin.BelsatroParticipantView;

import app.resources2.ResourceIds;

class ContestParticipantAdapter extends PagedGridAdapter {

    private BelsatroContestData contest;

    static class ParticipantViewHolder extends RecyclerView.ViewHolder {

        private final BelsatroParticipantView participantView;

        ParticipantViewHolder(View itemView) {
            super(itemView);
            participantView = itemView.findViewById(R.id.participantView);
        }

        /**
         * Static accessor that lets package code reach a holder's participant view.
         */
        static BelsatroParticipantView getParticipantView(ParticipantViewHolder viewHolder) {
            return viewHolder.participantView;
        }
    }

    void setContest(BelsatroContestData contest) {
        this.contest = contest;
    }

    @Override
    protected ParticipantViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = inflater.inflate(R.layout.contestParticipantItem, parent, false);
        return new ParticipantViewHolder(v);
    }

    @Override
    protected void bindItemViewHolder(RecyclerView.ViewHolder holder, int position, Object data) {
        // Every item data object that reaches here is cast to BelsatroContestParticipant, so a
        // different type throws ClassCastException.
        bindParticipant((ParticipantViewHolder) holder, position, (BelsatroContestParticipant) data);
    }

    protected void bindParticipant(ParticipantViewHolder viewHolder, int i, BelsatroContestParticipant participant) {
        // The position is not used; every row receives the same contest and the literal
        // "poll_text".
        ParticipantViewHolder.getParticipantView(viewHolder)
                .bindContest(contest, participant, "poll_text");
    }

}
