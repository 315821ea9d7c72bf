/*
 * Grid adapter that lists contest participants, with item selection turned on. addParticipant
 * appends each participant under an id derived from its key. The paged base adapter then creates
 * holders through createItemViewHolder and binds them through bindItemViewHolder, which casts and
 * delegates to bindParticipant. Item holders and the base class's default holder are both sized to
 * the same participantSize square, so all cells match. Binding sets each holder's key and image
 * id, a click listener, title visibility and an image request with a fade-in.
 */
package app.contest;

import com.belsatro.sdk.R;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.util.adapter.CheckableImageAdapter;
import com.belsatro.sdk.util.adapter.PagedGridAdapter;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestParticipant;
import com.belsatro.sdk.service.image.ImageRequest;

import util.ResultCallback;
import app.content.BelsatroContentClickListener;
import app.core.BelsatroSettings;
import support.DefaultViewHolder;
import support.SelectionListener;
import app.resources2.ResourceIds;
import app.ui2.BaseActivity;

public class ContestParticipantAdapter extends PagedGridAdapter {

    public ContestParticipantAdapter(BaseActivity loadingScreen) {
        super(loadingScreen);
        setSelectionEnabled(true);
    }

    public void addParticipant(BelsatroContestParticipant participant) {
        // The item id is the key's hashCode, so two distinct keys with equal hashes get equal ids.
        // A null key throws NullPointerException.
        appendData(participant.getParticipant_key().hashCode(), participant);
    }

    protected void bindParticipant(ParticipantViewHolder holder, int position, BelsatroContestParticipant data) {
        // A null item returns early, so a recycled holder keeps showing its previous participant.
        if (data == null) {
            return;
        }
        holder.imageKey = data.getParticipant_key();
        holder.imageId = data.getImage_id();

        holder.selectArea.setVisibility(View.VISIBLE);
        holder.imageArea.setOnClickListener(new BelsatroContentClickListener()
                .applyParticipant(data)
        );

        // Bind possible participant title and its UIs visibility.
        holder.titleText.setVisibility(TextUtils.isEmpty(data.getTitle()) ? View.GONE : View.VISIBLE);
        holder.titleText.setText(data.getTitle());

        // Get pre-configured image chooser from data and show it.
        ImageRequest chooser = data.getImageChooser();
        // The enter animation is set before showIn so that it applies to this image load.
        chooser.setEnterAnimation(holder.fadeInAnimation);
        chooser.showIn(holder.image);
    }

    @Override
    protected ParticipantViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.participantItemLayout, parent, false);
        // This adapter serves as the holder's selection listener, and no result callback is
        // passed.
        return new ParticipantViewHolder(layout, this, null);
    }

    @Override
    protected void bindItemViewHolder(RecyclerView.ViewHolder holder, int position, Object item) {
        // Assumes every item is a participant and every holder came from createItemViewHolder;
        // anything else throws ClassCastException.
        bindParticipant((ParticipantViewHolder)holder, position, (BelsatroContestParticipant) item);
    }

    @Override
    protected DefaultViewHolder createDefaultViewHolder(ViewGroup parent) {
        // Resized to the participantSize square so that base-class cells line up with participant
        // cells in the grid.
        DefaultViewHolder holder = super.createDefaultViewHolder(parent);

        // Change default view holder dimensions.
        Resources r = BelsatroSettings.getContext().getResources();
        holder.itemView.setLayoutParams(new ViewGroup.LayoutParams(
                r.getDimensionPixelSize(R.dimen.participantSize),
                r.getDimensionPixelSize(R.dimen.participantSize)));
        return holder;
    }

    static class ParticipantViewHolder extends CheckableImageAdapter.ImageViewHolder {
        ParticipantViewHolder(View layout, SelectionListener selectionListener, ResultCallback resultCallback) {
            super(layout, selectionListener, resultCallback);

            // inflate was given the parent, so the layout already has params to change here.
            ViewGroup.LayoutParams lp = layout.getLayoutParams();
            lp.width = layout.getResources().getDimensionPixelSize(R.dimen.participantSize);
            lp.height = layout.getResources().getDimensionPixelSize(R.dimen.participantSize);
            layout.setLayoutParams(lp);
        }
    }

}
