/*
 * Turns the paged grid into a grid of selectable image cells. Binding reads the record at a
 * position and stores its image id on the holder. It then mirrors the adapter's selected ids into
 * the badge, overlay and checkbox, and hands drawing and opening to subclass hooks. The holder
 * reports checkbox changes back to the adapter, which acts as its SelectionListener, using a hash
 * of the bound image id that equals the entry id. It puts the box back when the adapter refuses.
 * Select-area clicks post a message on the shared event bus and pass the image id to the click
 * callback.
 */
package com.belsatro.sdk.util.adapter;

import com.belsatro.sdk.R;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.RecyclerView.ViewHolder;

import app.resources2.ResourceIds;

import com.belsatro.sdk.db.realm.model.BelsatroImageData;
import com.belsatro.sdk.util.view.image.BelsatroModifiableImageView;

import support.SelectionListener;

import events.EventBus;

import java.lang.ref.WeakReference;

import util.ResultCallback;

/**
 * Grid adapter for BelsatroImageData rows. Each image is keyed by the hashCode of its image id,
 * and that key is used for data lookup, stable ids and selection.
 */
public abstract class CheckableImageAdapter extends PagedGridAdapter {

    /**
     * Read by subclasses while they bind a cell; change it through setCheckable so visible cells
     * are rebound.
     */
    protected boolean checkable = false;
    /**
     * Each holder captures this when it is created, so replacing it later only reaches holders
     * built afterwards.
     */
    protected ResultCallback itemClickListener;

    public CheckableImageAdapter(Activity activity) {
        super(activity);

        setHasStableIds(true);
    }

    /**
     * Returns false for null data, or when an entry with the same image-id hash already exists.
     * The index must lie between 0 and the entry count, otherwise the list insert throws.
     */
    public boolean addImageAt(int index, BelsatroImageData data) {
        if(data == null) {
            return false;
        }

        return insertDataAt(index, data.getImage_id().hashCode(), data);
    }

    public boolean addImage(BelsatroImageData data) {
        // Inserts after every current entry, including any view entries such as a loading row at
        // the end.
        return addImageAt(getEntryCount(), data);
    }

    @Override
    protected void bindItemViewHolder(ViewHolder object, int position, Object object2) {
        // A holder or record of another type throws ClassCastException here, and the base
        // onBindViewHolder catches it and falls back to bindDefault.
        bindImageHolder((ImageViewHolder) object, position, (BelsatroImageData)object2);
    }

    protected void bindImageHolder(ImageViewHolder holder, int position, BelsatroImageData data) {
        AdapterItem entry = getEntryAt(position);

        // The record is read again from the adapter by position, and it may be null.
        BelsatroImageData object2 = (BelsatroImageData)getDataAt(position);

        if(object2 != null) {
            // The raw image id stored here is hashed by the checkbox handler into the same key as
            // entry.getId(). This keeps selectedIds lookups and reported selection changes in
            // agreement.
            ImageViewHolder.setBoundImageId(holder, object2.getImage_id());
        }

        holder.badge.setVisibility(selectionEnabled ? View.VISIBLE : View.GONE);

        if(selectionEnabled) {
            boolean selected = selectedIds.contains(entry.getId());

            holder.overlay.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
            // The listener is detached while the stored state is restored. Otherwise a recycled
            // holder would report a selection change to the adapter and start an overlay animation
            // during bind.
            holder.checkBox.setOnCheckedChangeListener(null);
            holder.checkBox.setChecked(selected);
            holder.checkBox.setOnCheckedChangeListener(holder.checkChangeHandler);
        }

        // Subclass drawing runs after the selection views are set, so it can override their
        // visibility.
        bindImage(position, holder, object2);

        // onclick listener
        holder.imageArea.setOnClickListener(new PositionClickListener(position) {
            @Override
            void onItemClick(int clickPosition) {
                // The position is fixed when the cell is bound, so the record opened is whatever
                // occupies that position when the click happens.
                openImage(holder, (BelsatroImageData) getDataAt(clickPosition));
            }
        });
    }

    @Override
    protected ImageViewHolder createItemViewHolder(ViewGroup object, int n) {
        View item = LayoutInflater.from(object.getContext()).inflate(R.layout.imageItem, object, false);
        // The shared layout fills an image pager's page; a grid cell is as tall as its picture.
        item.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        // The adapter is passed as the SelectionListener that the holder consults before it
        // accepts a check change.
        return new ImageViewHolder(item, this, itemClickListener);
    }

    public void setCheckable(boolean checkable) {
        // Does nothing when the value is unchanged; otherwise every cell is rebound so subclasses
        // can show or hide the select area.
        if(this.checkable != checkable) {
            this.checkable = checkable;
            notifyDataSetChanged();
        }
    }

    public void setItemClickListener(ResultCallback<String> listener) {
        this.itemClickListener = listener;
    }

    @Override
    public void setFilter(String filter) {
        // Unlike the base version, this neither needs a load-more listener nor fetches anything.
        // An empty or null filter removes the loading row, and any other text adds it at the end.
        // The fetch itself waits until the last row is bound.
        this.filterText = filter;
        setLoading(!TextUtils.isEmpty(filter));
    }

    public abstract void bindImage(int position, ImageViewHolder holder, BelsatroImageData data);
    public abstract void openImage(ImageViewHolder holder, BelsatroImageData data);

    /**
     * Ties a click to the adapter position captured when the listener was created.
     */
    private abstract static class PositionClickListener implements View.OnClickListener {

        private final int position;

        private PositionClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            onItemClick(position);
        }

