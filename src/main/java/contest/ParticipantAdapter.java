/*
 * A PagedGridAdapter of contest participants whose rows are ParticipantViewHolders. One
 * adapter-wide overlayVisible flag decides whether each row's thumbnail list is shown. Binding
 * applies the flag and sets the row pager's click listener. A click asks the optional
 * SelectionChecker for a new flag value, stores it for later binds and applies it to the clicked
 * row only.
 */
package contest;

import com.belsatro.sdk.R;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.db.realm.model.contest.BelsatroContestParticipant;
import com.belsatro.sdk.util.adapter.PagedGridAdapter;

import app.resources2.ResourceIds;

public class ParticipantAdapter extends PagedGridAdapter {

	protected void bindParticipant(ParticipantViewHolder holder, int position, BelsatroContestParticipant data) {
		// The flag is read at bind time, so a row shows whatever value the flag held when it was
		// last bound.
		holder.thumbnailList.setVisibility(overlayVisible ? View.VISIBLE : View.GONE);
		holder.pagerAdapter.setClickListener(view -> onOverlayClick(holder, view));
		holder.bind(data);
	}

	private void onOverlayClick(@NonNull ParticipantViewHolder holder, View view) {
		// Without a SelectionChecker, clicks neither change the flag nor the row.
		if (selectionChecker != null) {
			overlayVisible = selectionChecker.isSelected();
			holder.thumbnailList.setVisibility(overlayVisible ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	protected void bindItemViewHolder(RecyclerView.ViewHolder viewHolder, int position, Object o) {
		bindParticipant((ParticipantViewHolder) viewHolder, position, (BelsatroContestParticipant) o);
	}

	@Override
	protected ParticipantViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
		Context context = parent.getContext();
		View view = LayoutInflater.from(context).inflate(R.layout.participantItem, parent, false);
		ParticipantViewHolder holder = new ParticipantViewHolder(view);
		return holder;
	}

	/**
	 * Supplies the new overlay flag each time a participant's pager is clicked.
	 */
	public interface SelectionChecker {
		boolean isSelected();
	}

	/**
	 * Only stores the flag; rows already bound keep their visibility until they are bound again.
	 */
	public void setOverlayVisible(boolean visible) {
		overlayVisible = visible;
	}

	private boolean overlayVisible;

	public void setSelectionChecker(SelectionChecker selectionChecker) {
		this.selectionChecker = selectionChecker;
	}

	private SelectionChecker selectionChecker;
}
