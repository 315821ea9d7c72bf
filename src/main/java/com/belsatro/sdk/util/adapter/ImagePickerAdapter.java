/*
 * Turns the checkable image grid into one that collects images through the shared image-listener
 * registry under request id 8001. Content-click requests carry that same id in camera-only or
 * gallery-only mode, and the registered listener receives the outcome. That listener clears or
 * moves the loading row. When it is handed an image id, it reads the record from Realm in a
 * background transaction, detaches a copy and appends it on the main thread. Cells show a small
 * fading-in thumbnail, an optional title and, when checkable, a select area.
 */
package com.belsatro.sdk.util.adapter;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import support.LoadMoreListener;

import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.BelsatroImageData;

import app.callbacks.ResultListener;

import app.media2.ImageSize;

import io.realm.Realm;

import app.core.BelsatroSettings;

import app.content.BelsatroContentClickListener;

import app.ui2.BaseActivity;

public abstract class ImagePickerAdapter extends CheckableImageAdapter {

    private final View.OnClickListener onLoadMoreClick = (View view) -> onLoadMoreClick(view);
    private final View.OnClickListener onSelectClick = (View view) -> onSelectClick(view);

    public ImagePickerAdapter(Activity activity, LoadMoreListener listener) {
        super(activity);

        setLoadMoreListener(listener);
        // Registration happens once per instance, and finalize removes it again.
        registerListeners();
    }

    private void registerListeners() {
        BelsatroSettings.getImageListeners().addListener(8001, imageEventListener);
    }

    /**
     * Both requests carry the id the listener was registered under, so their results arrive at
     * imageEventListener.
     */
    private static void onLoadMoreClick(View view) {
        new BelsatroContentClickListener().setSelectImageRequestId(8001).setCameraOnly(true).openContent();
    }

    private static void onSelectClick(View view) {
        new BelsatroContentClickListener().setSelectImageRequestId(8001).setGalleryOnly(true).openContent();
    }

    @Override
    public void bindImage(int position, ImageViewHolder holder, BelsatroImageData data) {
        // A null record leaves the recycled holder showing whatever its previous bind set.
        if(data == null) {
            return;
        }

        // Stored so that a select-area click can report this image id to the click callback.
        holder.imageId = data.getImage_id();

        if(checkable) {
            holder.selectArea.setVisibility(View.VISIBLE);
        } else {
            holder.selectArea.setVisibility(View.GONE);
        }

        holder.titleText.setVisibility(TextUtils.isEmpty(data.getTitle()) ? View.GONE : View.VISIBLE);
        holder.titleText.setText(data.getTitle());

        data.getImageChooser(ImageSize.SMALL).setAnimation(holder.fadeInAnimation).into(
                holder.image
        );

        // This runs after bindImageHolder, so it overrides the badge visibility set there and
        // these cells never show the badge.
        holder.badge.setVisibility(View.GONE);
    }

    @Override
    public void openImage(ImageViewHolder holder, BelsatroImageData data) {
        new BelsatroContentClickListener().applyImage(data).setActivity((Activity)activityRef.get()).onClick(holder.imageArea);
    }

    private final ResultListener imageEventListener = new ResultListener() {

        @Override
        public void onItemsSelected(String[] items) {
        }

        @Override
        public void onOpen() {
            setLoading(false);
            notifyDataSetChanged();
        }

        @Override
        public void onFailed(String result) {
            // The result string is treated as an image id. The Realm lookup only runs while the
            // activity is still reachable.
            BaseActivity activity = (BaseActivity)activityRef.get();
            setLoading(false);

            if(activity != null) {
                BelsatroRealmHelper.read((realm) -> {
                    addImageById(result, realm);
                }).runTransactionAsync();
            }

            // This refresh runs before the async read finishes; the posted insert notifies again
            // once the image has been added.
            notifyDataSetChanged();
        }

        private void addImageById(String result, Realm realm) {
            BelsatroImageData current = BelsatroImageData.getImage(realm, result);

            if(current != null) {
                // copyFromRealm returns an unmanaged object that stays readable on another thread
                // after this Realm instance closes.
                final BelsatroImageData copy = realm.copyFromRealm(current);
                // Adapter changes and notifications are posted to the main thread because the read
                // runs off it.
                new Handler(Looper.getMainLooper()).post(() -> {
                    // The index equals the number of view entries, so with one view entry at the
                    // front the image lands at index 1, right after it.
                    addImageAt(getViewCount(), copy);
                    notifyDataSetChanged();
                });
            }
        }

        @Override
        public void onClose() {
            setLoading(false);
        }

        @Override
        public void onRetry() {
            // Puts the loading row back as a spinner at the index equal to the view-entry count,
            // for example 1 with one header view.
            updateLoadingView(getViewCount(), true, true);
            notifyDataSetChanged();
        }
    };


    @Override
    protected void finalize() throws Throwable {
        // Undoes the registration made in registerListeners.
        BelsatroSettings.getImageListeners().removeListener(8001, imageEventListener);
        super.finalize();
    }

    @Override
    public void setLoading(boolean isLoading) {
        // Picker loading rows use the spinner type (-41, fixed partial height) at the end of the
        // list, instead of the base full-width row.
        updateLoadingView(getEntryCount(), isLoading, true);
    }
}
