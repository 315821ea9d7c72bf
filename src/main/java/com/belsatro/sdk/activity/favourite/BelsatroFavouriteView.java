package com.belsatro.sdk.activity.favourite;

import com.belsatro.sdk.R;
import android.content.Context;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import events.EventBus;

import util.ResultCallback;
import util.StringUtils;

import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.convention.BelsatroTimeSlotData;
import com.belsatro.sdk.db.realm.model.favourite.BelsatroFavouriteData;

import io.realm.Realm;


/**
 * Toggle icon for a favourite stored in Realm under a type and a key. favourited is null until the
 * first lookup result, then true or false.
 */
public class BelsatroFavouriteView extends AppCompatImageView {
    private String favouriteType;
    private String favouriteKey;
    private ResultCallback statusListener;
    private Boolean favourited = null;

    public BelsatroFavouriteView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public BelsatroFavouriteView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setImageResource(R.drawable.favourite_unselected);
        setOnClickListener((target) -> onFavouriteClicked(target));
    }
    /**
     * A stored row for the bound type and key means favourited; no row means not.
     */
    private Boolean isFavouriteStored(Realm realm) {
        return realm.where(BelsatroFavouriteData.class).equalTo("type", favouriteType).equalTo("key", favouriteKey).findFirst() != null;
    }

    /**
     * Writes and returns the opposite of the current state. If favourited has not been loaded yet,
     * the current state is read from the store first.
     */
    private Boolean toggleFavourite(Realm realm) {
        boolean current = this.favourited != null ? this.favourited : isFavouriteStored(realm);
        BelsatroFavouriteData.toggleFavourite(realm, favouriteType, favouriteKey, !current);
        return !current;
    }

    private void onFavouriteClicked(View target) {
        // Clicks do nothing until both a type and a key are bound.
        if (StringUtils.isNullOrEmpty(favouriteType) || StringUtils.isNullOrEmpty(favouriteKey)) return; // favourite view has not been bound

        // Toggle the favourite state
        BelsatroRealmHelper.transaction(this::toggleFavourite)
                .onResult(this::onFavouriteToggled)
                .runTransactionAsync();
    }

    /**
     * Each toggle posts an event carrying the favourite key, even when setFavourite finds no
     * change.
     */
    private void onFavouriteToggled(Boolean value) {
        setFavourite(value);

        // Broadcast the change (favourite changed event)
        Message message = new Message();
        message.what = 53;
        message.obj = favouriteKey;
        EventBus.getInstance().sendMessage(message);
    }

    /**
     * A null value counts as not favourited and always redraws and notifies. An unchanged non-null
     * value does neither.
     */
    private void setFavourite(Boolean value) {
        // Check if the status has changed
        if(value == null) {
            favourited = false;
        } else if(favourited != null && favourited == value) {
            // If the value has not changed, then do nothing
            return;
        } else {
            // Update the current status to match the new status
            favourited = value;
        }

        // Set the favourite icon
        if (favourited) {
            setImageResource(R.drawable.favourite_selected);
        } else {
            setImageResource(R.drawable.favourite_unselected);
        }

        // Notify any observing listener that the status has been switched
        if (statusListener != null) statusListener.onResult(favourited);
    }

    /**
     * Get the favourite state (null until it has been loaded)
     */
    public Boolean getFavourited() {
        return favourited;
    }

    /**
     * This is a convenience function for BelsatroTimeSlotData to set correct data for time slots instead of always using string literal for setting types
     * @param timeslot data to bind to
     */
    public void bindTimeSlot(BelsatroTimeSlotData timeslot) {
        // If timeslot data is provided, bind its data
        if (timeslot != null) {
            bindFavourite("timeslot", timeslot.getKey());
            return;
        }

        // In any other case just reset with setting data to null
        bindFavourite(null, null);
    }

    /**
     * Bind the favourite type and key and load the status from db
     */
    public void bindFavourite(String type, String key) {
        this.favouriteType = type;
        this.favouriteKey = key;
        reloadFavourite();
    }

    /**
     * An unbound view shows the unbound icon but keeps its previous favourited value and does not
     * notify the listener.
     */
    public void reloadFavourite() {
        // If no item is bound reset the default state
        if (StringUtils.isNullOrEmpty(favouriteType) || StringUtils.isNullOrEmpty(favouriteKey)) {
            this.setImageResource(R.drawable.favourite_unbound);
            return;
        }

        // Check did the user favourite this content
        BelsatroRealmHelper.read(this::isFavouriteStored)
                .onResult(this::setFavourite)
                .runTransactionAsync();
    }

    /*
     * Listener that receives the favourite status when it changes
     */
    public void setOnStatusChangedListener(ResultCallback listener) {
        statusListener = listener;
    }
}
