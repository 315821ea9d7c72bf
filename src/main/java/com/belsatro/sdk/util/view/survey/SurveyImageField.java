/*
 * Shows a survey answer made of picked images as a horizontal, checkable list, and returns the
 * chosen image ids as the answer. The constructor fills the list from a saved answer. It also
 * registers this object as an image listener under fieldId.hashCode(), the same key the add button
 * sends as the select request id, so picker results come back to onItemsSelected. Images are read
 * from Realm asynchronously by id and detached copies are inserted at the head of the adapter.
 * Tapping a checked item removes it again. getValue collects the ids that remain in the adapter.
 */
package com.belsatro.sdk.util.view.survey;

import com.belsatro.sdk.R;
import android.app.Activity;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import decoration.GridSpacingItemDecoration;

import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.BelsatroImageData;
import com.belsatro.sdk.db.realm.model.BelsatroRealmString;
import com.belsatro.sdk.db.realm.model.survey.SurveyFieldAnswer;
import com.belsatro.sdk.db.realm.model.survey.SurveyFieldData;
import com.belsatro.sdk.util.adapter.ImagePickerAdapter;

import app.callbacks.ResultListener;

import app.content.BelsatroContentClickListener;

import app.core.BelsatroSettings;

import app.list.ItemSizeAdapter;

import app.log.Logger2;


import app.survey.binding.SurveyListFieldBinding;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import util.ResultCallback;
import util.StringUtils;

public class SurveyImageField extends FieldView implements ResultListener {

    private final ImagePickerAdapter adapter;
    /**
     * Selection limit from the field; a value of 1 turns the picker into single-select, and the
     * value is also passed on as the maximum count.
     */
    private final int maxValue;