        abstract void onItemClick(int clickPosition);
    }

    /**
     * Holds the views of one image cell and turns user clicks and check changes into adapter
     * selection calls, bus messages and callback results.
     */
    public static class ImageViewHolder extends RecyclerView.ViewHolder {

        /**
         * Held weakly, so a holder that outlives the adapter does not keep it reachable; once the
         * reference is cleared, the veto step is skipped.
         */
        private final WeakReference adapterRef;
        public final ResultCallback listener;
        /**
         * Set on every bind that finds a record. The check handler hashes it, so it has to be set
         * before the box can be toggled.
         */
        private String boundImageId;

        /**
         * Sent on the event bus by clickHandler only when it is non-empty; imageId is what the
         * click callback receives.
         */
        public String imageKey;
        public String imageId;

        public final TextView titleText;
        public final BelsatroModifiableImageView image;
        public final View selectArea;
        public final View imageArea;
        public final CheckBox checkBox;
        public final View overlay;
        public final View badge;
        public final Animation fadeInAnimation;
        public final CardView cardView;

        public ImageViewHolder(View v, SelectionListener adapter, ResultCallback listener) {
            super(v);

            // Stays null when the inflated root is not a CardView.
            if(v instanceof CardView) {
                cardView = (CardView)v;
            } else {
                cardView = null;
            }

            this.adapterRef = new WeakReference(adapter);
            this.listener = listener;

            fadeInAnimation = AnimationUtils.loadAnimation(v.getContext(), android.R.anim.fade_in);

            // Every id looked up here must exist in the inflated layout. The select area, badge
            // and title start hidden and are shown by binding code.
            this.selectArea = v.findViewById(R.id.selectArea);
            this.selectArea.setVisibility(View.GONE);
            this.selectArea.setOnClickListener(clickHandler);

            imageArea = v.findViewById(R.id.imageArea);
            this.image = v.findViewById(R.id.image);
            this.badge = v.findViewById(R.id.badge);
            this.badge.setVisibility(View.GONE);
            this.checkBox = v.findViewById(R.id.checkBox);
            checkBox.setOnCheckedChangeListener(checkChangeHandler);
            this.overlay = v.findViewById(R.id.overlay);

            this.titleText = v.findViewById(R.id.title);
            this.titleText.setVisibility(View.GONE);

            image.setImageModifiers(2);
        }

        public void hideOverlay() {
            // A circular reveal cannot run on a detached view, so off-screen holders skip the
            // animation and keep their current visibility.
            if (!overlay.isAttachedToWindow()) {
                return;
            }
            // The circle is centred half a checkbox width in from the overlay's right edge and
            // half a checkbox height down. Its radius is the distance from that point to the
            // top-left corner. Example: a 300 px overlay with a 48×48 checkbox gives centre (276,
            // 24) and a radius of about 277.
            int cx = overlay.getWidth() - checkBox.getWidth() / 2;
            int cy = checkBox.getHeight() / 2;
            float finalRadius = (float) Math.hypot((double) cx, (double) cy);

            Animator anim = ViewAnimationUtils.createCircularReveal(overlay, cx, cy, finalRadius, 0.0f);
            anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // The view is hidden only when the shrink ends; hiding it earlier would cut
                    // the animation off.
                    overlay.setVisibility(View.INVISIBLE);
                }
            });
            anim.start();
        }

        public void showOverlay() {
            if (!overlay.isAttachedToWindow()) {
                return;
            }
            // The overlay must be visible before the reveal starts growing from radius zero.
            overlay.setVisibility(View.VISIBLE);

            int cx = overlay.getWidth() - checkBox.getWidth() / 2;
            int cy = checkBox.getHeight() / 2;
            float finalRadius = (float) Math.hypot((double)cx, (double)cy);
            ViewAnimationUtils.createCircularReveal(overlay, cx, cy, 0.0f, finalRadius).start();
        }

        /**
         * Posts the image key and the holder's current adapter position to the shared EventBus
         * when a key is set. That position may be RecyclerView.NO_POSITION (-1) if the holder is
         * not bound. It then passes imageId, which may be null, to the click callback if one was
         * given.
         */
        public final View.OnClickListener clickHandler = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!TextUtils.isEmpty(imageKey)) {
                    Message msg = Message.obtain();
                    msg.what = 13;
                    msg.obj = imageKey;
                    msg.arg1 = getAbsoluteAdapterPosition();
                    EventBus.getInstance().sendMessage(msg);
                }

                if(listener != null) {
                    listener.onResult(imageId);
                }
            }
        };

        /**
         * Asks the adapter first. A false answer, for example when the selection limit is reached,
         * puts the box back and skips the overlay animation.
         */
        public final CompoundButton.OnCheckedChangeListener checkChangeHandler = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean selected) {
                // first try intercepting check change
                if(adapterRef != null) {
                    SelectionListener adapter = (SelectionListener) adapterRef.get();

                    if(adapter != null && adapter.onSelectionChange(selected, ImageViewHolder.getBoundImageId(ImageViewHolder.this).hashCode()) == false) {
                        // The listener is detached during the revert so that setChecked does not
                        // run this handler again.
                        checkBox.setOnCheckedChangeListener(null);
                        checkBox.setChecked(!selected);
                        checkBox.setOnCheckedChangeListener(checkChangeHandler);
                        return;
                    }
                }

                if (selected) {
                    showOverlay();
                } else {
                    hideOverlay();
                }
            }
        };

        static String getBoundImageId(ImageViewHolder holder) {
            return holder.boundImageId;
        }

        static void setBoundImageId(ImageViewHolder holder, String id) {
            holder.boundImageId = id;
        }

        static WeakReference getAdapterRef(ImageViewHolder holder) {
            return holder.adapterRef;
        }
    }
}
