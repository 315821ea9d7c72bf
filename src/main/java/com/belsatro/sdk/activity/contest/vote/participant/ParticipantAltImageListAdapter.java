/*
 * Adapter for the strip of small thumbnails under a participant's pager, keeping at most one image
 * selected. Selection is keyed by the hash code of each image id, through the inherited selected
 * set, isSelected and onItemSelected. A click clears the set, marks the tapped image and rebinds
 * every row, so only that row gets the primary-colour background. SingleParticipantVH calls
 * onItemClick directly when its pager settles, so the strip follows swipes as well as taps.
 */
package com.belsatro.sdk.activity.contest.vote.participant;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.model.BelsatroImageData;
import com.belsatro.sdk.service.image.ImageRequest;
import com.belsatro.sdk.util.adapter.AdvancedAbstractAdapter;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.image.BelsatroImageSize;
import com.belsatro.sdk.util.view.image.BelsatroModifiableImageView;

public class ParticipantAltImageListAdapter extends AdvancedAbstractAdapter<BelsatroImageData, ParticipantAltImageListAdapter.AltImageViewHolder> {

    private void onRowButtonClick(int position, View view) {
        onItemClick(getItem(position));
    }

    public void onItemClick(BelsatroImageData data) {
        // Clearing first keeps at most one image selected. With the set empty, the check below
        // treats the id as unselected, so a click always selects the tapped image and never
        // toggles it off.
        selected.clear();
        // The key is the id string's hashCode, which is the same key SingleParticipantVH uses when
        // it adds items, so both sides look up the same entry.
        long id = data.getImage_id().hashCode();
        boolean newState = !isSelected(id);
        onItemSelected(newState, id);
        // A full refresh is needed because the previously selected row, wherever it sits, must
        // also lose its highlight.
        notifyDataSetChanged();
    }

    @Override
    protected void onBindRowHolder(AltImageViewHolder holder, final int position, final BelsatroImageData row) {
        holder.imageID = row.getImage_id();

        ImageRequest chooser = row.getImageChooser(BelsatroImageSize.SMALL);
        // Each holder reuses its own fade-in animation, which is loaded once in the holder's
        // constructor.
        chooser.setEnterAnimation(holder.enterAnimation);
        chooser.to(holder.image);

        int selectedColor = ContextCompat.getColor(holder.itemView.getContext(), R.color.belsatro_primary);
        // The two branches pass the primary colour and 0 in opposite order, so selected and
        // unselected rows get opposite backgrounds.
        if (isSelected(row.getImage_id().hashCode())) {
            BelsatroUtil.view(holder.itemView).changeViewBackgroundColor(true, selectedColor, 0);
        } else {
            BelsatroUtil.view(holder.itemView).changeViewBackgroundColor(true, 0, selectedColor);
        }
        // The lambda captures the position at bind time. Because every click ends in
        // notifyDataSetChanged, all rows are rebound and their positions stay current.
        holder.imageButton.setOnClickListener(view -> onRowButtonClick(position, view));
    }

    @Override
    protected AltImageViewHolder onCreateHolder(ViewGroup parent, int pViewType) {
        Context context = parent.getContext();
        View root = LayoutInflater.from(context).inflate(R.layout.participant_alt_image_row, parent, false);
        // Every row is forced to a square of participant_alt_image_size pixels, whatever the
        // inflated layout says.
        int dimension = context.getResources().getDimensionPixelSize(R.dimen.participant_alt_image_size);
        BelsatroUtil.view(root).setViewSize(dimension, dimension);
        return new AltImageViewHolder(root);
    }

    public static class AltImageViewHolder extends RecyclerView.ViewHolder {
        public BelsatroModifiableImageView image;
        public View imageButton;
        public Animation enterAnimation;
        public String imageID;

        public AltImageViewHolder(View itemView) {
            super(itemView);

            image = itemView.findViewById(R.id.participant_alt_image_row_image);
            imageButton = itemView.findViewById(R.id.participant_alt_image_row_button);
            enterAnimation = AnimationUtils.loadAnimation(itemView.getContext(), android.R.anim.fade_in);
        }
    }
}