    SurveyImageField(Activity activity, View view, SurveyFieldData field) {
        super(view, field);
        SurveyListFieldBinding imageFieldBinding = androidx.databinding.DataBindingUtil.bind(view);
        if (imageFieldBinding != null) {
            imageFieldBinding.setFieldData(field);
        }

        this.maxValue = field.getMax_value();

        view.findViewById(R.id.surveyImageAddButton).setOnClickListener(pickImageListener);
        // The key must match setSelectImageRequestId in pickImageListener, or picker results would
        // not reach this field.
        BelsatroSettings.getImageListeners().addListener(fieldId.hashCode(), this);

        RecyclerView imagePicker = view.findViewById(R.id.surveyImageList);

        int imgWidth = activity.getResources().getDimensionPixelSize(R.dimen.surveyImageWidth);
        int imgHeight = activity.getResources().getDimensionPixelSize(R.dimen.surveyImageHeight);
        LinearLayoutManager layoutManager = new LinearLayoutManager(view.getContext(), LinearLayoutManager.HORIZONTAL, false);
        imagePicker.setLayoutManager(layoutManager);
        adapter = new ItemSizeAdapter(activity, imgWidth, imgHeight);
        float margin = activity.getResources().getDimension(R.dimen.surveyImageMargin);
        // Spacing uses the adapter's column count with a margin read in pixels from resources.
        imagePicker.addItemDecoration(new GridSpacingItemDecoration(margin, adapter.getColumnCount(), 0));
        adapter.setCheckable(true);
        adapter.setItemClickListener(selectionListener);
        imagePicker.setAdapter(adapter);

        SurveyFieldAnswer answer = field.getAnswer();
        if(answer != null) {
            // Images stored on the answer are added straight away, while ids stored as plain
            // values are loaded asynchronously through onFailed and arrive later through addImage.
            if (!answer.getImages().isEmpty()) {
                for (BelsatroImageData imageData : answer.getImages()) {
                    adapter.addImage(imageData);
                }
            }

            if(!answer.getValues().isEmpty()) {
                for (BelsatroRealmString value : answer.getValues()) {
                    onFailed(value.getValue());
                }
            }
            // This refresh only covers the images added synchronously; each async load refreshes
            // the list again when it finishes.
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns an unmanaged copy so the image can still be used after the read transaction closes,
     * or null when no image has that id.
     */
    private static BelsatroImageData loadImage(String imageId, Realm realm) {
        BelsatroImageData image = BelsatroImageData.getImage(realm, imageId);
        if(image != null) {
            image = realm.copyFromRealm(image);
        }

        return image;
    }

    /**
     * Ids with no stored image are skipped, so the list can be shorter than imageIds; the input
     * order is kept.
     */
    private static List<BelsatroImageData> loadImages(String[] imageIds, Realm realm) {
        List<BelsatroImageData> images = new ArrayList<>();

        BelsatroImageData image;
        for(String imageId : imageIds) {
            image = BelsatroImageData.getImage(realm, imageId);
            if(image != null) {
                image = realm.copyFromRealm(image);
                images.add(image);
            }
        }

        return images;
    }

    /**
     * A null image is not inserted, but the loading state is still cleared so the spinner does not
     * stay visible.
     */
    private void addImage(BelsatroImageData imageData) {
        if (imageData != null) {
            adapter.addImageAt(0, imageData);
        }

        adapter.setLoading(false);
        adapter.notifyDataSetChanged();
    }

    private final ResultCallback selectionListener = new ResultCallback() {
        @Override
        public void onResult(Object object) {
            String imageId = (String) object;
            removeImage(imageId);
        }

        public void removeImage(String imageId) {
            if(StringUtils.isNullOrEmpty(imageId)) {
                return;
            }

            // Entries are keyed by the hash of the image id, so this hash must match the key the
            // adapter used when the image was added.
            adapter.removeEntryById(imageId.hashCode());
            adapter.notifyDataSetChanged();
        }
    };

    private final View.OnClickListener pickImageListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            List<String> selected = new ArrayList<>();

            BelsatroImageData imageData;
            // Ids already in the list are sent to the picker as preselected, so the user edits the
            // current selection rather than starting over.
            for (int i = 0; i < adapter.getEntryCount(); i++) {
                imageData = (BelsatroImageData) adapter.getDataAt(i);
                if (imageData != null) {
                    selected.add(imageData.getImage_id());
                }
            }
            String[] images = selected.toArray(new String[0]);

            new BelsatroContentClickListener()
                    .setSelectImageRequestId(fieldId.hashCode())
                    .setAllowMultiSelect(maxValue != 1)
                    .setMaxSelectCount(maxValue)
                    .setAllowEmpty(false)
                    .setSelected(images)
                    .openContent();
        }
    };

    @Override
    public void onItemsSelected(String[] itemIds) {
        // The picker returns the full selection, so the old list is cleared before it is reloaded.
        adapter.clearData();
        BelsatroRealmHelper.read(realm -> loadImages(itemIds, realm))
                .onResult(this::addImages)
                .runTransactionAsync();
    }

    private void addImages(List<BelsatroImageData> data) {
        if(data != null) {
            for (BelsatroImageData datum : data) {
                // Inserting each item at index 0 reverses the order: loaded images a, b, c are
                // shown as c, b, a.
                adapter.addImageAt(0, datum);
            }
        }

        adapter.setLoading(false);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onOpen() {
    }

    @Override
    public void onFailed(String identifier) {
        // Called both for stored answer values and for a single picked identifier; the image is
        // loaded by id and prepended through addImage.
        Logger2.logDebug(typeName, "Survey image[%s] picked", identifier);

        BelsatroRealmHelper.read(realm -> loadImage(identifier, realm))
                .onResult(this::addImage)
                .runTransactionAsync();
    }

    @Override
    public void onClose() {
        adapter.setLoading(false);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onRetry() {
        adapter.updateLoadingView(0, true, true);
        adapter.notifyDataSetChanged();
    }

    @Override
    Set getValue() {
        // A set is used, so an id that appears twice in the adapter is reported only once.
        Set<String> values = new HashSet<>();
        BelsatroImageData imageData;
        for (int i = 0; i < adapter.getEntryCount(); i++) {
            imageData = (BelsatroImageData) adapter.getDataAt(i);
            if (imageData != null) {
                values.add(imageData.getImage_id());
            }
        }
        return values;
    }
}
