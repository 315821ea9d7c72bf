/*
 * Grid adapter for an image picker that, on top of CheckableImageAdapter, places fixed tiles at
 * the front of the grid: a camera tile at 0, a gallery tile at 1 and, when the constructor flag is
 * set, a no-image button at 2. A tap on an image either toggles its checkbox (selection mode) or
 * reports the image id through a weakly held ResultListener, and the no-image button reports null
 * through that same listener. Selection changes that the superclass accepts are passed on to
 * weakly held SelectionListener observers.
 */
package app.imagepicker;

import com.belsatro.sdk.R;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;

import app.media2.ImageSize;

import support.SelectionListener;

import com.belsatro.sdk.db.realm.model.BelsatroImageData;
import com.belsatro.sdk.util.adapter.CheckableImageAdapter;

import app.callbacks.ResultListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import app.resources2.ResourceIds;

import app.content.BelsatroContentClickListener;

public class ImageSelectAdapter extends CheckableImageAdapter {
    private final View footerView;
    private final View headerView;
    /**
     * Held weakly so the adapter does not keep the listener alive; it stays null until
     * setListener, and every read checks both that and a collected referent.
     */
    private WeakReference<ResultListener> listenerRef;
    private final List<WeakReference<SelectionListener>> observers = new ArrayList<>();

    public ImageSelectAdapter(Activity context, boolean cameraVisible, int selectImageRequestId) {
        super(context);
        // header view
        headerView = LayoutInflater.from(context).inflate(R.layout.cameraTileLayout, null, false);
        headerView.setOnClickListener(
                new BelsatroContentClickListener()
                        .setSelectImageRequestId(selectImageRequestId)
                        .setCameraOnly(true)
        );
        // The tiles go in at fixed indices, in order. Camera must be at 0 before gallery goes in
        // at 1 so the order stays camera, gallery, optional button.
        insertPartialWidthViewAt(0, headerView);

        // footer view
        footerView = LayoutInflater.from(context).inflate(R.layout.galleryTileLayout, null, false);
        footerView.setOnClickListener(
                new BelsatroContentClickListener()
                        .setSelectImageRequestId(selectImageRequestId)
                        .setGalleryOnly(true)
        );
        insertPartialWidthViewAt(1, footerView);

        if (cameraVisible) { // button for choosing no image
            View cameraButton = LayoutInflater.from(context).inflate(R.layout.emptyImageLayout, null, false);
            View.OnClickListener clickListener = this::notifyCameraClicked;
            cameraButton.findViewById(R.id.emptyImageButton).setOnClickListener(clickListener);
            insertPartialWidthViewAt(2, cameraButton);
        }
    }

    private void notifyCameraClicked(View view) {
        if (listenerRef != null) {
            ResultListener listener = listenerRef.get();
            if (listener != null) {
                // A null id means no image was chosen. SelectImageFragment's listener passes this
                // on as notifyFailed(requestId, null) and then leaves the screen.
                listener.onFailed(null);
            }
        }
    }

    @Override
    public void bindImage(int position, ImageViewHolder holder, BelsatroImageData image) {
        // With no image the holder is not touched, so its id and thumbnail stay as they were.
        if (image == null) return;
        holder.imageId = image.getImage_id();
        // checkable comes from the superclass. SelectImageFragment sets it from its allowDelete
        // flag, so the select area shows only when deleting is allowed.
        if (checkable) {
            holder.selectArea.setVisibility(View.VISIBLE);
        } else {
            holder.selectArea.setVisibility(View.GONE);
        }
        image
                .getImageChooser()
                .setImageSize(ImageSize.SMALL)
                .setFadeInAnimation(holder.fadeInAnimation)
                .loadInto(holder.image);
    }

    @Override
    public void openImage(ImageViewHolder holder, BelsatroImageData item) {
        if (item == null || !item.isValid()) {
            return;
        }
        // In selection mode a tap only flips the checkbox. The listener is told about the image
        // only when selection is off.
        if (selectionEnabled) {
            holder.checkBox.setChecked(!holder.checkBox.isChecked());
        } else if (listenerRef != null) {
            ResultListener listener = listenerRef.get();
            if (listener != null) {
                listener.onFailed(item.getImage_id());
            }
        }
    }

    public void setListener(ResultListener listener) {
        // Each call replaces the previous listener. Only one receives taps.
        listenerRef = new WeakReference<>(listener);
    }

    public void setHeaderClickListener(View.OnClickListener clickListener) {
        headerView.setOnClickListener(clickListener);
    }

    public void setFooterClickListener(View.OnClickListener clickListener) {
        footerView.setOnClickListener(clickListener);
    }

    @Override
    public boolean onSelectionChange(boolean selected, long imageIdHash) {
        // Observers hear only about changes the superclass reports as real changes, so reselecting
        // an already selected id notifies no one.
        boolean changed = super.onSelectionChange(selected, imageIdHash);
        if (changed) {
            for (WeakReference<SelectionListener> observerRef : observers) {
                SelectionListener listener = observerRef.get();
                // References whose listener has been collected are skipped but stay in the list.
                if (listener != null) {
                    listener.onSelectionChange(selected, imageIdHash);
                }
            }
        }
        return changed;
    }
}
